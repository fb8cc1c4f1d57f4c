/*
 * Shows the user's network recording storage: the subscription level, the quota size, the
 * percentage used, and the space left as a percentage and as SD/HD hours. onCreate binds the
 * views, sets the translated fixed labels, then branches on whether sign-in reports an NPVR rights
 * service. With a rights service it calls fetch(), which reads the used bytes from NpvrService and
 * combines them with the quota size and per-quality hour divisors from that rights service.
 * Without one it fills zero placeholders. The content is revealed only when one of these paths
 * fills the fields; a failed fetch shows a toast and closes the activity.
 */
package tv.accedo.tve.viaccessorca.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.inject.Inject;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.fragment.RecordingsFragment;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.NPVRUsedQuota;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVService;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.ToastUtil;
import tv.accedo.tve.viaccessorca.util.Tools;
import tv.accedo.tve.viaccessorca.view.ScheduleView;

public class RecordingSettingsActivity extends AbstractBaseActivity {

	/**
	 * Injected service used only by fetch() to read used-quota bytes; the quota size and hour
	 * divisors come instead from SigninService.
	 */
	@Inject private NpvrService npvrService;
	
	/**
	 * The scroll view holds the content and the progress bar marks loading; each successful path
	 * shows the first and hides the second.
	 */
	private ScrollView settingsScrollView;
	private ProgressBar settingsProgressBar;
	
	private TextView settingsHeaderSubscription;
	private TextView settingsLabelSubscription;
	private TextView settingsTextSubscription;
	
	private TextView settingsHeaderQuote;
	private TextView settingsTextQuote;
	private ScheduleView settingsScheduleViewQuote;	
	private TextView settingsTextQuoteInfo;
	
	private TextView settingsLabelUsed;
	private TextView settingsTextUsed;
	
	private TextView settingsLabelAvailable;	
	private TextView settingsTextAvailable1;
	private TextView settingsTextAvailable2;
	
