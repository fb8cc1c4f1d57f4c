/*
 * Builds an accordion layout in a vertical LinearLayout where subclasses append header and content
 * pairs through addSections from onCreateSections. Headers sit at even child indexes and their
 * content at the next index. Clicking a header hides the currently open content and shows the
 * clicked one after a 200 ms delay, so only one content is open at a time. The first section
 * starts open.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.fragment.RoboFragment;

import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;

public abstract class AbstractSectionedFragment extends RoboFragment {
	
	private static final int VISIBILITY_CHANGE_DELAY = 200;
	private static final int CHILD_VIEW_COUNTER = 2;

	private LinearLayout mContainer;
	private int mExpandedPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContainer = (LinearLayout) inflater.inflate(R.layout.frag_sectioned, container, false);
        if (DeviceIdentifier.isTabletType()) {
            mContainer.setBackgroundResource(R.color.black);
        }
		// Sections must be added before setDefaultSection runs, or there is no child to open.
		onCreateSections(mContainer);
		setDefaultSection(0);
		return mContainer;
	}
	
	protected abstract void onCreateSections(LinearLayout container);
	
	protected void addSections(View header, View content) {
		// The cast requires the content to already carry LinearLayout.LayoutParams; weight 1 lets
		// the open content take the remaining height.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) content.getLayoutParams();
		layoutParams.weight = 1;
		content.setVisibility(View.GONE);
		header.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View view) {
				expandSection(view);
			}
		});
		mContainer.addView(header);
		mContainer.addView(content);
	}
	
	public void expandSection(View view) {
		// The view must be a header, so its content is the next child; clicking the already open
		// header does nothing.
		int index = mContainer.indexOfChild(view);
		if (index == mExpandedPosition) {
			return;
		}
		final View content = mContainer.getChildAt(index + 1);
		if (content == null) {
			return;
		}
		View prevContent = mContainer.getChildAt(mExpandedPosition + 1);
		if (prevContent != null) {
			prevContent.setVisibility(View.GONE);
		}
		mContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The content is shown only if it is still the expanded one when the delay ends,
				// so rapid clicks open only the last section.
				if (mContainer.getChildAt(mExpandedPosition + 1) == content) {
					content.setVisibility(View.VISIBLE);
				}
			}
		}, VISIBILITY_CHANGE_DELAY);
		mExpandedPosition = index;
	}
	
	private void setDefaultSection(int position) {
		// Content of section n is child 2n + 1; for example, section 1 maps to child 3. For
		// position 0 the stored value equals the header's child index 0, matching what
		// expandSection stores.
		View view = mContainer.getChildAt(CHILD_VIEW_COUNTER * position + 1);
		
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		
		mExpandedPosition = position;
	}
}
