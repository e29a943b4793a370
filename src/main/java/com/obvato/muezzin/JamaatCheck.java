/*
 * Runs every two hours as a persisted JobScheduler job: schedule registers it once, onStartJob
 * hands run to a background thread, and cancel removes it. Each run reports the install and checks
 * for an update. Then, for a non-staff user with a chosen mosque, it fetches the mosque's data,
 * flattens it with fixedTimes into a map of time strings and stores that as a snapshot in Prefs.
 * The next run compares its fresh map with the stored one through changes and posts one
 * notification if any lines result.
 */
package com.obvato.muezzin;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Watches the mosque's published jamaat times and notifies when one changes. Runs as a
 * periodic job, which also reports the install and checks for an update.
 */
public class JamaatCheck extends JobService {
    /**
     * Used both as the job id and as the notification id, so a new change notification replaces
     * the previous one.
     */
    private static final int JOB_ID = 1;
    private static final long EVERY_MS = 2 * 60 * 60 * 1000L;
    private static final String CHANNEL = "jamaat_change";

    /** Prayers whose jamaat time is read from the "jamaat" object. */
    private static final String[] PRAYERS = {"fajr", "dhuhr", "asr", "isha"};

    /**
     * Maps snapshot keys to the labels shown in notifications; name falls back to the key itself
     * for anything not listed.
     */
    private static final String[][] NAMES = {
            {"fajr", "ফজর"}, {"dhuhr", "যোহর"}, {"asr", "আসর"},
            {"isha", "এশা"}, {"jumuah", "জুমা"}, {"maghrib", "মাগরিব"}
    };

