/*
 * A Robolectric harness that builds an Intent and fills in its extras from system properties. It
 * then starts the activity through the full setup lifecycle and alternates main-looper drains with
 * real sleeps until the wait window ends. Finally it reports the topmost window as text lines and
 * a PNG. A dialog that is still showing takes the place of the activity's own window.
 */
package com.cyderel.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start command (not part of the test run): starts the manifest's launcher activity, or the
 * declared activity named by -Dscreen=ClassName with extras given as am start gives them
 * (-Des.NAME=text, -Dei.NAME=int, -Del.NAME=long, -Dez.NAME=true|false), prints the texts on screen
 * and saves a PNG of it under target/, after -Dwait ms (default 2000) of background work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen");
        Intent intent;
        if (screen == null || screen.isEmpty()) {
            // The package manager resolves the manifest's launcher entry, so the component comes
            // from the manifest rather than from a class name.
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // A name without a dot is taken relative to the application's package: -Dscreen=Foo
            // becomes <package>.Foo, while a dotted name is used as given.
            String name = screen.contains(".") ? screen : context.getPackageName() + "." + screen;
            ComponentName component = new ComponentName(context.getPackageName(), name);
            // The returned info is discarded. The call matters because it throws
            // NameNotFoundException for a component the manifest does not declare, which stops the
            // run before any class is loaded.
            context.getPackageManager().getActivityInfo(component, 0); // only declared screens
            intent = new Intent().setComponent(component);
        }
        // Every system property is scanned, and only the four prefixes are used. The
        // three-character prefix is cut off, so -Dei.count=5 puts an int extra "count" with value
        // 5. A non-numeric value for ei. or el. throws NumberFormatException.
        for (Map.Entry<Object, Object> p : System.getProperties().entrySet()) {
            String key = p.getKey().toString();
            String value = p.getValue().toString();
            if (key.startsWith("es.")) intent.putExtra(key.substring(3), value);
            else if (key.startsWith("ei.")) intent.putExtra(key.substring(3), Integer.parseInt(value));
            else if (key.startsWith("el.")) intent.putExtra(key.substring(3), Long.parseLong(value));
            else if (key.startsWith("ez.")) intent.putExtra(key.substring(3), Boolean.parseBoolean(value));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, resume and visible, so the decor view is attached and
        // measured before capture.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Background work (server calls, file reads) runs for real: give it -Dwait ms (default 2000).
        long end = System.currentTimeMillis() + Long.getLong("wait", 2000);
        // The do-while runs at least once, even with -Dwait=0. Each pass runs the queued
        // main-looper tasks and then sleeps 100 ms so real background threads can post results;
        // the default 2000 gives about 20 passes.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        // This drains anything posted during the last sleep, so the capture sees the final state.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The latest dialog replaces the activity only while it is still showing; a dismissed one
        // is ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) root = dialog.getWindow().getDecorView();
        // The suffix flags an activity that called finish() during startup or background work.
        System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(root);
        // A zero-sized root skips the image, since Bitmap.createBitmap rejects a zero width or
        // height.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory. FileOutputStream throws
            // FileNotFoundException if target/ does not exist there.
            String file = "target/" + type.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + file);
        }
    }

    /**
     * Walks the tree depth-first in pre-order, printing a node before its children. A view that is
     * not VISIBLE returns early, so its whole subtree is skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show their prompt;
            // a null or empty hint prints nothing.
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
