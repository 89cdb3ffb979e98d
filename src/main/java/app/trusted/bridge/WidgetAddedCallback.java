package app.trusted.bridge;

import ir.renlador.twa.Application;
import ir.renlador.twa.LauncherActivity;
import ir.renlador.twa.WidgetPickerActivity;

/*
 * Runnable that performs one of several small tasks, selected by kind, on the given target.
 */
public final class WidgetAddedCallback implements Runnable {
    /**
     * Picks the branch in run(). The runtime type of target must match what that branch casts to,
     * or run() throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public WidgetAddedCallback(int idx, Object t) {
        kind = idx;
        target = t;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                // Rethrows the target message on whatever thread runs this.
                throw new RuntimeException((String) target);
            case 7:
                Application.onCreate2((Application) target);
                break;
            case 8:
                LauncherActivity.initFrag((LauncherActivity) target);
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
