// Stand-in for androidbrowserhelper's NotificationPermissionRequestActivity (2.0.0 lacks it): asks
// for POST_NOTIFICATIONS, records that it asked, and finishes after the answer.
package com.google.androidbrowserhelper.trusted;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class NotificationPermissionRequestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel named in "notificationChannelName" posts only once the app-wide permission
        // is held, so the ask is the same for every channel.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getSharedPreferences("com.google.androidbrowserhelper", MODE_PRIVATE).edit()
                .putBoolean("HAS_REQUESTED_NOTIFICATION_PERMISSION", true).apply();
        finish();
    }
}
