package hu.sydator.commons.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the width of a view through its layout params.<br/>
 * usage:
 *     ResizeAnimation anim = new ResizeAnimation(view).setHorizontalResize(view.getWidth(), 200);
 *     anim.setDuration(300);
 *     view.startAnimation(anim);
 */
public class ResizeAnimation extends Animation {

    /**
     * Called on every animation frame after the new size has been applied.
     */
    public interface InterpolationListener {
        /**
         * @param factor the interpolated time, 0 at the start and 1 at the end
         * @param size the width set on this frame, in pixels
         * @param initialSize the width the animation started from, in pixels
         */
        void interpolation(float factor, int size, int initialSize);
    }

    private final View target;
    private int fromWidth;
    private int toWidth;
    private InterpolationListener interpolationListener;

    public ResizeAnimation(View target) {
        this.target = target;
    }

    /**
     * @param fromWidth width at the start, in pixels
     * @param toWidth width at the end, in pixels
     * @return reference to the calling object
     */
    public ResizeAnimation setHorizontalResize(int fromWidth, int toWidth) {
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;

        return this;
    }

    public void setInterpolationListener(InterpolationListener interpolationListener) {
        this.interpolationListener = interpolationListener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int width = fromWidth + Math.round((toWidth - fromWidth) * interpolatedTime);

        target.getLayoutParams().width = width;
        target.requestLayout();

        if (interpolationListener != null) {
            interpolationListener.interpolation(interpolatedTime, width, fromWidth);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
