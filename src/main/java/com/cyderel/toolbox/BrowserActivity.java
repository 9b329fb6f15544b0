/*
 * Lists a learning node's children and opens each one by its type. onCreate shows a loading row,
 * load runs on a worker thread, and show renders the rows on the UI thread. Subclasses override
 * load to supply items from elsewhere.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浏览节点：列出子节点，文件夹进入下一层，习题打开答题，文章打开阅读
 */
public class BrowserActivity extends BaseActivity {

    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        list = page(title != null ? title : "浏览");
        TextView status = addText(list, "加载中...", 16);

        // load blocks on the network, so it runs on a plain thread; any exception leaves items
        // null, which show reports as 加载失败.
        new Thread(() -> {
            JSONArray items = null;
            try {
                items = load();
            } catch (Exception e) {}
            // Copied into an effectively final local so that the UI lambda can capture it.
            JSONArray result = items;
            runOnUiThread(() -> show(status, result));
        }).start();
    }

    /** 子节点列表，失败返回 null */
    protected JSONArray load() throws Exception {
        // A missing node_id extra defaults to 0.
        JSONObject node = ApiClient.getTree(getIntent().getIntExtra("node_id", 0));
        return node != null ? node.optJSONArray("children") : null;
    }

    private void show(TextView status, JSONArray items) {
        if (items == null) {
            status.setText("加载失败");
            return;
        }
        status.setText(items.length() == 0 ? "暂无内容" : "共" + items.length() + "项");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String type = item.optString("type");
            // Any type other than quiz or article gets the folder icon, which matches open falling
            // back to BrowserActivity.
            String icon = "quiz".equals(type) ? "📝 " : "article".equals(type) ? "📄 " : "📁 ";
            addText(list, icon + item.optString("name"), 18).setOnClickListener(v -> open(this, item));
        }
    }

    /** 按类型打开节点，带 node_id 和 title */
    static void open(Context context, JSONObject node) {
        String type = node.optString("type");
        // Any type other than quiz or article opens another browser one level deeper, using the
        // node's id and name as extras.
        Class<?> screen = "quiz".equals(type) ? QuizActivity.class
                : "article".equals(type) ? ReaderActivity.class : BrowserActivity.class;
        context.startActivity(new Intent(context, screen)
                .putExtra("node_id", node.optInt("id"))
                .putExtra("title", node.optString("name")));
    }
}
