package com.obvato.muezzin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends WithStandIn {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewerVersionIsNotifiedOnceAndTheSavedAnswerServesTwelveHours() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Server.versionCode = 11;
        Server.versionName = "2.0";
        TvCheck.run(app);
        assertTrue(title(shadowOf(nm).getNotification(60)).endsWith(" 2.0"));

        nm.cancelAll();
        // Zero makes a check due, so the empty tray after the next run shows that the version
        // already announced is not repeated.
        Prefs.setUpdateCheckedAt(app, 0);
        TvCheck.run(app);
        assertEquals(0, shadowOf(nm).size());

        Server.versionCode = 12;
        Server.versionName = "2.1";
        TvCheck.run(app);
        // The previous run's check time is still fresh, so the newer version is not fetched yet.
        assertEquals(0, shadowOf(nm).size());
        Prefs.setUpdateCheckedAt(app, System.currentTimeMillis() - UpdateCheck.CHECK_EVERY_MS);
        TvCheck.run(app);
        assertTrue(title(shadowOf(nm).getNotification(60)).endsWith(" 2.1"));
    }

    private static String title(Notification notice) {
        return notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
