package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * @see android.widget.TextView
 *
 */
public class CustomTextView extends TextView {

    private static Typeface sFont;

    /**
     * Class constructor taking only a context.
     *
     * @param context the context of the application.
     */
    public CustomTextView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Class constructor taking only a context and attribute set.
     *
     * @param context the context of the application.
     * @param attrs   an attribute set.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Class constructor taking a context, attribute set and default style.
     *
     * @param context  the context of the application.
     * @param attrs    an attribute set.
     * @param defStyle the default style attribute
     */
    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        // Passes defStyle on so that style attribute supplies defaults, then runs the same setup
        // as the other constructors.
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * All three constructors end here. It applies nothing, so the text keeps the typeface from its
     * style or attributes.
     */
    private void initialize(Context context) {
    }
}
