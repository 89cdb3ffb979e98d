/*
 * Adapts an Android Handler to Executor, so each task runs on the thread of that handler's looper,
 * in the order it was posted.
 */
package ir.renlador.twa;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        this.handler.post(command);
    }
}
