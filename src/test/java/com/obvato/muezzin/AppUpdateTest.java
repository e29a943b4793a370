/*
 * Robolectric tests of the in-app update path. It runs from MainActivity's offer dialog, through
 * AppUpdate's download and its PackageInstaller session, to InstallReceiver's handling of install
 * results. Server's version fields make the offer appear. The shadow package manager decides
 * whether this app may install packages, and the shadow installer lists the sessions the app
 * created. The inherited until polls, because the update check and the download run on worker
 * threads.
 */
package com.obvato.muezzin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends WithStandIn {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageInstaller installer = app.getPackageManager().getPackageInstaller();

    /** Starts the app with a newer version on the stand-in and taps update_now in its offer. */
    private AlertDialog acceptOffer() throws Exception {
        // A stored mosque makes MainActivity load its page instead of starting the picker.
        Prefs.pickMosque(app, "https://blr.mosque-times.example", "Masjid-e-Noor");
        // These set the release the update check sees. The name is what the offer message must
        // contain.
        Server.versionCode = 11;
        Server.versionName = "2.0";
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(offer).getMessage().toString().contains("2.0"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a different dialog to replace the offer and returns it. That is the progress
        // dialog when installs are allowed, and the permission dialog when they are not.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateNowDownloadsWithProgressAndCommitsTheSession() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The last progress text must end with a space and 100% in Bangla digits. That number only
        // shows when the size is known, since -1 shows no number.
        Server.apk = new byte[300_000];
        AlertDialog progress = acceptOffer();
        // The progress dialog is dismissed only after download returns, so its message is the
        // final progress text.
        until(() -> !progress.isShowing());
        assertTrue(shadowOf(progress).getMessage().toString().endsWith(" ১০০%"));
        // The download leaves a session owned by this app, and the first one listed is taken as
        // it.
        int session = installer.getMySessions().get(0).getSessionId();
        // Only a committed session can be reported finished.
        shadowOf(installer).setSessionSucceeds(session);
    }

    @Test
    public void aRefusedDownloadThrowsAndLeavesNoSession() {
        // No APK is set here, and download is called directly with a null callback. It must throw
        // and leave no session of this app behind.
        assertThrows(Exception.class, () -> AppUpdate.download(app, null));
        assertTrue(installer.getMySessions().isEmpty());
    }

    @Test
    public void withoutInstallPermissionUpdateNowAsksForIt() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog ask = acceptOffer();
        assertEquals(app.getString(R.string.update_permission_title), shadowOf(ask).getTitle().toString());
        // The positive button must start the unknown-app-sources setting, aimed at this package.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void installReceiverToastsOnlyAFailureTheUserStarted() {
        InstallReceiver receiver = new InstallReceiver();
        // EXTRA_QUIET true marks the result of a quiet install, which the user did not start, so
        // its failure shows no toast. The same failure with quiet false does show one.
        receiver.onReceive(app, result(PackageInstaller.STATUS_FAILURE, true));
        assertNull(ShadowToast.getLatestToast());
        receiver.onReceive(app, result(PackageInstaller.STATUS_FAILURE, false));
        assertEquals(app.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPromptAfterAQuietInstallStopsQuietInstallsAndOneAfterAnotherIsShown() throws Exception {
        // A real session is created so the test can see the receiver remove it.
        int session = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        InstallReceiver receiver = new InstallReceiver();
        // A quiet install that asks for user action sets Prefs.quietRefused, drops its session and
        // starts no activity.
        receiver.onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION, true)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(Intent.EXTRA_INTENT, confirm));
        assertTrue(Prefs.quietRefused(app));
        assertNull(installer.getSessionInfo(session));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A non-quiet result launches the confirm intent carried in EXTRA_INTENT; it needs no
        // session id.
        receiver.onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION, false)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    private static Intent result(int status, boolean quiet) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(AppUpdate.EXTRA_QUIET, quiet);
    }
}
