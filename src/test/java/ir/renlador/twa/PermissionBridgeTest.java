package ir.renlador.twa;

import static ir.renlador.twa.MyketPurchaseTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PermissionBridgeTest {
    final Application app = RuntimeEnvironment.getApplication();
    final String[] notify = {Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void alarmLinkOpensExactAlarmSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Activity bridge = open(PermissionBridgeActivity.class, "renlador://permission/alarm");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The settings intent is aimed at this app through a package: URI.
        assertEquals("package:ir.renlador.twa", settings.getDataString());
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void notificationLinkAsksThenFinishesOnAnswer() {
        Activity bridge = open(PermissionBridgeActivity.class, "renlador://permission/notification");
        assertArrayEquals(notify, shadowOf(bridge).getLastRequestedPermission().requestedPermissions);
        assertFalse(bridge.isFinishing());
        // -1 is PackageManager.PERMISSION_DENIED, so even a refusal finishes the bridge.
        bridge.onRequestPermissionsResult(1, notify, new int[]{-1});
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void nothingToAskJustFinishes() {
        // Both the exact-alarm permission and the notification permission are held here, so no
        // path has anything to request.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(notify);
        // "other" is not an alarm or notification path, and it must finish as quietly as the two
        // that have nothing to ask.
        for (String path : new String[]{"alarm", "notification", "other"}) {
            Activity bridge = open(PermissionBridgeActivity.class, "renlador://permission/" + path);
            assertTrue(path, bridge.isFinishing());
            assertNull(path, shadowOf(bridge).getLastRequestedPermission());
            assertNull(path, shadowOf(app).getNextStartedActivity());
        }
    }
}
