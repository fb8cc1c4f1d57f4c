package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * @see android.widget.Button
 *
 */
public class CustomButton extends Button {

    private static Typeface sFont;

    /**
     * Class constructor taking only a context.
     *
     * @param context the context of the application.
     */
    public CustomButton(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Class constructor taking only a context and attribute set.
     *
     * @param context the context of the application.
     * @param attrs   an attribute set.
     */
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Holds the lock of CustomTextView.class, shared with the same method in CustomEditText, while
     * replacing this class's sFont with a font loaded from the app's assets.
     */
    private static void setFont(Context context) {
        synchronized (CustomTextView.class) {
			sFont = Typeface.createFromAsset(context.getAssets(), "GothamRoundedBook.otf");
        }
    }

    /**
     * Every constructor ends here. It applies nothing, so the button keeps the typeface from its
     * style or attributes.
     */
    private void initialize(Context context) {
    }
}
