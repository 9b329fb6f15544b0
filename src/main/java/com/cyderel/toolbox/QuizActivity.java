/*
 * Runs a quiz for the question set whose id arrives as the "node_id" extra. It fetches the
 * questions in the background and shows one question at a time. Each confirmed answer is graded on
 * the device and then locked. Submitting uploads the per-question results and shows a score
 * dialog. Control runs onCreate → loadQuestions → initQuiz → showQuestion, and then input widgets
 * → lockAnswer → showLockedAnswer, until the submit button leads to submitQuiz → doSubmit. The
 * answered, userAnswers and isCorrectList fields are parallel, indexed by question position and
 * sized in initQuiz, so initQuiz must run before any navigation or grading.
 */
package com.cyderel.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizActivity extends Activity {
    private int folderId;
    private String folderName;
    private JSONArray questions;
    /**
     * Parallel per-question state created by initQuiz, all of length totalQuestions; a null entry
     * in userAnswers or isCorrectList means no answer or verdict has been stored at that position.
     */
    private boolean[] answered;
    private List<String> userAnswers;
    private List<Boolean> isCorrectList;
    /**
     * Position of the question on screen, assigned only in showQuestion and read by lockAnswer to
     * know which slot to fill.
     */
    private int currentIndex;
    private int totalQuestions;
    /**
     * Incremented only by lockAnswer; the score is the truncated percentage correctCount * 100 /
     * totalQuestions, so 2 correct out of 3 gives 66.
     */
    private int correctCount;
    /**
     * Set by doSubmit; once true, the back button closes the screen without the exit dialog.
     */
    private boolean submitted;

    // View组件
    private TextView tvTitle, tvProgress, tvType, tvQuestion, tvResultLabel, tvExplanation, tvScore;
    private LinearLayout answerContainer, resultArea;
    private Button btnPrev, btnNext, btnSubmit;
    private ScrollView scrollContent;

    /**
     * For single choice this holds a letter, for true/false "对" or "错", for text questions the
     * trimmed input, and for multi choice it is overwritten at confirm time with the sorted
     * letters.
     */
    private String tempChoice; // 当前题选择的选项
    private Set<String> tempMultiChoice; // 多选题临时选择
    private EditText etTextAnswer; // 文本输入
    /**
     * Five slots for A to E when the current question is a choice type, null otherwise; single
     * slots may be null when the text had no option for that letter.
     */
    private String[] questionOptions; // 当前题目的选项文本A-E
    private String questionStem;      // 解析后的题干

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // Falls back to 0 when the launching intent carries no id.
        folderId = getIntent().getIntExtra("node_id", 0);
        folderName = getIntent().getStringExtra("title");
        if (folderName == null) folderName = "习题";

        tvTitle = findViewById(R.id.tv_title);
        tvProgress = findViewById(R.id.tv_progress);
        tvType = findViewById(R.id.tv_type);
        tvQuestion = findViewById(R.id.tv_question);
        answerContainer = findViewById(R.id.answer_container);
        resultArea = findViewById(R.id.result_area);
        tvResultLabel = findViewById(R.id.tv_result_label);
        tvExplanation = findViewById(R.id.tv_explanation);
        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);
        btnSubmit = findViewById(R.id.btn_submit);
        tvScore = findViewById(R.id.tv_score);
        scrollContent = findViewById(R.id.scroll_content);

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation dialog only matters when at least one answer exists and nothing
                // has been uploaded yet, since answers live only in memory.
                if (answeredCount() > 0 && !submitted) {
                    showExitDialog();
                } else {
                    finish();
                }
            }
        });

        // Both navigation buttons go through goToQuestion, which ignores positions outside
        // 0..totalQuestions-1.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToQuestion(currentIndex - 1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToQuestion(currentIndex + 1);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitQuiz();
            }
        });

        tvTitle.setText(folderName);
        loadQuestions();
    }

    private void loadQuestions() {
        // The dialog is non-cancellable so the user cannot interact before questions and the
        // per-question arrays exist.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("加载中...");
        progress.setCancelable(false);
        progress.show();

        new AsyncTask<Void, Void, Object>() {
            // Returns either the JSONArray on success or a String describing the failure;
            // onPostExecute tells them apart with instanceof. An exception with a null message
            // yields null, which also takes the failure path.
            @Override protected Object doInBackground(Void... params) {
                try {
                    JSONObject resp = ApiClient.getQuizQuestions(folderId);
                    if (resp.getInt("code") == 200) {
                        return resp.getJSONArray("data");
                    }
                    return resp.optString("message", "加载失败");
                } catch (Exception e) {
                    return e.getMessage();
                }
            }

            @Override protected void onPostExecute(Object result) {
                progress.dismiss();
                if (result instanceof JSONArray) {
                    questions = (JSONArray) result;
                    totalQuestions = questions.length();
                    initQuiz();
                } else {
                    // Any failure shows the reason and closes the activity, as there is nothing to
                    // display.
                    Toast.makeText(QuizActivity.this, "加载失败: " + result, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute();
    }

    private void initQuiz() {
        // An empty question array closes the screen before any state is allocated.
        if (totalQuestions == 0) {
            Toast.makeText(this, "此习题集没有题目", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        currentIndex = 0;
        correctCount = 0;
        submitted = false;
        userAnswers = new ArrayList<String>();
        isCorrectList = new ArrayList<Boolean>();
        answered = new boolean[totalQuestions];
        tempMultiChoice = new HashSet<String>();

        // Pre-filling with nulls gives both lists their full size, so later set(index, ...) calls
        // do not throw.
        for (int i = 0; i < totalQuestions; i++) {
            userAnswers.add(null);
            isCorrectList.add(null);
        }

        tvProgress.setText("第1题 / 共" + totalQuestions + "题");
        // Hidden until lockAnswer finds every question answered.
        btnSubmit.setVisibility(View.GONE);
        updateScoreDisplay();
        showQuestion(currentIndex);
    }

    private void showQuestion(int index) {
        currentIndex = index;
        // Clears the previous question's pending selection and widgets so a half-made choice never
        // carries over to another question.
        tempChoice = null;
        tempMultiChoice = new HashSet<String>();
        etTextAnswer = null;
        questionOptions = null;

        try {
            JSONObject q = questions.getJSONObject(index);
            String qType = q.getString("question_type");
            String qText = q.getString("question_text");
            // Missing correct answers or explanations become empty strings instead of throwing.
            String correctAnswer = q.optString("correct_answer", "");
            String explanation = q.optString("explanation", "");

            // 解析题干和选项
            parseQuestionText(qText, qType);

            tvProgress.setText("第" + (index + 1) + "题 / 共" + totalQuestions + "题");

            // 类型标签
            String typeName;
            if ("single_choice".equals(qType)) typeName = "【单选题】";
            else if ("multi_choice".equals(qType)) typeName = "【多选题】";
            else if ("true_false".equals(qType)) typeName = "【判断题】";
            else if ("short_answer".equals(qType)) typeName = "【问答题】";
            else if ("essay".equals(qType)) typeName = "【论述题】";
            else if ("noun_explanation".equals(qType)) typeName = "【名词解释】";
            else typeName = "【" + qType + "】";

            tvType.setText(typeName);
            tvQuestion.setText(questionStem);
            tvQuestion.setContentDescription(typeName + " " + questionStem);

            answerContainer.removeAllViews();
            resultArea.setVisibility(View.GONE);

            // An answered question only gets its read-only result view; the input widgets are
            // built only for unanswered ones, which is what keeps a question from being graded
            // twice.
            if (answered[index]) {
                showLockedAnswer(qType, userAnswers.get(index), correctAnswer, explanation,
                        isCorrectList.get(index) != null && isCorrectList.get(index));
            } else {
                showAnswerInput(qType);
            }

            // Disables the buttons at either end of the list, for example Prev on the first
            // question and Next on the last.
            btnPrev.setEnabled(index > 0);
            btnNext.setEnabled(index < totalQuestions - 1);
            scrollContent.scrollTo(0, 0);
            updateScoreDisplay();
        } catch (Exception e) {
            // A malformed question leaves the screen partly updated and only reports the error.
            Toast.makeText(this, "显示题目出错: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 从question_text中解析题干和选项
     */
    private void parseQuestionText(String qText, String qType) {
        // 对于选择题，分离题干和选项
        if ("single_choice".equals(qType) || "multi_choice".equals(qType)) {
            // Looks for a real newline first, then for the two-character text backslash-n that
            // some question texts carry instead.
            int nlPos = qText.indexOf('\n');
            if (nlPos < 0) nlPos = qText.indexOf("\\n");
            if (nlPos >= 0) {
                questionStem = qText.substring(0, nlPos).trim();
                String rest = qText.substring(nlPos + 1).trim();
                // Removes a literal backslash-n that follows a real newline, as in a stem, a
                // newline and then the escaped sequence before "A.".
                if (rest.startsWith("\\n")) {
                    rest = rest.substring(2).trim();
                }
                questionOptions = parseOptions(rest);
            } else {
                // Splits at the first whitespace that precedes a letter A to E, a separator and
                // more whitespace. "颜色是？ A. 红 B. 蓝" splits into "颜色是？" and "A. 红 B. 蓝".
                String[] parts = qText.split("\\s+(?=[A-E][\\.、．：]\\s)", 2);
                // Accepts the split only if the second part really starts with an option letter
                // and separator.
                if (parts.length == 2 && parts[1].matches("[A-E][\\.、．：].*")) {
                    questionStem = parts[0].trim();
                    questionOptions = parseOptions(parts[1].trim());
                } else {
                    questionStem = qText.trim();
                    // No recognisable options: five empty slots, so the buttons show bare letters.
                    questionOptions = new String[5];
                }
            }
        } else {
            // Non-choice questions show the whole text as the stem and have no options.
            questionStem = qText.trim();
            questionOptions = null;
        }
    }

    /**
     * 按 A. B. C. D. E. 字母切分并对应到索引 0-4
     */
    private String[] parseOptions(String optionsStr) {
        // Letters that never appear stay null; showChoiceInput treats those as empty text.
        String[] opts = new String[5];
        // Captures a letter A–E, one of the separators . 、 ． ：, then the shortest run of text up to
        // the next letter-plus-separator that follows no Latin letter, or the end. "A. 红色 B. 蓝色"
        // gives slot 0 "红色" and slot 1 "蓝色"; "A. 维生素A B. DNA" gives "维生素A" and "DNA".
        String pattern = "([A-E])[\\.、．：]\\s*(.*?)(?=\\s*(?<![A-Za-z])[A-E][\\.、．：]|$)";
        Matcher m = Pattern.compile(pattern, Pattern.DOTALL).matcher(optionsStr);
        while (m.find()) {
            String letter = m.group(1);
            String content = m.group(2).trim();
            int idx = letter.charAt(0) - 'A';
            if (idx >= 0 && idx < 5) {
                // If a letter appears twice, the later text overwrites the earlier one.
                opts[idx] = content;
            }
        }
        return opts;
    }

    private void showAnswerInput(String qType) {
        if ("single_choice".equals(qType)) {
            showChoiceInput(false);
        } else if ("multi_choice".equals(qType)) {
            showChoiceInput(true);
        } else if ("true_false".equals(qType)) {
            showTrueFalseInput();
        } else {
            showTextInput();
        }
    }

    /**
     * 通用选项输入(单选+多选)
     */
    private void showChoiceInput(final boolean multi) {
        // Five buttons are always built, whatever number of options was parsed.
        final String[] labels = {"A", "B", "C", "D", "E"};
        final Button[] optionBtns = new Button[5];

        // 选项提示标签
        TextView hint = new TextView(this);
        hint.setText(multi ? "请选择（可多选）：" : "请选择：");
        hint.setTextColor(0xFFAAAAAA);
        hint.setTextSize(14);
        hint.setPadding(0, 8, 0, 4);
        answerContainer.addView(hint);

        for (int i = 0; i < 5; i++) {
            final int idx = i;
            final String opt = (questionOptions != null && questionOptions[i] != null) ? questionOptions[i] : "";

            Button btn = new Button(this);
            // 按钮显示：字母 + 选项内容
            btn.setText(labels[i] + ". " + opt);
            btn.setContentDescription("选项 " + labels[i] + " " + opt);
            btn.setTextSize(15);
            btn.setPadding(16, 12, 16, 12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(8, 2, 8, 2);
            btn.setLayoutParams(lp);

            if (multi) {
                // Multi choice toggles the letter in tempMultiChoice, and the background colour
                // follows membership.
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String label = labels[idx];
                        if (tempMultiChoice.contains(label)) {
                            tempMultiChoice.remove(label);
                            v.setBackgroundColor(0xFF444444);
                        } else {
                            tempMultiChoice.add(label);
                            v.setBackgroundColor(0xFF0088CC);
                        }
                    }
                });
            } else {
                btn.setOnClickListener(new View.OnClickListener() {
                    // Single choice remembers the letter, greys every button and highlights the
                    // clicked one. optionBtns is fully populated by the time any click can happen.
                    public void onClick(View v) {
                        tempChoice = labels[idx];
                        for (int j = 0; j < 5; j++) {
                            if (optionBtns[j] != null) {
                                optionBtns[j].setBackgroundColor(0xFF444444);
                            }
                        }
                        v.setBackgroundColor(0xFF0088CC);
                    }
                });
            }
            optionBtns[i] = btn;
            answerContainer.addView(btn);
        }

        // 确认按钮
        Button confirmBtn = new Button(this);
        confirmBtn.setText("确认答案");
        confirmBtn.setContentDescription("确认答案");
        confirmBtn.setTextSize(16);
        confirmBtn.setBackgroundColor(0xFF555555);
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmLp.setMargins(8, 16, 8, 4);
        confirmBtn.setLayoutParams(confirmLp);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Multi-choice answers are joined in letter order, so picking C then A stores
                // "AC".
                if (multi) {
                    if (tempMultiChoice.isEmpty()) {
                        Toast.makeText(QuizActivity.this, "请至少选择一个选项", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<String> sorted = new ArrayList<String>(tempMultiChoice);
                    Collections.sort(sorted);
                    StringBuilder sb = new StringBuilder();
                    for (String x : sorted) sb.append(x);
                    tempChoice = sb.toString();
                } else {
                    // Nothing is graded until a choice exists.
                    if (tempChoice == null) {
                        Toast.makeText(QuizActivity.this, "请先选择一个选项", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                lockAnswer();
            }
        });
        answerContainer.addView(confirmBtn);
    }

    private void showTrueFalseInput() {
        TextView hint = new TextView(this);
        hint.setText("请判断正误：");
        hint.setTextColor(0xFFAAAAAA);
        hint.setTextSize(14);
        hint.setPadding(0, 8, 0, 4);
        answerContainer.addView(hint);

        Button btnTrue = new Button(this);
        btnTrue.setText("对 (✓)");
        btnTrue.setContentDescription("正确");
        btnTrue.setTextSize(16);
        btnTrue.setBackgroundColor(0xFF444444);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.setMargins(8, 2, 16, 2);
        btnTrue.setLayoutParams(tlp);
        // True/false answers lock at once, with no separate confirm step.
        btnTrue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tempChoice = "对";
                lockAnswer();
            }
        });
        answerContainer.addView(btnTrue);

        Button btnFalse = new Button(this);
        btnFalse.setText("错 (×)");
        btnFalse.setContentDescription("错误");
        btnFalse.setTextSize(16);
        btnFalse.setBackgroundColor(0xFF444444);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.setMargins(8, 2, 8, 2);
        btnFalse.setLayoutParams(flp);
        btnFalse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tempChoice = "错";
                lockAnswer();
            }
        });
        answerContainer.addView(btnFalse);
    }

    private void showTextInput() {
        TextView hint = new TextView(this);
        hint.setText("请输入你的答案：");
        hint.setTextColor(0xFFAAAAAA);
        hint.setTextSize(14);
        hint.setPadding(0, 8, 0, 4);
        answerContainer.addView(hint);

        etTextAnswer = new EditText(this);
        etTextAnswer.setMinLines(3);
        etTextAnswer.setMaxLines(8);
        etTextAnswer.setGravity(Gravity.TOP);
        etTextAnswer.setTextColor(0xFFFFFFFF);
        etTextAnswer.setBackgroundColor(0xFF333333);
        etTextAnswer.setHintTextColor(0xFF888888);
        etTextAnswer.setHint("在此输入答案...");
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etTextAnswer.setLayoutParams(elp);
        answerContainer.addView(etTextAnswer);

        Button confirmBtn = new Button(this);
        confirmBtn.setText("提交答案");
        confirmBtn.setContentDescription("提交答案");
        confirmBtn.setTextSize(16);
        confirmBtn.setBackgroundColor(0xFF555555);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.setMargins(8, 12, 8, 4);
        confirmBtn.setLayoutParams(clp);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Whitespace-only input is rejected like empty input.
                String text = etTextAnswer.getText().toString().trim();
                if (text.isEmpty()) {
                    Toast.makeText(QuizActivity.this, "请输入答案", Toast.LENGTH_SHORT).show();
                    return;
                }
                tempChoice = text;
                lockAnswer();
            }
        });
        answerContainer.addView(confirmBtn);
    }

    private void lockAnswer() {
        // The answer is recorded before grading, so a grading failure still leaves the question
        // marked answered.
        answered[currentIndex] = true;
        userAnswers.set(currentIndex, tempChoice);
        try {
            JSONObject q = questions.getJSONObject(currentIndex);
            String qType = q.getString("question_type");
            String correctAnswer = q.optString("correct_answer", "").trim();
            String explanation = q.optString("explanation", "");

            boolean isCorrect = false;
            // Choice and true/false types are compared exactly after normalising; all other types
            // use keyword matching against the reference answer.
            if ("single_choice".equals(qType) || "multi_choice".equals(qType) || "true_false".equals(qType)) {
                isCorrect = checkChoiceAnswer(tempChoice, correctAnswer, qType);
            } else {
                isCorrect = fuzzyMatch(tempChoice, correctAnswer);
            }
            // If an exception fires before this line, the verdict stays null, and later code
            // treats a null verdict as not correct.
            isCorrectList.set(currentIndex, isCorrect);
            // Counted once per question: the inputs are removed below and an answered question only
            // ever shows its locked view, so lockAnswer cannot run for it again.
            if (isCorrect) correctCount++;

            answerContainer.removeAllViews();
            showLockedAnswer(qType, tempChoice, correctAnswer, explanation, isCorrect);
            updateScoreDisplay();

            // Every question must be locked before submission is offered.
            if (answeredCount() >= totalQuestions) {
                btnSubmit.setVisibility(View.VISIBLE);
                btnSubmit.setEnabled(true);
            }
        } catch (Exception e) {
            Toast.makeText(this, "判分出错: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null on either side counts as wrong.
     */
    private boolean checkChoiceAnswer(String userAnswer, String correctAnswer, String qType) {
        if (userAnswer == null || correctAnswer == null) return false;
        if ("true_false".equals(qType)) {
            String u = userAnswer.trim(), c = correctAnswer.trim();
            // True/false normalising maps "对", anything starting with "true" or "True", and "✓" to
            // 对, with the matching mapping to 错. A stored answer "True" therefore equals the
            // user's "对". Values outside these forms are compared unchanged.
            if (u.equals("对") || u.startsWith("true") || u.startsWith("True") || u.equals("✓")) u = "对";
            if (u.equals("错") || u.startsWith("false") || u.startsWith("False") || u.equals("×")) u = "错";
            if (c.equals("对") || c.startsWith("true") || c.startsWith("True") || c.equals("✓")) c = "对";
            if (c.equals("错") || c.startsWith("false") || c.startsWith("False") || c.equals("×")) c = "错";
            return u.equals(c);
        }
        if ("multi_choice".equals(qType)) {
            // Order-insensitive and case-insensitive, so "ca" equals "AC"; every character is
            // sorted in, so "A,C" does not equal "AC".
            return sortString(userAnswer.trim().toUpperCase()).equals(sortString(correctAnswer.trim().toUpperCase()));
        }
        // Single choice is a trimmed, case-insensitive comparison, for example "b" equals "B".
        return userAnswer.trim().equalsIgnoreCase(correctAnswer.trim());
    }

    private String sortString(String s) {
        char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    /**
     * Counts a text answer as correct when at least 30% of the reference keywords occur in it
     * case-insensitively. With 4 keywords, 2 hits (0.5) pass and 1 hit (0.25) fails; with 3
     * keywords, one hit (0.33) passes.
     */
    private boolean fuzzyMatch(String userAnswer, String correctAnswer) {
        if (userAnswer == null || userAnswer.trim().isEmpty()) return false;
        if (correctAnswer == null || correctAnswer.trim().isEmpty()) return false;
        List<String> keywords = extractKeywords(correctAnswer);
        if (keywords.isEmpty()) return false;
        String userLower = userAnswer.toLowerCase();
        int hits = 0;
        for (String kw : keywords) {
            if (userLower.contains(kw.toLowerCase())) hits++;
        }
        return (float) hits / keywords.size() >= 0.3f;
    }

    private List<String> extractKeywords(String text) {
        List<String> keywords = new ArrayList<String>();
        // Splits on runs of characters that are neither CJK ideographs in U+4E00–U+9FFF nor ASCII
        // word characters, keeping pieces of two or more characters. "光合作用，需要光照" yields "光合作用" and
        // "需要光照". An unpunctuated sentence stays one keyword.
        String[] words = text.split("[^\\u4e00-\\u9fff\\w]+");
        for (String w : words) {
            if (w.length() >= 2) keywords.add(w);
        }
        return keywords;
    }

    /**
     * Adds the user's answer line to answerContainer, plus the correct answer when wrong. It fills
     * the fixed resultArea label and the explanation view, hiding the explanation when it is
     * empty.
     */
    private void showLockedAnswer(String qType, String userAnswer, String correctAnswer,
                                   String explanation, boolean isCorrect) {
        TextView tvUserAnswer = new TextView(this);
        tvUserAnswer.setTextSize(15);
        tvUserAnswer.setTextColor(0xFFCCCCCC);
        tvUserAnswer.setPadding(0, 8, 0, 4);
        String display = userAnswer != null ? userAnswer : "(未答)";
        tvUserAnswer.setText("你的答案：" + display);
        tvUserAnswer.setContentDescription("你的答案：" + userAnswer);
        answerContainer.addView(tvUserAnswer);

        resultArea.setVisibility(View.VISIBLE);

        if (isCorrect) {
            tvResultLabel.setText("✓ 回答正确！");
            tvResultLabel.setTextColor(0xFF00CC00);
        } else {
            tvResultLabel.setText("✗ 回答错误");
            tvResultLabel.setTextColor(0xFFFF4444);
            TextView tvCorrect = new TextView(this);
            tvCorrect.setTextSize(14);
            tvCorrect.setTextColor(0xFF88FF88);
            tvCorrect.setPadding(0, 4, 0, 4);
            tvCorrect.setText("正确答案：" + correctAnswer);
            tvCorrect.setContentDescription("正确答案：" + correctAnswer);
            answerContainer.addView(tvCorrect);
        }
        if (!TextUtils.isEmpty(explanation)) {
            tvExplanation.setText("解析：" + explanation);
            tvExplanation.setContentDescription("解析：" + explanation);
            tvExplanation.setVisibility(View.VISIBLE);
        } else {
            tvExplanation.setVisibility(View.GONE);
        }
    }

    private void goToQuestion(int index) {
        // Out-of-range targets are silently ignored, which covers Prev on the first and Next on
        // the last question.
        if (index < 0 || index >= totalQuestions) return;
        showQuestion(index);
    }

    private void updateScoreDisplay() {
        int answered = answeredCount();
        // Integer division truncates, and the guard avoids dividing by zero before questions are
        // loaded.
        int score = totalQuestions > 0 ? correctCount * 100 / totalQuestions : 0;
        tvScore.setText("已答：" + answered + "/" + totalQuestions + "  得分：" + score);
        tvScore.setContentDescription("已回答" + answered + "题，共" + totalQuestions + "题，当前得分" + score + "分");
    }

    private int answeredCount() {
        int count = 0;
        for (boolean a : answered) if (a) count++;
        return count;
    }

    /**
     * Only asks for confirmation; doSubmit does the upload and shows the result.
     */
    private void submitQuiz() {
        int score = totalQuestions > 0 ? correctCount * 100 / totalQuestions : 0;
        String msg = "确认交卷？\n得分：" + score + " / 100";
        new AlertDialog.Builder(this)
                .setTitle("交卷确认")
                .setMessage(msg)
                .setPositiveButton("确定交卷", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { doSubmit(); }
                })
                .setNegativeButton("继续答题", null)
                .show();
    }

    /**
     * Marks the quiz submitted before uploading, so the back button no longer asks for
     * confirmation, and hides the submit button, so the results are uploaded once.
     */
    private void doSubmit() {
        // Set before any upload work so that later failures cannot leave the quiz looking
        // unsubmitted.
        submitted = true;
        btnSubmit.setVisibility(View.GONE);
        final int score = totalQuestions > 0 ? correctCount * 100 / totalQuestions : 0;

        // 异步上传成绩
        try {
            final JSONArray results = new JSONArray();
            // Only answered positions are sent, each with its question id, stored answer (empty
            // string if null) and verdict (false if null).
            for (int i = 0; i < totalQuestions; i++) {
                if (answered[i]) {
                    JSONObject r = new JSONObject();
                    // A question without an integer "id" throws here, which skips the upload
                    // entirely while the score dialog below still appears.
                    r.put("question_id", questions.getJSONObject(i).getInt("id"));
                    r.put("user_answer", userAnswers.get(i) != null ? userAnswers.get(i) : "");
                    r.put("is_correct", isCorrectList.get(i) != null && isCorrectList.get(i));
                    results.put(r);
                }
            }
            // The score dialog appears whatever the upload outcome; a failed upload adds a toast.
            new AsyncTask<Void, Void, Boolean>() {
                @Override protected Boolean doInBackground(Void... params) {
                    try {
                        // Success means the response code is 200; any exception counts as failure.
                        return ApiClient.submitQuiz(folderId, results).optInt("code") == 200;
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override protected void onPostExecute(Boolean ok) {
                    if (!ok) Toast.makeText(QuizActivity.this, "成绩上传失败", Toast.LENGTH_SHORT).show();
                }
            }.execute();
        } catch (Exception e) { /* 出错不影响结果展示 */ }

        // The score doubles as the accuracy percentage, and the closing phrase depends on bands of
        // 100, at least 80, at least 60, and below.
        String scoreMsg = "交卷完成！\n\n得分：" + score + " / 100\n正确率：" + score + "%\n\n";
        if (score == 100) scoreMsg += "太厉害了，全部答对！";
        else if (score >= 80) scoreMsg += "非常不错，继续保持！";
        else if (score >= 60) scoreMsg += "还不错，再复习一下错题吧。";
        else scoreMsg += "还需要多复习，加油！";

        new AlertDialog.Builder(this)
                .setTitle("成绩单")
                .setMessage(scoreMsg)
                .setPositiveButton("查看错题", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { showErrorReview(); }
                })
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { finish(); }
                })
                .setCancelable(false)
                .show();
    }

    private void showErrorReview() {
        final List<Integer> errorIndices = new ArrayList<Integer>();
        for (int i = 0; i < totalQuestions; i++) {
            // Lists only answered questions with a stored false verdict; a null verdict is left
            // out.
            if (answered[i] && isCorrectList.get(i) != null && !isCorrectList.get(i)) {
                errorIndices.add(i);
            }
        }
        if (errorIndices.isEmpty()) {
            Toast.makeText(this, "没有错题，全部正确！", Toast.LENGTH_LONG).show();
            return;
        }
        String[] titles = new String[errorIndices.size()];
        for (int i = 0; i < errorIndices.size(); i++) {
            int qi = errorIndices.get(i);
            try {
                JSONObject q = questions.getJSONObject(qi);
                String title = q.getString("question_text");
                // Uses the first line of the question text as its title, cut at a real newline
                // only, then shortens it to 30 characters plus "...".
                int nl = title.indexOf('\n');
                if (nl >= 0) title = title.substring(0, nl);
                if (title.length() > 30) title = title.substring(0, 30) + "...";
                titles[i] = "第" + (qi + 1) + "题: " + title;
            } catch (Exception e) {
                titles[i] = "第" + (qi + 1) + "题";
            }
        }
        new AlertDialog.Builder(this)
                .setTitle("错题回顾（" + errorIndices.size() + "题）")
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // The chosen question is already answered, so showQuestion displays its
                        // locked view with the correct answer.
                        goToQuestion(errorIndices.get(which));
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle("退出确认")
                .setMessage("你还有 " + answeredCount() + " 题已作答，退出后不会保存。确定退出吗？")
                .setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { finish(); }
                })
                .setNegativeButton("继续答题", null)
                .show();
    }
}
