/*
 * Drives MainActivity under Robolectric through its buttons, its confirmation dialogs and
 * main-looper time, then checks the text it appends to the log view. Helpers at the bottom swap
 * the shadow WifiManager's connection info to fake AP changes, press buttons on the latest
 * AlertDialog, and move the looper one second per tick, the pace the tracking assertions rely on.
 * Discovery and datagram tests go through the NSD listener and UDP port that tracking opens, then
 * read UdpListener.receivedMessages. Tracking left running is stopped after each test.
 */
package com.example.wifischool;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.example.wifischool.databinding.ActivityMainBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced in effect by recreate(), so the activity field must be refreshed from it
     * afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WifiManager wifiManager;

    /**
     * Wi-Fi is on and joined to "Home" before the activity is built, so its first reads already
     * see a connection.
     */
    @Before
    public void setUp() throws Exception {
        wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        connect("Home", "aa:bb:cc:dd:ee:01", "192.0.2.10");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopTrackingLeftRunning() {
        // Stopping closes the listener's socket, so the next test can bind port 22222 again.
        if ("중지하기".equals(button(R.id.start_button).getText().toString())) {
            // Stopping asks for confirmation first, so the dialog must be accepted or tracking
            // keeps running.
            click(R.id.start_button);
            answer(DialogInterface.BUTTON_POSITIVE);
        }
    }

    // --- start and layout ---

    @Test
    public void launchShowsBothButtons() {
        assertEquals("시작하기", button(R.id.start_button).getText().toString());
        assertEquals("기록 삭제", button(R.id.clear_button).getText().toString());
    }

    @Test
    public void bindingInflatesTheLayout() {
        // Inflates a second copy of the layout, apart from the activity's own view, to check the
        // generated binding fields.
        ActivityMainBinding binding = ActivityMainBinding.inflate(LayoutInflater.from(activity));
        assertTrue(binding.getRoot() instanceof CoordinatorLayout);
        assertEquals("시작하기", binding.startButton.getText().toString());
        assertEquals("기록 삭제", binding.clearButton.getText().toString());
        assertNotNull(binding.scrollView);
        assertNotNull(binding.wifiInfoText);
    }

    // --- tracking the connected AP ---

    @Test
    public void trackingLogsStartAndEachChange() throws Exception {
        // Granting first keeps the permission request out of this flow.
        grantLocation();
        click(R.id.start_button);
        assertEquals("연결된 AP: Home", dialogTitle());
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("중지하기", button(R.id.start_button).getText().toString());
        // The BSSID is given in lower case in setUp but logged in upper case.
        assertTrue(log().contains("추적을 시작합니다.\nSSID(AP): Home\n초기 BSSID: AA:BB:CC:DD:EE:01\n"
                + "초기 Wi-Fi 규격: 802.11ac\n초기 IP 주소: 192.0.2.10"));

        // A tick with nothing changed must add no change line.
        tick();
        assertFalse(log().contains("변경됨"));

        connect("Home", "aa:bb:cc:dd:ee:02", "192.0.2.10");
        tick();
        // BSSID and IP changes are each checked for their own foreground colour, as ARGB ints.
        assertColored("BSSID 변경됨: AA:BB:CC:DD:EE:02 / Wi-Fi 규격: 802.11ac", 0xFF669900);

        connect("Home", "aa:bb:cc:dd:ee:02", "192.0.2.11");
        tick();
        assertColored("IP 주소 변경됨: 192.0.2.11", 0xFF0099CC);

        // Leaving "Home" spans two ticks, yet the lost-AP message must appear once, not once per
        // tick.
        connect("Other", "aa:bb:cc:dd:ee:09", "192.0.2.11");
        tick();
        tick();
        assertEquals(1, count("현재 SSID가 추적 중인 AP와 다르거나 연결이 끊어졌습니다."));

        // Rejoining "Home" after the loss logs a reconnect line.
        connect("Home", "aa:bb:cc:dd:ee:02", "192.0.2.11");
        tick();
        assertTrue(log().contains("Home SSID에 다시 연결되었습니다."));
    }

    @Test
    public void locationPermissionIsAskedThenDeniedOrGranted() throws Exception {
        // Until the permission is granted, the phone names no network.
        connect("<unknown ssid>", "02:00:00:00:00:00", "192.0.2.10");
        // Without the permission, the connection reports the placeholder SSID and the all-zero
        // BSSID, so starting prompts for ACCESS_FINE_LOCATION.
        click(R.id.start_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // After a denial, a later IP change must not be logged, so no ticks are producing changes.
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(log().contains("위치 권한이 필요합니다."));
        connect("<unknown ssid>", "02:00:00:00:00:00", "192.0.2.11");
        tick();
        assertFalse(log().contains("IP 주소 변경됨"));

        // The network moves to "Home" while the second request is still pending; after the grant
        // the next tick logs the new BSSID and no lost-AP message.
        click(R.id.start_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        connect("Home", "aa:bb:cc:dd:ee:02", "192.0.2.11");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        tick();
        assertTrue(log().contains("BSSID 변경됨: AA:BB:CC:DD:EE:02"));
        assertFalse(log().contains("현재 SSID가 추적 중인 AP와 다르거나 연결이 끊어졌습니다."));
    }

    @Test
    public void wifiOffOffersTheSettingsScreen() {
        // With Wi-Fi off, start offers the settings screen instead of the tracking dialog.
        wifiManager.setWifiEnabled(false);
        click(R.id.start_button);
        assertEquals("Wi-Fi가 꺼져 있습니다", dialogTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // getNextStartedActivity consumed the settings intent above, so null here proves the
        // negative answer started nothing.
        click(R.id.start_button);
        AlertDialog dialog = dialog();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stopTrackingAsksAndEndsTheTicks() throws Exception {
        startTracking();
        click(R.id.start_button);
        assertEquals("측정 중지", dialogTitle());
        // Declining the stop dialog keeps tracking, so the following BSSID change is still logged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        connect("Home", "aa:bb:cc:dd:ee:02", "192.0.2.10");
        tick();
        assertEquals(1, count("BSSID 변경됨"));

        // Once stopped, a further change must leave the count at 1.
        click(R.id.start_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(log().contains("추적을 중지합니다."));
        assertEquals("시작하기", button(R.id.start_button).getText().toString());
        connect("Home", "aa:bb:cc:dd:ee:03", "192.0.2.10");
        tick();
        assertEquals(1, count("BSSID 변경됨"));

        // The screen turns while tracking: the old screen's ticks end with it.
        startTracking();
        // The ticks of the replaced screen must not log the change made after recreation.
        controller.recreate();
        connect("Home", "aa:bb:cc:dd:ee:04", "192.0.2.10");
        tick();
        assertEquals(1, count("BSSID 변경됨"));
        // Teardown reads the button through this field, so it must point at the live screen, not
        // the destroyed one.
        activity = controller.get();
    }

    @Test
    public void clearAsksBeforeEmptyingTheLog() {
        // Cancelling a start writes a line, so the log is not empty when clearing is first
        // declined.
        click(R.id.start_button);
        answer(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.clear_button);
        assertEquals("기록 삭제", dialogTitle());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(log().isEmpty());

        click(R.id.clear_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", log());
    }

    @Test
    public void startErrorsAreLogged() throws Exception {
        // Declining the start dialog logs a cancel message.
        click(R.id.start_button);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(log().contains("AP 추적이 취소되었습니다."));

        grantLocation();
        // A null BSSID makes the start wait; after four seconds it gives up with the retry
        // message, and the button goes back to its start label.
        connect("Home", null, "192.0.2.10");
        click(R.id.start_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Four seconds is enough for the wait to end before the assertions.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(log().contains("연결 상태를 확인하고 다시 시도해 주세요."));
        assertFalse(log().contains("추적을 시작합니다."));
        assertEquals("시작하기", button(R.id.start_button).getText().toString());

        // A BSSID that shows up during the wait is taken on the next try.
        click(R.id.start_button);
        answer(DialogInterface.BUTTON_POSITIVE);
        connect("Home", "aa:bb:cc:dd:ee:01", "192.0.2.10");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(log().contains("초기 BSSID: AA:BB:CC:DD:EE:01"));
    }

    /** Robolectric's WifiManager always has some connection info; this one has none. */
    @Implements(WifiManager.class)
    public static class ShadowWifiManagerWithoutConnection extends ShadowWifiManager {
        /**
         * Returning null covers the case where the platform has no connection info at all.
         */
        @Implementation
        @Override
        protected WifiInfo getConnectionInfo() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowWifiManagerWithoutConnection.class)
    public void noConnectionInfoIsLogged() {
        // In that case no dialog opens; the message is logged at once.
        click(R.id.start_button);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(log().contains("Wi-Fi에 연결된 AP가 없습니다."));
    }

    // --- announcements, through the listener that MainActivity starts ---

    @Test
    public void discoveredCloudSchoolNamesAreRecorded() {
        startTracking();
        NsdManager nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        NsdManager.DiscoveryListener listener =
                shadowOf(nsdManager).getDiscoveryListeners("_cloudschool._tcp").get(0);
        listener.onServiceFound(service("other@a_b@replace@6"));
        listener.onServiceFound(service("clf2@a_b@replace@6"));

        // A size of 1 requires the list to hold no entry from earlier tests.
        assertEquals(1, UdpListener.receivedMessages.size());
        assertEquals("clf2@a.b", UdpListener.receivedMessages.get(0).getFirst());
    }

    @Test
    public void datagramsAreRecordedOneATickWhileTracking() throws Exception {
        startTracking();
        tick();
        // The last ";"-field is dropped on record: "room1@x;7" becomes "room1@x", and
        // "room2@y;z;9" becomes "room2@y;z".
        send("room1@x;7", "room1@x");
        tick();
        // A tick separates the two sends, matching the one-per-tick pace in the test name.
        send("room2@y;z;9", "room2@y;z");
        assertEquals(2, UdpListener.receivedMessages.size());
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        return info;
    }

    /** Sends until the listener thread, which binds a little after it starts, records it. */
    private void send(String datagram, String recorded) throws Exception {
        // Repeated sends cover the gap before the listener has bound the port.
        byte[] data = datagram.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // At most 50 sends 100 ms apart, about five seconds in all, stopping as soon as the
            // expected text is recorded.
            for (int i = 0; i < 50 && !recordedMessage(recorded); i++) {
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 22222));
                Thread.sleep(100);
            }
        }
        assertTrue(recordedMessage(recorded));
    }

    private static boolean recordedMessage(String message) {
        // Matches the recorded text exactly, not by prefix.
        return UdpListener.receivedMessages.stream().anyMatch(t -> t.getFirst().equals(message));
    }

    /**
     * Replaces the connection the WifiManager reports; the activity sees it only on its next read,
     * such as the next tick.
     */
    private void connect(String ssid, String bssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        // Every fake connection reports the same standard, so the BSSID-change line shows the same
        // one each time.
        info.setWifiStandard(6);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Answers the pending request the way the system's permission screen does. */
    private void answerPermission(int result) {
        // Builds the result intent the way the system permission screen returns it: the names
        // requested and a matching result per name.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Robolectric records the permission request as an activity started for result; that
        // request intent is found and the result is sent back to it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, data);
    }

    private void startTracking() {
        grantLocation();
        click(R.id.start_button);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper lets posted work and any dialog the click opens run before the
        // test looks.
        shadowOf(getMainLooper()).idle();
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        // Reads AppCompat's title view inside the dialog.
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void answer(int which) {
        dialog().getButton(which).performClick();
        // Idles so the button's handler has run, and the dialog has closed, before the next step.
        shadowOf(getMainLooper()).idle();
    }

    private static void tick() {
        // One second of looper time is one tracking poll in these tests.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String log() {
        return ((TextView) activity.findViewById(R.id.wifi_info_text)).getText().toString();
    }

    private int count(String message) {
        // Limit -1 keeps trailing empty parts, so a message at the very end still counts: "AxBx"
        // split on "x" gives "A", "B", "", which is 3 parts, so 2 matches, where the default split
        // would give 1.
        return log().split(java.util.regex.Pattern.quote(message), -1).length - 1;
    }

    private void assertColored(String message, int color) {
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.wifi_info_text)).getText();
        int start = text.toString().indexOf(message);
        assertTrue(message, start >= 0);
        // Exactly one colour span must cover the message; none or two fail.
        ForegroundColorSpan[] spans = text.getSpans(start, start + message.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(color, spans[0].getForegroundColor());
    }
}
