/*
 * Drives MainActivity under Robolectric. It covers the first start without a mosque, which page
 * gets loaded, switching through PickerActivity, and pull-to-refresh. Pages are read from the
 * shadow WebView's last loaded URL. Picker results are fed back through the shadow activity after
 * the test has stored the choice in Prefs, since the activity reads it from there.
 */
package com.obvato.muezzin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends WithStandIn {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartAsksForAMosqueAndGivesUpWithoutOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), asked.intent.getComponent().getClassName());

        // A cancel while nothing is stored must finish the activity.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void showsTheMosquesPageOrANoticesLink() {
        Prefs.pickMosque(app, "https://blr.mosque-times.example", "Masjid-e-Noor");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://blr.mosque-times.example", url(main));
        assertEquals("Masjid-e-Noor", ((TextView) main.findViewById(R.id.title)).getText().toString());

        // An open extra wins over the stored mosque page.
        Intent tap = new Intent(app, MainActivity.class).putExtra("open", "https://blr.mosque-times.example/pay");
        main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://blr.mosque-times.example/pay", url(main));
    }

    @Test
    public void changingTheMosqueLoadsTheNewOne() {
        Prefs.pickMosque(app, "https://blr.mosque-times.example", "Masjid-e-Noor");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.switch_mosque).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PickerActivity.class.getName(), asked.intent.getComponent().getClassName());

        // The pick is stored before the result arrives, because onActivityResult reads the URL and
        // name from Prefs.
        Prefs.pickMosque(app, "https://dhk.mosque-times.example", "Baitul Mukarram");
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("https://dhk.mosque-times.example", url(main));
        assertEquals("Baitul Mukarram", ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aLongPullReloadsUntilThePageFinishesAndAShortOneDoesNot() {
        Prefs.pickMosque(app, "https://blr.mosque-times.example", "Masjid-e-Noor");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.web);
        View spinner = main.findViewById(R.id.pull_spinner);

        // 60 px is too short to reload. 400 px reloads and leaves the spinner showing.
        pull(main, 60);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        pull(main, 400);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // A second long pull while the first reload is unfinished does not reload again.
        pull(main, 400);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // Finishing the load by hand through the client clears the pull state, so the next long
        // pull reloads.
        shadowOf(web).getWebViewClient().onPageFinished(web, url(main));
        pull(main, 400);
        assertEquals(2, shadowOf(web).getReloadInvocations());
    }

    /**
     * A finger down at the top of the page, dragged down by distance px and lifted, routed as on a
     * device, where the WebView holds the touch until the frame intercepts it (Robolectric's
     * WebView has no size, so it can't be hit).
     */
    private static void pull(Activity main, int distance) {
        // The down and the first 30 px move go to onInterceptTouchEvent, as a parent sees them.
        // The later move and the lift go to onTouchEvent, as they would once the frame has taken
        // the gesture, so the drag there is distance px past y 40.
        PullToRefresh frame = main.findViewById(R.id.pull_frame);
        frame.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        frame.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 40));
        frame.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 40 + distance));
        frame.onTouchEvent(touch(MotionEvent.ACTION_UP, 40 + distance));
    }

    private static MotionEvent touch(int action, int y) {
        long t = SystemClock.uptimeMillis();
        // Down and event time are both now. x stays at 100, only y varies, and meta state is 0.
        return MotionEvent.obtain(t, t, action, 100, y, 0);
    }

    private static String url(Activity main) {
        return shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl();
    }
}
