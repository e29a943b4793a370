/*
 * Tests TvCheck for a staff phone's TV watch. It covers down and back notices per TV, what disarms
 * the watch, and payment-day reminders. Every test starts from a watch armed the way a staff page
 * arms it, through the bridge MainActivity registers as app on its WebView. Server.watches maps a
 * watch id to the TVs and pay day the check sees.
 */
package com.obvato.muezzin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class TvCheckTest extends WithStandIn {
    private static final String WATCH = "https://blr.mosque-times.example/tv/t1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private Server.Watch watch;

    /** A staff page on this phone arms the watch through the app's bridge. */
    @Before
    public void armed() {
        // Granted so that the notices the checks post can be read back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Prefs.pickMosque(app, "https://blr.mosque-times.example", "Masjid-e-Noor");
        watch = new Server.Watch("blr");
        // Registered under t1, the last path segment of WATCH.
        Server.watches.put("t1", watch);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.web);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // The bridge is fetched by the name pages use, window.app.
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("app");
        bridge.staff(true);
        bridge.watchTvs(WATCH);
    }

    @Test
    public void aTvDownIsNotifiedOnceAndAgainWhenBack() {
        assertEquals(WATCH, Prefs.tvWatch(app));
        // Arming scheduled the TV check as job 2.
        assertNotNull(jobs.getPendingJob(2));
        Server.Tv tv = new Server.Tv(3);
        tv.down = true;
        watch.tvs.add(tv);

        TvCheck.run(app);
        // The first run that finds TV 3 down posts notice 103. A second run with it still down
        // posts nothing.
        assertEquals("টিভি 3 সাড়া দিচ্ছে না", text(shadowOf(nm).getNotification(103)));
        nm.cancelAll();
        TvCheck.run(app);
        assertEquals(0, shadowOf(nm).size());

        // When the TV is back online, the same id carries the recovered text.
        tv.down = false;
        tv.online = true;
        TvCheck.run(app);
        assertEquals("টিভি 3 আবার চলছে", text(shadowOf(nm).getNotification(103)));
    }

    @Test
    public void onlyARefusedWatchIsDisarmed() {
        // While Server is offline, the watch is kept. Once online, an unknown watch id is refused,
        // and both the watch URL and job 2 are cleared.
        Server.offline = true;
        TvCheck.run(app);
        assertEquals(WATCH, Prefs.tvWatch(app));

        Server.offline = false;
        Server.watches.clear();
        TvCheck.run(app);
        assertNull(Prefs.tvWatch(app));
        assertNull(jobs.getPendingJob(2));
    }

    @Test
    public void aPaymentDayIsRemindedOnceAndItsTapOpensThePage() throws Exception {
        // A set pay day posts reminder 50 once, and a later run does not repeat it.
        watch.payDay = "2026-12-20";
        TvCheck.run(app);
        Notification reminder = shadowOf(nm).getNotification(50);
        nm.cancelAll();
        TvCheck.run(app);
        assertEquals(0, shadowOf(nm).size());

        // The reminder's tap intent is kept in its PendingIntent. Starting MainActivity with that
        // intent must load the mosque's pay page.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://blr.mosque-times.example/pay",
                shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
    }

    private static String text(Notification notice) {
        return notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
