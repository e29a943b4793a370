package com.obvato.muezzin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The app's small stores: one SharedPreferences file. Every key the app
 *  keeps is read and written here. */
final class Prefs {
    private Prefs() {}

    static SharedPreferences of(Context context) {
        // Every accessor opens this one private file by name. Renaming the file or any key string
        // below leaves the values stored under the old name unread.
        return context.getSharedPreferences("obvato", Context.MODE_PRIVATE);
    }

    /** The chosen mosque's URL, or null before the first pick. */
    static String mosqueUrl(Context context) {
        return of(context).getString("mosque_url", null);
    }

    static String mosqueName(Context context) {
        // Defaults to an empty string, unlike mosqueUrl, so this never returns null.
        return of(context).getString("mosque_name", "");
    }

    /** A mosque pick, which also drops the old mosque's saved snapshot and
     *  saved data. */
    static void pickMosque(Context context, String url, String name) {
        // The new URL and name are saved in the same edit that removes the old mosque's snapshot
        // and data. A reader never sees the new mosque with the previous one's cached payload.
        of(context).edit()
                .putString("mosque_url", url)
                .putString("mosque_name", name)
                .remove("snapshot")
                .remove("mosque_data")
                .apply();
    }

    // ── In-App Updates ──────────────────────────────────────────────────────

    /** Whether the system once asked for a prompt on a quiet install; none is tried again. */
    static boolean quietRefused(Context context) {
        return of(context).getBoolean("update_quiet_refused", false);
    }

    static void setQuietRefused(Context context, boolean refused) {
        of(context).edit().putBoolean("update_quiet_refused", refused).apply();
    }

    /** The chosen mosque's saved data document. */
    static String mosqueData(Context context) {
        return of(context).getString("mosque_data", null);
    }

    static void saveMosqueData(Context context, String json) {
        of(context).edit().putString("mosque_data", json).apply();
    }

    // ── Staff mode ──────────────────────────────────────────────────────────

    /** Whether this phone is used by mosque staff. */
    static boolean staff(Context context) {
        return of(context).getBoolean("staff", false);
    }

    static void setStaff(Context context, boolean staff) {
        of(context).edit().putBoolean("staff", staff).apply();
    }

    /** The staff page last opened. */
    static String lastStaffPage(Context context) {
        return of(context).getString("last_staff_page", null);
    }

    static void setLastStaffPage(Context context, String url) {
        of(context).edit().putString("last_staff_page", url).apply();
    }

    // ── Snapshots ───────────────────────────────────────────────────────────

    /** The last fetched mosque list. */
    static String mosqueList(Context context) {
        return of(context).getString("mosque_list", null);
    }

    static void saveMosqueList(Context context, String json) {
        of(context).edit().putString("mosque_list", json).apply();
    }

    /** The last fetched payload for the chosen mosque. */
    static String snapshot(Context context) {
        return of(context).getString("snapshot", null);
    }

    static void saveSnapshot(Context context, String json) {
        of(context).edit().putString("snapshot", json).apply();
    }

    // ── TV monitoring ───────────────────────────────────────────────────────

    /** The TV watch URL, or null when no watch is armed. */
    static String tvWatch(Context context) {
        return of(context).getString("tv_watch", null);
    }

    static void setTvWatch(Context context, String watchUrl) {
        // Arming or disarming also forgets which TVs were last seen down.
        of(context).edit().putString("tv_watch", watchUrl).remove("tv_down").apply();
    }

    /** The TV numbers last seen down, comma-separated — what stops a TV that
     *  stays down from being notified again on every check. */
    static String tvDown(Context context) {
        // Empty means no TV is recorded down. TvCheck skips the single empty piece that splitting
        // it yields.
        return of(context).getString("tv_down", "");
    }

    static void saveTvDown(Context context, String down) {
        of(context).edit().putString("tv_down", down).apply();
    }

    // ── App updates: what's the latest version, and did we say so yet? ──────

    static long updateCheckedAt(Context context) {
        // This is 0 until the first successful fetch, so the first check is always due: now minus
        // 0 is far past twelve hours.
        return of(context).getLong("update_checked_at", 0);
    }

    static void setUpdateCheckedAt(Context context, long millis) {
        of(context).edit().putLong("update_checked_at", millis).apply();
    }

    /** The versionCode we last posted an update notification for. */
    static int updateNotified(Context context) {
        // This is 0 until the first notification. UpdateCheck only treats versionCodes above
        // BuildConfig.VERSION_CODE as newer, so this default never matches one.
        return of(context).getInt("update_notified", 0);
    }

    static void setUpdateNotified(Context context, int versionCode) {
        of(context).edit().putInt("update_notified", versionCode).apply();
    }

    /** The raw app-version response last fetched. */
    static String updateLatest(Context context) {
        return of(context).getString("update_latest", null);
    }

    static void setUpdateLatest(Context context, String json) {
        of(context).edit().putString("update_latest", json).apply();
    }

    // ── Payment-reminder throttle ───────────────────────────────────────────

    /** The day we last posted a payment reminder for. */
    static String payNotified(Context context) {
        // Empty never matches a server day, and TvCheck ignores empty days. The first non-empty
        // day therefore always gets a reminder.
        return of(context).getString("pay_notified", "");
    }

    static void setPayNotified(Context context, String day) {
        of(context).edit().putString("pay_notified", day).apply();
    }

    // ── Install reporting ───────────────────────────────────────────────────

    /** A random id made once per install and kept from then on. */
    static synchronized String installId(Context context) {
        // Synchronized so two threads can't both find no id and save different ones. apply()
        // updates the in-memory values at once, so the next caller reads this id before it reaches
        // disk.
        SharedPreferences prefs = of(context);
        String id = prefs.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }

    static long reportedAt(Context context) {
        // 0 means this install has not been reported yet.
        return of(context).getLong("reported_at", 0);
    }

    static String reportedMosque(Context context) {
        return of(context).getString("reported_mosque", null);
    }

    /** Records when, and for which mosque, this install was last reported. */
    static void reported(Context context, String mosque) {
        // The time and the mosque go in one edit, so they always describe the same report.
        of(context).edit()
                .putLong("reported_at", System.currentTimeMillis())
                .putString("reported_mosque", mosque)
                .apply();
    }
}
