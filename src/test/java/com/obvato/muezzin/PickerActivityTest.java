/*
 * Tests PickerActivity against Server's mosque list. It covers loading and searching, the offline
 * message when no list was saved, and what a pick stores and returns. The list loads in the
 * background, so the tests poll with until before reading rows.
 */
package com.obvato.muezzin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest extends WithStandIn {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheServersMosquesAndSearchesNameAndAddress() throws Exception {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.list);
        TextView status = picker.findViewById(R.id.status);
        until(() -> list.getCount() == 2);
        // Each row item is a String array with the mosque name first, in the order of
        // Server.mosques.
        assertEquals(Server.mosques.get(0).name, ((String[]) list.getItemAtPosition(0))[0]);
        assertEquals(View.GONE, status.getVisibility());

        EditText search = picker.findViewById(R.id.search);
        // Filtering happens as the text changes and also looks at the address. The single match's
        // name does not contain the search word.
        search.setText("dhaka");
        assertEquals(1, list.getCount());
        assertEquals("Baitul Mukarram", ((String[]) list.getItemAtPosition(0))[0]);
        // No match empties the list and shows pick_none in the status view.
        search.setText("sylhet");
        assertEquals(0, list.getCount());
        assertEquals(app.getString(R.string.pick_none), status.getText().toString());
    }

    @Test
    public void offlineWithNoSavedListSaysSo() throws Exception {
        // With Server offline and no list saved before, the status must come to read pick_offline.
        Server.offline = true;
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        TextView status = picker.findViewById(R.id.status);
        until(() -> status.getText().toString().equals(app.getString(R.string.pick_offline)));
    }

    @Test
    public void aPickSavesTheMosqueAndDropsTheOldSnapshot() throws Exception {
        // A snapshot left from an earlier mosque must be dropped by the pick.
        Prefs.saveSnapshot(app, "{\"fajr\":\"05:00\"}");
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.list);
        until(() -> list.getCount() == 2);
        // Picking row 1 stores its URL and name, clears the snapshot, returns RESULT_OK and
        // finishes.
        shadowOf(list).performItemClick(1);

        assertEquals("https://dhk.mosque-times.example", Prefs.mosqueUrl(app));
        assertEquals("Baitul Mukarram", Prefs.mosqueName(app));
        assertNull(Prefs.snapshot(app));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }
}
