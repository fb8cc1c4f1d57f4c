/*
 * Shows a PIN entry dialog in front of content or parental settings and passes the typed PIN to a
 * listener, which decides what the PIN means. Each of the three factory methods sets a rated item
 * and a mode, and onCreateView reads both to choose the title, the rating line and the poster. A
 * confirm tap and any keyboard editor action both go through validateParentalPin. Cancelling
 * reports a null PIN. showError and reset let the owner clear the field after a rejected PIN.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.ParentalRateable;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.ParentalControllUtil;
import tv.accedo.tve.viaccessorca.util.Tools;

public class ParentalDialog extends AbstractDialog {

	/**
	 * Receives each non-empty PIN the user submits, or a null PIN when the dialog is cancelled,
	 * together with the item being checked.
	 */
	public interface OnEventListener {
		void onCheckParentalPin(String pin, ParentalRateable parentalRateable);
	}

	/**
	 * Selects the title text and whether the PIN label is shown; createInstance uses AccessContent
	 * for a real item.
	 */
	public enum ParentalDialogMode {
		AccessSettings, SaveSettings, AccessContent
	}

	private EditText parentalPin;
	private OnEventListener mListener;
	/**
	 * Must be set before onCreateView runs, because that method reads it without a null check;
	 * every factory sets it.
	 */
	private ParentalRateable parentalRateable;
	private ParentalDialogMode mode;

	public static ParentalDialog createInstance(ParentalRateable parentalRateable) {
		ParentalDialog dialog = new ParentalDialog();
		dialog.setParentalRateable(parentalRateable);
		dialog.setMode(ParentalDialogMode.AccessContent);

		return dialog;
	}

	/**
	 * Wraps a bare parental level in a ParentalRateable that has no title, thumbnail or images and
	 * is not flagged adult. The rating line then shows that level's description and the poster
	 * stays hidden.
	 */
	public static ParentalDialog createInstanceForAccessSettings(final Integer currentParentalLevel) {
		ParentalDialog dialog = new ParentalDialog();

		// Resolved once here and captured by getParentalRatings, so every later call uses this
		// same manager.
		final ConfigurationsManager cm = ConfigurationsManager.getInstance(dialog.getActivity());
		dialog.setParentalRateable(new ParentalRateable() {

			@Override
			public String getTitle() {
				return null;
			}

			@Override
			public String getThumbnail() {
				return null;
			}

			@Override
			public List<Resource> getImages() {
				return null;
			}

			@Override
			public boolean isAdult() {
				return false;
			}

			@Override
			public List<String> getParentalRatings() {
				return Collections.singletonList(ParentalControllUtil.getParentalLevelDescription(currentParentalLevel, cm));
			}

			@Override
			public Integer getParentalRatingLevel() {
				return currentParentalLevel;
			}
		});
		dialog.setMode(ParentalDialogMode.AccessSettings);

		return dialog;
	}
	/**
	 * Builds the same wrapper as the access-settings factory and differs only in mode, which
	 * selects the set-PIN title without bold text.
	 */
	public static ParentalDialog createInstanceForSaveSettings(final Integer currentParentalLevel) {
		ParentalDialog dialog = new ParentalDialog();

		final ConfigurationsManager cm = ConfigurationsManager.getInstance(dialog.getActivity());
		dialog.setParentalRateable(new ParentalRateable() {

			@Override
			public String getTitle() {
				return null;
			}

			@Override
			public String getThumbnail() {
				return null;
			}

			@Override
			public List<Resource> getImages() {
				return null;
			}

			@Override
			public boolean isAdult() {
				return false;
			}

			@Override
			public List<String> getParentalRatings() {
				return Collections.singletonList(ParentalControllUtil.getParentalLevelDescription(currentParentalLevel, cm));
			}

			@Override
			public Integer getParentalRatingLevel() {
				return currentParentalLevel;
			}
		});
		dialog.setMode(ParentalDialogMode.SaveSettings);

		return dialog;
	}

	public void setOnEventListener(OnEventListener listener) {
		this.mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_parental, container, false);

		parentalPin = (EditText) view.findViewById(R.id.parental_pin);
		TextView parentalTitle = (TextView) view.findViewById(R.id.parental_asset_title);
		TextView parentalRating = (TextView) view.findViewById(R.id.parental_asset_parental_rating);
		TextView pinLabel = (TextView) view.findViewById(R.id.parental_parental_pin_label);
		Button confirm = (Button) view.findViewById(R.id.btn_parental_confirm);

		ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(inflater.getContext());

		parentalTitle.setVisibility(View.VISIBLE);
		// A content item with a null title falls through to the last branch, which hides the title
		// view. Both settings modes also hide the PIN label.
		if(parentalRateable.getTitle() != null && mode.equals(ParentalDialogMode.AccessContent)){
			parentalTitle.setText(parentalRateable.getTitle());
		} else if (mode.equals(ParentalDialogMode.AccessSettings)) {
			parentalTitle.setText(configurationsManager.getTranslation(R.string.parental_pin_settings));
			parentalTitle.setTypeface(null, Typeface.BOLD);
			pinLabel.setVisibility(View.GONE);
		} else if (mode.equals(ParentalDialogMode.SaveSettings)) {
			parentalTitle.setText(configurationsManager.getTranslation(R.string.parental_set_pin));
			pinLabel.setVisibility(View.GONE);
		} else {
			parentalTitle.setVisibility(View.GONE);
		}

		// Only the first rating string is used. A null or empty list, or an empty first entry,
		// falls back to the adult-content text: ["12","16"] gives the rating label plus ": 12",
		// while [] gives the label, ": " and the adult-content text.
		String parentalRatings = "";
		if (parentalRateable.getParentalRatings() != null && parentalRateable.getParentalRatings().size() > 0) {
			parentalRatings = parentalRateable.getParentalRatings().get(0);
		}
		if (TextUtils.isEmpty(parentalRatings)) {
			parentalRatings = configurationsManager.getTranslation(R.string.parental_adult_content);
		}
		// Items that isAdultContent accepts drop the rating label and show only the adult-content
		// text.
		parentalRating.setText(ParentalControllUtil.isAdultContent(parentalRateable) ?
				configurationsManager.getTranslation(R.string.parental_adult_content) :
				configurationsManager.getTranslation(R.string.parental_rating) + ": " + parentalRatings);

		pinLabel.setText(configurationsManager.getTranslation(R.string.parental_pin));

		confirm.setText(configurationsManager.getTranslation(R.string.text_confirm));
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				validateParentalPin(parentalPin);
			}
		});

		// The thumbnail value is a key looked up in the item's image list. The poster is made
		// visible even when no resource matches, and then nothing is loaded into it.
		String thumbnail = parentalRateable.getThumbnail();
		if (! TextUtils.isEmpty(thumbnail)) {
			ImageView parentalThumbnail = (ImageView) view.findViewById(R.id.parental_asset_poster);

			parentalThumbnail.setVisibility(View.VISIBLE);

			Resource resource = ModelUtils.getResource(parentalRateable.getImages(), thumbnail);
			if (resource != null) {
				ImageLoader.load(getActivity(), Tools.encodeUrl(resource.getUrl()), parentalThumbnail);
			}
		} else {
			view.findViewById(R.id.parental_asset_poster).setVisibility(View.GONE);
		}

		// Set soft keyboard mode.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// Returns true for every action id, so any IME action or Enter key validates the PIN and
		// the editor's default handling is consumed.
		parentalPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				validateParentalPin(parentalPin);
				return true;
			}
		});

		hideTitleBar();

		return view;
	}

	/**
	 * Reports a null PIN so the listener can tell a cancel apart from a submitted PIN, then
	 * dismisses the dialog. A listener must be set before the dialog can be cancelled, because it
	 * is called here without a null check.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.onCheckParentalPin(null, parentalRateable);
		dismiss();
	}

	public void setParentalRateable(ParentalRateable parentalRateable) {
		this.parentalRateable = parentalRateable;
	}

	public void setMode(ParentalDialogMode mode) {
		this.mode = mode;
	}

	/**
	 * Requires onCreateView to have run first, since parentalPin is assigned there.
	 */
	public void reset() {
		parentalPin.setText("");
	}

	/**
	 * Clears the field, then shows a separate dark alert with the invalid-PIN message and a close
	 * button that only dismisses that alert.
	 */
	public void showError() {
		reset();

		new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK)
				.setMessage(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.error_invalid_pin))
				.setNeutralButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.close), null)
				.show();
	}

	/**
	 * An empty field gets an inline error that reuses the PIN label text, and the listener is not
	 * called. A non-empty PIN goes to the listener if one is set and is dropped otherwise.
	 */
	private void validateParentalPin(EditText editText) {
		if (TextUtils.isEmpty(editText.getText())) {
			editText.setError(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.parental_pin));
		} else if (mListener != null) {
			mListener.onCheckParentalPin(editText.getText().toString(), parentalRateable);
		}
	}
}
