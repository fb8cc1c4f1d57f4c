package tv.accedo.tve.viaccessorca.util;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast-like message shown inside an activity, in a {@link FrameLayout} of its layout. It hides
 * itself after a while, like a toast, and can be hidden at once, e.g. when the screen changes.
 */
public class ActivityPopup {

    /**
     * How long a {@link Toast#LENGTH_SHORT} message stays, in milliseconds.
     */
    private static final int DURATION_SHORT = 2000;

    /**
     * How long a {@link Toast#LENGTH_LONG} message stays, in milliseconds.
     */
    private static final int DURATION_LONG = 3500;

    private final FrameLayout container;
    private final TextView messageView;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Puts the message view into the container and hides the container.
     *
     * @param container the empty frame of the layout that shows the message
     */
    public ActivityPopup(FrameLayout container) {
        this.container = container;

        // Background, padding and position come from the container in the layout; the text only
        // centres itself in it.
        messageView = new TextView(container.getContext());
        messageView.setGravity(Gravity.CENTER);
        container.addView(messageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        container.setVisibility(View.GONE);
    }

    /**
     * Shows the message, replacing the one on screen, and hides it after the given time.
     *
     * @param message the text to show
     * @param duration {@link Toast#LENGTH_SHORT} or {@link Toast#LENGTH_LONG}
     */
    public void show(String message, int duration) {
        container.removeCallbacks(hideRunnable);
        messageView.setText(message);
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
        container.postDelayed(hideRunnable, duration == Toast.LENGTH_LONG ? DURATION_LONG : DURATION_SHORT);
    }

    /**
     * Hides the message at once; does nothing when none is shown.
     */
    public void hide() {
        container.removeCallbacks(hideRunnable);
        container.setVisibility(View.GONE);
    }
}
