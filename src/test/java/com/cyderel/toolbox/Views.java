package com.cyderel.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** View-tree and main-looper helpers the tests share. */
final class Views {
    private Views() {
    }

    /** Runs what is due on the paused main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (its clock moved on by step) until value gives non-null; background threads run for real; 30 s at most. */
    static <T> T await(Duration step, Supplier<T> value) {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            if (step.isZero()) idle();
            else shadowOf(Looper.getMainLooper()).idleFor(step);
            T v = value.get();
            if (v != null) return v;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** await(step, ...) until the condition holds. */
    static void waitFor(Duration step, BooleanSupplier condition) {
        await(step, () -> condition.getAsBoolean() ? true : null);
    }

    /** waitFor without moving the clock. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(Duration.ZERO, condition);
    }

    /** The text of the TextView with this id. */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The title of the latest AlertDialog while it shows, else null. */
    static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getTitle());
    }

    /** The TextViews under v (v included) that are not hidden themselves or by a parent, depth first. */
    static List<TextView> shown(View v) {
        List<TextView> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(shown(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** The non-empty texts shown under v, one a line. */
    static String texts(View v) {
        List<String> out = new ArrayList<>();
        for (TextView t : shown(v)) if (t.length() > 0) out.add(t.getText().toString());
        return String.join("\n", out);
    }

    /** The non-empty texts shown on the activity's window, one a line. */
    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The first shown view under v whose text, or else hint, is this text; null if none. */
    static View withText(View v, String text) {
        for (TextView t : shown(v)) {
            if (text.equals(t.getText().toString()) || t.length() == 0 && text.equals(String.valueOf(t.getHint()))) return t;
        }
        return null;
    }

    /** Taps the view showing this text on the activity's window, or the nearest parent that takes taps, then idles. */
    static void click(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The views of this type under v (v included), shown or not, depth first. */
    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The first view of this type under v (v included); null if none. */
    static <T extends View> T first(View v, Class<T> type) {
        List<T> all = views(v, type);
        return all.isEmpty() ? null : all.get(0);
    }
}
