/*
 * Static helpers that read device and display properties from Build, the resources and the window
 * manager. getDeviceInfo gathers most of them into one JSON object string, and getDeviceType
 * combines the tablet and orientation tests into one of four labels.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import org.json.JSONObject;

public class DeviceUtils {

    /**
     * Any exception while building the object yields the empty object "{}" rather than a partial
     * one.
     */
    public static String getDeviceInfo(Context context) {
        try {
            JSONObject info = new JSONObject();
            info.put("model", getDeviceModel());
            info.put("brand", getDeviceBrand());
            info.put("os_version", getOsVersion());
            info.put("screen_size", getScreenSize(context));
            info.put("density", getDensity(context));
            info.put("density_dpi", getDensityDpi(context));
            info.put("is_tablet", isTablet(context));
            info.put("is_landscape", isLandscape(context));
            info.put("is_harmonyos", isHarmonyOS());
            return info.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static int getDisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize gives the full display size, including system decoration areas, not the app
        // window's size.
        wm.getDefaultDisplay().getRealSize(size);
        return size.y;
    }

    public static int getDisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size.x;
    }

    /**
     * Orientation comes from the current configuration, so the label changes when the device
     * rotates.
     */
    public static String getDeviceType(Context context) {
        if (isTablet(context)) {
            return isLandscape(context) ? "tablet_landscape" : "tablet_portrait";
        }
        return isLandscape(context) ? "phone_landscape" : "phone_portrait";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getScreenSize(Context context) {
        // Width comes first, e.g. "1080x2400" for a phone held upright.
        return getDisplayWidth(context) + "x" + getDisplayHeight(context);
    }

    /**
     * Each axis is its pixel count divided by the physical dpi on that axis: 1080 px at 400 xdpi
     * is 2.7 in and 2400 px at 400 ydpi is 6.0 in, giving a diagonal of about 6.58 in.
     */
    public static float getScreenDiagonalInches(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float x = metrics.widthPixels / metrics.xdpi;
        float y = metrics.heightPixels / metrics.ydpi;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Detection rests only on whether the named class can be loaded; the result is stored under
     * the is_harmonyos key in getDeviceInfo.
     */
    public static boolean isHarmonyOS() {
        try {
            Class.forName("ohos.system.version.SystemVersion");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Both tests must pass: the screen layout size bucket is large or above, and the smallest
     * width is at least 600 dp, so a large-bucket device at 540 dp counts as a phone.
     */
    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                && config.smallestScreenWidthDp >= 600;
    }
}
