/*
 * Drives the password gate through empty input, a wrong entry and the button for the official
 * version, checking the toasts, the lack of navigation and the dialog it opens.
 */
package com.cyderel.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestPasswordActivityTest {

    @Test
    public void gateRefusesEmptyAndWrongEntriesAndOffersTheOfficialVersion() {
        TestPasswordActivity activity = Robolectric.setupActivity(TestPasswordActivity.class);

        // With the field still empty, confirm shows the prompt toast rather than the
        // wrong-password one.
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入测试口令", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_password)).setText("不对");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals("测试口令错误", ShadowToast.getTextOfLatestToast());
        // A wrong entry leaves the gate open on screen and starts no other activity.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_get_official).performClick();
        // Runs the work queued on the main looper so the dialog shown by the click is created
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is found under the AppCompat alertTitle id, so the dialog must be an AppCompat
        // alert dialog for this lookup to return a view.
        assertEquals("获取正式版", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
