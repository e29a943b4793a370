/*
 * Lets the user choose a mosque from the server's list, searching by name or address. Entries
 * parsed by show go into all; filter copies the matching ones into shown, which both the Adapter
 * and the click handler index, so a tapped position refers to the filtered list. A cached list is
 * shown at once while a background thread fetches a fresh one, saves it and redraws it on the UI
 * thread. Picking a row stores its url and name through Prefs.pickMosque and finishes with
 * RESULT_OK.
 */
package com.obvato.muezzin;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickerActivity extends Activity {

    /**
     * Each entry is {name, address, url}; a missing address becomes the empty string.
     */
    private final List<String[]> all = new ArrayList<>();   // name, address, url
    /**
     * The subset of all that matches the current search, in the same order.
     */
    private final List<String[]> shown = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_picker);
        // Keep the content clear of the system bars, cutout and keyboard.
        keepClearOfSystemBars(findViewById(R.id.root));
        status = findViewById(R.id.status);
        ListView list = findViewById(R.id.list);
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, pos, id) -> {
            String[] m = shown.get(pos);
            Prefs.pickMosque(this, m[2], m[0]);
            setResult(RESULT_OK);
            finish();
        });
        EditText search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable e) { filter(e.toString()); }
        });

        // Show what we have at once; refresh from the server when we can.
        String cached = Prefs.mosqueList(this);
        // Without a cached list the status line says loading until the fetch ends.
        if (cached != null) show(cached);
        else setStatus(getString(R.string.pick_loading));
        new Thread(() -> {
            try {
                String fresh = Http.get(BuildConfig.BASE_URL + "/api/mosques");
                // A reply without the list fails here, like a lost network, and so neither
                // replaces the saved list nor clears the one on screen.
                new JSONObject(fresh).getJSONArray("mosques");
                Prefs.saveMosqueList(this, fresh);
                // show resets the filter to empty, so the current search text is applied again
                // afterwards.
                runOnUiThread(() -> { show(fresh); filter(search.getText().toString()); });
            } catch (Exception e) {
                // With a cached list on screen, a failed refresh stays silent.
                if (cached == null) runOnUiThread(() -> setStatus(getString(R.string.pick_offline)));
            }
        }).start();
    }

    private void show(String json) {
        // If an entry fails to parse, the entries before it stay and the rest are dropped.
        all.clear();
        try {
            JSONArray list = new JSONObject(json).getJSONArray("mosques");
            for (int i = 0; i < list.length(); i++) {
                JSONObject m = list.getJSONObject(i);
                all.add(new String[]{m.getString("name"), m.optString("address", ""), m.getString("url")});
            }
        } catch (Exception ignored) {}
        filter("");
    }

    private void filter(String query) {
        // Case-insensitive substring match on the trimmed query under Locale.ROOT; an empty query
        // keeps every entry.
        String q = query.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (String[] m : all) {
            if (q.isEmpty()
                    || m[0].toLowerCase(Locale.ROOT).contains(q)
                    || m[1].toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(m);
            }
        }
        adapter.notifyDataSetChanged();
        // With no entries at all the current status text is kept (loading or offline); with
        // entries but no match the no-results text shows; otherwise null hides the status line.
        setStatus(all.isEmpty() ? status.getText().toString()
                : shown.isEmpty() ? getString(R.string.pick_none) : null);
    }

    private void setStatus(String text) {
        status.setText(text);
        // Null or empty text hides the status line with GONE so it takes no space.
        status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * On Android 15 and later, pads the view by the system bar, cutout and keyboard
     * insets.
     */
    static void keepClearOfSystemBars(final View root) {
        if (Build.VERSION.SDK_INT
                < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning CONSUMED stops the same insets being applied again by child views.
            return WindowInsets.CONSUMED;
        });
    }

    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int i) { return shown.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View reuse, ViewGroup parent) {
            // A recycled row already has the name and address TextViews at children 0 and 1, so
            // only new rows are built here.
            LinearLayout row = (LinearLayout) reuse;
            if (row == null) {
                row = new LinearLayout(PickerActivity.this);
                row.setOrientation(LinearLayout.VERTICAL);
                // 18 dp converted to pixels; at density 2 that is 36 px at the sides and 27 px top
                // and bottom.
                int pad = (int) (18 * getResources().getDisplayMetrics().density);
                row.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
                row.setBackgroundColor(getColor(android.R.color.white));
                TextView name = new TextView(PickerActivity.this);
                name.setTextSize(19);
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setTextColor(getColor(R.color.stone_900));
                TextView addr = new TextView(PickerActivity.this);
                addr.setTextSize(15);
                addr.setTextColor(getColor(R.color.stone_600));
                row.addView(name);
                row.addView(addr);
            }
            String[] m = shown.get(i);
            ((TextView) row.getChildAt(0)).setText(m[0]);
            ((TextView) row.getChildAt(1)).setText(m[1]);
            return row;
        }
    }
}
