/*
 * Watches the phone's current Wi-Fi connection on a one-second tick and writes a timestamped log
 * into a scrolling text view. The start button either asks to stop an active run, or checks that
 * Wi-Fi is on and offers to track the AP now connected. Accepting records that AP's name, BSSID
 * and IP as the baseline, then passes the location-permission check before the tick starts. Each
 * tick compares fresh connection info with the last-seen fields, appends only the changes, and
 * asks the UDP listener to listen. Ticks and retries run on the main looper through one Handler,
 * so resetTracking drops them all at once.
 */
package com.example.wifischool;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Date;

public class MainActivity extends AppCompatActivity {

    private TextView wifiInfoText;
    private Button startButton;
    private Button clearButton;
    private ScrollView scrollView;
    /**
     * Set true only in startTrackingWifi and false in resetTracking; the button uses it to choose
     * between the stop dialog and the start flow, and each tick checks it before doing work.
     */
    private boolean isTracking = false;
    /**
     * Unquoted name of the AP being tracked; each tick's SSID must equal it or the tick only logs
     * a mismatch, and it is empty whenever tracking is off.
     */
    private String targetSSID = "";
    /**
     * Together with lastIPAddress this is the baseline a change is measured against; it is
     * replaced only by a different, non-empty value, so a missing reading keeps the old one.
     */
    private String lastBSSID = "";            // 초기값을 빈 문자열로 설정
    private String lastIPAddress = "";        // 초기값을 빈 문자열로 설정
    /**
     * Holds the last status text so the mismatch message is logged once per episode; any other
     * value lets it print again.
     */
    private String lastWifiInfoText = "";     // 초기값을 빈 문자열로 설정
    /**
     * Set to the tick's SSID on a mismatch, so when the target returns the names differ and the
     * reconnect line is logged.
     */
    private String lastSSID = ""; // 초기값 설정
    private int checkWifiInfoCounter = 0;
    /**
     * Set on entry and cleared in the finally block, so a call made while another is in progress
     * returns at once.
     */
    private volatile boolean checkWifiInfoRunning = false;  // checkWifiInfo 실행 상태 변수

