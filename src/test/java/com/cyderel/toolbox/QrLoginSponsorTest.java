/*
 * Tests the QR login between a tablet and a phone, and the two sponsor ranking screens, against a
 * server started in process. In the main flow one Robolectric app plays both devices.
 * QrLoginActivity shows a code, ZXing decodes it from the bitmap, a signed-in QrScanActivity
 * confirms it, and the tablet's own status polling then signs it in. Other tests cover a numeric
 * status, expiry with regeneration, cancel, a locally made code when the server is down, and
 * sponsor lists with their failure messages.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.dialogTitle;
import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.text;
import static com.cyderel.toolbox.Views.texts;
import static com.cyderel.toolbox.Views.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QrLoginSponsorTest {

    private static final String PHONE = "13800000001";
    /**
     * Timeout for waits that need at least one status poll by the login screen to happen, longer
     * than the default wait.
     */
    private static final Duration POLL = Duration.ofSeconds(3);
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.startInProcess();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tabletShowsCodeAndPhoneConfirmsItSoTheTabletSignsIn() throws Exception {
        QrLoginActivity tablet = Robolectric.setupActivity(QrLoginActivity.class);
        TextView code = tablet.findViewById(R.id.tv_session_id);
        waitFor(() -> code.getText().toString().startsWith("登录码: "));
        // The QR bitmap is decoded from its ARGB pixels with ZXing. The decoded session must equal
        // the label, which shows it split by a space after the third character.
        Bitmap qr = ((BitmapDrawable) ((ImageView) tablet.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String session = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        assertEquals("登录码: " + session.substring(0, 3) + " " + session.substring(3), code.getText().toString());
        // Tapping the label copies the bare session id, without the prefix or the space, to the
        // clipboard.
        code.performClick();
        assertEquals(session, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // the phone, signed in, scans the code and confirms it
        app.getSharedPreferences("retrobox_account", Context.MODE_PRIVATE).edit()
                .putLong("user_id", server.byPhone(PHONE).id).putString("phone", PHONE).commit();
        // The account id, phone and server token written first make this app act as the signed-in
        // phone. The camera permission lets QrScanActivity set up its scanner.
        new VerificationManager(app).setUserToken(server.token(PHONE));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QrScanActivity phone = Robolectric.setupActivity(QrScanActivity.class);
        // The barcode view's private callback field is read by reflection and given a QR result
        // carrying the session, as though the camera had read it.
        BarcodeCallback scanner = ReflectionHelpers.getField(phone.findViewById(R.id.barcode_view), "callback");
        scanner.barcodeResult(new BarcodeResult(new Result(session, null, null, BarcodeFormat.QR_CODE), null));
        // Confirming sends the scanned session to the server, and the 确认成功 dialog title shows that
        // the server accepted it.
        phone.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "确认成功".equals(dialogTitle()));

        // the tablet, another device, signs in on its next poll
        app.getSharedPreferences("retrobox_account", Context.MODE_PRIVATE).edit().clear().commit();
        // Both preference files are cleared so the tablet side is signed out again. The account
        // and token it ends with must therefore come from its poll response.
        app.getSharedPreferences("retrobox_verification", Context.MODE_PRIVATE).edit().clear().commit();
        waitFor(POLL, () -> "登录成功".equals(dialogTitle()));
        // The login dialog's message ends with the account and membership lines. Pressing its
        // positive button finishes the activity.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("账号: 13800000001\n会员: 否"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tablet.isFinishing());
        assertEquals(server.byPhone(PHONE).id, app.getSharedPreferences("retrobox_account", Context.MODE_PRIVATE).getLong("user_id", 0));
        VerificationManager vm = new VerificationManager(app);
        // The stored token maps back to the same server user, and the logged phone matches.
        assertEquals(server.byPhone(PHONE), server.tokens.get(vm.getUserToken()));
        assertEquals(PHONE, vm.getLoggedPhone());
    }

    @Test
    public void tabletSignsInWhenTheServerSendsTheStatusAsANumber() {
        // The status route is replaced so the server answers with status as the number 1 together
        // with the user's id, phone and token. The screen has to accept the numeric form too.
        server.route("GET /api/qrcode/status/", r -> StandInServer.ok(StandInServer.map("status", 1, // 1: confirmed
                "user_id", server.byPhone(PHONE).id, "phone", PHONE, "token", server.token(PHONE))));
        Robolectric.setupActivity(QrLoginActivity.class);
        waitFor(POLL, () -> "登录成功".equals(dialogTitle()));
    }

    @Test
    public void expiredCodeIsRegeneratedAndCancelEndsTheSession() {
        QrLoginActivity tablet = Robolectric.setupActivity(QrLoginActivity.class);
        TextView code = tablet.findViewById(R.id.tv_session_id);
        TextView button = tablet.findViewById(R.id.btn_cancel);
        waitFor(() -> code.getText().length() > 0);
        // Only one session exists so far, so the first key is the tablet's. Setting its created
        // time to 0 makes the next poll report it expired.
        String first = server.qrSessions.keySet().iterator().next();
        server.qrSessions.get(first).put("created", 0L); // pending for longer than two minutes
        waitFor(POLL, () -> "登录码已过期，请重新生成".equals(text(tablet, R.id.tv_status)));
        assertEquals("重新生成", button.getText().toString());

        // Regenerating creates a second session on the server, and the label switches to the new
        // code.
        button.performClick();
        waitFor(() -> server.qrSessions.size() == 2 && code.getText().length() > 0);
        String second = server.qrSessions.keySet().stream().filter(k -> !k.equals(first)).findFirst().get();
        assertEquals("登录码: " + second.substring(0, 3) + " " + second.substring(3), code.getText().toString());
        // After regeneration the button reads ← again. Tapping it finishes the screen and removes
        // the open session from the server.
        assertEquals("←", button.getText().toString());
        button.performClick();
        assertTrue(tablet.isFinishing());
        waitFor(() -> !server.qrSessions.containsKey(second));
    }

    @Test
    public void withoutServerTabletShowsLocalCodeAndTimesOut() {
        // With no server the screen makes its own code, QR then two digits, a space and four
        // digits. After polling it reports a timeout and offers regeneration.
        server.stop();
        QrLoginActivity tablet = Robolectric.setupActivity(QrLoginActivity.class);
        waitFor(() -> text(tablet, R.id.tv_session_id).matches("登录码: QR\\d\\d \\d{4}"));
        waitFor(POLL, () -> "登录超时，请重新生成登录码".equals(text(tablet, R.id.tv_status)));
        assertEquals("重新生成", text(tablet, R.id.btn_cancel));
    }

    @Test
    public void sponsorActivityShowsRankingWithMaskedPhoneAndFailureToast() {
        // SponsorActivity lists four ranked rows of rank, name, payment channel and an amount with
        // two decimals. The third row shows a phone number with its middle four digits masked.
        Activity a = Robolectric.setupActivity(SponsorActivity.class);
        ListView list = a.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1\n小明\n微信\n¥1234.50", texts(list.getAdapter().getView(0, null, list)));
        assertEquals("3\n138****0002\n支付宝\n¥50.00", texts(list.getAdapter().getView(2, null, list)));

        // A new activity against a stopped server shows its empty view and a 加载失败 toast.
        server.stop();
        Activity failed = Robolectric.setupActivity(SponsorActivity.class);
        waitFor(() -> failed.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sponsorListActivityShowsRankingAndNetworkError() {
        // SponsorListActivity builds rows into a LinearLayout and formats amounts with a thousands
        // separator, unlike SponsorActivity.
        Activity a = Robolectric.setupActivity(SponsorListActivity.class);
        ViewGroup list = a.findViewById(R.id.layout_list);
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("1\n小明\n微信\n¥1,234.50", texts(list.getChildAt(0)));
        assertEquals("4\n阿强\n微信\n¥.50", texts(list.getChildAt(3)));

        server.stop();
        Activity failed = Robolectric.setupActivity(SponsorListActivity.class);
        // Here the failure toast begins with 网络错误 followed by the error text.
        waitFor(() -> failed.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络错误: "));
    }
}
