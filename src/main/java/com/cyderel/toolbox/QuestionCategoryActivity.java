/*
 * Shows a menu of three buttons. The daily-practice button only pops an informational dialog. The
 * other two each open BrowserActivity and pass a fixed root node id and a title as intent extras.
 */
package com.cyderel.toolbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

public class QuestionCategoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls, otherwise they return null and
        // setting the click listeners below would throw.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_category);

        Button btnDailyPractice = findViewById(R.id.btn_daily_practice);
        Button btnExamStudy = findViewById(R.id.btn_exam_study);
        Button btnAllSubjects = findViewById(R.id.btn_all_subjects);

        btnDailyPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDevelopingDialog();
            }
        });

        btnExamStudy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到浏览页面，根目录"考试学习"
                Intent intent = new Intent(QuestionCategoryActivity.this, BrowserActivity.class);
                // The two browse buttons differ only in the node id and title they put in the
                // intent, so adding another root means copying this block with a new id and title.
                intent.putExtra("node_id", 1); // 考试学习
                intent.putExtra("title", "考试学习");
                startActivity(intent);
            }
        });

        btnAllSubjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到浏览页面，根目录"各科学习"
                Intent intent = new Intent(QuestionCategoryActivity.this, BrowserActivity.class);
                intent.putExtra("node_id", 2); // 各科学习
                intent.putExtra("title", "各科学习");
                startActivity(intent);
            }
        });
    }

    /**
     * The positive button has a null listener, so tapping it just closes the dialog; nothing else
     * runs for the daily-practice button.
     */
    private void showDevelopingDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("该功能正在开发中，敬请期待！")
                .setPositiveButton("确定", null)
                .show();
    }
}
