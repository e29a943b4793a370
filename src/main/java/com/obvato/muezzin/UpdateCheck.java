package com.obvato.muezzin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

/**
 * The app-version check: asks the server for the latest version (at most
 * every twelve hours, otherwise from the saved copy) and notifies once per
 * newer release.
 */
final class UpdateCheck {

    private static final String CHANNEL = "app_update";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    static final long CHECK_EVERY_MS = 12 * 60 * 60 * 1000L;
    /**
     * Distinct from TvCheck's PAY_ID 50 and its 100+ TV ids.
     */
    private static final int ID = 60;

    private UpdateCheck() {}

    /** The latest version info when it is newer than this build, else null. */
    static JSONObject newer(Context context) {
        JSONObject latest = latest(context);
        // A missing or non-numeric versionCode reads as 0 and never counts as newer.
        if (latest != null && latest.optInt("versionCode", 0) > BuildConfig.VERSION_CODE) {
            return latest;
        }
        return null;
    }

    static String name(JSONObject latest) {
        return latest.optString("versionName", "");
    }

    /** Asks the server right away, saving the answer; null when offline. */
    static JSONObject askNow(Context context) {
        try {
            String json = Http.get("https://app-updates.example/api/app-version/muezzin");
            // Parsed before saving, so only an answer that parses is stored and moves the check
            // time.
            JSONObject latest = new JSONObject(json);
            Prefs.setUpdateLatest(context, json);
            Prefs.setUpdateCheckedAt(context, System.currentTimeMillis());
            return latest;
        } catch (Exception offline) {
            return null;
        }
    }

    /** The saved answer, refreshed when it is older than CHECK_EVERY_MS or
     *  missing. A failed refresh keeps the saved copy. */
    private static JSONObject latest(Context context) {
        long now = System.currentTimeMillis();
        String json = Prefs.updateLatest(context);
        // Refetch when the saved copy is twelve hours old or there is none. The 0 default makes
        // the first call fetch.
        if (now - Prefs.updateCheckedAt(context) >= CHECK_EVERY_MS || json == null) {
            try {
                json = Http.get("https://app-updates.example/api/app-version/muezzin");
                new JSONObject(json); // only save an answer that parses
                Prefs.setUpdateLatest(context, json);
                // now is taken before the request, so the next due time counts from the start of
                // this fetch.
                Prefs.setUpdateCheckedAt(context, now);
            } catch (Exception offline) {
                // Re-read because json may already hold the answer that failed to parse.
                json = Prefs.updateLatest(context);
            }
        }
        JSONObject latest = null;
        if (json != null) {
            try {
                latest = new JSONObject(json);
            } catch (Exception unreadable) {
                // treated as no answer
            }
        }
        return latest;
    }

    /** Notifies once per newer versionCode. */
    static void run(Context context) {
        JSONObject latest = newer(context);
        int versionCode = 0;
        if (latest != null) {
            versionCode = latest.optInt("versionCode", 0);
        }
        // Nothing is posted for a version already notified. The version is only stored once notify
        // has posted, so a blocked notification is retried on later runs.
        if (latest != null && versionCode != Prefs.updateNotified(context) && notify(context,
                "\u09a8\u09a4\u09c1\u09a8 \u0986\u09aa\u09a1\u09c7\u099f \u098f\u09b8\u09c7\u099b\u09c7 \u2014 Waqtiya "
                + name(latest),
                "\u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u098f\u09b8\u09c7\u099b\u09c7\u0964 \u0986\u09aa\u09a1\u09c7\u099f \u0995\u09b0\u09a4\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u099a\u09be\u09aa\u09c1\u09a8\u0964")) {
            Prefs.setUpdateNotified(context, versionCode);
        }
    }

    /** Posts the update notification, which opens the app on tap. */
    private static boolean notify(Context context, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "\u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u0986\u09aa\u09a1\u09c7\u099f",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // There is no "open" extra here, so a tap just brings up MainActivity.
        PendingIntent tap = PendingIntent.getActivity(context, ID,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder note = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        note.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true);
        manager.notify(ID, note.build());
        return true;
    }
}
