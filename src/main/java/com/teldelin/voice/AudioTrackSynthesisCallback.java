/*
 * Plays speech as it is synthesized: the caller hands PCM chunks to audioAvailable, which writes
 * them into a streaming AudioTrack that start built and set playing. start releases any earlier
 * track, picks the encoding and channel mask from the reported format, and zeroes the
 * per-synthesis totals. done only marks completion and leaves the track open, while both error
 * methods, reset and stopAudio release it. The started and done flags decide which calls succeed
 * and back hasStarted and hasFinished. Progress and failures are appended to a log file on
 * external storage through one writer that all instances share.
 */
package com.teldelin.voice;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 合成并直接播放的 SynthesisCallback 实现
 * <p>
 * native 逐块回调 audioAvailable，数据以 MODE_STREAM 写入 AudioTrack 播放。
 * </p>
 */
public class AudioTrackSynthesisCallback implements SynthesisCallback {

    private static final String TAG = "AudioTTS";

    /**
     * Non-null from a successful construction in start until the next releaseTrack; start, reset,
     * stopAudio and both error methods release it.
     */
    private AudioTrack audioTrack;
    /**
     * True only once play() has returned; audioAvailable and done refuse to act while it is false,
     * and only reset and stopAudio clear it.
     */
    private boolean started = false;
    /**
     * Backs hasFinished; set by done(), cleared by start and reset.
     */
    private boolean done = false;

    private int totalBytes = 0;
    private int audioCallCount = 0;

