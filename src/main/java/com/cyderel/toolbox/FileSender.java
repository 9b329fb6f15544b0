/*
 * Sends one file to a peer on port 19877 from a worker thread in the io pool, following the
 * header, confirm and data protocol described on the class. The worker connects with a 10-second
 * timeout, writes the header and blocks for the receiver's one-byte answer. It then copies the
 * input stream to the socket until the stream ends or cancel is called. Progress and outcome reach
 * the SendListener only through posts to the main looper. cancel sets the flag and closes the
 * socket the worker is using, which breaks any blocked read or write.
 */
package com.cyderel.toolbox;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 文件发送器，使用 Socket 直接发送文件数据
 * 
 * 协议:
 * 1. 发送方先写 1 字节请求标记 (0x01)
 * 2. 发送方写文件名长度(1字节) + 文件名
 * 3. 发送方写扩展名长度(1字节) + 扩展名
 * 4. 发送方写文件大小(8字节)
 * 5. 接收方写1字节确认(0x01=接受, 其他=拒绝)
 * 6. 确认通过后发送方写数据标记(0x02)，再写文件数据
 */
public class FileSender {

    private static final int PORT = 19877;
    private static final int BUFFER_SIZE = 8192;

    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean cancelled = false;
    private SendListener listener;
    /**
     * Socket of the transfer in progress, kept so cancel can close it from another thread; reset
     * to null when the worker finishes.
     */
    private Socket currentSocket;

    public interface SendListener {
        void onConnecting();
        void onWaitingConfirm();
        void onConfirmed();
        void onRejected();
        void onProgress(int percent);
        void onSuccess();
        void onError(String error);
    }

    public FileSender(SendListener listener) {
        this.listener = listener;
    }

    /**
     * 发送文件到指定IP（带确认流程）
     */
    public void sendFile(final String ip, final String filename, final InputStream fileInput, final String extension, final long fileSize) {
        GlobalThreadPool.io().execute(() -> {
            Socket socket = null;
            try {
                handler.post(() -> listener.onConnecting());
                socket = new Socket();
                currentSocket = socket;
                socket.connect(new InetSocketAddress(ip, PORT), 10000);

                OutputStream out = socket.getOutputStream();
                InputStream confirmIn = socket.getInputStream();

                // ---- Step 1: 发送请求标记 ----
                out.write(0x01); // 请求标记

                // ---- Step 2: 发送文件名 ----
                byte[] nameBytes = filename.getBytes("UTF-8");
                // write(int) sends only the low 8 bits and the receiver reads them unsigned, so
                // this field carries lengths 0 to 255; the same holds for the extension length.
                out.write(nameBytes.length);
                out.write(nameBytes);

                // ---- Step 3: 发送扩展名 ----
                byte[] extBytes = extension.getBytes("UTF-8");
                out.write(extBytes.length);
                out.write(extBytes);

                // ---- Step 4: 发送文件大小 ----
                out.write(longToBytes(fileSize));
                // The whole header must be flushed before blocking on the reply, or the receiver
                // would never see it and both sides would wait.
                out.flush();

                // ---- Step 5: 等待接收方确认 ----
                handler.post(() -> listener.onWaitingConfirm());

                // Any byte other than 0x01 is a rejection, including -1 when the receiver closes
                // the stream.
                int confirm = confirmIn.read();
                if (confirm != 0x01) {
                    handler.post(() -> listener.onRejected());
                    socket.close();
                    return;
                }

                // ---- Step 6: 确认通过，发送文件数据 ----
                handler.post(() -> listener.onConfirmed());

                // 发送数据标记
                out.write(0x02); // 文件数据标记
                out.flush();

                byte[] buffer = new byte[BUFFER_SIZE];
                long totalSent = 0;
                int bytesRead;
                int lastPercent = 0;

                // Copies until read returns -1 or cancel is set; the receiver stops after fileSize
                // bytes, so fileSize has to equal the stream length.
                while (!cancelled && (bytesRead = fileInput.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                    totalSent += bytesRead;

                    // Percent of the announced size, posted only when the whole number changes;
                    // e.g. fileSize 16384 with 8192 sent gives 50.
                    int percent = (int) ((totalSent * 100) / fileSize);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        handler.post(() -> listener.onProgress(percent));
                    }
                }
                out.flush();
                fileInput.close();

                if (!cancelled) {
                    handler.post(() -> listener.onSuccess());
                }

            } catch (Exception e) {
                // After cancel, the exception from the closed socket is expected, so no error is
                // reported.
                if (!cancelled) {
                    handler.post(() -> listener.onError("发送失败: " + e.getMessage()));
                }
            } finally {
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                currentSocket = null;
            }
        });
    }

    public void cancel() {
        cancelled = true;
        try { if (currentSocket != null) currentSocket.close(); } catch (Exception ignored) {}
    }

    /**
     * Big-endian encoding filled from the last index back, matching DataInputStream.readLong on
     * the receiver; e.g. 258 (0x0102) gives six zero bytes, then 0x01, 0x02.
     */
    private byte[] longToBytes(long v) {
        byte[] b = new byte[8];
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) (v & 0xFF);
            v >>= 8;
        }
        return b;
    }
}
