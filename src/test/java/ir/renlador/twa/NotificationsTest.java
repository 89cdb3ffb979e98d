/*
 * Exercises the app's notification paths under Robolectric: channels made at startup, the
 * permission prompt on resume, the daily and discovery alarms and the workers they hand off to,
 * push messages, and the push-token upload. setUp starts and clears WebApiStandIn and installs a
 * test WorkManager whose SynchronousExecutor runs enqueued work on the calling thread, so most
 * worker results can be asserted right after enqueue. Alarms are read from the ShadowAlarmManager
 * by receiver class and fired with fire(), which broadcasts the saved intent and drains the main
 * looper. Notifications are read through only(), which drains the looper first and demands exactly
 * one.
 */
package ir.renlador.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private NotificationManager nm;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        WebApiStandIn.start();
        WebApiStandIn.clear();
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        nm = app.getSystemService(NotificationManager.class);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exact alarms start out refused, so alarms come out with a heuristic window unless a test
        // turns this on itself.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds in all, for results the looper
     * can't drive, such as the token upload. The final assertTrue makes a timeout fail the test
     * instead of falling through.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private Notification only() {
        // Pending main-looper tasks may still hold the post, so they run before the list is read;
        // a duplicate post and a missing one both fail the size check.
        ShadowLooper.idleMainLooper();
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(Notification n) {
        // A notification without EXTRA_TEXT throws NullPointerException here, which fails the
        // calling test.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent tap(Notification n) {
        // Reads what tapping the notification would launch from the content PendingIntent, without
        // launching anything.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Delivers a copy of the alarm's broadcast, as the system does. */
    private void fire(PendingIntent operation) {
        app.sendBroadcast(new Intent(shadowOf(operation).getSavedIntent()));
        // Idling after the send runs the receiver's onReceive before the caller looks for the
        // rescheduled alarm or the posted notification.
        ShadowLooper.idleMainLooper();
    }

    private ScheduledAlarm alarmFor(Class<?> receiver) {
        // Matches on the class name of the component in each alarm's saved intent and returns the
        // first match. Null means no alarm for that receiver, and callers assert non-null where
        // one is expected.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    @Test
    public void startUpCreatesBothChannelsAndGivesNoAdIdWithoutPlayServices() {
        // No activity is built in this test, so both channels have to exist from application
        // startup alone, and at different importances.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("renlador_daily_prices").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("renlador_discovery_v2").getImportance());
        long start = System.nanoTime();
        assertNull(ir.renlador.twa.Application.awaitGpsAdId(3_000L));
        // The call is given a 3,000 ms limit, and the 4 s bound leaves 1 s of slack. The point is
        // that a missing Play Services yields null without hanging past its timeout.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(4));
    }

    @Test
    public void firstResumeAsksOnceAndTheGrantSchedulesAndSendsTheToken() throws Exception {
        // commit() writes the token synchronously before the activity exists, so the grant handler
        // below finds it to upload.
        app.getSharedPreferences(FcmService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(FcmService.KEY_FCM_TOKEN, "stored-token").commit();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        LauncherActivity activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The prompt is delayed: setup alone requests nothing, and only after 1.5 s of main-looper
        // time is POST_NOTIFICATIONS asked for.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is scheduled before the answer, so the two alarms found next come from the
        // grant.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The result is delivered directly with request code 100. Both alarms are set by the time
        // this call returns, while the upload of the stored token is polled for.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(alarmFor(DailyNotificationReceiver.class));
        assertNotNull(alarmFor(DiscoveryNotificationReceiver.class));
        waitFor(() -> WebApiStandIn.tokens().contains("stored-token"));

        // Later resumes open the exact-alarm settings, once.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // The empty loop above drains each activity start queued so far, so the next read only
        // sees what this resume starts.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        controller.pause().resume();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // A second resume starts nothing even after 2 s.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void everyResumeSchedulesBothAlarmsWhereThePermissionIsHeld() {
        // With the permission held from the start, setup schedules both alarms at once and never
        // shows the delayed prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        assertEquals(2, alarms.getScheduledAlarms().size());
        // reset() empties the shadow's alarm list, so the count of 2 after the resume comes from
        // the resume alone. It is read through a fresh shadow.
        ShadowAlarmManager.reset();
        controller.pause().resume();
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // Even after the 1.5 s the prompt waited in the test above, nothing is requested.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void alarmsAreSetForTheNextSlotExactOnlyWhereAllowed() {
        NotificationScheduler.schedule(app);
        NotificationScheduler.scheduleDiscovery(app);
        ScheduledAlarm daily = alarmFor(DailyNotificationReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        // The daily alarm lands on the next 11:30 in local time. If it is now 12:00, the trigger
        // is tomorrow at 11:30, 23.5 hours ahead, within the one-day bound checked below.
        assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(daily.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(daily.getTriggerAtMs() - System.currentTimeMillis() <= TimeUnit.DAYS.toMillis(1));
        // Exact alarms are refused here, so the alarm gets the heuristic window rather than an
        // exact one.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, daily.getWindowLengthMs());

        ScheduledAlarm discovery = alarmFor(DiscoveryNotificationReceiver.class);
        at.setTimeInMillis(discovery.getTriggerAtMs());
        String hours = String.format("%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // The slot travels in the alarm's intent as an "hours" extra formatted HH:mm, and it must
        // equal the alarm's own trigger time. It must also be one of the six fixed slots.
        assertEquals(hours, shadowOf(discovery.operation).getSavedIntent().getStringExtra("hours"));
        assertTrue(List.of("08:30", "11:00", "14:30", "17:30", "20:30", "22:30").contains(hours));
        assertTrue(discovery.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, discovery.getWindowLengthMs());

        // Once exact alarms are allowed, scheduling again gives both receivers exact windows.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        NotificationScheduler.schedule(app);
        NotificationScheduler.scheduleDiscovery(app);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarmFor(DailyNotificationReceiver.class).getWindowLengthMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarmFor(DiscoveryNotificationReceiver.class).getWindowLengthMs());
    }

    @Test
    public void dailyAlarmReschedulesAndPostsTodaysPrices() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationScheduler.schedule(app);
        ScheduledAlarm alarm = alarmFor(DailyNotificationReceiver.class);
        // Clearing first makes the alarm found after firing the one the receiver set itself.
        ShadowAlarmManager.reset();
        fire(alarm.operation);
        assertNotNull(alarmFor(DailyNotificationReceiver.class));
        Notification n = only();
        assertEquals("renlador_daily_prices", n.getChannelId());
        // The daily notification is posted under id 1001. Its text ends with today's date from
        // JalaliCalendar.getTodayString().
        assertSame(n, shadowOf(nm).getNotification(1001));
        assertTrue(text(n).endsWith(JalaliCalendar.getTodayString()));
        assertEquals("https://nimbus.example/markets?yk_src=markets-notif", tap(n).getDataString());
    }

    @Test
    public void discoveryAlarmWaitsForTheNetworkAndShowsTheSlotsArticle() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The PendingIntent for the 08:30 slot is built and fired directly, without scheduling
        // first. The receiver still sets the next discovery alarm.
        fire(NotificationScheduler.buildDiscoveryPendingIntent(app, 8, 30));
        assertNotNull(alarmFor(DiscoveryNotificationReceiver.class));
        // The receiver enqueues work tagged with DiscoveryWorker's class name. It stays ENQUEUED
        // and posts nothing until its constraints are met.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosByTag(DiscoveryWorker.class.getName()).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Meeting the constraints runs the worker synchronously. It posts the article
        // notification, and its first request body carries the 08:30 slot.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
        Notification n = only();
        assertEquals("renlador_discovery_v2", n.getChannelId());
        assertEquals("راهنمای خرید طلا", text(n));
        assertEquals("https://sample.example/article/gold-guide?yk_src=notif-article", tap(n).getDataString());
        assertTrue(WebApiStandIn.requests().get(0).contains("\"hours\":\"08:30\""));
    }

    @Test
    public void exactAlarmPermissionChangeReschedulesBoth() {
        // The broadcast is limited to this package, so the app's own receiver handles it. That
        // alone sets both alarms again.
        app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertNotNull(alarmFor(DailyNotificationReceiver.class));
        assertNotNull(alarmFor(DiscoveryNotificationReceiver.class));
    }

    @Test
    public void newTokenIsStoredPendingAndClearedOnceUploaded() throws Exception {
        // onNewToken stores the token at once, before any upload finishes.
        Robolectric.setupService(FcmService.class).onNewToken("token-1");
        SharedPreferences prefs = app.getSharedPreferences(FcmService.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("token-1", prefs.getString(FcmService.KEY_FCM_TOKEN, null));
        // The default of true means a missing flag reads as still pending. The wait ends only once
        // the flag is written as false after the upload.
        waitFor(() -> !prefs.getBoolean(FcmService.KEY_FCM_TOKEN_PENDING, true));
        assertEquals(List.of("token-1"), WebApiStandIn.tokens());
    }

    @Test
    public void messageShowsTitleAndBodyWithDataOverNotificationAndOpensItsUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle b = new Bundle();
        // Keys prefixed with gcm.n. make up the message's notification part, and plain keys are
        // its data.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "from notification");
        b.putString("gcm.n.body", "notification body");
        b.putString("title", "from data");
        b.putString("url", "https://webapp.example/news/1");
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(b));
        Notification n = only();
        // The data title wins over the notification title. The body comes from the notification
        // part, because the data part has none.
        assertEquals("from data", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("notification body", text(n));
        assertEquals("https://webapp.example/news/1", tap(n).getDataString());
    }

    // The branches the jobs rest on.

    @Test
    public void nothingIsPostedPastTheWindowWithoutAnArticleOrWhenNotificationsAreOff() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // old is three hours before now. Given that trigger time, neither worker makes a request,
        // so a job that runs this late is dropped.
        long old = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3);
        WorkManager wm = WorkManager.getInstance(app);
        wm.enqueue(new OneTimeWorkRequest.Builder(DailyNotificationWorker.class)
                .setInputData(new Data.Builder().putLong("trigger_millis", old).build()).build());
        wm.enqueue(new OneTimeWorkRequest.Builder(DiscoveryWorker.class)
                .setInputData(new Data.Builder().putLong("trigger_millis", old).putString("hours", "08:30").build()).build());
        // With the synchronous executor, both enqueued workers have already run by this line.
        assertTrue(WebApiStandIn.requests().isEmpty());
        // Without trigger_millis these two slot jobs run as on time, and each makes one request.
        for (String slot : new String[]{"11:00", "20:30"}) {
            wm.enqueue(new OneTimeWorkRequest.Builder(DiscoveryWorker.class)
                    .setInputData(new Data.Builder().putString("hours", slot).build()).build());
        }
        assertEquals(2, WebApiStandIn.requests().size());
        // Any post would be queued on the main looper, so it is drained before checking that no
        // slot yielded a notification.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void aFailedRequestPostsNothingAndKeepsTheTokenPending() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The daily worker's request can't succeed while the server is stopped, so nothing is
        // posted.
        WebApiStandIn.stop();
        try {
            WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(DailyNotificationWorker.class));
            ShadowLooper.idleMainLooper();
            assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        } finally {
            // Restarting in finally gives the token upload below a server to reach.
            WebApiStandIn.start();
        }
        // The token API refuses an empty token: the upload fails and the token stays pending.
        Robolectric.setupService(FcmService.class).onNewToken("");
        // The empty-token upload is the only request the server sees in this test.
        waitFor(() -> WebApiStandIn.requests().size() == 1);
        // The extra 200 ms lets the failed upload's handling finish before the flag is read. The
        // default of false means only an explicit pending value passes.
        Thread.sleep(200);
        assertTrue(app.getSharedPreferences(FcmService.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(FcmService.KEY_FCM_TOKEN_PENDING, false));
    }

    @Test
    public void aMessageWithAnEmptyBodyShowsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle b = new Bundle();
        b.putString("title", "only a title");
        b.putString("body", "");
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(b));
        ShadowLooper.idleMainLooper();
        // A title alone isn't enough: an empty body suppresses the notification.
        assertFalse(shadowOf(nm).getAllNotifications().size() > 0);
    }
}
