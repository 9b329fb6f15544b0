package com.cyderel.toolbox;

import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * 关于：应用版本、版权信息和用户协议
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = page("关于");
        String version;
        try {
            // If the version lookup throws, the line shows 未知 instead of failing the screen; a
            // versionName of 1.2 shows as v1.2.
            version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "未知";
        }
        CharSequence name = getApplicationInfo().loadLabel(getPackageManager());
        addText(list, name + "\n版本 " + version, 18);
        addText(list, "版权信息\n版权所有 © " + name + "，保留所有权利。", 16);
        addText(list, "用户协议\n"
                + "1. 本应用供个人生活与学习辅助使用。\n"
                + "2. 账户、插件和备份数据保存在本机或你设置的服务器上，请妥善保管。\n"
                + "3. 插件由各自作者提供，安装前请确认来源可信。\n"
                + "4. 使用本应用即表示你同意以上条款。", 16);
    }
}
