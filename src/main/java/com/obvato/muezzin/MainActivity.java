/*
 * Shows the chosen mosque's site in a WebView under a title bar, and sends the user to
 * PickerActivity when no mosque is stored or when they ask to switch. onCreate wires the
 * page-finished hook, the JavaScript bridge and pull-to-refresh, and schedules the background
 * checks. It then either opens the picker or loads the page that page() picks, and onNewIntent
 * makes the same choice for a later intent. Each start also asks UpdateCheck on a worker thread
 * for a newer release. If there is one, the user is led from an offer through permission, a
 * download with progress, and install.
 */
package com.obvato.muezzin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** The start: the chosen mosque's web pages, with its name above them. */
public class MainActivity extends Activity {
    /**
     * Request code that lets onActivityResult ignore results from any other request.
     */
    private static final int PICK = 1;

    private WebView web;
    private TextView title;
    private PullToRefresh pull;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        PickerActivity.keepClearOfSystemBars(findViewById(R.id.root));
        title = findViewById(R.id.title);
        web = findViewById(R.id.web);
        pull = findViewById(R.id.pull_frame);
        // onPageFinished ends a pull's refresh, so a later pull can reload again. On a staff phone
        // it also stores the loaded URL for page().
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pull.done();
                // A staff phone comes back to the staff page it was on.
                if (Prefs.staff(MainActivity.this)) Prefs.setLastStaffPage(MainActivity.this, url);
            }
        });
        // The staff pages mark a staff phone and arm the TV watch through window.app.
        web.getSettings().setJavaScriptEnabled(true);
        // The bridge gets the application context, which outlives this activity, for its pref
        // writes and job scheduling.
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "app");
        pull.setListener(new PullToRefresh.Listener() {
            // A pull may start only while the page sits at its very top, scrollY 0.
            @Override public boolean canPull() { return web.getScrollY() == 0; }
            @Override public void onRefresh() { web.reload(); }
        });
        findViewById(R.id.switch_mosque).setOnClickListener(v -> pick());

        // The jamaat check is scheduled on every start. The TV check is scheduled only once a
        // watch URL has been stored, for example by Bridge.watchTvs.
        JamaatCheck.schedule(this);
        if (Prefs.tvWatch(this) != null) TvCheck.schedule(this);
        // With no stored mosque the picker opens and nothing loads yet. onActivityResult loads the
        // page once a mosque is chosen.
        if (Prefs.mosqueUrl(this) == null) pick();
        else show(page(getIntent()));
        offerUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so later reads see this intent's extras rather than
        // those of the launch intent.
        setIntent(intent);
        show(page(intent));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The stored URL is checked rather than the result code. A cancel on a later switch keeps
        // the current page, while a cancel with nothing stored finishes the activity.
        if (request != PICK) return;
        // The first start can't go on without a mosque.
        if (Prefs.mosqueUrl(this) == null) finish();
        else if (result == RESULT_OK) show(Prefs.mosqueUrl(this));
    }

    private void pick() {
        startActivityForResult(new Intent(this, PickerActivity.class), PICK);
    }

    /** A notice's "open" link first, then a staff phone's last staff page, then the mosque. */
    private String page(Intent intent) {
        String open = intent.getStringExtra("open");
        if (open != null) return open;
        // Only on a staff phone: a non-staff phone never reopens a staff page left in prefs.
        String staffPage = Prefs.staff(this) ? Prefs.lastStaffPage(this) : null;
        return staffPage != null ? staffPage : Prefs.mosqueUrl(this);
    }

    private void show(String url) {
        // The name is read from prefs on every load, so after a switch the title shows the new
        // mosque.
        title.setText(Prefs.mosqueName(this));
        web.loadUrl(url);
    }

    // ── In-app update ───────────────────────────────────────────────────────

    private void offerUpdate() {
        // newer() may ask the server, so off the main thread.
        new Thread(() -> {
            // A null result means there is no newer release, and no dialog appears.
            JSONObject latest = UpdateCheck.newer(this);
            // The dialog must be built on the UI thread, so the worker posts it there.
            if (latest != null) runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(R.string.update_title)
                    .setMessage(getString(R.string.update_text, UpdateCheck.name(latest)))
                    .setPositiveButton(R.string.update_now, (d, w) -> update())
                    .setNegativeButton(R.string.update_later, null)
                    .show());
        }).start();
    }

    private void update() {
        // Without permission to install unknown apps, the user is sent to this package's page in
        // that system setting, and no download starts.
        if (!AppUpdate.allowed(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_permission_title)
                    .setMessage(R.string.update_permission_text)
                    .setPositiveButton(R.string.update_permission_go, (d, w) -> startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        // Not cancelable, so it stays up until the worker dismisses it on success or failure.
        AlertDialog progress = new AlertDialog.Builder(this)
                .setMessage(R.string.update_downloading).setCancelable(false).show();
        new Thread(() -> {
            // Progress arrives on the worker thread, so each value is posted to the UI thread. For
            // example, 42 turns into the downloading text, a space, and 42% in Bangla digits.
            try {
                // -1 means the size is unknown: the text then shows no number.
                int session = AppUpdate.download(this, percent -> runOnUiThread(() -> progress.setMessage(
                        getString(R.string.update_downloading)
                                + (percent < 0 ? "" : " " + Bangla.digits(percent + "%")))));
                // download blocks until it returns a session id; only then are the dismissal and
                // the install step handed to the UI thread.
                runOnUiThread(() -> {
                    progress.dismiss();
                    ready(session);
                });
            } catch (Exception e) {
                // Any failure, a refused download included, only dismisses the progress and shows
                // a toast; nothing is retried.
                runOnUiThread(() -> {
                    progress.dismiss();
                    Toast.makeText(this, R.string.update_download_failed, Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /** A quiet install goes on unseen; InstallReceiver hears how it ends. */
    private void ready(int session) {
        if (AppUpdate.canBeQuiet(this)) {
            install(session, true);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_ready_title)
                .setMessage(R.string.update_ready_text)
                .setPositiveButton(R.string.update_install, (d, w) -> {
                    // The session may have been cleared while the dialog waited.
                    if (AppUpdate.stillThere(this, session)) install(session, false);
                    else update();
                })
                .show();
    }

    private void install(int session, boolean quiet) {
        try {
            // A failure to start the install shows a toast here; how a started install ends is
            // left to InstallReceiver.
            AppUpdate.install(this, session, quiet);
        } catch (Exception e) {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** What the mosque's staff pages may ask of the app. */
    static final class Bridge {
        private final Context context;

        Bridge(Context context) {
            this.context = context;
        }

        /**
         * Called from page JavaScript as window.app.staff, on the WebView's JavaScript thread
         * rather than the UI thread. It only stores the flag, which onPageFinished and page()
         * later read.
         */
        @JavascriptInterface
        public void staff(boolean on) {
            Prefs.setStaff(context, on);
        }

        @JavascriptInterface
        public void watchTvs(String url) {
            // Storing the URL before scheduling lets the scheduled check find it, and lets later
            // starts re-schedule it through onCreate.
            Prefs.setTvWatch(context, url);
            TvCheck.schedule(context);
        }

        @JavascriptInterface
        public void stopTvs() {
            // The stop is left entirely to TvCheck.stop; this method does not itself clear the
            // stored URL.
            TvCheck.stop(context);
        }
    }
}
