package tv.accedo.tve.viaccessorca.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import hu.sydator.commons.animation.ResizeAnimation;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * 
 * This Progress View draws 2 text views positioned along the progress indicator: one over the progress
 * and one over the remaining part. It also animates changes in progress value.
 */
public class TwoTextProgressBar extends FrameLayout {

	private View viewProgress;
	private View viewSecondaryProgress;
	private TextView textViewProgress;
	private TextView textViewRemaining;
	private ProgressTextFormatter progressTextFormatter;
	
	private int progress = 0;
	private int secondaryProgress = 0;
	private int max = 100;
	private int textPadding = 32;
	
	private int animationDuration = 600;
	private int progressDrawableResource = 0;
	private int secondaryProgressDrawableResource = 0;
	private float textSizeProgress = 12;
	private float textSizeRemaining = 12;
	private int textColorProgress = Color.WHITE;
	private int textColorRemaining = Color.WHITE;
	private boolean isRounded = false;
	private boolean tabletSettingsProgressBar = false;
	
	/**
	 *  Custom text format provider class. To be used with {@link TwoTextProgressBar#setProgressTextFormatter(ProgressTextFormatter)}
	 */
	public interface ProgressTextFormatter {
		/**
		 * @param progress value 
		 * @param max value
		 * @return the current progress text
		 */
		public String getProgressText(int progress, int max);
		/**
		 * @param progress value  
		 * @param max value of the time progress bar
		 * @return the remaining time text
		 */
		public String getRemainingText(int progress, int max);
	}
	
	/**
	 * Set your own custom format provider for the texts.
	 */
	public void setProgressTextFormatter(ProgressTextFormatter progressTextFormatter) {
		// The formatter is used from the next progress update; the current texts are not redrawn.
		this.progressTextFormatter = progressTextFormatter;
	}
	
	public TextView getTextViewProgress(){
		return textViewProgress;
	}
	
	public TextView getTextViewRemaining(){
		return textViewRemaining;
	}
	
	/**
	 * Change the typeface for both texts
	 */
	public void setTypeface (Typeface font){
		textViewProgress.setTypeface(font);
		textViewRemaining.setTypeface(font);
	}

	public TwoTextProgressBar(Context context) {
		super(context);
		init(context, null);
	}