    private WifiManager wifiManager;
    private Handler handler;
    private UdpListener udpListener;

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        wifiInfoText = findViewById(R.id.wifi_info_text);
        startButton = findViewById(R.id.start_button);
        clearButton = findViewById(R.id.clear_button);
        scrollView = findViewById(R.id.scroll_view);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Main-looper handler, so the tick and the retries can touch the views directly.
        handler = new Handler(Looper.getMainLooper());
        udpListener = new UdpListener(this);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTracking) {
                    showStopTrackingDialog();  // 추적 중일 때 중지 다이얼로그 표시
                } else {
                    checkAndEnableWifi();  // Wi-Fi 상태 확인 및 연결된 AP 정보 표시
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearConfirmationDialog();  // 삭제 확인 다이얼로그 호출
            }
        });
    }

    private void showClearConfirmationDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("기록 삭제")
                .setMessage("기록을 정말 삭제하시겠습니까?")
                .setPositiveButton("예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the text is cleared; tracking and the last-seen values go on, so a
                        // mismatch message already shown is not repeated after clearing.
                        wifiInfoText.setText("");  // 로그 삭제
                    }
                })
                .setNegativeButton("아니오", null)
                .show();
    }

    private void showStopTrackingDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("측정 중지")
                .setMessage("이 AP의 연결 추적을 중지하시겠습니까?")
                .setPositiveButton("예", (dialog, which) -> stopTracking())
                .setNegativeButton("아니오", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * When Wi-Fi is off this only offers the settings screen; the user must tap start again
     * afterwards, since nothing here resumes the flow.
     */
    private void checkAndEnableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            showEnableWifiDialog();
        } else {
            showConnectedApInfo();  // Wi-Fi가 켜져 있으면 연결된 AP 정보 표시
        }
    }

    private void showEnableWifiDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Wi-Fi가 꺼져 있습니다")
                .setMessage("Wi-Fi를 켜야 정확한 정보를 얻을 수 있습니다. Wi-Fi 설정 화면으로 이동하시겠습니까?")
                .setPositiveButton("설정으로 이동", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                })
                .setNegativeButton("취소", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void showConnectedApInfo() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android reports UTF-8 SSIDs wrapped in double quotes; stripping them gives the form
        // every later comparison uses.
        if (wifiInfo != null && wifiInfo.getSSID() != null) {
            String ssid = wifiInfo.getSSID().replace("\"", "");
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("연결된 AP: " + ssid)
                    .setMessage("이 AP의 연결 상태를 추적하시겠습니까?")
                    .setPositiveButton("예", (dialog, which) -> handler.post(new Runnable() {
                        // Up to three attempts with a 2-second wait between them and none after
                        // the last; each attempt reads the connection info again and redoes every
                        // step, so a null BSSID (toUpperCase throws) counts as a failed attempt.
                        // The waits are posted, so the screen stays responsive.
                        int retryCount = 0;

                        @Override
                        public void run() {
                            boolean success = false;
                            try {
                                // Read again here rather than reusing the dialog's snapshot,
                                // because the connection may have changed while the dialog was
                                // open.
                                WifiInfo currentInfo = wifiManager.getConnectionInfo();
                                startButton.setText("중지하기");  // 버튼 텍스트 변경
                                targetSSID = ssid;
                                lastSSID = ssid;
                                lastBSSID = currentInfo.getBSSID().toUpperCase();
                                lastIPAddress = intToIpAddress(currentInfo.getIpAddress());
                                // If permission is already granted the tick is scheduled now, but
                                // its first run is one second away, so the initial info logged
                                // next still comes first; otherwise the tick waits for
                                // onRequestPermissionsResult.
                                checkAndRequestPermissions();  // 위치 권한 확인 및 요청
                                displayInitialWifiInfo(currentInfo);  // 초기 Wi-Fi 정보 표시
                                success = true;
                            } catch (Exception e) {
                                retryCount++;
                                if (retryCount < 3) {
                                    handler.postDelayed(this, 2000);  // 2초 대기
                                    return;
                                }
                            }

                            if (!success) {
                                appendMessageWithTimestamp("연결 상태를 확인하고 다시 시도해 주세요.");
                                stopTracking();
                            }
                        }
                    }))
                    .setNegativeButton("아니오", (dialog, which) -> {
                        // Logs its own line and then the stop line from stopTracking, then resets
                        // the button and state.
                        appendMessageWithTimestamp("AP 추적이 취소되었습니다.");
                        stopTracking();  // 버튼 원래 상태로 복원 및 추적 중지
                        dialog.dismiss();
                    })
                    .show();
        } else {
            appendMessageWithTimestamp("Wi-Fi에 연결된 AP가 없습니다.");
        }
    }

    private void scrollToBottom() {
        // Posted so the scroll runs after the appended text has been laid out and reaches the new
        // bottom.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);  // 하단으로 스크롤
            }
        });
    }

    private void stopTracking() {
        appendMessageWithTimestamp("추적을 중지합니다.");
        resetTracking();  // 추적 상태 초기화
    }

    private void appendMessageWithTimestamp(String message) {
        String currentTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
        // Newlines on both sides leave a blank line between entries.
        wifiInfoText.append("\n" + currentTime + " - " + message + "\n");
        scrollToBottom();  // 새로운 메시지 추가 후 스크롤 자동으로 내리기
    }

    private void resetTracking() {
        isTracking = false;
        startButton.setText("시작하기");
        targetSSID = "";
        lastBSSID = "";
        lastIPAddress = "";
        lastWifiInfoText = "";
        // Removes the pending tick and any pending start retry; without it a queued retry could
        // later restore the stop label and baseline after tracking ended.
        handler.removeCallbacksAndMessages(null);
        udpListener.stopListening();
    }

    @Override
    protected void onDestroy() {
        // The tick reposts itself; drop it and release the listener with the screen.
        resetTracking();
        super.onDestroy();
    }

    private void checkAndRequestPermissions() {
        // Granted means the tick starts at once; otherwise the system prompt appears and the start
        // is deferred to the permission callback.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
        } else {
            startTrackingWifi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is cancelled, is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Before the grant the phone gives a placeholder name, so the target is read again.
                targetSSID = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                // Kept equal to the target so the first tick does not report a reconnect.
                lastSSID = targetSSID;
                startTrackingWifi();
            } else {
                appendMessageWithTimestamp("위치 권한이 필요합니다.");
                resetTracking();  // 버튼 원래 상태로 복원
            }
        }
    }

    private void startTrackingWifi() {
        isTracking = true;
        udpListener.initializeNsd();  // resetTracking의 stopListening이 탐색도 중지
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once reset, a run that is already dequeued does no work and does not repost,
                // which ends the loop.
                if (isTracking) {
                    checkWifiInfo();
                    udpListener.startListening();  // 수신 하나를 마치면 다음 틱에 다시 대기
                    // Posted after the work, so the spacing is one second plus the tick's own
                    // time; the first run is one second after start.
                    handler.postDelayed(this, 1000);  // 1초마다 정보 업데이트
                }
            }
        }, 1000);
    }

    private void checkWifiInfo() {
        if (checkWifiInfoRunning) {
            return;
        }

        checkWifiInfoRunning = true;

        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Missing values become empty strings, and an IP of 0 counts as none, so the
                // comparisons below can treat them as absent.
                String currentSSID = (wifiInfo.getSSID() != null) ? wifiInfo.getSSID().replace("\"", "") : "";
                String currentBSSID = (wifiInfo.getBSSID() != null && !wifiInfo.getBSSID().isEmpty()) ? wifiInfo.getBSSID().toUpperCase() : "";
                String currentIPAddress = (wifiInfo.getIpAddress() != 0) ? intToIpAddress(wifiInfo.getIpAddress()) : "";
                String wifiStandard = getWifiStandard(wifiInfo.getWifiStandard());

                // A disconnect also lands here, since its SSID is empty or differs. Example:
                // target "Lab" and now "" logs the message once and sets lastSSID to ""; when
                // "Lab" returns, the reconnect branch below fires.
                if (!currentSSID.equals(targetSSID)) {
                    // 같은 메시지가 반복 출력되지 않도록 이미 출력한 경우 건너뜀
                    if (!lastWifiInfoText.equals("현재 SSID가 추적 중인 AP와 다르거나 연결이 끊어졌습니다.\n")) {
                        appendMessageWithTimestamp("현재 SSID가 추적 중인 AP와 다르거나 연결이 끊어졌습니다.");
                        lastWifiInfoText = "현재 SSID가 추적 중인 AP와 다르거나 연결이 끊어졌습니다.\n";
                    }
                    lastSSID = currentSSID;
                    checkWifiInfoRunning = false;
                    return;
                }

                StringBuilder stringBuilder = new StringBuilder();

                // SSID가 변경된 경우에만 다시 연결된 것으로 간주
                if (!currentSSID.equals(lastSSID) && !currentSSID.isEmpty()) {
                    appendMessageWithTimestamp(currentSSID + " SSID에 다시 연결되었습니다.");
                    lastSSID = currentSSID;
                    // Replacing the suppression text lets a later mismatch be logged again.
                    lastWifiInfoText = "다시 연결되었습니다.";
                }

                // BSSID 변경이 있을 경우에만 출력
                if (!currentBSSID.equals(lastBSSID) && !currentBSSID.isEmpty()) {
                    stringBuilder.append("BSSID 변경됨: ").append(currentBSSID).append(" / ")
                            .append("Wi-Fi 규격: ").append(wifiStandard).append("\n");
                    lastBSSID = currentBSSID;
                    // 초록색 글자로 표시
                    appendColoredText(stringBuilder.toString(),
                            ContextCompat.getColor(MainActivity.this, android.R.color.holo_green_dark));
                    stringBuilder.setLength(0);  // 출력 후 초기화
                }

                // IP 주소 변경이 있을 경우에만 출력
                if (!currentIPAddress.equals(lastIPAddress) && !currentIPAddress.isEmpty()) {
                    stringBuilder.append("IP 주소 변경됨: ").append(currentIPAddress).append("\n");
                    lastIPAddress = currentIPAddress;
                    // 파란색 글자로 표시
                    appendColoredText(stringBuilder.toString(),
                            ContextCompat.getColor(MainActivity.this, android.R.color.holo_blue_dark));
                    stringBuilder.setLength(0);  // 출력 후 초기화
                }

                // 그 외의 정보 업데이트가 있을 경우 타임스탬프와 함께 기록
                if (stringBuilder.length() > 0) {
                    appendMessageWithTimestamp(stringBuilder.toString());
                }
            } else {
                appendMessageWithTimestamp("Wi-Fi 정보를 확인할 수 없음");
            }
        } catch (Exception e) {
        } finally {
            // Runs on the early return, the normal path and after any exception, so the guard
            // never stays set.
            checkWifiInfoRunning = false;  // 작업 완료 후 상태 초기화
        }
    }

    private void displayInitialWifiInfo(WifiInfo wifiInfo) {
        // The "unknown" placeholders appear only in this log entry; the baselines the caller
        // stored are unaffected.
        String ssid = (wifiInfo.getSSID() != null) ? wifiInfo.getSSID().replace("\"", "") : "확인할 수 없음";
        String bssid = (wifiInfo.getBSSID() != null && !wifiInfo.getBSSID().isEmpty()) ? wifiInfo.getBSSID().toUpperCase() : "확인할 수 없음";
        String ipAddress = (wifiInfo.getIpAddress() != 0) ? intToIpAddress(wifiInfo.getIpAddress()) : "확인할 수 없음";
        String wifiStandard = getWifiStandard(wifiInfo.getWifiStandard());

        String initialWifiInfo = "추적을 시작합니다.\n" +
                "SSID(AP): " + ssid + "\n" +
                "초기 BSSID: " + bssid + "\n" +
                "초기 Wi-Fi 규격: " + wifiStandard + "\n" +
                "초기 IP 주소: " + ipAddress;

        appendMessageWithTimestamp(initialWifiInfo);
    }

    private String intToIpAddress(int ip) {
        // The low byte holds the first octet. Example: 0x0101A8C0 gives 192.168.1.1. Masking each
        // shift with 0xFF also removes the sign bits that >> copies in when the top octet is 128
        // or more.
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                ((ip >> 24) & 0xFF);
    }

    private void appendColoredText(String text, int color) {
        // The start offset is taken before appending, so the span covers exactly the new text;
        // EXCLUSIVE_EXCLUSIVE keeps later appends uncolored. After append, the view holds an
        // editable buffer, which getEditableText returns.
        int start = wifiInfoText.getText().length();
        wifiInfoText.append(text);
        int end = wifiInfoText.getText().length();
        wifiInfoText.getEditableText().setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private String getWifiStandard(int wifiStandard) {
        // Any value outside 1 to 10, including 0, maps to the unknown label.
        switch (wifiStandard) {
            case 1:
                return "802.11a";
            case 2:
                return "802.11b";
            case 3:
                return "802.11g";
            case 4:
                return "802.11n (2.4GHz)";
            case 5:
                return "802.11n (5GHz)";
            case 6:
                return "802.11ac";
            case 7:
                return "802.11ax (2.4GHz)";
            case 8:
                return "802.11ax (5GHz)";
            case 9:
                return "802.11ad";
            case 10:
                return "802.11ay";
            default:
                return "알 수 없음";
        }
    }
}
