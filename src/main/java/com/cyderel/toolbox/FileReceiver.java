package com.cyderel.toolbox;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 文件接收器，使用 ServerSocket 监听端口接收文件数据
 */
public class FileReceiver {

    private static final int PORT = 19877;
    private static final int BUFFER_SIZE = 8192;

    private ServerSocket serverSocket;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean cancelled = false;
    private ReceiveListener listener;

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
                Socket client = serverSocket.accept();
                DataInputStream dis = new DataInputStream(new BufferedInputStream(client.getInputStream()));

                // 读取文件名和文件大小
                String filename = dis.readUTF();
                long fileSize = dis.readLong();

                handler.post(() -> listener.onConnected(filename, fileSize));

                // 保存文件，只取文件名部分，防止写到保存目录之外
                File dir = new File(saveDir);
                if (!dir.exists()) dir.mkdirs();
                File outFile = new File(dir, new File(filename).getName());
                FileOutputStream fos = new FileOutputStream(outFile);

                byte[] buffer = new byte[BUFFER_SIZE];
                long totalRead = 0;
                int bytesRead;
                int lastPercent = 0;

                while (!cancelled && totalRead < fileSize) {
                    int toRead = (int) Math.min(BUFFER_SIZE, fileSize - totalRead);
                    bytesRead = dis.read(buffer, 0, toRead);
                    if (bytesRead <= 0) break;
                    fos.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    int percent = (int) ((totalRead * 100) / fileSize);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        handler.post(() -> listener.onProgress(percent));
                    }
                }

                fos.close();

                    if (!cancelled) {
                        String savePath = outFile.getAbsolutePath();
                        handler.post(() -> listener.onSuccess(savePath));
                    }
                } catch (Exception e) {
                    handler.post(() -> listener.onError("接收失败: " + e.getMessage()));
                } finally {
                    stop();
                }
            });
    }

    /**
     * 取消接收
     */
    public void stop() {
        cancelled = true;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (Exception ignored) {}
    }
}
