package com.obvato.muezzin;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Tells the server which mosque this install is following.
 */
final class Installs {
    private Installs() {}

    /**
     * 20 * 60 * 60 * 1000 = 72,000,000 ms.
     */
    private static final long EVERY_MS = 20 * 60 * 60 * 1000L;

    // Re-reported every 20 hours, or at once if the mosque has changed - so the server
    // holds a current answer without being told every time the app opens.
    static void report(Context context) {
        String mosque = mosque(context);
        boolean changed = !mosque.equals(Prefs.reportedMosque(context));
        boolean overdue = System.currentTimeMillis() - Prefs.reportedAt(context) > EVERY_MS;
        if (!changed && !overdue) return;
        try {
            JSONObject body = new JSONObject()
                    .put("id", Prefs.installId(context))
                    .put("app", "mobile")
                    .put("mosque", mosque.isEmpty() ? JSONObject.NULL : mosque);
            Http.post(BuildConfig.BASE_URL + "/api/installs", body.toString());
            // The time and mosque are stored only after the post returns without throwing, so a
            // failed post is tried again on the next call.
            Prefs.reported(context, mosque);
        } catch (Exception ignored) {}
    }

    // The mosque's subdomain under the base host ("blr.<base host>" -> "blr"), or empty.
    private static String mosque(Context context) {
        // When staff is set and tvWatch holds a URL, that URL wins over mosqueUrl.
        String url = Prefs.staff(context) && Prefs.tvWatch(context) != null
                ? Prefs.tvWatch(context) : Prefs.mosqueUrl(context);
        if (url == null) return "";
        String host = Uri.parse(url).getHost();
        String base = Uri.parse(BuildConfig.BASE_URL).getHost();
        if (host == null || base == null || !host.endsWith("." + base)) return "";
        // Nested subdomains stay whole ("a.b.<base host>" -> "a.b"). A host equal to the base host
        // fails the endsWith check above and gives "".
        return host.substring(0, host.length() - base.length() - 1);
    }
}
