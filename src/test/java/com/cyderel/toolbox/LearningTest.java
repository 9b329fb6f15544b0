/*
 * Drives the learning screens end to end against the in-process server opened before each test and
 * stopped after it, so every test begins with fresh server state. The tests walk one path: home,
 * then the garden gate that checks login and membership, then the category screens, then the
 * folder browser, which hands off to the quiz, reader, file and favourites screens. Navigation is
 * checked by reading the next started Intent rather than by launching it, and `open` turns such an
 * Intent into a live activity when a test needs to go one screen deeper. Private quiz logic is
 * reached through reflection helpers at the end.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.click;
import static com.cyderel.toolbox.Views.first;
import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.text;
import static com.cyderel.toolbox.Views.texts;
import static com.cyderel.toolbox.Views.waitFor;
import static com.cyderel.toolbox.Views.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LearningTest {
    /**
     * Phone number shared by the token request and the membership grant, so both refer to one
     * account on the server.
     */
    private static final String PHONE = "13800000001";
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.startInProcess();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void homeOpensTheGardenOnlyForMembersWithTheAnnouncement() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        click(home, "学习园地");
        // The click only queues an Intent; it is reused three times below to build the garden in
        // each login state.
        Intent garden = shadowOf(home).getNextStartedActivity();
        assertEquals(LearningGardenActivity.class.getName(), garden.getComponent().getClassName());

        Activity out = open(garden); // not logged in
        // With no token stored, the garden shows its no-member panel and the same button leads to
        // the account screen.
        assertEquals(View.VISIBLE, out.findViewById(R.id.layout_no_member).getVisibility());
        out.findViewById(R.id.btn_login_member).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        new VerificationManager(app).setUserToken(server.token(PHONE)); // logged in, not a member
        Activity notMember = open(garden);
        // The button label changes only after the membership check returns from the server, so the
        // test polls for it before looking at the content panel.
        waitFor(() -> "开通会员".equals(text(notMember, R.id.btn_login_member)));
        assertEquals(View.GONE, notMember.findViewById(R.id.layout_content).getVisibility());
        // Non-members must not get the announcement dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.makeMember(PHONE, null); // billing: only the stand-in's test call
        Activity member = open(garden);
        // The dialog only appears once the member check has finished.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(View.VISIBLE, member.findViewById(R.id.layout_content).getVisibility());
        assertEquals("欢迎来到学习园地，新增人体解剖学第一章习题。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        member.findViewById(R.id.btn_course_category).performClick();
        // Each category button passes a fixed node id and title; course is node 1 and other is
        // node 3.
        next(member, BrowserActivity.class, 1, "课程");
        member.findViewById(R.id.btn_other_category).performClick();
        next(member, BrowserActivity.class, 3, "其他");
        member.findViewById(R.id.btn_question_category).performClick();
        assertEquals(QuestionCategoryActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
        member.findViewById(R.id.btn_favorites_category).performClick();
        assertEquals(FavoritesActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoriesAndBrowserLeadDownToAQuizAndAnArticle() {
        QuestionCategoryActivity categories = Robolectric.setupActivity(QuestionCategoryActivity.class);
        categories.findViewById(R.id.btn_daily_practice).performClick();
        // The placeholder dialog is shown through the main looper, so it has to be drained before
        // the dialog can be read.
        idle();
        assertEquals("该功能正在开发中，敬请期待！",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        categories.findViewById(R.id.btn_exam_study).performClick();
        // Exam study opens the browser at node 1; its listing prefixes folders with 📁 and quizzes
        // with 📝.
        Activity exam = open(next(categories, BrowserActivity.class, 1, "考试学习"));
        waitFor(() -> texts(exam).contains("📁 人体解剖学"));
        assertTrue(texts(exam).contains("📝 综合练习"));
        click(exam, "📁 人体解剖学");
        // Folder node 11 holds both a quiz (112) and an article (111); the icon decides whether
        // the quiz or the reader screen is started.
        Activity folder = open(next(exam, BrowserActivity.class, 11, "人体解剖学"));
        waitFor(() -> texts(folder).contains("📝 第一章 习题"));
        click(folder, "📝 第一章 习题");
        next(folder, QuizActivity.class, 112, "第一章 习题");
        click(folder, "📄 第一章 绪论");
        next(folder, ReaderActivity.class, 111, "第一章 绪论");
    }

    @Test
    public void quizGradesEachTypeOnceThenSubmitsAndReviewsWrongAnswers() {
        QuizActivity q = (QuizActivity) open(new Intent(app, QuizActivity.class).putExtra("node_id", 12).putExtra("title", "综合练习"));
        // Node 12 has four questions, one of each type in the order single, multi, true/false and
        // text.
        waitFor(() -> "第1题 / 共4题".equals(text(q, R.id.tv_progress)));
        assertEquals("缺乏哪种维生素会引起夜盲症？", text(q, R.id.tv_question));
        click(q, "A. 维生素A");
        click(q, "确认答案");
        assertEquals("✓ 回答正确！", text(q, R.id.tv_result_label));
        // Once an answer is confirmed, the confirm button is removed, so a question cannot be
        // graded twice.
        assertNull(withText(q.getWindow().getDecorView(), "确认答案"));

        q.findViewById(R.id.btn_next).performClick();
        assertEquals("【多选题】", text(q, R.id.tv_type));
        click(q, "B. 坐骨神经");
        click(q, "A. 视神经");
        click(q, "确认答案");
        // Picking B then A gives a wrong multi-choice answer, and the feedback shows the correct
        // key AC.
        assertTrue(texts(q).contains("正确答案：AC"));

        q.findViewById(R.id.btn_next).performClick();
        View yes = withText(q.getWindow().getDecorView(), "对 (✓)");
        yes.performClick();
        // A true/false question is graded on the first tap, and its choice buttons then disappear.
        assertNull(withText(q.getWindow().getDecorView(), "对 (✓)"));
        // Four questions make each correct answer worth 25 points. Two correct answers among the
        // three answered give 50, and the accepted text answer raises the score to 75.
        assertEquals("已答：3/4  得分：50", text(q, R.id.tv_score));

        q.findViewById(R.id.btn_next).performClick();
        click(q, "提交答案");
        // An empty text answer is rejected with a toast and is not counted.
        assertEquals("请输入答案", ShadowToast.getTextOfLatestToast());
        first(q.getWindow().getDecorView(), EditText.class).setText("由细胞核与细胞膜构成");
        click(q, "提交答案");
        assertEquals("已答：4/4  得分：75", text(q, R.id.tv_score));

        q.findViewById(R.id.btn_submit).performClick();
        idle();
        // The first dialog asks for confirmation; the score dialog only appears after its positive
        // button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog scores = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(scores).getMessage().toString().contains("得分：75 / 100"));
        waitFor(() -> server.quizResults.size() == 1);
        Map<String, Object> sent = server.quizResults.get(0);
        assertEquals(12, ((Number) sent.get("node_id")).intValue());
        List<?> results = (List<?>) sent.get("results");
        assertEquals(4, results.size());
        // The upload holds the selected letters in sorted order, so the B-then-A picks are sent as
        // "AB".
        assertEquals("AB", ((Map<?, ?>) results.get(1)).get("user_answer"));
        assertEquals(false, ((Map<?, ?>) results.get(1)).get("is_correct"));

        assertEquals(View.GONE, q.findViewById(R.id.btn_submit).getVisibility()); // uploaded once
        scores.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        // The review list has only the wrong answers, so its first item is question 2; tapping it
        // jumps back to that question.
        assertEquals("第2题: 下列属于脑神经的是？", shadowOf(review).getItems()[0].toString());
        shadowOf(review).clickOnItem(0);
        assertEquals("第2题 / 共4题", text(q, R.id.tv_progress));
        assertTrue(texts(q).contains("你的答案：AB"));
    }

    @Test
    public void quizGradingRulesPerTypeAndOptionParser() {
        QuizActivity q = Robolectric.buildActivity(QuizActivity.class).get();
        // Choice answers are compared after trimming and ignoring case.
        assertTrue(check(q, " a ", "A", "single_choice"));
        assertFalse(check(q, "B", "A", "single_choice"));
        // Multi-choice answers ignore letter order but must hold the same letters, so a missing
        // letter or a duplicate like ACC fails.
        assertTrue(check(q, "CA", "ac", "multi_choice"));
        assertFalse(check(q, "A", "AC", "multi_choice"));
        assertFalse(check(q, "ACC", "AC", "multi_choice"));
        // True/false accepts 对 with True and 错 with ×, but not the word 正确, so only certain
        // spellings are treated as equivalent.
        assertTrue(check(q, "对", "True", "true_false"));
        assertTrue(check(q, "错", "×", "true_false"));
        assertFalse(check(q, "对", "false", "true_false"));
        assertFalse(check(q, "对", "正确", "true_false"));
        // text answers: at least 30% of the reference's keywords (runs of two or more)
        assertTrue(fuzzy(q, "光合作用", "光合作用，叶绿体 ATP"));
        assertFalse(fuzzy(q, "叶子", "光合作用，叶绿体 ATP"));
        // A reference made only of single characters has no keywords, and the match then fails.
        assertFalse(fuzzy(q, "甲", "甲 乙"));

        // Options always fill a five-slot array for A to E, with null for letters that are
        // missing.
        assertArrayEquals(new String[]{"维生素A", "DNA", "ATP", null, null}, options(q, "A. 维生素A B. DNA C. ATP"));
        // The separators ".", "、", "．" and "：" are all accepted, with or without a following
        // space, and options may also be split by newlines.
        assertArrayEquals(new String[]{"甲", "乙", "丙", "丁", null}, options(q, "A.甲B、乙 C．丙\nD：丁"));
        ReflectionHelpers.callInstanceMethod(q, "parseQuestionText", ClassParameter.from(String.class, "哪个对 A. 甲 B. 乙"),
                ClassParameter.from(String.class, "single_choice"));
        // The stem is the text before the first option marker, with trailing spaces trimmed.
        assertEquals("哪个对", ReflectionHelpers.getField(q, "questionStem"));
        assertEquals("乙", ((String[]) ReflectionHelpers.getField(q, "questionOptions"))[1]);
    }

    @Test
    public void readerShowsTheArticleAndClosesItsLoadingDialog() {
        Activity reader = open(new Intent(app, ReaderActivity.class).putExtra("node_id", 111).putExtra("title", "第一章 绪论"));
        Dialog loading = ShadowDialog.getLatestDialog();
        // The reader closes its loading dialog once the content has loaded, so the test waits on
        // that before reading the text.
        waitFor(() -> !loading.isShowing());
        assertTrue(text(reader, R.id.tv_content).startsWith("人体解剖学是研究正常人体形态结构的科学。"));
        assertEquals("第一章 绪论", text(reader, R.id.tv_title));
    }

    @Test
    public void learningFilesBrowseAFolderAndDownloadAFile() throws Exception {
        LearningFileActivity files = Robolectric.setupActivity(LearningFileActivity.class);
        waitFor(() -> texts(files).contains("📁 anatomy"));
        assertTrue(texts(files).contains("📄 readme.txt"));
        // The listing starts at the root, so the file inside the anatomy folder must not show up
        // until the folder is opened.
        assertFalse(texts(files).contains("📄 anatomy-chapter1.txt"));
        click(files, "📁 anatomy");
        waitFor(() -> texts(files).contains("📄 anatomy-chapter1.txt"));
        assertEquals("首页 / anatomy", text(files, R.id.tv_breadcrumb));

        click(files, "📄 anatomy-chapter1.txt");
        assertEquals("开始下载: anatomy-chapter1.txt", ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager dm = shadowOf((DownloadManager) files.getSystemService(Context.DOWNLOAD_SERVICE));
        // The download request points at a URL on the server. Fetching it directly shows that the
        // request targets the real file content.
        String uri = shadowOf(dm.getRequest(0)).getUri().toString();
        try (var in = new URL(uri).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("第一章 绪论 讲义"));
        }
        // Back goes up one folder level and resets the breadcrumb to the root label.
        files.findViewById(R.id.btn_back).performClick();
        waitFor(() -> texts(files).contains("📄 readme.txt"));
        assertEquals("首页", text(files, R.id.tv_breadcrumb));
    }

    @Test
    public void favoritesListTheStoredNodesAndOpenThem() {
        // Favourites are stored as JSON under the node id as key. The type "quiz" decides that the
        // row gets the 📝 icon and opens the quiz screen.
        app.getSharedPreferences("learning_favorites", Context.MODE_PRIVATE).edit()
                .putString("112", "{\"id\":112,\"name\":\"第一章 习题\",\"type\":\"quiz\"}").commit();
        FavoritesActivity favorites = Robolectric.setupActivity(FavoritesActivity.class);
        waitFor(() -> texts(favorites).contains("📝 第一章 习题"));
        assertTrue(texts(favorites).contains("我的收藏"));
        click(favorites, "📝 第一章 习题");
        next(favorites, QuizActivity.class, 112, "第一章 习题");
    }

    // ===== helpers =====

    private static boolean check(QuizActivity q, String answer, String correct, String type) {
        return ReflectionHelpers.callInstanceMethod(q, "checkChoiceAnswer", ClassParameter.from(String.class, answer),
                ClassParameter.from(String.class, correct), ClassParameter.from(String.class, type));
    }

    private static boolean fuzzy(QuizActivity q, String answer, String correct) {
        return ReflectionHelpers.callInstanceMethod(q, "fuzzyMatch", ClassParameter.from(String.class, answer),
                ClassParameter.from(String.class, correct));
    }

    private static String[] options(QuizActivity q, String text) {
        return ReflectionHelpers.callInstanceMethod(q, "parseOptions", ClassParameter.from(String.class, text));
    }

    private Activity open(Intent intent) {
        // The activity class comes from the Intent's component; when the Intent has no component,
        // null is passed instead.
        return Robolectric.buildActivity(intent.getComponent() == null ? null : activityClass(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component naming a missing class turns into a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** The next screen the activity started: its class and extras. */
    private static Intent next(Activity from, Class<?> screen, int nodeId, String title) {
        // Each call removes one Intent from the shadow's queue, so calls have to follow the order
        // of the clicks.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // The default of -1 matches none of the node ids used here, so a missing extra fails.
        assertEquals(nodeId, i.getIntExtra("node_id", -1));
        assertEquals(title, i.getStringExtra("title"));
        return i;
    }
}
