package app.trusted.bridge;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

/**
 * The handler of the notification permission commands; TrustedWebService registers it first and
 * answers those commands itself when it runs, so this handler adds nothing to the answer.
 */
public class NotificationCommandHandler implements ExtraCommandHandler {
    @Override
    public Bundle handleExtraCommand(Context context, String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback) {
        return new Bundle();
    }
}
