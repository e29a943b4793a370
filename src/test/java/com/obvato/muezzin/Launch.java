/*
 * start() builds the launcher activity and then each activity the front one starts, until one
 * starts nothing more; the last one built is the one described. It then polls describe() until its
 * outline has held for half a second. describe walks the view tree depth-first and turns each
 * visible text, field, loaded page and list row into one line.
 */
package com.obvato.muezzin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (mvn test -Dtest=Launch): the host's part alone. Starts the stand-in, launches the
 * manifest's launcher activity under Robolectric, starts what it asks for as the system would,
 * lets background loads land, and prints the activity in front.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends WithStandIn {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity front = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Each started intent becomes the new front activity, so a chain of starts is followed to
        // its end.
        for (Intent next; (next = shadowOf(front).getNextStartedActivity()) != null; ) front = start(next);
        // Settled once the screen stays the same for half a second.
        String[] seen = {""};
        // One-element arrays let the polling lambda update the last outline and the time it first
        // appeared, which plain locals captured by a lambda can't do.
        long[] since = {System.currentTimeMillis()};
        Activity shown = front;
        until(() -> {
            String now = describe(shown.getWindow().getDecorView());
            // Any change restarts the half-second clock. For example, a list that fills at 300 ms
            // moves the finish to at least 800 ms.
            if (!now.equals(seen[0])) { seen[0] = now; since[0] = System.currentTimeMillis(); }
            return System.currentTimeMillis() - since[0] > 500;
        });
        System.out.println("== " + front.getClass().getSimpleName() + " ==\n" + seen[0]);
    }

    private static Activity start(Intent intent) throws Exception {
        // The class is loaded by the name in the intent's component and built with that intent, so
        // its extras reach the activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts, list rows and loaded page that a view tree shows. */
    private static String describe(View view) {
        // A hidden or gone view prints nothing, and neither does anything under it.
        if (view.getVisibility() != View.VISIBLE) return "";
        // A WebView prints only the last URL it was asked to load.
        if (view instanceof WebView) return "page: " + shadowOf((WebView) view).getLastLoadedUrl() + "\n";
        // EditText is tested before TextView because it is a TextView subclass and would otherwise
        // print as plain text.
        if (view instanceof EditText) return "field: " + ((EditText) view).getText() + " [" + ((EditText) view).getHint() + "]\n";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts add no line.
            return text.length() == 0 ? "" : "text: " + text + "\n";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                // Each row view is built from the adapter and its text lines are joined by " | ".
                // For example, a name and an address give row: name | address.
                String row = describe(list.getAdapter().getView(i, null, list)).replace("text: ", "");
                out.append("row: ").append(row.trim().replace("\n", " | ")).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            // Other groups print their children in order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
