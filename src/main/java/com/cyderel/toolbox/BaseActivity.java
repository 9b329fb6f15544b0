/*
 * Gives each screen that extends it a scrollable vertical list holding a back row and a title,
 * plus a helper that appends white text rows to any LinearLayout.
 */
package com.cyderel.toolbox;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's screens, with the page that the code-built ones share. */
public class BaseActivity extends AppCompatActivity {

    /** 代码搭建的页面：返回和标题，返回放条目的列表 */
    protected LinearLayout page(String title) {
        // page replaces the content view, so it belongs in onCreate once per screen; items added
        // to the returned list appear below the title.
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(48, 32, 48, 32);
        addText(list, "返回", 18).setOnClickListener(v -> finish());
        addText(list, title, 22);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        return list;
    }

    /**
     * Returns the view so callers can attach click listeners or recolor it.
     */
    static TextView addText(LinearLayout list, String text, int size) {
        TextView tv = new TextView(list.getContext());
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(size);
        tv.setPadding(0, 24, 0, 24);
        list.addView(tv);
        return tv;
    }
}