    // Bengali month names, not Locale-formatted.
    private static final String[] MONTHS = {
            "\u099c\u09be\u09a8\u09c1\u09af\u09bc\u09be\u09b0\u09bf",
            "\u09ab\u09c7\u09ac\u09cd\u09b0\u09c1\u09af\u09bc\u09be\u09b0\u09bf",
            "মার্চ", "এপ্রিল", "মে", "জুন",
            "জুলাই", "আগস্ট", "সেপ্টেম্বর", "অক্টোবর", "নভেম্বর", "ডিসেম্বর"
    };

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // An already pending job is left in place; scheduling it again would replace it and
        // restart its period.
        if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
        // Two-hour period with a 30-minute flex window (EVERY_MS / 4), run only with a network and
        // kept across reboots.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, JamaatCheck.class))
                .setPeriodic(EVERY_MS, EVERY_MS / 4)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    /** Stops the periodic check. */
    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // run makes network calls, so it goes on its own thread; returning true tells the
        // scheduler the job keeps working until jobFinished is called.
        new Thread(() -> {
            run(getApplicationContext());
            jobFinished(params, false);
        }).start();
        return true;
    }

    static void run(Context context) {
        Installs.report(context);
        UpdateCheck.run(context);

        String mosque = Prefs.mosqueUrl(context);
        // Staff installs skip the jamaat comparison, but the report and update check above have
        // already run.
        if (mosque == null || Prefs.staff(context)) return;
        String body;
        JSONObject fresh;
        try {
            // A failed fetch or an unparsable reply returns before anything is saved, so the old
            // data and snapshot stay as they were.
            body = Http.get(mosque + "/data");
            fresh = fixedTimes(new JSONObject(body));
            Prefs.saveMosqueData(context, body);
        } catch (Exception e) {
            return;
        }

        String previous = Prefs.snapshot(context);
        // The fresh snapshot is saved before comparing, so the first run only sets a baseline, and
        // a failure inside changes skips this notification without retrying it next time.
        Prefs.saveSnapshot(context, fresh.toString());
        if (previous == null) return;

        try {
            List<String> changes = changes(new JSONObject(previous), fresh);
            if (!changes.isEmpty()) notify(context, changes);
        } catch (Exception ignored) {}
    }

    /**
     * The times worth comparing between runs: the fixed jamaat times, jumuah, the
     * maghrib delay and every scheduled day's entries.
     */
    private static JSONObject fixedTimes(JSONObject data) throws Exception {
        JSONObject known = new JSONObject();
        JSONObject jamaat = data.optJSONObject("jamaat");
        if (jamaat != null) {
            for (String prayer : PRAYERS) {
                if (jamaat.has(prayer)) known.put(prayer, jamaat.getString(prayer));
            }
        }
        JSONObject jumuah = data.optJSONObject("jumuah");
        if (jumuah != null && jumuah.has("jamaat")) known.put("jumuah", jumuah.getString("jamaat"));
        // Maghrib is stored as the delay in minutes after the azan, turned into a string so every
        // value in the map compares as text.
        if (data.has("maghribJamaatAfter")) {
            known.put("maghrib", String.valueOf(data.getInt("maghribJamaatAfter")));
        }

        // Per-day entries, keyed "day:<date>:<key>".
        JSONObject schedule = data.optJSONObject("schedule");
        if (schedule != null) {
            for (Iterator<String> dates = schedule.keys(); dates.hasNext(); ) {
                String date = dates.next();
                JSONObject day = schedule.getJSONObject(date);
                for (Iterator<String> keys = day.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    known.put("day:" + date + ":" + key, day.getString(key));
                }
            }
        }
        return known;
    }

    // One line per change. A day entry counts when it is new or different; any other
    // time only when it had an earlier value that differs.
    private static List<String> changes(JSONObject old, JSONObject fresh) throws Exception {
        List<String> lines = new ArrayList<>();
        for (Iterator<String> keys = fresh.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String next = fresh.getString(key);
            // Only keys in the fresh map are walked, so an entry that disappears produces no line.
            String prev = old.optString(key, null);

            if (key.startsWith("day:")) {
                if (!next.equals(prev)) {
                    String[] parts = key.split(":", 3); // day : date : prayer
                    lines.add(dayName(parts[1]) + " " + name(parts[2]) + ": " + Bangla.time(next));
                }
                continue;
            }
            // A fixed time with no earlier value is new rather than changed, and stays silent.
            if (prev == null || prev.equals(next)) continue;
            // For example isha going from 20:00 to 20:15 reads as its Bangla name followed by 8:00
            // → 8:15 in Bengali digits.
            lines.add("maghrib".equals(key)
                    ? "মাগরিব: আজানের " + Bangla.digits(prev) + " মিনিট পর → " + Bangla.digits(next) + " মিনিট পর"
                    : name(key) + ": " + Bangla.time(prev) + " → " + Bangla.time(next));
        }
        return lines;
    }

    private static String name(String key) {
        for (String[] pair : NAMES) if (pair[0].equals(key)) return pair[1];
        return key;
    }

    private static String dayName(String date) {
        // Reads the date as year-month-day: for a date ending -03-07 the day becomes 7 without its
        // leading zero, in Bengali digits, followed by MONTHS[2].
        String[] parts = date.split("-");
        return Bangla.digits(String.valueOf(Integer.parseInt(parts[2]))) + " " + MONTHS[Integer.parseInt(parts[1]) - 1];
    }

    private static void notify(Context context, List<String> lines) {
        // Without the notification permission on Android 13 and later, the changes are dropped
        // silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL,
                    "\u099c\u09be\u09ae\u09be\u09a4\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        String title = "\u099c\u09be\u09ae\u09be\u09a4\u09c7\u09b0 \u09b8\u09ae\u09af\u09bc \u09aa\u09b0\u09bf\u09ac\u09b0\u09cd\u09a4\u09a8 \u2014 "
                + Prefs.mosqueName(context);
        String body = String.join("\n", lines);
        PendingIntent tap = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        // The collapsed text shows only the first change while BigTextStyle shows them all, one
        // per line; lines is never empty here because run checks first.
        nm.notify(JOB_ID, b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(lines.get(0))
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap).setAutoCancel(true).build());
    }

    /**
     * Returning true asks the scheduler to reschedule the work if it is stopped midway.
     */
    @Override
    public boolean onStopJob(JobParameters params) { return true; }
}
