/*
 * Records the logged-in phone through VerificationManager after login, and skips null or empty
 * numbers.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.text.TextUtils;

/**
 * 机器码绑定：登录后记下登录的手机号，供手机号机器码校验（VerificationManager）
 */
public class BindMachineCodeActivity {

    public static void bindPhoneOnLogin(Context context, String phone) {
        if (!TextUtils.isEmpty(phone)) new VerificationManager(context).onPhoneLogin(phone);
    }
}
