package com.obvato.muezzin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class AppUpdate {
    static final String EXTRA_QUIET = "quiet";
    private AppUpdate() {}

    // Can this install at all?
    static boolean allowed(Context context) {
        // Before Android 8.0 there is no per-app install permission, so this is always true there.
        // From 8.0 on, the user must have let this app request installs.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    // Installed silently, with no screen at all? On Android 12+, and only while a
    // quiet install has never been refused.
    static boolean canBeQuiet(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && allowed(context)
                && !Prefs.quietRefused(context);
    }

    public interface Progress { void at(int percent); }

    // Open an install session and stream the new APK into it. Returns the session id;
    // nothing has been installed yet. -1 progress means the server did not say how big
    // the file is. Safe to call again - it clears out its own abandoned sessions first.
    static int download(Context context, Progress progress) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();

        // A session that was started and never installed lingers and grows stale.
        for (PackageInstaller.SessionInfo old : installer.getMySessions()) {
            // Every session this app owns is abandoned here, so only one download should run at a
            // time.
            installer.abandonSession(old.getSessionId());
        }

        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // No dialog - if the system insists on one, the receiver hears about it.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int id = installer.createSession(params);
        HttpURLConnection conn = (HttpURLConnection) new URL(BuildConfig.BASE_URL + "/muezzin.apk").openConnection();
        try (PackageInstaller.Session session = installer.openSession(id)) {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // getResponseCode sends the request, so the timeouts above must be set before this
            // line to take effect.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            // This is -1 when the server sends no length. openWrite takes -1 as an unknown size,
            // and every progress report is then -1.
            long total = conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = session.openWrite("update.apk", 0, total)) {
                byte[] buf = new byte[65536];
                long done = 0;
                // No report has been made yet, so the first one, -1 included, is always passed on.
                int read, shown = Integer.MIN_VALUE;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                    done += read;
                    // The multiply happens in long before the divide. For example, 3,276,800 of
                    // 13,107,200 bytes gives 25.
                    int pct = total > 0 ? (int) (done * 100 / total) : -1;
                    // The listener is called only when the whole percent moves, not on every 64 KB
                    // read. With an unknown size it is called once, with -1.
                    if (progress != null && pct != shown) { shown = pct; progress.at(pct); }
                }
                // The written bytes reach disk before the session closes, so commit sees the whole
                // file.
                session.fsync(out);
            }
        } catch (Exception e) {
            // On any failure, including a non-200 reply, the half-written session is dropped and
            // no id is returned.
            installer.abandonSession(id);
            throw e;
        } finally {
            conn.disconnect();
        }
        return id;
    }

    // Is the session still there?
    static boolean stillThere(Context context, int session) {
        return context.getPackageManager().getPackageInstaller().getSessionInfo(session) != null;
    }

    // Commit the downloaded update and report the result back to us.
    static void install(Context context, int session, boolean quiet) throws Exception {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Mutable, so the installer can add its status extras to the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        Intent callback = new Intent(context, InstallReceiver.class).putExtra(EXTRA_QUIET, quiet);
        // The session id is the request code, so each session gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the quiet extra if the same session is committed again.
        PendingIntent status = PendingIntent.getBroadcast(context, session, callback, flags);
        try (PackageInstaller.Session s =
                     context.getPackageManager().getPackageInstaller().openSession(session)) {
            s.commit(status.getIntentSender());
        }
    }
}
