/*
 * Drives the account screens under Robolectric against an in-process StandInServer that is started
 * and stopped around each test. Helpers click a view and then idle the main looper so that posted
 * work runs. They also wait on toasts and dialog titles for results that arrive from background
 * requests, and read the codes the server recorded instead of real SMS or mail. signIn writes the
 * account preferences and token directly for tests that begin already signed in.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.dialogTitle;
import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.text;
import static com.cyderel.toolbox.Views.texts;
import static com.cyderel.toolbox.Views.waitFor;
import static com.cyderel.toolbox.Views.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The tests log in with PHONE or EMAIL and the same PASSWORD, and PHONE's profile shows EMAIL,
     * so both name one account on the server.
     */
    private static final String PHONE = "13800000001", EMAIL = "demo@example.com", PASSWORD = "demo123";
    private static final String MS_PHONE = "13800000002"; // bound to a Microsoft account in data/accounts.txt

    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.startInProcess();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void logsInFourWaysWithTheCodeCountdownAndLogsOut() {
        // Covers phone with password, phone with code, email with password and email with code,
        // logging out between each; the last login is left in place.
        AccountActivity a = Robolectric.setupActivity(AccountActivity.class);
        login(a, false, false, PHONE, PASSWORD);
        // The nickname arrives from a background request after login, hence the wait.
        waitFor(() -> "乐享体验号".equals(text(a, R.id.tv_nickname)));
        assertEquals("普通用户", text(a, R.id.tv_member_badge));
        assertEquals(PHONE, AccountActivity.getPhone(a));
        assertEquals(PHONE, new VerificationManager(a).getLoggedPhone()); // BindMachineCodeActivity.bindPhoneOnLogin
        logout(a);

        login(a, false, true, PHONE, null);
        logout(a);
        login(a, true, false, EMAIL, PASSWORD);
        logout(a);
        login(a, true, true, EMAIL, null);
        assertTrue(AccountActivity.isLoggedIn(a));
    }

    @Test
    public void loginRefusesBadInputAndAWrongPassword() {
        AccountActivity a = Robolectric.setupActivity(AccountActivity.class);
        // With nothing typed, the phone prompt comes first; each later step fixes one field and
        // checks the next refusal.
        click(a, R.id.btn_login);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_account, PHONE);
        type(a, R.id.et_password, "12345");
        click(a, R.id.btn_login);
        assertEquals("密码至少6位", ShadowToast.getTextOfLatestToast());
        // In code mode, a three-digit code gets the same prompt as an empty one.
        click(a, R.id.toggle_code);
        type(a, R.id.et_code, "123");
        click(a, R.id.btn_login);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // Ten digits fail the eleven-digit check when a code is requested.
        type(a, R.id.et_account, "1380000000");
        click(a, R.id.btn_get_code);
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());
        click(a, R.id.toggle_email);
        // An address without an @ is refused as an email.
        type(a, R.id.et_account, "demo.example.com");
        click(a, R.id.btn_get_code);
        assertEquals("请输入有效的邮箱地址", ShadowToast.getTextOfLatestToast());

        click(a, R.id.toggle_phone);
        click(a, R.id.toggle_password);
        type(a, R.id.et_account, PHONE);
        // A wrong password passes the local checks, so the refusal comes back from the server and
        // has to be waited for.
        type(a, R.id.et_password, "wrong-password");
        click(a, R.id.btn_login);
        waitForToast("密码错误");
        assertFalse(AccountActivity.isLoggedIn(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.section_login).getVisibility());
    }

    @Test
    public void registersAndResetsThePasswordWithSmsCodes() {
        String phone = "13900000009";
        // Registering the same phone twice is refused the second time. The reset then changes the
        // password, so the old password fails below and the new one logs in.
        codeForm(Robolectric.setupActivity(RegisterActivity.class), phone, "secret1", "注册账号", "注册成功，请登录");
        codeForm(Robolectric.setupActivity(RegisterActivity.class), phone, "secret1", "注册账号", "该手机号已注册");
        codeForm(Robolectric.setupActivity(ResetPasswordActivity.class), phone, "secret2", "重设密码", "密码已重设");

        AccountActivity a = Robolectric.setupActivity(AccountActivity.class);
        type(a, R.id.et_account, phone);
        type(a, R.id.et_password, "secret1");
        click(a, R.id.btn_login);
        waitForToast("密码错误");
        login(a, false, false, phone, "secret2");
    }

    @Test
    public void personalInfoLoadsAndEditsTheProfile() throws Exception {
        signIn(PHONE);
        PersonalInfoActivity p = Robolectric.setupActivity(PersonalInfoActivity.class);
        // The phone is shown with its middle four digits masked.
        assertEquals("138****0001", text(p, R.id.tv_phone));
        // The email comes from the server profile, which is loaded in the background.
        waitFor(() -> EMAIL.equals(text(p, R.id.tv_email)));
        assertEquals("乐享体验号", text(p, R.id.tv_nickname_display));

        click(p, R.id.tv_nickname_display);
        type(p, R.id.et_nickname_edit, "新昵称");
        click(p, R.id.btn_save_nickname);
        waitForToast("昵称已更新");
        assertEquals("新昵称", server.byPhone(PHONE).nickname);
        // A second save right after the first is refused by the 30-day limit.
        click(p, R.id.btn_save_nickname);
        assertEquals("昵称每30天只能修改一次，还需等待30天", ShadowToast.getTextOfLatestToast());

        Uri image = Uri.parse("content://media/external/images/1");
        // The content URI is backed by a real image file, and the picker that the avatar click
        // starts is answered with that URI.
        shadowOf(p.getContentResolver()).registerInputStream(image,
                new FileInputStream(new File("src/main/res/drawable/ic_default_avatar.png")));
        click(p, R.id.iv_avatar);
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(image));
        waitForToast("头像已更新");
        assertFalse(server.byPhone(PHONE).avatar.isEmpty());

        String newPhone = "13900000001";
        click(p, R.id.btn_change_phone);
        type(p, R.id.et_new_phone, newPhone);
        // The code goes to the new number, and the masked phone updates once the change is
        // confirmed.
        click(p, R.id.btn_get_phone_code);
        waitForToast("验证码已发送");
        type(p, R.id.et_phone_code, server.lastCode(newPhone));
        click(p, R.id.btn_confirm_phone);
        waitForToast("手机号修改成功");
        assertEquals("139****0001", text(p, R.id.tv_phone));

        click(p, R.id.btn_change_email);
        type(p, R.id.et_new_email, "new@example.com");
        click(p, R.id.btn_get_email_code);
        waitForToast("验证码已发送到邮箱");
        // A wrong code is refused before the recorded one is accepted.
        type(p, R.id.et_email_code, "12345");
        click(p, R.id.btn_confirm_email);
        waitForToast("验证码错误");
        type(p, R.id.et_email_code, server.lastCode("new@example.com"));
        click(p, R.id.btn_confirm_email);
        waitForToast("邮箱绑定成功");
        // The account is now found under the new phone and carries the new email.
        assertEquals("new@example.com", server.byPhone(newPhone).email);
    }

    @Test
    public void microsoftSignInOpensTheBrowserAndUnbindWorks() {
        AccountActivity a = Robolectric.setupActivity(AccountActivity.class);
        click(a, R.id.tab_microsoft);
        click(a, R.id.btn_microsoft_login);
        // Microsoft sign-in hands off to the browser with a VIEW intent aimed at the Microsoft
        // login host.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("login.live.com", browser.getData().getHost());

        signIn(MS_PHONE);
        PersonalInfoActivity p = Robolectric.setupActivity(PersonalInfoActivity.class);
        waitFor(() -> "demo@outlook.com".equals(text(p, R.id.tv_microsoft)));
        click(p, R.id.btn_unbind_microsoft);
        // Unbinding asks for confirmation, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("已解绑");
        assertEquals("未绑定", text(p, R.id.tv_microsoft));
        // After unbinding, the server keeps an empty id rather than null.
        assertEquals("", server.byPhone(MS_PHONE).microsoftId);
    }

    @Test
    public void deletingRefusesAMemberAndDeletesOthersWithTheSmsCode() {
        // An expiry far in the future makes PHONE a member, which blocks deletion.
        server.makeMember(PHONE, "2099-01-01 00:00:00");
        signIn(PHONE);
        PersonalInfoActivity member = Robolectric.setupActivity(PersonalInfoActivity.class);
        passDeleteSteps(member);
        waitFor(() -> "无法注销".equals(dialogTitle()));
        // The blocking dialog's positive button leads to the member centre.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MemberCenterActivity.class.getName(),
                shadowOf(member).getNextStartedActivity().getComponent().getClassName());

        signIn(MS_PHONE);
        PersonalInfoActivity p = Robolectric.setupActivity(PersonalInfoActivity.class);
        passDeleteSteps(p);
        // The final step needs both its dialog and the SMS code the server recorded for the
        // account.
        waitFor(() -> "注销账号 - 最后确认".equals(dialogTitle()) && server.lastCode(MS_PHONE) != null);
        // The final dialog's view is the code field itself.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(last).getView()).setText(server.lastCode(MS_PHONE));
        last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("账号已注销。30天内该手机号无法注册新账号。");
        // Deletion finishes the screen, removes the account from the server and clears both the
        // login state and the token.
        assertTrue(p.isFinishing());
        assertNull(server.byPhone(MS_PHONE));
        assertFalse(AccountActivity.isLoggedIn(p));
        assertNull(new VerificationManager(p).getUserToken());
    }

    @Test
    public void membershipIsOnlyWhatBillingSetsAndShowsInTheMemberCentre() throws Exception {
        signIn(PHONE);
        VerificationManager vm = new VerificationManager(app);
        // Before billing sets anything, both the server check and the local validity check are
        // false.
        assertFalse(serverMemberCheck(vm));
        assertFalse(vm.isMemberValid());
        AccountActivity a = Robolectric.setupActivity(AccountActivity.class);
        assertTrue(memberCentre(a).contains("普通用户\n到期时间：未开通\n积分：0"));

        server.makeMember(PHONE, "2099-01-01 00:00:00");
        // makeMember on the server alone flips both checks, with nothing done in the app.
        assertTrue(serverMemberCheck(vm));
        assertTrue(vm.isMemberValid());
        AccountActivity b = Robolectric.setupActivity(AccountActivity.class);
        // A fresh screen loads the membership from the server, hence the wait for the badge.
        waitFor(() -> "会员用户".equals(text(b, R.id.tv_member_badge)));
        assertTrue(AccountActivity.isMember(b));
        assertTrue(memberCentre(b).contains("会员用户\n到期时间：2099-01-01 00:00:00\n积分：0"));

        // A past expiry turns both checks false again.
        server.makeMember(PHONE, "2000-01-01 00:00:00");
        assertFalse(serverMemberCheck(vm));
        assertFalse(vm.isMemberValid());
        vm.updateMemberStatus(true, "2099-01-01"); // not yyyy-MM-dd HH:mm:ss: no valid expiry
        assertFalse(vm.isMemberValid());
    }

    @Test
    public void qrScanConfirmsTheTabletsCodeForThisAccount() throws Exception {
        // Without a login, the scanner screen refuses at once and finishes.
        QrScanActivity refused = Robolectric.setupActivity(QrScanActivity.class);
        assertTrue(refused.isFinishing());
        assertEquals("请先在账号页面登录", ShadowToast.getTextOfLatestToast());

        signIn(PHONE);
        // Camera permission is granted so that the signed-in scanner opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The session is created through the API the way a tablet would, which gives the code to
        // scan.
        String session = new JSONObject(ApiHelper.request("POST", "/api/qrcode/generate", "{\"device_type\":\"tablet\"}", null))
                .getJSONObject("data").getString("session_id");
        QrScanActivity q = Robolectric.setupActivity(QrScanActivity.class);
        // The barcode view's private callback is read by reflection, so a scan result can be fed
        // in without a camera.
        BarcodeCallback scanner = ReflectionHelpers.getField(q.findViewById(R.id.barcode_view), "callback");
        scanner.barcodeResult(new BarcodeResult(new Result(session, null, null, BarcodeFormat.QR_CODE), null));
        assertEquals("已扫描: " + session, text(q, R.id.tv_scanned_code));
        click(q, R.id.btn_confirm);
        waitFor(() -> "确认成功".equals(dialogTitle()));
        // Confirming marks the session as confirmed and ties it to the signed-in user's id.
        assertEquals("confirmed", server.qrSessions.get(session).get("status"));
        assertEquals(server.byPhone(PHONE).id, server.qrSessions.get(session).get("user_id"));

        click(q, R.id.btn_confirm); // the same code again
        waitFor(() -> "确认失败".equals(dialogTitle()));
    }

    // ===== helpers =====

    /** Signs in as a login does: the account in the app's prefs and a token from the stand-in. */
    private void signIn(String phone) {
        // Clearing first drops any earlier account, and commit writes synchronously, so the
        // activity set up next reads the new values.
        app.getSharedPreferences("retrobox_account", Context.MODE_PRIVATE).edit().clear()
                .putLong("user_id", server.byPhone(phone).id).putString("phone", phone).commit();
        new VerificationManager(app).setUserToken(server.token(phone));
    }

    private void login(AccountActivity a, boolean email, boolean code, String account, String password) {
        // Switches the account kind, then the credential kind, and checks that the field's input
        // type follows the account kind.
        click(a, email ? R.id.toggle_email : R.id.toggle_phone);
        click(a, code ? R.id.toggle_code : R.id.toggle_password);
        assertEquals(email ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE,
                ((TextView) a.findViewById(R.id.et_account)).getInputType());
        type(a, R.id.et_account, account);
        if (code) {
            click(a, R.id.btn_get_code);
            waitForToast(email ? "验证码已发送到邮箱" : "验证码已发送");
            assertEquals("60秒后可重新获取", text(a, R.id.tv_code_cooldown));
            assertFalse(a.findViewById(R.id.btn_get_code).isEnabled());
            // The main looper's clock is moved past the 60-second countdown, after which the
            // button text resets and the button is enabled again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals("获取验证码", text(a, R.id.btn_get_code));
            assertTrue(a.findViewById(R.id.btn_get_code).isEnabled());
            // The code is the one the server recorded for this account.
            type(a, R.id.et_code, server.lastCode(account));
        } else {
            type(a, R.id.et_password, password);
        }
        click(a, R.id.btn_login);
        // Login is done when the logged-in section shows, and the success toast is then the latest
        // one.
        waitFor(() -> a.findViewById(R.id.section_logged_in).getVisibility() == View.VISIBLE);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    private void logout(AccountActivity a) {
        click(a, R.id.btn_logout);
        // Logout asks for confirmation; after it, the login section shows again and the token is
        // gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.section_login).getVisibility());
        assertFalse(AccountActivity.isLoggedIn(a));
        assertNull(new VerificationManager(a).getUserToken());
    }

    /** Fills a register / reset form: phone, the SMS code the stand-in sent, password; submits. */
    private void codeForm(Activity form, String phone, String password, String submit, String expected) {
        // Fields are looked up by the text they show rather than by id, so one helper serves both
        // the register and the reset screens.
        View root = form.getWindow().getDecorView();
        ((EditText) withText(root, "请输入手机号")).setText(phone);
        withText(root, "获取验证码").performClick();
        waitForToast("验证码已发送");
        ((EditText) withText(root, "请输入验证码")).setText(server.lastCode(phone));
        ((EditText) withText(root, "请输入密码（至少6位）")).setText(password);
        withText(root, submit).performClick();
        waitForToast(expected);
    }

    private static void passDeleteSteps(Activity p) {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the profile has loaded
        click(p, R.id.btn_delete_account);
        // Two agreement dialogs come first, each with a box that must be ticked before its
        // positive button goes on.
        for (int step = 0; step < 2; step++) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((CheckBox) d.findViewById(R.id.cb_agree)).setChecked(true);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    private String memberCentre(AccountActivity a) {
        click(a, R.id.btn_member_center);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The member centre gets the current token as an intent extra and is built from that same
        // intent.
        assertEquals(new VerificationManager(a).getUserToken(), intent.getStringExtra("token"));
        Activity m = Robolectric.buildActivity(MemberCenterActivity.class, intent).setup().get();
        return Views.await(Duration.ZERO, () -> texts(m).indexOf("积分") > 0 ? texts(m) : null);
    }

    private static boolean serverMemberCheck(VerificationManager vm) throws InterruptedException {
        BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
        // Turns the callback into a blocking wait of up to 10 seconds; a timeout yields null, and
        // unboxing that null fails the test with an exception.
        vm.checkServerMemberStatus(result::add);
        return result.poll(10, TimeUnit.SECONDS);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the test goes on.
        idle();
    }

    private static void waitForToast(String text) {
        // Toasts can come from background requests, so this waits for the text instead of reading
        // it once.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
