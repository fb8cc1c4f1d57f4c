/*
 * Builds one labelled interval of the EPG timebar. The caller supplies the horizontal pixel span
 * and the text. The vertical span is the strip from 0 to the timebar height, the same height
 * program items add above their rows. onBindViewHolder only writes the text into a
 * ViewHolderTimebarItem.
 */
package tv.accedo.tve.viaccessorca.epg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.epg.EpgLayoutManager;

/**
 * Represents a timebar's intervals.
 */
public class EpgItemTimeBar implements EpgLayoutManager.IEPGItem {
	private int left, top, right, bottom;
	private String text;

	@Override
	public int getLeft() {
		return left;
	}

	@Override
	public int getTop() {
		return top;
	}

	@Override
	public int getRight() {
		return right;
	}

	@Override
	public int getBottom() {
		return bottom;
	}

	/**
	 * start and finish are used directly as pixel positions, so the caller must already include
	 * any channel column offset.
	 */
	public EpgItemTimeBar(Context context, int start, int finish, String string) {
		int timebarHeight = (int) context.getResources().getDimension(R.dimen.epg_timebar_height);

		left = start;
		top = 0;
		right = finish;
		bottom = timebarHeight;
		text = string;
	}

	@Override
	public int getItemViewType() {
		// Timebar items are view type ITEMTYPE_TIMEBAR, which keeps them apart from program items
		// (ITEMTYPE_PROGRAM).
		return EpgAdapter.ITEMTYPE_TIMEBAR;
	}

	/**
	 * Reports vertical stickiness to EpgLayoutManager, unlike program items, which return false
	 * for both axes.
	 */
	@Override
	public boolean isStickyVerticaly() {
		return true;
	}

	@Override
	public boolean isStickyHorizontaly() {
		return false;
	}

	public static class ViewHolderTimebarItem extends EpgAdapter.ViewHolderBase
	{
		public TextView textView;

		private ViewHolderTimebarItem(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.textView);
		}

		public static ViewHolderTimebarItem create(ViewGroup viewGroup)
		{
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_epg_timebar, null);
			return new ViewHolderTimebarItem(view);
		}
	}

	@Override
	public void onBindViewHolder(EpgAdapter.ViewHolderBase viewHolderBase, int index) {
		// Other holder types are ignored, so a mismatched view type leaves the view untouched.
		if (viewHolderBase instanceof ViewHolderTimebarItem) {
			ViewHolderTimebarItem viewHolder = (ViewHolderTimebarItem) viewHolderBase;
			viewHolder.textView.setText(text);
		}
	}
}
