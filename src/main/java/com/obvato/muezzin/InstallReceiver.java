/*
 * Handles the status broadcast that AppUpdate.install asks the package installer to send when a
 * commit finishes, reading the quiet flag install put on the callback intent. A quiet install that
 * the system turns into a prompt is recorded in Prefs, so canBeQuiet turns false, and its session
 * is abandoned. Otherwise the system's prompt is opened, and failures other than a user cancel
 * raise a toast unless the install was quiet.
 */
package com.obvato.muezzin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Receives the result of a PackageInstaller commit.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status counts as STATUS_FAILURE, so it reaches the default branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        boolean quiet = intent.getBooleanExtra(AppUpdate.EXTRA_QUIET, false);

        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                // Nothing to do.
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                if (quiet) {
                    // The system wanted a prompt after all: never try a quiet install
                    // again, and drop this session.
                    Prefs.setQuietRefused(context, true);
                    int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                    if (session != -1) {
                        try {
                            context.getPackageManager().getPackageInstaller().abandonSession(session);
                        } catch (Exception ignored) {}
                    }
                    return;
                }
                // The system's confirmation screen; FLAG_ACTIVITY_NEW_TASK is needed because a
                // receiver's context is not an activity.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                // Cancelled by the user; no message.
                break;
            default:
                if (!quiet) {
                    Toast.makeText(context, R.string.update_failed, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
