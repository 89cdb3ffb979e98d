package ir.renlador.twa;

import compat.PlatformCompat;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Bridge Activity for permission deep links.
 * Android does not allow direct deep linking to permission dialogs.
 * This Activity reads the path of the launch URI and opens the matching
 * system screen (exact alarm settings or the notification permission prompt).
 */
public class PermissionBridgeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        if (data != null) {
            String path = data.getPath(); // "/alarm" or "/notification"

            // The alarm path finishes right away because the settings screen is a separate
            // activity; the notification path waits for the permission result.
            if ("/alarm".equals(path)) {
                openAlarmSettings();
                finish();
                return;
            } else if ("/notification".equals(path)) {
                openNotificationPopup();
                return;
            } else {
                // Unknown path: just close
                finish();
            }
        } else {
            finish();
        }
    }

    private void openAlarmSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Only opens settings when exact alarms are not yet allowed; nothing to do before
            // Android 12.
            if (am == null || !am.canScheduleExactAlarms()) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                } catch (Exception e) {
                    // No settings screen available
                }
            }
        }
    }

    private void openNotificationPopup() {
        // Runtime notification permission exists only from Android 13; earlier versions and
        // granted permission just close.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int notifResult = PlatformCompat.checkNotificationPermission(this);
            if (notifResult != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{
                        android.Manifest.permission.POST_NOTIFICATIONS
                };
                PlatformCompat.requestPermissions(this, permissions);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Closes whatever the user chose, ending the bridge after the prompt.
        finish();
    }
}
