/*
 * Wraps a native speech library. The static initializer decides once whether to load it, skips
 * loading when the page size read from the process auxiliary vector is 16384 bytes or more, and
 * stores the outcome in LIBRARY_LOADED. The constructor passes an asset manager and prefix to
 * native creation. Static getters and setters read and write native parameters by numeric id.
 * speak forwards request text and the platform callback to native synthesis, and shutdown or
 * finalization calls native destruction.
 */
package com.belsalor.tts;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.util.Log;

import java.io.FileInputStream;

public class SynthProxy {
    private static final byte[] empty = new byte[3200];
    /**
     * 是否成功加载了 libtts.so（16KB 内存页设备会跳过加载，语音回退系统 TTS）
     */
    public static final boolean LIBRARY_LOADED = loadNativeLibrary();
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static boolean loadNativeLibrary() {
        // 加载前检测设备页大小，16KB 页设备跳过加载（不调用 loadLibrary），语音回退系统 TTS。
        if (is16KbPageDevice()) {
            Log.i("SynthProxy", "检测到16KB内存页设备，跳过加载 libtts.so，语音回退系统TTS");
            return false;
        }
        // Any Throwable, including a link error from a missing or incompatible library, is logged
        // and reported as not loaded, so class initialization still completes.
        try {
            System.loadLibrary("tts");
            return true;
        } catch (Throwable e) {
            Log.e("SynthProxy", "加载 libtts.so 失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 通过读取 /proc/self/auxv 中的 AT_PAGESZ 判断设备是否为 16KB 内存页设备。
     * 页大小 >= 16384 => 16KB 页；读取或解析失败返回 false。
     */
    private static boolean is16KbPageDevice() {
        try {
            byte[] buf = new byte[512];
            FileInputStream fis = new FileInputStream("/proc/self/auxv");
            // Only one read of at most 512 bytes is made. If it returns -1 or no page-size entry
            // fits in it, the loop finds nothing and the method returns false.
            int read = fis.read(buf);
            fis.close();
            // auxv 是 (a_type, a_val) 对的数组，各为一个机器字：32 位进程 4 字节，64 位进程 8 字节
            final int word = android.os.Build.VERSION.SDK_INT >= 23 && android.os.Process.is64Bit() ? 8 : 4;
            final int baseType = 6; // AT_PAGESZ
            // Each iteration consumes one (type, value) pair. With 8-byte words, the type is at
            // offset i and the value at i + 8, then i advances by 16.
            for (int i = 0; i + 2 * word <= read; i += 2 * word) {
                long type = 0;
                for (int j = 0; j < word; j++) {
                    type |= ((long)(buf[i + j] & 0xFF)) << (j * 8);
                }
                long val = 0;
                for (int j = 0; j < word; j++) {
                    // Bytes are assembled little-endian, with byte j shifted left by 8*j. For
                    // example, bytes 00 40 00 00 give 0x4000 = 16384, which counts as a 16KB page.
                    val |= ((long)(buf[i + word + j] & 0xFF)) << (j * 8);
                }
                if (type == baseType) {
                    return val >= 16384; // 16KB 及以上页大小
                }
                // A type of 0 ends the vector, so scanning stops before reading leftover buffer
                // bytes.
                if (type == 0) {
                    break;
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }

    public SynthProxy(Context context, AssetManager aManager, String prefix) {
        JniCreate(aManager, prefix);
    }

    public static int change(int i) {
        return JniSetParam(1280, i);
    }

    public static int getNumber() {
        return JniGetParam(770);
    }

    public static int getPitch() {
        return JniGetParam(1283);
    }

    public static int getRole() {
        return JniGetParam(1280);
    }

    public static int getSpeed() {
        return JniGetParam(1282);
    }

    public static int getStyle() {
        return JniGetParam(1281);
    }

    public static int getVolume() {
        return JniGetParam(1284);
    }

    public static int getWords() {
        return JniGetParam(774);
    }

    public static int setNumber(int i) {
        return JniSetParam(770, i);
    }

    public static int setPitch(int i) {
        return JniSetParam(1283, i);
    }

    public static int setRole(int i) {
        return JniSetParam(1280, i);
    }

    public static int setSpeed(int i) {
        return JniSetParam(1282, i);
    }

    public static int setStyle(int i) {
        return JniSetParam(1281, i);
    }

    public static int setVolume(int i) {
        return JniSetParam(1284, i);
    }

    public static int setWords(int i) {
        return JniSetParam(774, i);
    }

    /**
     * This is static, so it stops native synthesis without reference to any particular instance.
     */
    public static void stop() {
        JniStop();
    }

    public void shutdown() {
        JniDestory();
    }

    /**
     * Finalization runs the same native destruction as shutdown before delegating to the
     * superclass.
     */
    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }

    /**
     * Returns -1 for a null request. Null or empty text is replaced by a single period, so native
     * synthesis always gets non-empty text. Otherwise the native return value is passed through
     * unchanged.
     */
    public int speak(SynthesisRequest request, SynthesisCallback callback) {
        if (request == null) {
            return -1;
        }
        String text = request.getText();
        if (text == null || text.length() == 0) {
            text = ".";
        }
        return JniSpeak(text, callback);
    }

    public static native int JniCreate(AssetManager assetManager, String path);

    public static native int JniDestory();

    public static native int JniGetParam(int id);

    public static native int JniSetParam(int id, int value);

    public static native int JniSpeak(String text, SynthesisCallback callback);

    public static native int JniStop();
}