    // ===== 文件日志 =====
    private static BufferedWriter sLogWriter;
    /**
     * Per instance: if opening fails it stays false, so every later fileLog call retries the open.
     */
    private boolean logOpened = false;
    private static SimpleDateFormat sLogFmt =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Appends rather than truncates (the true flag on FileOutputStream), so lines from earlier
     * runs and from other instances end up in the same file.
     */
    private void openLog() {
        if (logOpened) return;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "乐享工具箱/调试日志");
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, "语音识别.txt");
            // The writer is shared by every instance, so it is opened once.
            if (sLogWriter == null) sLogWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"));
            // Set before fileLog runs, because fileLog calls openLog again and would otherwise
            // recurse.
            logOpened = true;
            fileLog("=== AudioTrackSynthesisCallback 启动 ===");
        } catch (Exception e) {
            Log.e(TAG, "日志文件打开失败: " + e.getMessage());
        }
    }

    /**
     * Each line is timestamped and flushed at once, so the file is current even if the process
     * ends abruptly; write errors are dropped.
     */
    private void fileLog(String msg) {
        openLog();
        if (sLogWriter == null) return;
        try {
            sLogWriter.write("[" + sLogFmt.format(new Date()) + "] " + msg + "\n");
            sLogWriter.flush();
        } catch (Exception e) { /* 忽略 */ }
    }

    // ===== start =====
    @Override
    public int start(int sampleRateInHz, int audioFormat, int channelCount) {
        // A start without a prior release replaces the old track, stopping and freeing it first so
        // it does not keep playing alongside the new one.
        if (audioTrack != null) {
            Log.w(TAG, "Releasing previous track (started=" + started + ", done=" + done + ")");
            fileLog("WARN: 释放旧 track, started=" + started + " done=" + done);
            releaseTrack();
        }
        // A new synthesis starts unfinished, with its own totals.
        done = false;
        totalBytes = 0;
        audioCallCount = 0;

        // 参数无效时使用默认值
        if (sampleRateInHz <= 0) sampleRateInHz = 16000;
        if (channelCount <= 0) channelCount = 1;

        int encoding = mapEncoding(audioFormat);
        // Only exactly 2 channels give stereo; any other count, such as 6, plays as mono.
        int channelConfig = channelCount == 2
                ? AudioFormat.CHANNEL_OUT_STEREO
                : AudioFormat.CHANNEL_OUT_MONO;

        // A negative result is an error code for an unsupported combination, so 4096 bytes is used
        // instead; the track then gets twice the minimum, e.g. 4096 → 8192 bytes.
        int minBuf = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, encoding);
        if (minBuf <= 0) minBuf = 4096;

        String info = "start() native说: 采样率=" + sampleRateInHz
                + " 格式=" + fmtName(audioFormat) + "(" + audioFormat
                + ") 声道=" + channelCount
                + " 编码=" + encoding
                + " minBuf=" + minBuf;
        Log.i(TAG, info);
        fileLog(info);

        try {
            // From API 26 the builder tags the stream as speech media; older versions use the
            // deprecated constructor on the music stream with the same format and buffer size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(sampleRateInHz)
                                .setEncoding(encoding)
                                .setChannelMask(channelConfig)
                                .build())
                        .setBufferSizeInBytes(minBuf * 2)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } else {
                //noinspection deprecation
                audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        sampleRateInHz,
                        channelConfig,
                        encoding,
                        minBuf * 2,
                        AudioTrack.MODE_STREAM);
            }

            // A track that failed native setup reports this through its state rather than an
            // exception, so this check is needed before play().
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack init failed");
                fileLog("ERROR: AudioTrack 初始化失败!");
                releaseTrack();
                return TextToSpeech.ERROR;
            }

            audioTrack.play();
            started = true;
            fileLog("AudioTrack 已开始播放，开始接收音频数据...");
            return TextToSpeech.SUCCESS;

        } catch (Exception e) {
            Log.e(TAG, "start error: " + e.getMessage(), e);
            fileLog("ERROR start(): " + e.getMessage());
            releaseTrack();
            return TextToSpeech.ERROR;
        }
    }

    // ===== audioAvailable =====
    @Override
    public int audioAvailable(byte[] buffer, int offset, int length) {
        // Chunks that arrive before a successful start, or after error, reset or stopAudio
        // released the track, are refused with ERROR.
        if (!started || audioTrack == null) return TextToSpeech.ERROR;
        try {
            // In MODE_STREAM this write blocks until the buffer has room, which paces the caller
            // to playback; it returns the bytes written or a negative error code.
            int w = audioTrack.write(buffer, offset, length);
            // Counts the requested length, not w, so the total can exceed what the track accepted.
            totalBytes += length;
            audioCallCount++;
            if (audioCallCount == 1) {
                String firstHex = "";
                // The hex of the first four bytes is added only when the first chunk holds at
                // least four, so short chunks are not read past their end.
                if (length >= 4) {
                    firstHex = String.format(" [头几字节: %02X %02X %02X %02X]",
                            buffer[offset] & 0xFF, buffer[offset+1] & 0xFF,
                            buffer[offset+2] & 0xFF, buffer[offset+3] & 0xFF);
                }
                fileLog("audioAvail #1 len=" + length + " written=" + w + firstHex);
            }
            if (audioCallCount % 50 == 0) {
                fileLog("audioAvail #" + audioCallCount + " 累计字节=" + totalBytes);
            }
            // A short write still counts as success; only a negative return maps to ERROR.
            return w >= 0 ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
        } catch (Exception e) {
            Log.e(TAG, "audioAvailable err: " + e.getMessage());
            fileLog("ERROR audioAvail: " + e.getMessage());
            return TextToSpeech.ERROR;
        }
    }

    // ===== done =====
    @Override
    public int done() {
        // Without a successful start this reports ERROR and leaves done false.
        if (!started) return TextToSpeech.ERROR;
        fileLog("done() 合成完成，总调用=" + audioCallCount + " 总字节=" + totalBytes);
        Log.i(TAG, "Synthesis done, total " + totalBytes + " bytes, " + audioCallCount + " calls");
        // The track stays open so buffered audio can finish; the next start, reset, stopAudio or
        // error frees it.
        done = true;
        return TextToSpeech.SUCCESS;
    }

    // ===== error =====
    @Override
    public void error() {
        // Both error variants log and free the track but leave started and done as they are, so
        // hasStarted can still report true.
        Log.e(TAG, "Synthesis error from native");
        fileLog("ERROR: native 报错 error() —— 可能是初始化失败或资源加载失败");
        releaseTrack();
    }

    @Override
    public void error(int errorCode) {
        Log.e(TAG, "Synthesis error code=" + errorCode);
        fileLog("ERROR: native 报错 errorCode=" + errorCode);
        releaseTrack();
    }

    // ===== 状态 =====
    @Override
    public boolean hasStarted() { return started; }

    @Override
    public boolean hasFinished() { return done; }

    // ===== 内部 =====

    @Override
    public int getMaxBufferSize() {
        // Tells the caller to pass at most 4096 bytes per audioAvailable call.
        return 4096;
    }

    public void reset() {
        releaseTrack();
        started = false;
        done = false;
        totalBytes = 0;
        audioCallCount = 0;
        fileLog("--- reset() ---");
    }

    /**
     * Cuts playback at once and refuses further chunks until the next start, but leaves done and
     * the totals untouched.
     */
    public void stopAudio() {
        releaseTrack();
        started = false;
    }

    private void releaseTrack() {
        if (audioTrack != null) {
            try {
                // stop() is called only on an initialized track that is playing, since stop() on
                // an uninitialized one throws; release() runs either way.
                if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED
                        && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                }
                audioTrack.release();
            } catch (Exception e) { /* 忽略资源释放异常 */ }
            // Nulled even when stop or release threw, so the next start builds a fresh track.
            audioTrack = null;
        }
    }

    // TTS 输出格式：0=DEFAULT, 2000=PCM_8BIT, 2001=PCM_16BIT, 2002=PCM_FLOAT
    private static String fmtName(int af) {
        switch (af) {
            case 2000: return "PCM_8BIT";
            case 2001: return "PCM_16BIT";
            case 2002: return "PCM_FLOAT";
            case 0: return "DEFAULT";
            default: return "UNKNOWN";
        }
    }

    /**
     * Only 2000 and 2002 get their own encodings; 0, 2001 and any unknown value play as 16-bit
     * PCM, so the log can say UNKNOWN while the track still plays.
     */
    private static int mapEncoding(int audioFormat) {
        switch (audioFormat) {
            case 2000:
                return AudioFormat.ENCODING_PCM_8BIT;
            case 2002:
                return AudioFormat.ENCODING_PCM_FLOAT;
            default:
                return AudioFormat.ENCODING_PCM_16BIT;
        }
    }
}
