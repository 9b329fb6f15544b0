package com.cyderel.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QrLoginSponsorTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startInProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sponsorActivityShowsRankingWithMaskedPhoneAndFailureToast() {
        Activity a = Robolectric.setupActivity(SponsorActivity.class);
        ListView list = a.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1小明微信¥1234.50", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("3138****0002支付宝¥50.00", texts(list.getAdapter().getView(2, null, list)));

        server.stop();
        Activity failed = Robolectric.setupActivity(SponsorActivity.class);
        waitFor(() -> failed.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sponsorListActivityShowsRankingAndNetworkError() {
        Activity a = Robolectric.setupActivity(SponsorListActivity.class);
        ViewGroup list = a.findViewById(R.id.layout_list);
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("1小明微信¥1,234.50", texts(list.getChildAt(0)));
        assertEquals("4阿强微信¥.50", texts(list.getChildAt(3)));

        server.stop();
        Activity failed = Robolectric.setupActivity(SponsorListActivity.class);
        waitFor(() -> failed.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误: "));
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
