package com.obvato.muezzin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/** The start: the chosen mosque's web pages, with its name above them. */
public class MainActivity extends Activity {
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
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "app");
        pull.setListener(new PullToRefresh.Listener() {
            @Override public boolean canPull() { return web.getScrollY() == 0; }
            @Override public void onRefresh() { web.reload(); }
        });
        findViewById(R.id.switch_mosque).setOnClickListener(v -> pick());

        JamaatCheck.schedule(this);
        if (Prefs.tvWatch(this) != null) TvCheck.schedule(this);
        if (Prefs.mosqueUrl(this) == null) pick();
        else show(page(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(page(intent));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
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
        String staffPage = Prefs.staff(this) ? Prefs.lastStaffPage(this) : null;
        return staffPage != null ? staffPage : Prefs.mosqueUrl(this);
    }

    private void show(String url) {
        title.setText(Prefs.mosqueName(this));
        web.loadUrl(url);
    }

    /** What the mosque's staff pages may ask of the app. */
    static final class Bridge {
        private final Context context;

        Bridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void staff(boolean on) {
            Prefs.setStaff(context, on);
        }

        @JavascriptInterface
        public void watchTvs(String url) {
            Prefs.setTvWatch(context, url);
            TvCheck.schedule(context);
        }

        @JavascriptInterface
        public void stopTvs() {
            TvCheck.stop(context);
        }
    }
}
