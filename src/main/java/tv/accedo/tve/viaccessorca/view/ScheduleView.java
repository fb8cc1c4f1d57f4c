/*
 * Frame layout that inflates the scheduled-recordings layout and wires its quota progress bar and
 * "get more space" link, taking all visible text from ConfigurationsManager translations. All
 * three constructors run init. In the layout editor init returns early, so both getters return
 * null there.
 */
package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.util.Tools;

public class ScheduleView extends FrameLayout {
    private TwoTextProgressBar twoTextProgressBar;
    private TextView textViewGetMoreSpace;
    public TwoTextProgressBar getTwoTextProgressBar() {
        return twoTextProgressBar;
    }

    public TextView getTextViewGetMoreSpace(){
        return textViewGetMoreSpace;
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScheduleView(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
        if (isInEditMode()) {
            return;
        }
        // Inflating with a null parent drops the root element's layout attributes, and the view is
        // then added with FrameLayout defaults.
        View view = LayoutInflater.from(context).inflate(R.layout.view_scheduled,null);
        addView(view);
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("EET"));

        twoTextProgressBar = (TwoTextProgressBar) view.findViewById(R.id.twoTextProgressBar);
        textViewGetMoreSpace = (TextView) view.findViewById(R.id.textViewGetMoreSpace);
        final ConfigurationsManager configManager = ConfigurationsManager.getInstance(context);
        textViewGetMoreSpace.setText(Tools.linkify(configManager.getTranslation(R.string.myrecordings_get_more_space2)));

        // Both suffixes start with "% ", so a progress of 40 renders as "40% " followed by the
        // translated used label.
        final String usedText = "% "+configManager.getTranslation(R.string.quota_used);
        final String remainingText = "% "+configManager.getTranslation(R.string.quote_remaining);
        twoTextProgressBar.setProgressTextFormatter(new TwoTextProgressBar.ProgressTextFormatter() {
            @Override
            public String getProgressText(int progress, int max) {
                // A zero value blanks its label. With progress 40 of max 100 the texts are "40%
                // used…" and "60% remaining…", and at 100 of 100 the remaining text is empty.
                return progress!=0?progress+usedText : "";
            }

            @Override
            public String getRemainingText(int progress, int max) {
                int remaining = max - progress;
                return remaining!=0?(remaining+remainingText) : "";
            }
        });

        // The target URL is itself a translation string. Parsing and starting the activity sit
        // inside the try, so any exception, such as having no activity to handle the view intent,
        // shows the no-browser toast instead.
        textViewGetMoreSpace.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(getContext());
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(configurationsManager.getTranslation(R.string.myrecordings_get_more_space_url))));
                } catch (Exception e) {
                    Toast.makeText(getContext(), configurationsManager.getTranslation(R.string.error_no_browser), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
