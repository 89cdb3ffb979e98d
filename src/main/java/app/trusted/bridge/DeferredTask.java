package app.trusted.bridge;

import ir.renlador.twa.Application;
import ir.renlador.twa.LauncherActivity;
import ir.renlador.twa.WidgetPickerActivity;

/*
 * Runnable that performs one of several small tasks, selected by kind, on the given target.
 */
public final class DeferredTask implements Runnable {
    /**
     * Picks the branch in run(). The runtime type of target must match what that branch casts to,
     * or run() throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public DeferredTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // Rethrows the target message on whatever thread runs this.
                throw new RuntimeException((String) target);
            case 7:
                Application.readGpsAdId((Application) target);
                break;
            case 8:
                LauncherActivity.dispatchNotificationPrompt((LauncherActivity) target);
                break;
            case 9:
                WidgetPickerActivity.showWidgetToast((WidgetPickerActivity) target);
                break;
            case 12:
                // Nothing to run for this kind.
                break;
        }
    }

}
