package com.cyderel.toolbox;

/**
 * 重设密码（忘记密码、修改密码）：手机号 + 短信验证码 + 新密码
 */
public class ResetPasswordActivity extends RegisterActivity {

    public ResetPasswordActivity() {
        title = "重设密码";
        path = "/api/reset-password";
        doneText = "密码已重设";
    }
}
