package com.obvato.muezzin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background TV monitoring: while a TV watch is armed, the phone asks every
 * half hour (when there is a network) whether any of the mosque's TVs is
 * down, and notifies when one goes down or comes back. The same run also
 * does the install report, the update check and the payment reminder.
 */
public class TvCheck extends JobService {

    private static final String CHANNEL = "tv_status";
    private static final int JOB_ID = 2;
    // A persisted periodic job, so it survives reboots until the watch is
    // turned off.
    private static final long EVERY_MS = 30 * 60 * 1000L;
    private static final String PAY_CHANNEL = "payment";
    private static final int PAY_ID = 50; // below the 100+ range the TV ids use

    /** The armed watch holds one small persisted job; re-scheduling is a no-op. */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Scheduling under an existing id replaces that job and restarts its period, so a pending
        // job is left alone. The ten-minute flex lets the system run it anywhere in the last ten
        // minutes of each half hour.
        if (scheduler != null && scheduler.getPendingJob(JOB_ID) == null) {
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, TvCheck.class))
                    .setPeriodic(EVERY_MS, 10 * 60 * 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        }
    }

    /** Disarms the watch and cancels the job so it no longer wakes the phone. */
    static void stop(Context context) {
        // Clearing the watch through Prefs also forgets the TVs last seen down.
        Prefs.setTvWatch(context, null);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Job callbacks run on the main thread, where network calls are not allowed.
        // jobFinished(false) ends this run only; the periodic schedule goes on.
        new Thread(() -> {
            run(getApplicationContext());
            jobFinished(params, false);
        }).start();
        return true; // work continues on the thread; say so when done
    }

    static void run(Context context) {
        // The report and the update check come before the watch test, so they run on every wake,
        // with or without a watch.
        Installs.report(context);
        UpdateCheck.run(context);
        // Only check while a watch is armed on a staff phone.
        String watchUrl = Prefs.tvWatch(context);
        if (watchUrl == null || !Prefs.staff(context)) return;

        JSONObject response;
        try {
            // Only 403 or 404 disarm the watch. Any other refusal or failure leaves it for the
            // next run.
            response = new JSONObject(Http.get(watchUrl));
        } catch (Http.Refused refused) {
            // The watch was turned off or its token is no longer valid: stop asking.
            if (refused.status == 403 || refused.status == 404) stop(context);
            return;
        } catch (Exception offline) {
            return; // the next run asks again
        }
        // The reminder goes before the TV list test, so it still runs when tvs is missing.
        remindPayment(context, response.optJSONObject("payment"));
        String mosqueName = response.optString("mosque", "");
        JSONArray tvs = response.optJSONArray("tvs");
        // Without a list, the stored down set is kept unchanged.
        if (tvs == null) return;

        Set<String> wasDown = new LinkedHashSet<>();
        String stored = Prefs.tvDown(context);
        // Splitting an empty string yields one empty piece, which is skipped here.
        for (String number : stored.split(",")) if (!number.isEmpty()) wasDown.add(number);
        Set<String> nowDown = new LinkedHashSet<>();

        for (int i = 0; i < tvs.length(); i++) {
            JSONObject tv = tvs.optJSONObject(i);
            if (tv == null) continue;
            // A missing number reads as 0, so such TVs share the key "0" and notification id 100.
            String number = String.valueOf(tv.optInt("number"));
            boolean was = wasDown.contains(number);
            // Newly down: notify once and record it. Still down: record it silently. Was down and
            // now online: notify that it is back and drop it. Was down and not online: keep it. A
            // TV absent from the list is dropped without a notification.
            if (tv.optBoolean("down")) {
                if (!was) notify(context, number, "টিভি বন্ধ — " + mosqueName, tv.optString("downText"));
                nowDown.add(number);
            } else if (was && tv.optBoolean("online")) {
                // "Came back" only for a failure this phone notified about
                notify(context, number, "টিভি আবার চালু — " + mosqueName, tv.optString("backText"));
            } else if (was) {
                // Not online again yet: keep it as down
                nowDown.add(number);
            }
        }
        // Saved after the loop. A TV counts as notified even when show() posted nothing, since
        // notify() ignores its result.
        Prefs.saveTvDown(context, String.join(",", nowDown));
    }

    /** One payment reminder per server-given day; the day is only stored once
     *  the notification was actually posted. */
    private static void remindPayment(Context context, JSONObject payment) {
        if (payment == null) return;
        String day = payment.optString("day", "");
        if (day.isEmpty() || day.equals(Prefs.payNotified(context))) return;
        if (show(context, PAY_ID, PAY_CHANNEL, "সার্ভিস চার্জ",
                payment.optString("title"), payment.optString("text"),
                payment.optString("url", null))) {
            Prefs.setPayNotified(context, day);
        }
    }

    private static void notify(Context context, String number, String title, String text) {
        // The id is 100 plus the TV number, e.g. TV 3 gives 103. A TV's down and back alerts
        // replace each other, and positive numbers stay clear of PAY_ID 50 and UpdateCheck's 60.
        show(context, 100 + Integer.parseInt(number), CHANNEL, "টিভির অবস্থা", title, text, null);
    }

    /** Posts one alert that opens the app on tap, passing the link to open
     *  when one is given. */
    private static boolean show(Context context, int id, String channel, String channelName,
                                String title, String text, String targetUrl) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false; // retried on the next run
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel only updates its name. Changing the importance here
            // doesn't affect a channel that already exists.
            manager.createNotificationChannel(
                    new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (targetUrl != null) intent.putExtra("open", targetUrl);
        // The id as request code keeps each alert's PendingIntent separate. Extras don't
        // distinguish PendingIntents, so otherwise FLAG_UPDATE_CURRENT would put one alert's
        // "open" link into another's.
        PendingIntent tap = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder note = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
        note.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(id, note.build());
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to retry this run later.
        return true;
    }
}
