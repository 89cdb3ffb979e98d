package app.trusted.bridge;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Trace;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.CoroutineWorker;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.google.firebase.messaging.J_2;
import com.google.firebase.messaging.SharedPreferencesQueue;
import com.google.firebase.messaging.w_2;

import concurrent.PendingResult;
import coroutines.JobBase;
import coroutines.TaskDispatcher;
import coroutines.WorkJob;
import emoji.MetadataReader;
import executors.SimpleExecutor;
import files.FileMapper;
import fonts.FontFileInfo;
import futures.CancelledState;

import ir.renlador.twa.Application;
import ir.renlador.twa.LauncherActivity;
import ir.renlador.twa.WidgetPickerActivity;

import model.ConstraintTrackers;
import model.WorkSpecRecord;
import scheduling.TaskHolder;
import support.LoadCallback;
import tasks.TaskRunnable;
import threading.SerialExecutor;
import tracking.ConstraintWatcher;
import typeface.TypefaceFactory;
import workers.TrackingLog;
import workmanager.WorkManagerCore;
import workmanager.WorkRunnable;

import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;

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

    // Writes the queued items, each followed by the separator, back to the shared preferences.
    private final void saveQueue() {
        SharedPreferencesQueue queue = (SharedPreferencesQueue) target;
        // The deque's monitor is held while iterating. Code that changes the deque must hold the
        // same lock, or iteration can throw ConcurrentModificationException.
        synchronized ((ArrayDeque) queue.g) {
            SharedPreferences.Editor editor = ((SharedPreferences) queue.d).edit();
            String key = (String) queue.e;
            StringBuilder builder = new StringBuilder();
            // Every item, the last included, is followed by the separator: items "a", "b" with
            // separator "," store "a,b,". An empty queue stores "".
            for (String item : (ArrayDeque<String>) queue.g) {
                builder.append(item);
                builder.append((String) queue.f);
            }
            // commit() writes synchronously on the calling thread.
            editor.putString(key, builder.toString()).commit();
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                QueuedAction.perform((QueuedAction) target);
                break;
            case 1:
                // Rethrows the target message on whatever thread runs this.
                throw new RuntimeException((String) target);
            case 2:
                androidx.emoji2.text.n_2 loader = (androidx.emoji2.text.n_2) target;
                synchronized (loader.d) {
                    // No load is attempted when no callback is set at the start.
                    if (loader.h == null) return;
                }
                try {
                    FontFileInfo fontFamily = loader.d();
                    int status = fontFamily.resultCode;
                    if (status == 2) {
                        synchronized (loader.d) {}
                    }
                    // Any non-zero result code is reported through onFailed in the catch below.
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }
                    w_2 metadataRepo;
                    try {
                        // Each beginSection is closed by the endSection in its finally, so the
                        // trace sections stay balanced even when creation throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        Typeface typeface = TypefaceFactory.impl.createFromFontInfo(loader.a, new FontFileInfo[]{fontFamily}, 0);
                        MappedByteBuffer buffer = FileMapper.mapFile(fontFamily.uri, loader.a);
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new w_2(typeface, MetadataReader.read(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }
                    // The callback is read again under the lock, so one cleared during loading
                    // receives nothing.
                    synchronized (loader.d) {
                        LoadCallback callback = loader.h;
                        if (callback != null) callback.onLoaded(metadataRepo);
                    }
                    // b() runs on both the success and the failure path.
                    loader.b();
                } catch (Throwable error) {
                    synchronized (loader.d) {
                        LoadCallback callback = loader.h;
                        if (callback != null) callback.onFailed(error);
                    }
                    loader.b();
                }
                break;
            case 3:
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                int resumedCount = owner.d;
                LifecycleRegistry registry = owner.h;
                // ON_PAUSE is sent only when resumedCount is 0. ON_STOP also needs c to be 0 and e
                // set, so a stop is never sent before a pause.
                if (resumedCount == 0) {
                    owner.e = true;
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (owner.c == 0 && owner.e) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.f = true;
                }
                break;
            case 4:
                CoroutineWorker coroutineWorker = (CoroutineWorker) target;
                // Cancels c only after d has been cancelled.
                if (coroutineWorker.d.value instanceof CancelledState) {
                    coroutineWorker.c.cancel(null);
                    break;
                }
                break;
            case 5:
                saveQueue();
                break;
            case 6:
                J_2 request = (J_2) target;
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + request.a.getAction() + " finishing.");
                request.b.c(null);
                break;
            case 7:
                Application.onCreate2((Application) target);
                break;
            case 8:
                LauncherActivity.initFrag((LauncherActivity) target);
                break;
            case 9:
                WidgetPickerActivity.showWidgetToast((WidgetPickerActivity) target);
                break;
            case 10:
                ConstraintTrackingWorker worker = (ConstraintTrackingWorker) target;
                // Does nothing once f is cancelled. Below, n_2 is set where the log asks for a
                // retry and m_2 on every other early exit.
                if (worker.f.value instanceof CancelledState) return;
                Object className = worker.getInputData().a.get("androidx.work.impl.workers.ConstraintTrackingWorker.ARGUMENT_CLASS_NAME");
                String className1 = className instanceof String ? (String) className : null;
                androidx.work.r_2 logger = androidx.work.r_2.d();
                if (className1 == null || className1.length() == 0) {
                    logger.b(TrackingLog.TAG, "No worker to delegate to.");
                    worker.f.set(new androidx.work.m_2());
                    return;
                }
                worker.g = worker.getWorkerFactory().a(worker.getApplicationContext(), className1, worker.c);
                if (worker.g == null) {
                    logger.a(TrackingLog.TAG, "No worker to delegate to.");
                    worker.f.set(new androidx.work.m_2());
                    return;
                }
                WorkManagerCore workManager = WorkManagerCore.getInstance(worker.getApplicationContext());
                String workId = worker.getId().toString();
                WorkSpecRecord spec = workManager.database.workSpecStore().findById(workId);
                if (spec == null) {
                    worker.f.set(new androidx.work.m_2());
                    return;
                }
                ConstraintTrackers trackers = workManager.trackers;
                androidx.browser.trusted.a_2 constraints = new androidx.browser.trusted.a_2(trackers);
                TaskDispatcher taskExecutor = (TaskDispatcher) ((w_2) workManager.taskExecutor).d;
                WorkJob listenJob = ConstraintWatcher.listen(constraints, spec, taskExecutor, worker);
                // Kind 11 cancels the constraint listening job when f completes, whatever the
                // outcome.
                worker.f.addListener(new WidgetAddedCallback(11, listenJob), new SimpleExecutor(1));
                if (!constraints.a(spec)) {
                    logger.a(TrackingLog.TAG, "Constraints not met for delegate " + className1 + ". Requesting retry.");
                    worker.f.set(new androidx.work.n_2());
                    return;
                }
                logger.a(TrackingLog.TAG, "Constraints met for delegate " + className1);
                try {
                    androidx.work.q_2 delegate = worker.g;
                    PendingResult startWorkFuture = delegate.startWork();
                    startWorkFuture.addListener(new TaskRunnable(16, worker, startWorkFuture), worker.getBackgroundExecutor());
                    // The outcome of the delegate is handled by the kind 16 listener, not here.
                    break;
                } catch (Throwable th) {
                    String tag = TrackingLog.TAG;
                    String message = "Delegated worker " + className1 + " threw exception in startWork.";
                    // The stack trace is logged only when the logger level is DEBUG or lower.
                    if (logger.a <= Log.DEBUG) {
                        Log.d(tag, message, th);
                    }
                    // e is read under d, so a retry is chosen only if it was set before this
                    // point.
                    synchronized (worker.d) {
                        if (worker.e) {
                            logger.a(tag, "Constraints were unmet, Retrying.");
                            worker.f.set(new androidx.work.n_2());
                            return;
                        }
                        worker.f.set(new androidx.work.m_2());
                    }
                    break;
                }
            case 11:
                WorkJob job = (WorkJob) target;
                ((JobBase) job).cancel(null);
                break;
            case 12:
                // Nothing to run for this kind.
                break;
            default:
                // Any kind outside 0–12 lands here, so target must then be a TaskHolder.
                TaskHolder holder = (TaskHolder) target;
                WorkRunnable task = new WorkRunnable(11, holder);
                ((SerialExecutor) holder.executor).enqueue(task);
        }
    }

}