	public TwoTextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TwoTextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TwoTextProgressBar, 0, 0);
			this.progress = arr.getInteger(R.styleable.TwoTextProgressBar_progress, this.progress);
			this.secondaryProgress = arr.getInteger(R.styleable.TwoTextProgressBar_secondaryProgress, this.secondaryProgress);
			this.max = arr.getInteger(R.styleable.TwoTextProgressBar_max, this.max);
			this.animationDuration = arr.getInteger(R.styleable.TwoTextProgressBar_animationDuration, this.animationDuration);
			// Read in pixels, and the default 32 is likewise pixels.
			this.textPadding = (int)arr.getDimension(R.styleable.TwoTextProgressBar_textPadding, this.textPadding);
			
			this.textSizeProgress = arr.getDimension(R.styleable.TwoTextProgressBar_textSizeProgress, this.textSizeProgress);
			this.textSizeRemaining = arr.getDimension(R.styleable.TwoTextProgressBar_textSizeRemaining, this.textSizeRemaining);
			this.textColorProgress = arr.getColor(R.styleable.TwoTextProgressBar_textColorProgress, this.textColorProgress);
			this.textColorRemaining = arr.getColor(R.styleable.TwoTextProgressBar_textColorRemaining, this.textColorRemaining);
			// These platform drawables are defaults only when the bar is inflated from XML. A bar
			// built in code keeps 0 and gets no bar backgrounds.
			this.progressDrawableResource  = arr.getResourceId(R.styleable.TwoTextProgressBar_progressDrawable, android.R.drawable.progress_horizontal);
			this.secondaryProgressDrawableResource  = arr.getResourceId(R.styleable.TwoTextProgressBar_secondaryProgressDrawable, android.R.drawable.progress_indeterminate_horizontal);
			this.isRounded  = arr.getBoolean(R.styleable.TwoTextProgressBar_isRounded, this.isRounded);
			
			// The TypedArray must be recycled after its last read.
			arr.recycle();
		}
		
		// Black is only a fallback when no background was given.
		if (getBackground() == null) {
			setBackgroundColor(Color.BLACK);
		}

		// The secondary bar is added before the primary so it is drawn underneath. Both start at
		// zero width and only grow through the resize animations.
		this.viewSecondaryProgress = new View(context);
		this.viewSecondaryProgress.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		
		if (this.secondaryProgressDrawableResource != 0) {
			this.viewSecondaryProgress.setBackgroundResource(this.secondaryProgressDrawableResource);
		}
		addView(this.viewSecondaryProgress);
		
		this.viewProgress = new View(context);
		this.viewProgress.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
		
		if (this.progressDrawableResource != 0) {
			this.viewProgress.setBackgroundResource(this.progressDrawableResource);
		}
		addView(this.viewProgress);

		// The texts are added last so they draw over both bars. They sit at the left edge and are
		// placed only by translationX.
		this.textViewProgress = new TextView(context);
		this.textViewProgress.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		this.textViewProgress.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Sizes come from getDimension in pixels, so the default of 12 is also taken as pixels.
		this.textViewProgress.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizeProgress);
		this.textViewProgress.setTextColor(this.textColorProgress);
		this.textViewProgress.setSingleLine();
		addView(this.textViewProgress);

		this.textViewRemaining = new TextView(context);
		this.textViewRemaining.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		this.textViewRemaining.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		this.textViewRemaining.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSizeRemaining);
		this.textViewRemaining.setTextColor(this.textColorRemaining);
		this.textViewRemaining.setSingleLine();
		addView(this.textViewRemaining);
		
		// Applies the initial progress and positions both bars and texts.
		setProgress(this.progress);
	}

	/**
	 * Sets the current progress to the specified value. If the value is not between 0 and the max value,
	 * the progress will be clamped to the valid range.
	 */
	public void setProgress(int progress) {
		// Clamped against the current max, so raise max with setMax before setting a larger
		// progress.
		this.progress = Math.max(0, Math.min(progress, this.max));
		updateProgress(this.animationDuration);
	}

	/**
	 *  Sets the current secondary progress to the specified value. If the value is not between 0 and the max value,
	 * the progress will be clamped to the valid range.
	 */
	public void setSecondaryProgress(int secondaryProgress) {
		this.secondaryProgress = Math.max(0, Math.min(secondaryProgress, this.max));
		updateProgress(this.animationDuration);
	}

	/**
	 * Sets the max value available for the progress.
	 */
	public void setMax(int max) {
		// A negative max becomes 0, which leaves both bars empty. Both progress values are then
		// clamped to the new max, and each call schedules its own update.
		this.max = Math.max(0, max);
		setProgress(this.progress);
		setSecondaryProgress(this.secondaryProgress);
		updateProgress(this.animationDuration);
	}

	private void updateProgress(final long animationDuration) {
		Tools.measureAndRun(this, new Runnable() {
			
			@Override
			public void run() {
				final int width;
				// On tablets the bar is sized against a fixed dimension resource unless
				// setTabletSettingsProgressBar(true) was called. Phones always use the view's own
				// width.
				if (DeviceIdentifier.isTabletType()) {
					width = (tabletSettingsProgressBar) ? getWidth() : (int)getResources().getDimension(R.dimen.recordings_quota_max_width);
				} else {
					width = getWidth(); 
				}
				
				// Integer pixel share of the measured width, multiplied before dividing so small
				// ratios do not truncate to zero. Width 400, progress 30, max 100 gives 120. width
				// times progress must stay within int range. A max of 0 gives 0 instead of
				// dividing by zero.
				final int progressPixels = (max == 0 ? 0 : ((width * progress) / max));
				final int secondaryProgressPixels = (max == 0 ? 0 : ((width * secondaryProgress) / max));

				// Starts from the view's current width, so a new update continues from wherever
				// the previous one left the bar.
				ResizeAnimation animProgress = new ResizeAnimation(viewProgress).setHorizontalResize(viewProgress.getWidth(), progressPixels);
				animProgress.setInterpolator(new AccelerateDecelerateInterpolator());
				animProgress.setDuration(animationDuration);
				animProgress.setInterpolationListener(new ResizeAnimation.InterpolationListener() {
					@Override
					public void interpolation(float factor, int size, int initialSize) {
						// Keep the height no larger than the current width so a rounded drawable does not get flattened.
						if(isRounded){
							viewProgress.getLayoutParams().height = Math.min(size, getHeight());
						}
						
						// update text
						int progress = Math.round(((float)size / (float)width) * max);
						updateText(progress, max);
					}
				});
				// Cancels a running resize so only the latest target is animated.
				viewProgress.clearAnimation();
				viewProgress.startAnimation(animProgress);
				
				// animate the secondary progress.
				ResizeAnimation animSecondaryProgress = new ResizeAnimation(viewSecondaryProgress).setHorizontalResize(viewSecondaryProgress.getWidth(), secondaryProgressPixels);
				animSecondaryProgress.setInterpolator(new AccelerateDecelerateInterpolator());
				animSecondaryProgress.setDuration(animationDuration);
				// Only rounded bars need per-frame height changes, since the secondary bar drives
				// no text.
				if(isRounded){
					animSecondaryProgress.setInterpolationListener(new ResizeAnimation.InterpolationListener() {
						@Override
						public void interpolation(float factor, int size, int initialSize) {
							viewSecondaryProgress.getLayoutParams().height = Math.min(size, getHeight());
						}
					});
				}
				viewSecondaryProgress.clearAnimation();
				viewSecondaryProgress.startAnimation(animSecondaryProgress);

				// update text
				updateText(progress, max);
				
				// animate text
				textViewProgress.measure(0, 0);
				// The natural, unconstrained widths of the final texts decide where each one is
				// placed below.
				textViewRemaining.measure(0, 0);
				
				// Centres the progress text inside the filled part. When the fill is narrower than
				// the text plus textPadding, the text sits textPadding to the right of the fill
				// edge. With a 40 px text and padding 32, fill 120 gives 40 and fill 50 gives 82.
				int progressTextTranslationX = ((progressPixels < (textViewProgress.getMeasuredWidth() + textPadding)) ? progressPixels + textPadding : ((progressPixels / 2) - (textViewProgress.getMeasuredWidth() / 2)));
				
				textViewProgress.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(animationDuration)
					.translationX(progressTextTranslationX);
				
				
				int remainingTextTranslationX;
				// Centres the remaining text in the unfilled part of the view's own width. When
				// that part is narrower than the text plus textPadding, the text moves to the left
				// of the fill edge. Width 400, fill 120 and a 40 px text give 240.
				if ((getWidth() - progressPixels) < (textViewRemaining.getMeasuredWidth() + textPadding)) {
					remainingTextTranslationX = (progressPixels - textViewRemaining.getMeasuredWidth()) - textPadding;
				} else {
					remainingTextTranslationX = (progressPixels + ((getWidth() - progressPixels) / 2)) - (textViewRemaining.getMeasuredWidth() / 2);
				}
				
				textViewRemaining.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(animationDuration)
					.translationX(remainingTextTranslationX);
			}
		});
	}
	
	/**
	 * Updates the text views according to {@link #progressTextFormatter}s outcome.
	 * If no formatter has been set (null value), then a simple numeric text is provided:
	 * <ul> 
	 * <li> for {@link TwoTextProgressBar#textViewProgress} : {@code <current_progress>}
	 * <li> for {@link TwoTextProgressBar#textViewRemaining} : {@code <max_value> - <current_progress>}
	 * </ul>
	 */
	private void updateText(int progress, int max){
		if(progressTextFormatter != null){
			textViewProgress.setText(progressTextFormatter.getProgressText(progress, max));
			textViewRemaining.setText(progressTextFormatter.getRemainingText(progress, max));
		}else{
			// Without a formatter the texts are plain numbers. Progress 30 of max 100 shows "30"
			// and "70".
			textViewProgress.setText(""+progress);
			textViewRemaining.setText(""+(max - progress));
		}
	}

	/**
	 * 
	 * @param tabletSettingsProgressBar the tabletSettingsProgressBar to set
	 */
	public void setTabletSettingsProgressBar(boolean tabletSettingsProgressBar) {
		// Read only during the next progress update; setting it alone resizes nothing.
		this.tabletSettingsProgressBar = tabletSettingsProgressBar;
	}
}
