package com.cyderel.toolbox;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.json.JSONArray;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 隐私应用：列出已安装的应用，勾选的包名以 JSON 数组存在 "remote_control" 的 "privacy_apps"
 */
public class RemotePrivacyActivity extends BaseActivity {

    private static final String PREF = "remote_control";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        Set<String> ticked = new LinkedHashSet<>();
        try {
            JSONArray arr = new JSONArray(sp.getString("privacy_apps", "[]"));
            for (int i = 0; i < arr.length(); i++) ticked.add(arr.getString(i));
        } catch (Exception e) {}

        LinearLayout list = page("隐私应用");

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        apps.sort(new ApplicationInfo.DisplayNameComparator(pm));
        for (ApplicationInfo app : apps) {
            CheckBox cb = new CheckBox(this);
            cb.setText(app.loadLabel(pm));
            cb.setTextColor(0xFFFFFFFF);
            cb.setChecked(ticked.contains(app.packageName));
            cb.setOnCheckedChangeListener((v, checked) -> {
                if (checked) ticked.add(app.packageName);
                else ticked.remove(app.packageName);
                sp.edit().putString("privacy_apps", new JSONArray(ticked).toString()).apply();
            });
            list.addView(cb);
        }
    }
}
