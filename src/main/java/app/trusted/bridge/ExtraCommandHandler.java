package app.trusted.bridge;

import android.content.Context;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityCallbackRemote;

/**
 * A handler of the extra commands that TrustedWebService answers.
 */
public interface ExtraCommandHandler {
    /** Answers the command with a bundle whose "success" is true, or with one where it is not. */
    Bundle handleExtraCommand(Context context, String commandName, Bundle args,
            TrustedWebActivityCallbackRemote callback);
}
