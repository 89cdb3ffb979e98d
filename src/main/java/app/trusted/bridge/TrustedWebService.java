package app.trusted.bridge;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;

import com.google.androidbrowserhelper.trusted.NotificationPermissionRequestActivity;
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

import java.util.ArrayList;
import java.util.List;

// Trusted Web Activity service that answers extra commands through its registered handlers.
public abstract class TrustedWebService extends TrustedWebActivityService {
    private SharedPreferencesTokenStore mTokenStore;
    private final List<ExtraCommandHandler> mExtraCommandHandlers = new ArrayList<>();

    public TrustedWebService() {
        registerExtraCommandHandler(new NotificationCommandHandler());
    }

    @Override
    public TokenStore getTokenStore() {
        // Created lazily on first call; the ARC payment app token is stored only at that point,
        // and only when the device reports the org.chromium.arc system feature.
        if (mTokenStore == null) {
            mTokenStore = new SharedPreferencesTokenStore(this);
            PackageManager pm = getPackageManager();
            if (pm.hasSystemFeature("org.chromium.arc")) {
                mTokenStore.store(Token.create("org.chromium.arc.payment_app", pm));
            }
        }
        return mTokenStore;
    }

    @Override
    public Bundle onExtraCommand(String commandName, Bundle args, TrustedWebActivityCallbackRemote callback) {
        // Handlers run in registration order and the first result with success true is returned.
        // The constructor registers one handler, so this loop always runs at least once.
        for (ExtraCommandHandler handler : mExtraCommandHandlers) {
            // The handler answers first; the notification permission commands are answered here.
            Bundle result = handler.handleExtraCommand(this, commandName, args, callback);
            String channelName = args.getString("notificationChannelName");
            if (commandName.equals("checkNotificationPermission")) {
                if (!TextUtils.isEmpty(channelName)) {
                    // 0 = enabled, 1 = disabled, 2 = disabled and never requested
                    int status = !onAreNotificationsEnabled(channelName) ? 1 : 0;
                    // A disabled channel is reported as 2 only while the
                    // HAS_REQUESTED_NOTIFICATION_PERMISSION flag has never been set to true.
                    if (status == 1 && !getApplicationContext().getSharedPreferences("com.google.androidbrowserhelper", MODE_PRIVATE)
                            .getBoolean("HAS_REQUESTED_NOTIFICATION_PERMISSION", false)) {
                        status = 2;
                    }
                    result.putInt("permissionStatus", status);
                    result.putBoolean("success", true);
                }
            } else if (commandName.equals("getNotificationPermissionRequestPendingIntent")
                    && !TextUtils.isEmpty(channelName)) {
                Intent intent = new Intent(getApplicationContext(), NotificationPermissionRequestActivity.class);
                intent.putExtra("notificationChannelName", channelName);
                // From Android 12 on, a PendingIntent must state its mutability or creation
                // throws, so FLAG_MUTABLE is passed there. FLAG_UPDATE_CURRENT puts this channel
                // name in the intent of a pending intent already made.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                result.putParcelable("notificationPermissionRequestPendingIntent",
                        PendingIntent.getActivity(getApplicationContext(), 0, intent, flags));
                result.putBoolean("success", true);
            }
            if (result.getBoolean("success")) {
                return result;
            }
        }
        // Reached for command names that no handler answers, for an empty or missing channel
        // name, and for a failed check.
        return Bundle.EMPTY;
    }

    /**
     * Handlers added later run after the built-in notification handler and cannot take over its
     * commands.
     */
    public void registerExtraCommandHandler(ExtraCommandHandler handler) {
        mExtraCommandHandlers.add(handler);
    }
}
