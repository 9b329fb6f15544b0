/*
 * Finds peers on the local network over UDP and answers such searches. startDiscover repeatedly
 * broadcasts a fixed request to DISCOVER_PORT on a pool thread and passes each reply that begins
 * with the response prefix to the listener on the main thread. startRespond binds DISCOVER_PORT
 * and answers each exact request with the prefix, a space and the given device name. Each side
 * keeps a volatile run flag and a volatile socket field that its stop method clears before closing
 * the socket, and each worker compares that field with its own socket to tell a stop from a
 * failure. A Wi-Fi multicast lock is taken when either side starts.
 */
package com.cyderel.toolbox;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DeviceDiscovery {

    private static final String DISCOVER_MSG = "RETROBOX_DISCOVER";
    private static final String RESPONSE_MSG = "RETROBOX_RESPONSE";
    private static final int DISCOVER_PORT = 19876;
    /**
     * Receive timeout in milliseconds for the responder socket only; the discovery socket uses its
     * own one-second timeout.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Run flags are written from the caller thread and read by the worker loops, hence volatile; a
     * start call returns at once while its flag is set.
     */
    private volatile boolean discovering = false;
    private volatile boolean responding = false;
    /**
     * Socket of the current worker, or null; a worker compares this field with its own socket to
     * decide whether an exception is an error to report or the result of a stop.
     */
    private volatile DatagramSocket discoverSocket;
    private volatile DatagramSocket respondSocket;
    private Context context;
    private DeviceListener listener;
    /**
     * Both callbacks are delivered through this main-looper handler, so listener code runs on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by both sides: created and acquired only while this field is null, and set back to
     * null by releaseMulticastLock.
     */
    private WifiManager.MulticastLock multicastLock;

    public DeviceDiscovery(Context context, DeviceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public interface DeviceListener {
        void onDeviceFound(String ip, String deviceName);
        void onError(String error);
    }

    /**
     * The flag is set on the caller thread before the worker is queued, so a second call made
     * before the worker runs is ignored.
     */
    public void startDiscover() {
        if (discovering) return;
        discovering = true;
        acquireMulticastLock();
        GlobalThreadPool.io().execute(() -> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                // The one-second receive timeout lets the inner loop recheck the flag and its
                // three-second window at least once a second while no reply arrives.
                socket.setSoTimeout(1000);
                // Published only after the socket exists; a stop that runs earlier finds null but
                // clears the flag, so the loop below never starts and the finally block clears
                // this field again.
                discoverSocket = socket;
                byte[] sendData = DISCOVER_MSG.getBytes("UTF-8");
                // The limited broadcast (or the address set in toolbox.discovery.address) reaches
                // every host on the local subnet, and responders listen on DISCOVER_PORT.
                InetAddress target = InetAddress.getByName(System.getProperty("toolbox.discovery.address", "255.255.255.255"));
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, target, DISCOVER_PORT);
                // Each pass sends one request and then listens for at least three seconds, so the
                // request repeats until the run is stopped or fails.
                while (discovering && !socket.isClosed()) {
                    try {
                        // A failed send is ignored and the pass still listens, so a single send
                        // fault does not end discovery.
                        socket.send(sendPacket);
                    } catch (Exception e) {
                        // 继续尝试
                    }
                    long start = System.currentTimeMillis();
                    while (discovering && !socket.isClosed() && System.currentTimeMillis() - start < 3000) {
                        // A fresh 256-byte buffer for each packet; a longer datagram is cut to 256
                        // bytes by receive.
                        byte[] buf = new byte[256];
                        DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(recvPacket);
                            String response = new String(recvPacket.getData(), 0, recvPacket.getLength(), "UTF-8");
                            // Replies are matched on the prefix only, and the name is the trimmed
                            // rest: "RETROBOX_RESPONSE box" gives the name "box".
                            if (response.startsWith(RESPONSE_MSG)) {
                                // The peer is identified by the reply's source address, not by
                                // anything in the payload.
                                String ip = recvPacket.getAddress().getHostAddress();
                                String name = response.substring(RESPONSE_MSG.length()).trim();
                                // A reply with nothing after the prefix gets a fixed fallback
                                // label.
                                if (name.isEmpty()) name = "\u672a\u77e5\u8bbe\u5907";
                                String finalName = name;
                                // A peer that keeps answering is reported again on every pass;
                                // duplicates are not filtered here.
                                handler.post(() -> listener.onDeviceFound(ip, finalName));
                            }
                        } catch (java.net.SocketTimeoutException e) {
                            // 超时，继续
                        } catch (java.net.SocketException e) {
                            // Closing the socket from stopDiscover also raises SocketException.
                            // The field no longer holds this socket by then, so no error is
                            // reported, even when a newer run has set the flag again.
                            if (discoverSocket == socket) {
                                handler.post(() -> listener.onError("\u8bbe\u5907\u53d1\u73b0\u5931\u8d25: " + e.getMessage()));
                            }
                            // An error ends the run: the closed socket also ends the outer loop.
                            closeQuietly(socket);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Setup failures, such as a socket that cannot be created or an address that
                // cannot be resolved, are reported only while the flag is still set.
                if (discovering) {
                    handler.post(() -> listener.onError("\u8bbe\u5907\u53d1\u73b0\u5931\u8d25: " + e.getMessage()));
                }
            } finally {
                closeQuietly(socket);
                // The shared field and the flag are cleared only if the field still holds this
                // socket, so a newer run's socket and flag are never dropped. Resetting the flag
                // lets startDiscover run again after an error ends the loop.
                if (discoverSocket == socket) {
                    discoverSocket = null;
                    discovering = false;
                }
            }
        });
    }

    /**
     * Binding the fixed port fails if it is already taken; that exception reaches the outer catch
     * and is reported while responding is set.
     */
    public void startRespond(String deviceName) {
        if (responding) return;
        responding = true;
        acquireMulticastLock();
        GlobalThreadPool.io().execute(() -> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket(DISCOVER_PORT);
                // The timeout only lets the loop recheck the flag; timeouts are ignored.
                socket.setSoTimeout(TIMEOUT);
                respondSocket = socket;
                while (responding && !socket.isClosed()) {
                    byte[] buf = new byte[256];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        socket.receive(packet);
                        String msg = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                        // Only an exact match is answered, so a request with extra bytes or
                        // whitespace gets no reply.
                        if (msg.equals(DISCOVER_MSG)) {
                            byte[] resData = (RESPONSE_MSG + " " + deviceName).getBytes("UTF-8");
                            // The reply goes to the request's source address and port, which is
                            // the discovering side's own socket, not DISCOVER_PORT.
                            DatagramPacket resPacket = new DatagramPacket(resData, resData.length, packet.getAddress(), packet.getPort());
                            socket.send(resPacket);
                        }
                    } catch (java.net.SocketTimeoutException e) {
                        // 超时，继续
                    } catch (java.net.SocketException e) {
                        // Same stop-versus-error test as in the discovery worker.
                        if (respondSocket == socket) {
                            handler.post(() -> listener.onError("\u54cd\u5e94\u5931\u8d25: " + e.getMessage()));
                        }
                        closeQuietly(socket);
                        break;
                    }
                }
            } catch (Exception e) {
                if (responding) {
                    handler.post(() -> listener.onError("\u54cd\u5e94\u5931\u8d25: " + e.getMessage()));
                }
            } finally {
                closeQuietly(socket);
                if (respondSocket == socket) {
                    respondSocket = null;
                    responding = false;
                    // A responder that ends on its own also releases the shared multicast lock.
                    releaseMulticastLock();
                }
            }
        });
    }

    /**
     * Each step accepts a null socket, so calling this when nothing runs only clears the flags and
     * the lock.
     */
    public void stop() {
        stopDiscover();
        stopRespond();
    }

    /**
     * The flag and the field are cleared before the socket is closed, so the SocketException from
     * a blocked receive counts as a stop and not as an error.
     */
    private void stopDiscover() {
        discovering = false;
        DatagramSocket socket = discoverSocket;
        discoverSocket = null;
        closeQuietly(socket);
    }

    /**
     * Same order as stopDiscover, followed by releasing the multicast lock that both sides share.
     */
    private void stopRespond() {
        responding = false;
        DatagramSocket socket = respondSocket;
        respondSocket = null;
        closeQuietly(socket);
        releaseMulticastLock();
    }

    /**
     * Accepts null, and any exception from close is swallowed.
     */
    private void closeQuietly(DatagramSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates and acquires a lock only when this object stores none, so repeated starts keep a
     * single acquisition; any failure is ignored and the socket work goes on without the lock.
     */
    private void acquireMulticastLock() {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && multicastLock == null) {
                multicastLock = wifiManager.createMulticastLock("retrobox_discover");
                // With reference counting, each acquire needs one release; this path acquires once
                // per created lock.
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases only while the lock is still held, then drops the reference so the next start
     * creates a new lock.
     */
    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            try {
                multicastLock.release();
            } catch (Exception ignored) {
            }
        }
        multicastLock = null;
    }
}
