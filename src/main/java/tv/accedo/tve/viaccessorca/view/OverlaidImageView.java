package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * {@link ImageView} of a grid item that shows an overlay (such as a play sign) over its image.
 * The overlay is the view's foreground, set in the layout with android:foreground and
 * android:foregroundGravity. Click listeners of HeaderFooterGridViewTVE receive this view when
 * the image itself was tapped.
 */
public class OverlaidImageView extends ImageView {

    public OverlaidImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
