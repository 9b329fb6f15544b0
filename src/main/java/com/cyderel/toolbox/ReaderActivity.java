/*
 * Shows the text content of one tree node fetched by its node id. onCreate reads the node_id and
 * title extras, wires the back button and the title, then calls loadContent. loadContent blocks
 * the screen with a non-cancelable progress dialog while a background thread calls
 * ApiClient.getTree. The thread then posts the text back to the UI thread. The loading field is
 * shared between that callback and onDestroy.
 */
package com.cyderel.toolbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public class ReaderActivity extends Activity {

    private TextView tvTitle;
    private TextView tvContent;
    private ScrollView scrollView;
    private ProgressDialog loading;

    private int nodeId;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        // A missing node_id extra yields 0, which is still passed to the server call.
        nodeId = getIntent().getIntExtra("node_id", 0);
        title = getIntent().getStringExtra("title");
        if (title == null) title = "阅读";

        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        scrollView = findViewById(R.id.scroll_view);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        // Lets the TextView scroll its own text, in addition to the surrounding ScrollView.
        tvContent.setMovementMethod(new ScrollingMovementMethod());
        tvTitle.setText(title);

        loadContent();
    }

    private void loadContent() {
        loading = new ProgressDialog(this);
        loading.setMessage("加载中...");
        loading.setCancelable(false);
        loading.show();

        new Thread(() -> {
            String content = null;
            try {
                JSONObject node = ApiClient.getTree(nodeId);
                // optString with an empty default means a node without content shows an empty page
                // rather than the failure text; only a null node or an exception leaves content
                // null.
                if (node != null) content = node.optString("content", "");
            } catch (Exception e) {}
            // Copied into a new local because content is reassigned above, and a lambda may only
            // capture effectively final locals.
            String text = content != null ? content : "加载失败";
            runOnUiThread(() -> {
                loading.dismiss();
                tvContent.setText(text);
            });
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadContent always runs in onCreate, so loading is non-null here; dismissing it keeps
        // the dialog from outliving the activity window.
        loading.dismiss();
    }
}
