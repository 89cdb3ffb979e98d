/*
 * Tests DelegationService's extra commands and its token store under Robolectric. The permission
 * test reads the status, turns notifications off, and walks the prompt from its pending intent
 * through a denied result. The other tests cover a registered handler, an empty channel, a null
 * channel and an unknown command, and check whether the token store loads the ARC payment app.
 */
package ir.renlador.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.NotificationPermissionRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own service.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final DelegationService service = Robolectric.setupService(DelegationService.class);

    Bundle command(String name, String channel) {
        Bundle args = new Bundle();
        args.putString("notificationChannelName", channel);
        return service.onExtraCommand(name, args, null);
    }

    /**
     * The test fails unless the command reports success. In the permission test the value is 0
     * with notifications on, 2 once they are disabled, and 1 after a denied prompt.
     */
    int status() {
        Bundle answer = command("checkNotificationPermission", "Daily Prices");
        assertTrue(answer.getBoolean("success"));
        return answer.getInt("permissionStatus");
    }

    @Test
    public void notificationPermissionCommands() {
        assertEquals(0, status());
        // Robolectric starts with notifications enabled, which is why the first status is 0.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(2, status());

        PendingIntent ask = command("getNotificationPermissionRequestPendingIntent", "Daily Prices")
                .getParcelable("notificationPermissionRequestPendingIntent");
        Intent intent = shadowOf(ask).getSavedIntent();
        assertEquals(NotificationPermissionRequestActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Daily Prices", intent.getStringExtra("notificationChannelName"));
        // Creating the prompt activity makes it request POST_NOTIFICATIONS at once.
        Activity prompt = Robolectric.buildActivity(NotificationPermissionRequestActivity.class, intent).create().get();
        String[] notify = {Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(notify, shadowOf(prompt).getLastRequestedPermission().requestedPermissions);
        // A denial (-1, PERMISSION_DENIED) finishes the prompt, and the status becomes 1, which is
        // distinct from the 2 that disabled notifications alone give.
        prompt.onRequestPermissionsResult(0, notify, new int[]{-1});
        assertTrue(prompt.isFinishing());
        assertEquals(1, status());

        // The channel name passes through unchanged, so each channel gets its own prompt intent.
        PendingIntent other = command("getNotificationPermissionRequestPendingIntent", "Discovery")
                .getParcelable("notificationPermissionRequestPendingIntent");
        assertEquals("Discovery", shadowOf(other).getSavedIntent().getStringExtra("notificationChannelName"));
    }

    @Test
    public void registeredHandlerAnswersItsCommand() {
        // This handler reports success only for openSettings. closeSettings comes back as an empty
        // bundle, so a handler's false answer never reaches the caller.
        service.registerExtraCommandHandler((context, name, args, callback) -> {
            Bundle answer = new Bundle();
            answer.putBoolean("success", name.equals("openSettings"));
            return answer;
        });
        assertTrue(command("openSettings", "Daily Prices").getBoolean("success"));
        assertTrue(command("closeSettings", "Daily Prices").isEmpty());
    }

    @Test
    public void emptyChannelOrUnknownCommandGetsEmptyBundle() {
        // An empty or null channel name is answered like an unknown command. openSettings is
        // unknown here because no handler is registered.
        assertTrue(command("checkNotificationPermission", "").isEmpty());
        assertTrue(command("getNotificationPermissionRequestPendingIntent", null).isEmpty());
        assertTrue(command("openSettings", "Daily Prices").isEmpty());
    }

    @Test
    public void tokenStoreHoldsArcPaymentAppOnlyWithArcFeature() {
        String arc = "org.chromium.arc.payment_app";
        PackageInfo payment = new PackageInfo();
        payment.packageName = arc;
        payment.signingInfo = new SigningInfo();
        shadowOf(payment.signingInfo).setSignatures(new Signature[]{new Signature("0a0b")});
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(payment);
        // The package is already installed, but without the org.chromium.arc feature the store
        // loads nothing.
        assertNull(service.getTokenStore().load());

        shadowOf(pm).setSystemFeature("org.chromium.arc", true);
        // A new service is set up after the feature is switched on, and its store then loads the
        // ARC app.
        assertNotNull(Robolectric.setupService(DelegationService.class).getTokenStore().load());
    }
}
