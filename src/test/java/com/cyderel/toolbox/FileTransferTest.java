/*
 * Tests the local-network file transfer: the hub and the modes it launches, a full send and
 * receive between two devices inside this process, the receiver's wire framing, discovery restart,
 * a truncated send, the history store and the settings screen. Receivers and discovery work on
 * background threads, so tests poll with waitFor and await, and connect retries until the
 * receiver's port is open. Settings and history go through the retrobox_settings preferences that
 * the code under test reads. Receivers, discovery and activities are stopped in finally blocks so
 * their ports and threads are freed before the next test.
 */
package com.cyderel.toolbox;

import static com.cyderel.toolbox.Views.await;
import static com.cyderel.toolbox.Views.idle;
import static com.cyderel.toolbox.Views.waitFor;
import static com.cyderel.toolbox.Views.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * Each test gets its own temporary directory, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void homeEntryOpensTheHubAndItsButtonsOpenEachMode() {
        // The home screen's button with this text must start the hub activity.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        withText(home.getWindow().getDecorView(), "文件互传").performClick();
        assertEquals(FileTransferActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        FileTransferActivity hub = Robolectric.setupActivity(FileTransferActivity.class);
        // The two rows of three buttons map to the same three modes of NetworkTransferActivity.
        // The arrays are paired by index, so they must keep the same length and order.
        int[] ids = {R.id.btn_send, R.id.btn_receive, R.id.btn_history, R.id.btn_net_send, R.id.btn_net_receive, R.id.btn_net_history};
        String[] modes = {"send", "recv", "history", "send", "recv", "history"};
        for (int i = 0; i < ids.length; i++) {
            hub.findViewById(ids[i]).performClick();
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(NetworkTransferActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(modes[i], started.getStringExtra("mode"));
        }
        // The back button finishes the hub.
        hub.findViewById(R.id.btn_back).performClick();
        assertTrue(hub.isFinishing());
    }

    @Test
    public void sendsAFileToAReceiverOnThisMachine() throws Exception {
        // Both devices live in this process: their discovery, receive and send loops each hold a pool thread.
        ((ThreadPoolExecutor) GlobalThreadPool.io()).setCorePoolSize(4);
        // The inbox is stored with a trailing slash, the same form the settings screen saves, as
        // the last test shows.
        File inbox = tmp.newFolder("inbox");
        settings().edit().putString("transfer_path", inbox + "/").apply();
        // The content is non-ASCII and repeated 3000 times. It is compared byte for byte with the
        // received file at the end.
        byte[] content = "你好，局域网互传\n".repeat(3000).getBytes(StandardCharsets.UTF_8);
        File source = tmp.newFile("note.txt");
        Files.write(source.toPath(), content);

        // The receiver screen is opened first so it is already listening when the sender connects.
        ActivityController<NetworkTransferActivity> receiver = screen("recv");
        ActivityController<DeviceListActivity> devices = null;
        try {
            NetworkTransferActivity send = screen("send").get();
            // Choosing a file asks the system with ACTION_GET_CONTENT. The result is then fed back
            // as a file URI to the local source file.
            withText(send.getWindow().getDecorView(), "选择文件").performClick();
            Intent pick = shadowOf(send).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(send).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
            // The step to the device list is awaited rather than read at once, and it carries the
            // picked file's name.
            Intent toDevices = await(Duration.ZERO, () -> shadowOf(send).getNextStartedActivity());
            assertEquals("note.txt", toDevices.getStringExtra(DeviceListActivity.EXTRA_FILE_NAME));

            // The permission is granted before the device list opens, because its discovery needs
            // it on recent Android versions.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
            devices = Robolectric.buildActivity(DeviceListActivity.class, toDevices).setup();
            ListView list = devices.get().findViewById(R.id.list_devices);
            // Discovery answers arrive on background threads. Both devices are on this machine, so
            // the found entry ends with a newline and the loopback address.
            waitFor(() -> list.getCount() > 0);
            assertTrue(list.getItemAtPosition(0).toString().endsWith("\n127.0.0.1"));
            shadowOf(list).performItemClick(0);

            // Tapping a device asks for confirmation, and the message starts with the file name.
            AlertDialog ask = await(Duration.ZERO, () -> ShadowAlertDialog.getLatestAlertDialog());
            assertTrue(shadowOf(ask).getMessage().toString().startsWith("note.txt"));
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            DeviceListActivity sender = devices.get();
            // Both sides run in this process and share one preferences file, so one finished
            // transfer leaves two history records: one received and one sent.
            waitFor(() -> sender.isFinishing() && TransferHistoryManager.getHistory(app).size() == 2);
            assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(content, Files.readAllBytes(new File(inbox, "note.txt").toPath()));
            List<Boolean> directions = new ArrayList<>();
            for (TransferHistoryManager.TransferRecord r : TransferHistoryManager.getHistory(app)) {
                assertEquals("note.txt", r.fileName);
                directions.add(r.isReceive);
            }
            assertTrue(directions.contains(true) && directions.contains(false));
        } finally {
            // Destroying both screens stops their loops and frees the receiver's port for later
            // tests.
            receiver.destroy();
            if (devices != null) devices.destroy();
        }
    }

    @Test
    public void receiverSpeaksTheSendersFramingAndHonoursRefusal() throws Exception {
        File inbox = tmp.newFolder("inbox");
        // Runs the refusal case and then the acceptance case on the same port. receiver.stop at
        // the end of each pass must free the port for the next pass.
        for (boolean accept : new boolean[]{false, true}) {
            List<String> events = new ArrayList<>();
            FileReceiver receiver = new FileReceiver(new FileReceiver.ReceiveListener() {
                public void onConnected(String filename, long size) { events.add(filename + " " + size); }
                public void onProgress(int percent) { }
                public void onSuccess(String savedPath) { events.add(savedPath); }
                public void onError(String error) { events.add(error); }
            });
            receiver.startReceive(inbox.getPath());
            try (Socket socket = connect()) {
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // "报告.txt" is 10 bytes in UTF-8: 3 for each of the two characters and 4 for
                // ".txt".
                byte[] name = "报告.txt".getBytes(StandardCharsets.UTF_8);
                // Header frame: marker 0x01, one length byte and the UTF-8 name, one length byte
                // and the extension, then the size as an 8-byte big-endian long.
                out.write(0x01);
                out.write(name.length);
                out.write(name);
                out.write(3);
                out.writeBytes("txt");
                out.writeLong(5);
                // The receiver reports the name and size from the header before any confirmation.
                // It then waits for confirm, and its reply byte is 1 to accept or 0 to refuse.
                waitFor(() -> !events.isEmpty());
                assertEquals("报告.txt 5", events.get(0));
                receiver.confirm(accept);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                assertEquals(accept ? 1 : 0, in.read());
                if (accept) {
                    // The data frame is the 0x02 marker followed by exactly the 5 announced bytes.
                    // Closing the socket ends the stream.
                    out.write(0x02);
                    out.writeBytes("hello");
                }
            }
            File saved = new File(inbox, "报告.txt");
            if (accept) {
                waitFor(() -> events.size() > 1);
                // onSuccess reports the file's path inside the receive directory, under the
                // sender's name.
                assertEquals(saved.getPath(), events.get(1));
                assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            } else {
                // A refused transfer must leave no file behind.
                assertFalse(saved.exists());
            }
            receiver.stop();
        }
    }

    @Test
    public void discoveryStartedAgainRightAfterStopKeepsRunning() {
        List<String> found = new ArrayList<>();
        // Both discoveries report into the same list, and errors go into it too. The final check
        // for exactly two "Peer" answers therefore also shows that no error occurred.
        DeviceDiscovery.DeviceListener record = new DeviceDiscovery.DeviceListener() {
            public void onDeviceFound(String ip, String deviceName) { found.add(deviceName); }
            public void onError(String error) { found.add(error); }
        };
        DeviceDiscovery peer = new DeviceDiscovery(app, record);
        DeviceDiscovery discovery = new DeviceDiscovery(app, record);
        peer.startRespond("Peer");
        try {
            discovery.startDiscover();
            waitFor(() -> !found.isEmpty());
            // Starting again right after stop is the case under test; the new run must not be
            // ended by the old one's shutdown.
            discovery.stop();
            discovery.startDiscover();
            // Pending callbacks run first, then the list is emptied so that only answers from the
            // new run count.
            idle();
            found.clear();
            // probes go out about every 3 s: a second answer shows the new run goes on
            waitFor(() -> found.size() >= 2);
            assertEquals(List.of("Peer", "Peer"), found.subList(0, 2));
        } finally {
            discovery.stop();
            peer.stop();
        }
    }

    @Test
    public void aSenderThatLeavesBeforeTheAnnouncedSizeIsAFailure() throws Exception {
        List<String> events = new ArrayList<>();
        FileReceiver receiver = new FileReceiver(new FileReceiver.ReceiveListener() {
            public void onConnected(String filename, long size) { events.add(filename); }
            public void onProgress(int percent) { }
            public void onSuccess(String savedPath) { events.add("成功 " + savedPath); }
            public void onError(String error) { events.add(error); }
        });
        receiver.startReceive(tmp.newFolder("inbox").getPath());
        try (Socket socket = connect()) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Name length 5, then "a.txt", then an extension length of 0 with no extension bytes.
            out.write(new byte[]{0x01, 5});
            out.writeBytes("a.txt");
            out.write(0);
            out.writeLong(10);
            waitFor(() -> !events.isEmpty());
            receiver.confirm(true);
            assertEquals(1, socket.getInputStream().read());
            out.write(0x02);
            out.writeBytes("hello");
        }
        waitFor(() -> events.size() > 1);
        // The short stream must end in an error, not a success report.
        assertTrue(events.get(1), events.get(1).startsWith("接收失败"));
        receiver.stop();
    }

    @Test
    public void historyKeepsTheNewestHundredFirstOnlyWhenSavingIsOnAndClears() {
        // With saving off, addRecord stores nothing.
        settings().edit().putBoolean("save_history", false).apply();
        TransferHistoryManager.addRecord(app, new TransferHistoryManager.TransferRecord("off.txt", "/x", 1, 1, true));
        assertTrue(TransferHistoryManager.getHistory(app).isEmpty());

        settings().edit().putBoolean("save_history", true).apply();
        // The loop adds 101 records, f0 to f100. The list keeps the newest 100 first, so row 0 is
        // f100 and row 99 is f1, with f0 dropped. Even i is a receive, so f100 is received and f1
        // sent, and 1536 bytes shows as 1.5 KB (1536 / 1024).
        for (int i = 0; i <= 100; i++) {
            TransferHistoryManager.addRecord(app, new TransferHistoryManager.TransferRecord("f" + i, "/x/f" + i, 1536, i, i % 2 == 0));
        }
        View root = screen("history").get().getWindow().getDecorView();
        assertNotNull(withText(root, "共 100 条记录"));
        // The rows container is the last child of the parent of the clear button.
        ViewGroup list = (ViewGroup) withText(root, "清空记录").getParent();
        ViewGroup rows = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        assertEquals(100, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().startsWith("接收  f100\n1.5 KB"));
        assertTrue(((TextView) rows.getChildAt(99)).getText().toString().startsWith("发送  f1\n"));

        // Clearing empties the screen and storage together and shows the empty-state text.
        withText(root, "清空记录").performClick();
        assertNotNull(withText(root, "暂无传输记录"));
        assertEquals(0, rows.getChildCount());
        assertTrue(TransferHistoryManager.getHistory(app).isEmpty());
    }

    @Test
    public void transferSettingsStoreTheHistorySwitchAndThePath() throws Exception {
        TransferSettingsActivity settings = Robolectric.setupActivity(TransferSettingsActivity.class);
        CheckBox save = settings.findViewById(R.id.cb_save_history);
        // The history switch is on by default, and one click stores it as off.
        assertTrue(save.isChecked());
        save.performClick();
        assertFalse(TransferSettingsActivity.isSaveHistoryEnabled(app));

        // A directory with a non-ASCII name that does not exist yet.
        String path = tmp.getRoot() + "/收件箱";
        settings.findViewById(R.id.btn_transfer_path).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  " + path + " ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(path + "/", TransferSettingsActivity.getTransferPath(app));
        assertEquals(path + "/", ((TextView) settings.findViewById(R.id.tv_transfer_path)).getText().toString());
        assertTrue(new File(path).isDirectory());
    }

    /**
     * The same preferences file the transfer code reads its path and history switch from.
     */
    private android.content.SharedPreferences settings() {
        return app.getSharedPreferences("retrobox_settings", Context.MODE_PRIVATE);
    }

    private ActivityController<NetworkTransferActivity> screen(String mode) {
        // The screen reads its mode from the "mode" extra. The title here just repeats the mode.
        Intent intent = new Intent(app, NetworkTransferActivity.class).putExtra("mode", mode).putExtra("title", mode);
        return Robolectric.buildActivity(NetworkTransferActivity.class, intent).setup();
    }

    /**
     * The receiver opens port 19877 on a background thread, so connecting is retried. i runs from
     * 0 to 101, making 102 attempts 50 ms apart, about 5 s, before the last ConnectException is
     * thrown.
     */
    private static Socket connect() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 19877);
            } catch (java.net.ConnectException e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }
}
