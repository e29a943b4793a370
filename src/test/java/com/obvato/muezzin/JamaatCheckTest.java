/*
 * Checks that a changed jamaat time is notified only after a first run has stored a baseline, and
 * that staff phones get no such notice. The test edits the mosque's data on Server between runs of
 * JamaatCheck.
 */
package com.obvato.muezzin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class JamaatCheckTest extends WithStandIn {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aChangedTimeIsNotifiedAfterTheBaseline() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Server.Mosque blr = Server.mosques.get(0);
        Prefs.pickMosque(app, blr.url(), blr.name);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Launching MainActivity schedules the jamaat check as job 1.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // The first run only stores the baseline and posts nothing.
        JamaatCheck.run(app);
        assertEquals(0, shadowOf(nm).size());

        // Three kinds of change are made: a daily time, maghrib's minutes after the adhan, and a
        // dated schedule entry. All of them land in one notification, one line each. Changed
        // values show old → new, a dated entry shows only its new time, and times are in 12-hour
        // Bangla.
        blr.data.getJSONObject("jamaat").put("fajr", "05:30");
        blr.data.put("maghribJamaatAfter", 7);
        blr.data.getJSONObject("schedule").put("2026-12-18", new JSONObject().put("dhuhr", "12:45"));
        JamaatCheck.run(app);
        Notification notice = shadowOf(nm).getNotification(1);
        assertEquals("ফজর: ৫:১৫ → ৫:৩০\nমাগরিব: আজানের ৫ মিনিট পর → ৭ মিনিট পর\n১৮ ডিসেম্বর যোহর: ১২:৪৫",
                notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(blr.name));

        nm.cancelAll();
        // Once the phone is marked staff, a further change posts nothing.
        Prefs.setStaff(app, true);
        blr.data.getJSONObject("jamaat").put("isha", "20:30");
        JamaatCheck.run(app);
        assertEquals(0, shadowOf(nm).size());
    }
}
