/*
 * Receives one file over TCP on a worker thread from the io pool, speaking the protocol described
 * on FileSender. The worker waits for a single sender on port 19877 and reads the header. It asks
 * the UI through onConnected, then blocks on the answers queue until confirm or stop supplies a
 * value. It replies with one byte and, on acceptance, streams exactly the announced number of
 * bytes into the save directory. Every listener callback is posted to the main looper.
 */
package com.cyderel.toolbox;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 文件接收器，使用 ServerSocket 监听端口接收文件数据，协议同 FileSender：
 * onConnected 报告文件名和大小，confirm(true/false) 回复接受或拒绝
 */
public class FileReceiver {

    private static final int PORT = 19877;
    private static final int BUFFER_SIZE = 8192;

    private ServerSocket serverSocket;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean cancelled = false;
    private ReceiveListener listener;
    /**
     * Hands the user's decision from the main thread to the blocked worker; take() in startReceive
     * waits until confirm or stop offers a value.
     */
    private final LinkedBlockingQueue<Boolean> answers = new LinkedBlockingQueue<>();

    public interface ReceiveListener {
        void onConnected(String filename, long size);
        void onProgress(int percent);
        void onSuccess(String savedPath);
        void onError(String error);
    }

    public FileReceiver(ReceiveListener listener) {
        this.listener = listener;
    }

    /**
     * 启动监听并接收文件
     * @param saveDir 文件保存目录
     */
    public void startReceive(final String saveDir) {
        GlobalThreadPool.io().execute(() -> {
            try {
                serverSocket = new ServerSocket(PORT);
                // accept blocks until one sender connects, and the server socket is closed right
                // after, so only this connection is served; if stop closes it first, accept throws
                // and onError is posted.
                Socket client = serverSocket.accept();
                serverSocket.close();
                DataInputStream dis = new DataInputStream(new BufferedInputStream(client.getInputStream()));

                // 读取请求标记、文件名、扩展名和文件大小
                dis.readByte();
                // Lengths are single unsigned bytes (0 to 255), matching FileSender's one-byte
                // fields; the request marker and the extension bytes are read and discarded.
                byte[] name = new byte[dis.readUnsignedByte()];
                dis.readFully(name);
                dis.readFully(new byte[dis.readUnsignedByte()]);
                String filename = new String(name, "UTF-8");
                // readLong is big-endian, the same byte order that FileSender.longToBytes writes.
                long fileSize = dis.readLong();

                handler.post(() -> listener.onConnected(filename, fileSize));
                // Blocks this worker until the UI answers; stop offers false, so cancelling while
                // the prompt is open sends a refusal byte.
                boolean accepted = answers.take();
                client.getOutputStream().write(accepted ? 0x01 : 0x00);
                // On refusal the worker returns here, and the finally block still calls stop.
                if (!accepted) return;
                dis.readByte(); // 数据标记

                // 保存文件，只取文件名部分，防止写到保存目录之外
                File dir = new File(saveDir);
                if (!dir.exists()) dir.mkdirs();
                // getName keeps only the last path segment, so a sent name a/b.txt is saved as
                // b.txt; an existing file with that name is overwritten.
                File outFile = new File(dir, new File(filename).getName());
                FileOutputStream fos = new FileOutputStream(outFile);

                byte[] buffer = new byte[BUFFER_SIZE];
                long totalRead = 0;
                int bytesRead;
                int lastPercent = 0;

                while (!cancelled && totalRead < fileSize) {
                    // Never asks for more than remains, so bytes past the announced size are left
                    // unread; e.g. size 10000 reads up to 8192, then at most 1808.
                    int toRead = (int) Math.min(BUFFER_SIZE, fileSize - totalRead);
                    bytesRead = dis.read(buffer, 0, toRead);
                    if (bytesRead <= 0) break;
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    // Whole-number percent, posted only when it changes; e.g. size 20000 after
                    // 8192 bytes gives 40.
                    int percent = (int) ((totalRead * 100) / fileSize);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        handler.post(() -> listener.onProgress(percent));
                    }
                }

                fos.close();
                // 发送方提前断开时文件不完整，按失败报告
                if (!cancelled && totalRead < fileSize) throw new java.io.EOFException("连接中断，文件未接收完整");

                    if (!cancelled) {
                        String savePath = outFile.getAbsolutePath();
                        handler.post(() -> listener.onSuccess(savePath));
                    }
                } catch (Exception e) {
                    // Covers socket failures, a server socket closed during accept, and the
                    // short-read EOFException above.
                    handler.post(() -> listener.onError("接收失败: " + e.getMessage()));
                } finally {
                    // Runs after success, refusal or failure: sets cancelled and closes the server
                    // socket if it is still open.
                    stop();
                }
            });
    }

    /** 回复发送方：接受或拒绝 onConnected 报告的文件 */
    public void confirm(boolean accept) {
        answers.offer(accept);
    }

    /**
     * 取消接收
     */
    public void stop() {
        cancelled = true;
        // Unblocks a worker still waiting in answers.take(), which then replies with a refusal.
        answers.offer(false);
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception ignored) {}
    }
}