	private TextView settingsLabelManage;
	private TextView settingsTextUrl;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_recording_settings);
        
        settingsScrollView = (ScrollView) findViewById(R.id.settingsScrollView);
        settingsProgressBar = (ProgressBar) findViewById(R.id.settingsProgressBar);
        
        settingsHeaderSubscription = (TextView) findViewById(R.id.settings_header_subscription); 
        settingsLabelSubscription = (TextView) findViewById(R.id.settings_label_subscription); 
        settingsTextSubscription = (TextView) findViewById(R.id.settings_text_subscription);
        
        settingsHeaderQuote = (TextView) findViewById(R.id.settings_header_quote);
        settingsTextQuote = (TextView) findViewById(R.id.settings_text_quote);
        settingsScheduleViewQuote = (ScheduleView) findViewById(R.id.settings_schedule_view_quote);
        settingsTextQuoteInfo = (TextView) findViewById(R.id.settings_text_info);
        
        settingsLabelUsed = (TextView) findViewById(R.id.settings_label_used);
        settingsTextUsed = (TextView) findViewById(R.id.settings_text_used);        
        settingsLabelAvailable = (TextView) findViewById(R.id.settings_label_available);
        settingsTextAvailable1 = (TextView) findViewById(R.id.settings_text_available1);
        settingsTextAvailable2 = (TextView) findViewById(R.id.settings_text_available2);
        
        settingsLabelManage = (TextView) findViewById(R.id.settings_label_manage);
        settingsTextUrl = (TextView) findViewById(R.id.settings_text_url);
        
        // Declared final so the click listener below can capture it and translate the fragment
        // title when the click happens.
        final ConfigurationsManager configuration = ConfigurationsManager.getInstance(this);
        
        settingsHeaderSubscription.setText(configuration.getTranslation(R.string.settings_subscription));
        settingsHeaderQuote.setText(configuration.getTranslation(R.string.settings_quote));
        
        settingsLabelUsed.setText(configuration.getTranslation(R.string.settings_used));
        settingsLabelAvailable.setText(configuration.getTranslation(R.string.settings_available));
        
        settingsLabelManage.setText(configuration.getTranslation(R.string.settings_manage));
        findViewById(R.id.settings_content_manage).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Opens the recordings list in this activity under the tag
				// "my_recordings_fragment", with the translated menu title.
				switchFragment(new RecordingsFragment(), configuration.getTranslation(R.string.menu_recordings),
						"my_recordings_fragment");
			}
		});

        // Linkifying the "settingsTextUrl"
		SpannableString content = Tools.linkify(configuration.getTranslation(R.string.settings_manage_description));
        settingsTextUrl.setText(content);
        // Without LinkMovementMethod the spans made by Tools.linkify would be displayed but would
        // not react to taps.
        settingsTextUrl.setMovementMethod(LinkMovementMethod.getInstance());
        
        settingsTextQuoteInfo.setText(configuration.getTranslation(R.string.settings_quote_information));
        
        // A non-null rights service means the user has recording rights, so live figures are
        // fetched; otherwise the same fields get neutral values at once.
        if (SigninService.getInstance().getNpvrService(this) != null) {
        	// Fetch info from back-end
        	fetch();
        } else {
        	// Reset all values
        	settingsLabelSubscription.setText(configuration.getTranslation(R.string.settings_not_subscribed));
        	settingsTextSubscription.setVisibility(View.GONE);
        	
        	// The translated gigabyte pattern is filled with the string "0" rather than a number.
        	settingsTextQuote.setText(String.format(configuration.getTranslation(R.string.settings_gigabytes), "0"));
        	settingsTextUsed.setText("0");
        	settingsTextAvailable1.setText("");
        	settingsTextAvailable2.setText("");
        	// Max 0 with progress 0 draws an empty bar instead of keeping a stale fill.
        	settingsScheduleViewQuote.getTwoTextProgressBar().setMax(0);
        	settingsScheduleViewQuote.getTwoTextProgressBar().setProgress(0);  
        	// Hide the "Get more space" button
        	settingsScheduleViewQuote.getTextViewGetMoreSpace().setVisibility(View.GONE);
        	settingsScrollView.setVisibility(View.VISIBLE);
        	// Fades the content's alpha to fully opaque over 400 ms, matching the fetch path.
        	settingsScrollView.animate().alpha(1.0f).setDuration(400);
        	settingsProgressBar.setVisibility(View.GONE);
        }
        
        // This overrides the size of the progress bar that is used in the tablet Recording settings
        settingsScheduleViewQuote.getTwoTextProgressBar().setTabletSettingsProgressBar(true);
        
        setTitle(configuration.getTranslation(R.string.text_settings_recordings));
	}
	
	/**
	 * Asynchronous: the UI stays in its loading state until one of the two callbacks runs.
	 */
	private void fetch() {
		npvrService.fetchNPVRUsedQuota(this, new Callback<NPVRUsedQuota>() {
			@Override
			public void execute(NPVRUsedQuota result) {
				
				ConfigurationsManager configuration = ConfigurationsManager.getInstance(RecordingSettingsActivity.this);
				
				// The rights service is read again at callback time; if it is null by then, the
				// same toast and finish as the error callback are used, and no figures are
				// computed.
				RightsTVService npvr = SigninService.getInstance().getNpvrService(RecordingSettingsActivity.this);
				if (npvr == null) {
					ToastUtil.makeText(RecordingSettingsActivity.this, ConfigurationsManager.getInstance(RecordingSettingsActivity.this)
							.getTranslation(R.string.programdetails_no_quota));
					RecordingSettingsActivity.this.finish();
					return;
				}

				/*
				 * Total Quote (GB)
				 */
				double totalQuota = npvr.getQuotaSizeGB();
				
				/*
				 * Quota used and remaining (GB and %)
				 */
				double usedGB = (result.getRecordedUsedQuotaBytes() + result.getScheduledUsedQuotaBytes()) / 1024.0 / 1024.0 / 1024.0;
				// Example: 4 GiB recorded plus 1 GiB scheduled gives usedGB 5.0; with a 20 GB
				// quota, remainingGB is 15.0.
				double remainingGB = totalQuota - usedGB;
				// Continuing the example, usedQuota is 25.0 and the remaining share is 75.0. If
				// totalQuota is 0, these become infinite or NaN; the clamps below map infinity to
				// 0 or 100, and NaN passes them but rounds to 0.
				double usedQuota = usedGB / totalQuota * 100.0;
				double quoteRemaning = remainingGB / totalQuota * 100.0;
				
				// Divisors are looked up by the keys "HD" and "SD"; remaining GB divided by each
				// gives hours, e.g. 15.0 / 2.5 = 6 hours.
				float hdPropotion = npvr.getHoursDivisor("HD");
				float sdPropotion = npvr.getHoursDivisor("SD");
						
				/*
				 * Hours remaining
				 */				
				double sdRemaining = remainingGB / (double) sdPropotion;
				double hdRemaining = remainingGB / (double) hdPropotion;
				
				// To prevent negative results.
				if (hdRemaining < 0) {
					// Remaining GB turns negative once used space exceeds the quota, and these
					// hours would follow it below zero.
					hdRemaining = 0;
				}
				if (sdRemaining < 0) {
					sdRemaining = 0;
				}
				
				// Percentages
				if (quoteRemaning < 0) {
					// Both percentages are kept within 0..100 so the labels and the progress bar
					// never go out of range.
					quoteRemaning = 0;
				}
				if (quoteRemaning > 100) {
					quoteRemaning = 100;
				}
				
				if (usedQuota < 0) {
					usedQuota = 0;
				}
				
				if (usedQuota > 100) {
					usedQuota = 100;
				}
				
				String upToHrs = String.format(configuration.getTranslation(R.string.quote_upto), npvr.getHoursQuota());
				// Math.round returns a long, which suits %d; 75.0 becomes "75% | ".
				String remainig1 = String.format("%d%% | ", Math.round(quoteRemaning));
				String remainig2;
				// Tablets show SD and HD hours on one line; phones split them onto two lines.
				if (DeviceIdentifier.isTabletType()) {
					remainig2 = String.format("%dh SD | %dh HD", Math.round(sdRemaining), Math.round(hdRemaining));
				} else {
					remainig2 = String.format("%dh SD\n%dh HD", Math.round(sdRemaining), Math.round(hdRemaining));
				}
				
				/*
				 * Populate UI
				 */
				String value = String.format(configuration.getTranslation(R.string.settings_level), npvr.getName());
				settingsLabelSubscription.setText(value);
				settingsTextSubscription.setText(upToHrs);
				
				settingsTextQuote.setText(npvr.getDescription());
				
				settingsTextUsed.setText(Math.round(usedQuota) + " %");
				
				settingsTextAvailable1.setText(remainig1.replace("h", configuration.getTranslation(R.string.hour)));
				// The replacement is case-sensitive, so only the lowercase hour marker is
				// translated and the uppercase H in "HD" is kept.
				settingsTextAvailable2.setText(remainig2.replace("h", configuration.getTranslation(R.string.hour)));
				
				// Scale fixed at 100 so the rounded percentage can be used directly as progress,
				// e.g. 25.
				settingsScheduleViewQuote.getTwoTextProgressBar().setMax(100);
				settingsScheduleViewQuote.getTwoTextProgressBar().setProgress((int) Math.round(usedQuota));
				// Hide the "Get more space" button
				settingsScheduleViewQuote.getTextViewGetMoreSpace().setVisibility(View.GONE);
				settingsScrollView.setVisibility(View.VISIBLE);
				// The content appears only after all fields are filled, so no half-populated
				// values are shown.
				settingsScrollView.animate().alpha(1.0f).setDuration(400);
				
				settingsProgressBar.setVisibility(View.GONE);
			}
		}, new Callback<Exception>() {
			@Override
			public void execute(Exception result) {
				// On a fetch error the spinner is never hidden, because the activity closes right
				// after the toast.
				ToastUtil.makeText(RecordingSettingsActivity.this, ConfigurationsManager.getInstance(RecordingSettingsActivity.this)
						.getTranslation(R.string.programdetails_no_quota));
				RecordingSettingsActivity.this.finish();
			}			
		});
	}
}
