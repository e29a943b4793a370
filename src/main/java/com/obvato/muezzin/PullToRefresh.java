package com.obvato.muezzin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh built on the platform alone.
 *
 * The circle (R.id.pull) is hidden one circle height above the top;
 * translationY is all that ever moves it, so pull distance, snap-back and the
 * refresh rest position are one animatable thing. While pulled it shows an
 * arrow, while refreshing a spinner.
 */
public class PullToRefresh extends FrameLayout {

    /** The farthest the circle follows the finger, in dp. */
    private static final float FURTHEST_DP = 110;
    /** The circle moves half the drag distance. */
    private static final float FOLLOW = 0.5f;

    public interface Listener {
        /** True when a pull may start here. */
        boolean canPull();

        /** Released past the trigger distance — refresh, then call
         *  {@link #done()} when it lands. */
        void onRefresh();
    }

    /**
     * Trigger and furthest are circle travel. With FOLLOW at 0.5 the finger moves twice as far:
     * 72dp needs 144dp of drag, and 110dp caps at 220dp.
     */
    private final float trigger;
    private final float furthest;
    /** 56dp — the resting position during a refresh. */
    private final float rest;
    /** Full hidden offset — one circle height above the top. */
    private final float size;
    private final int slop;

    private View circle;
    private View arrow;
    private View spinner;
    private Listener listener;

    private boolean refreshing;
    private boolean tracking;
    private boolean pulling;
    private float startX;
    private float startY;
    private float pulled;

    public PullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = 72 * density;
        furthest = FURTHEST_DP * density;
        rest = 56 * density;
        size = 44 * density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        circle = findViewById(R.id.pull);
        arrow = findViewById(R.id.pull_arrow);
        spinner = findViewById(R.id.pull_spinner);
        // Starts hidden one circle height up and GONE. hide() does nothing while the circle is
        // GONE.
        circle.setTranslationY(-size);
        circle.setVisibility(GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A refresh is underway: show the spinner held at the rest position and
     *  ignore pulls until done. */
    public void refreshing() {
        refreshing = true;
        // Cancels a running hide so its fade to alpha 0 can't overwrite the full alpha set next.
        circle.animate().cancel();
        circle.setVisibility(VISIBLE);
        circle.setAlpha(1f);
        arrow.setVisibility(GONE);
        spinner.setVisibility(VISIBLE);
        circle.animate().translationY(rest).setDuration(150).start();
    }

    /** The refresh finished. */
    public void done() {
        refreshing = false;
        pulling = false;
        hide();
    }

    private void hide() {
        if (circle.getVisibility() != VISIBLE) return;
        circle.animate().cancel();
        circle.animate()
                .translationY(-size)
                .alpha(0f)
                .setDuration(200)
                .withEndAction(() -> {
                    // A new pull or refresh may have started during the 200ms fade. The circle is
                    // only hidden if neither has.
                    if (!refreshing && !pulling) circle.setVisibility(GONE);
                })
                .start();
    }

    /**
     * Not calling super also keeps the request from reaching ancestors.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // Ignored, so a child can't silently disable the pull.
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // Whether this gesture may become a pull is fixed at the down. A refresh in
                // progress blocks it.
                tracking = !refreshing && listener != null && listener.canPull();
                return false; // taps flow through untouched
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return false;
                float dy = event.getY() - startY;
                float dx = Math.abs(event.getX() - startX);
                // An upward move past slop, or a sideways move larger than the downward one,
                // leaves the rest of the gesture to the child.
                if (dy < -slop || (dx > slop && dx > dy)) {
                    tracking = false; // upward or sideways: not a pull
                    return false;
                }
                // A pull needs downward travel past slop and more than twice the sideways travel.
                // For example, dy 30px with dx 14px qualifies, but dx 16px does not yet. canPull
                // is asked again because the content may have moved since the down.
                if (dy > slop && dy > dx * 2 && listener.canPull()) {
                    // Resetting the origin keeps the slop distance out of pulled, so the circle
                    // starts from its hidden spot.
                    startY = event.getY(); // measure the pull from here
                    pulling = true;
                    pulled = 0;
                    circle.animate().cancel();
                    circle.setVisibility(VISIBLE);
                    arrow.setVisibility(VISIBLE);
                    spinner.setVisibility(GONE);
                    return true; // take over the gesture from the child
                }
                return false;
            default:
                tracking = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false on a down that no pull owns, so the rest of that gesture isn't delivered
        // here.
        if (!pulling) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Half the finger travel, clamped to 0..furthest. A finger 200px below the origin
                // gives pulled = 100px.
                pulled = Math.max(0, Math.min(furthest, (event.getY() - startY) * FOLLOW));
                float t = Math.min(1f, pulled / trigger);
                // t is 0..1 progress toward the trigger. At density 1 with pulled 72: -44 + 72 +
                // 44 × 1 × 0.3 = 41.2px.
                circle.setTranslationY(-size + pulled + size * t * 0.3f);
                circle.setAlpha(0.4f + 0.6f * t);
                arrow.setRotation(270f * t);
                // A full-opacity arrow marks the point where releasing will refresh.
                arrow.setAlpha(t < 1f ? 0.5f : 1f);
                return true;
            case MotionEvent.ACTION_UP:
                pulling = false;
                if (pulled >= trigger) {
                    // refreshing is set before onRefresh, so a listener that calls done() straight
                    // away leaves the circle hiding rather than spinning.
                    refreshing();
                    listener.onRefresh();
                } else {
                    hide();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger cancels the pull just as ACTION_CANCEL does.
            case MotionEvent.ACTION_POINTER_DOWN:
                pulling = false;
                hide();
                return true;
            default:
                return true;
        }
    }
}
