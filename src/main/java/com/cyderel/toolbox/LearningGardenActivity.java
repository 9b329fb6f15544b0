/*
 * Gates the learning-garden menu behind membership as reported by VerificationManager. A locally
 * cached valid membership shows the menu at once, and a logged-in user without that cache waits on
 * a server check. Anyone not logged in gets a button to AccountActivity. onResume repeats the
 * check so a membership gained elsewhere unlocks the menu on return, and the announcement dialog
 * is requested only from onCreate's member paths.
 */
package com.cyderel.toolbox;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class LearningGardenActivity extends BaseActivity {

    private LinearLayout layoutContent;
    private LinearLayout layoutNoMember;
    private Button btnLogin;
    /**
     * Lets initContentButtons do its lookups and listener setup at most once per activity,
     * although both onCreate and the onResume that follows it can call it.
     */
    private boolean isButtonInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learning_garden);

        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) tvTitle.setText("学习园地");
        layoutContent = findViewById(R.id.layout_content);
        layoutNoMember = findViewById(R.id.layout_no_member);
        btnLogin = findViewById(R.id.btn_login_member);

        VerificationManager vm = new VerificationManager(this);

        // 第一步：快速判断（用本地缓存，瞬间完成）
        if (vm.isLoggedIn() && vm.isMemberValid()) {
            // 本地有会员缓存 → 显示内容
            layoutContent.setVisibility(View.VISIBLE);
            layoutNoMember.setVisibility(View.GONE);
            initContentButtons();
            checkAnnouncement();  // ★ 检查公告
        } else if (vm.isLoggedIn()) {
            // 已登录但本地没会员数据 → 查服务器
            layoutNoMember.setVisibility(View.VISIBLE);
            layoutContent.setVisibility(View.GONE);
            // Disabled with a waiting label so it cannot be tapped before the server answers; the
            // callback hops to the UI thread because it touches views.
            btnLogin.setText("正在验证会员...");
            btnLogin.setEnabled(false);
            vm.checkServerMemberStatus(isMember -> runOnUiThread(() -> {
                if (isMember) {
                    layoutContent.setVisibility(View.VISIBLE);
                    layoutNoMember.setVisibility(View.GONE);
                    initContentButtons();
                    checkAnnouncement();  // ★ 检查公告
                } else {
                    layoutContent.setVisibility(View.GONE);
                    layoutNoMember.setVisibility(View.VISIBLE);
                    btnLogin.setText("开通会员");
                    btnLogin.setEnabled(true);
                    // Only the not-a-member outcome re-enables the button and gives it a click
                    // target; until then it has none.
                    btnLogin.setOnClickListener(v ->
                            startActivity(new Intent(this, AccountActivity.class)));
                }
            }));
        } else {
            // 未登录 → 显示开通会员页
            layoutContent.setVisibility(View.GONE);
            layoutNoMember.setVisibility(View.VISIBLE);
            btnLogin.setOnClickListener(v ->
                    startActivity(new Intent(this, AccountActivity.class)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新校验会员状态
        VerificationManager vm = new VerificationManager(this);
        // Unlike onCreate, a failed check here never hides a menu that is already visible; it only
        // reveals it, and no announcement is shown.
        if (vm.isLoggedIn() && vm.isMemberValid()) {
            // 本地有缓存 → 直接显示
            layoutContent.setVisibility(View.VISIBLE);
            layoutNoMember.setVisibility(View.GONE);
            if (!isButtonInit) initContentButtons();
        } else if (vm.isLoggedIn()) {
            // 已登录但本地没数据 → 查服务器
            vm.checkServerMemberStatus(isMember -> runOnUiThread(() -> {
                if (isMember) {
                    layoutContent.setVisibility(View.VISIBLE);
                    layoutNoMember.setVisibility(View.GONE);
                    if (!isButtonInit) initContentButtons();
                }
            }));
        }
    }

    private void initContentButtons() {
        if (isButtonInit) return;
        isButtonInit = true;

        Button btnCourse = findViewById(R.id.btn_course_category);
        Button btnQuestion = findViewById(R.id.btn_question_category);
        Button btnOther = findViewById(R.id.btn_other_category);
        Button btnFavorites = findViewById(R.id.btn_favorites_category);

        // Node ids 1 and 3 go to BrowserActivity together with their titles; the question and
        // favourites buttons open their own activities.
        btnCourse.setOnClickListener(v -> {
            Intent i = new Intent(this, BrowserActivity.class);
            i.putExtra("node_id", 1);
            i.putExtra("title", "课程");
            startActivity(i);
        });
        btnQuestion.setOnClickListener(v -> {
            startActivity(new Intent(this, QuestionCategoryActivity.class));
        });
        btnOther.setOnClickListener(v -> {
            Intent i = new Intent(this, BrowserActivity.class);
            i.putExtra("node_id", 3);
            i.putExtra("title", "其他");
            startActivity(i);
        });
        btnFavorites.setOnClickListener(v -> {
            startActivity(new Intent(this, FavoritesActivity.class));
        });
    }

    /**
     * ★ 检查服务器公告，进入学习园地时弹出
     */
    private void checkAnnouncement() {
        // The fetch runs on a worker thread; a null tree, a missing announcement or empty content
        // ends silently, and exceptions from the fetch or from showing the dialog are swallowed.
        new Thread(() -> {
            try {
                JSONObject tree = ApiClient.getTree(1);
                if (tree == null) return;
                JSONObject announcement = tree.optJSONObject("announcement");
                if (announcement == null) return;

                String title = announcement.optString("title", "公告");
                String content = announcement.optString("content", "");
                if (content.isEmpty()) return;

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // Not cancelable, so back presses and outside taps leave it open; only its
                        // button closes it.
                        new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(content)
                                .setPositiveButton("我知道了", (d, w) -> d.dismiss())
                                .setCancelable(false)
                                .show();
                    } catch (Exception e) {}
                });
            } catch (Exception e) {}
        }).start();
    }
}
