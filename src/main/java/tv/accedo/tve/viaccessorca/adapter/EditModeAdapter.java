/*
 * Wraps another BaseAdapter, forwarding count, items, ids and views to it and injecting a remove
 * ImageView into each row it returns. setBaseAdapter must run before the list asks for rows, and
 * it registers an observer so changes in the wrapped adapter re-notify this one. The edit-mode
 * flag decides whether the button shows; setEditMode only stores it, so rows change at their next
 * getView. A click reports the row position and the wrapped adapter to the OnEventListener.
 */
package tv.accedo.tve.viaccessorca.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import ro.meldalio.pm.TELEKOMRO.R;

public class EditModeAdapter extends BaseAdapter {
	public interface OnEventListener {
		void onRemoveItem(final int position, final BaseAdapter adapter);
	}

	/**
	 * View id given to the injected button so a recycled row can find it again instead of
	 * receiving a second one.
	 */
	private final static int DELETE_BTN_ID = 714;

	private final Context mContext;
	private BaseAdapter mAdapter;
	private OnEventListener mOnEventListener;
	private boolean mIsInEditMode;

	public EditModeAdapter(final Context context) {
		// Only the context is checked here; the wrapped adapter arrives later through
		// setBaseAdapter.
		if (context == null) {
			throw new IllegalArgumentException("Cannot provide an invalid context or BaseAdapter.");
		}

		mContext = context;
	}

	@Override
	public int getCount() {
		return (mAdapter == null ? 0 : mAdapter.getCount());
	}

	@Override
	public Object getItem(int position) {
		return (mAdapter == null ? null : mAdapter.getItem(position));
	}

	@Override
	public long getItemId(int position) {
		return (mAdapter == null ? 0 : mAdapter.getItemId(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mAdapter == null) {
			return null;
		}

		// The recycled convertView goes to the wrapped adapter, so a row it reuses may already
		// hold the button.
		final View contentView = mAdapter.getView(position, convertView, parent);
		final ImageView removeBtn;
		if (contentView.findViewById(DELETE_BTN_ID) == null) {
			removeBtn = new ImageView(mContext);
			removeBtn.setId(DELETE_BTN_ID);
			final Resources resources = mContext.getResources();
			final RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlParams.setMargins(0, resources.getDimensionPixelSize(R.dimen.remove_btn_marginTop), 0, 0);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			removeBtn.setPadding(0, 0, resources.getDimensionPixelSize(R.dimen.remove_btn_paddingRight), 0);
			removeBtn.setLayoutParams(rlParams);
			removeBtn.setImageDrawable(resources.getDrawable(R.drawable.ic_remove));
			removeBtn.setVisibility(View.GONE);
			// The layout params use RelativeLayout rules, so the button is attached only when the
			// row root is a RelativeLayout.
			if (contentView instanceof RelativeLayout) {
				((RelativeLayout) contentView).addView(removeBtn);
			}
		} else {
			removeBtn = (ImageView) contentView.findViewById(DELETE_BTN_ID);
		}

		if (!mIsInEditMode) {
			removeBtn.setVisibility(View.GONE);
		} else {
			// A fresh listener is set on every bind because a recycled button would otherwise
			// report the position of the row it showed before.
			removeBtn.setOnClickListener(new RemoveButtonListener(position, mOnEventListener, mAdapter));
			removeBtn.setVisibility(View.VISIBLE);
		}

		return contentView;
	}

	public void setBaseAdapter(final BaseAdapter adapter) {
		mAdapter = adapter;
		// The adapter must be non-null, since registering the observer dereferences it.
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	public void setEditMode(final boolean isInEditMode) {
		mIsInEditMode = isInEditMode;
	}

	public boolean isInEditMode() {
		return mIsInEditMode;
	}

	public void setOnEventListener(OnEventListener onEventListener) {
		mOnEventListener = onEventListener;
	}

	private final static class RemoveButtonListener implements View.OnClickListener {

		/**
		 * Weak references keep neither the adapter nor the listener reachable; once either is
		 * collected, clicks do nothing.
		 */
		private final WeakReference<BaseAdapter> mAdapter;
		private final WeakReference<OnEventListener> mOnEventListener;
		private final int mPosition;

		public RemoveButtonListener(int position, OnEventListener onEventListener, BaseAdapter adapter) {
			mPosition = position;
			mAdapter = new WeakReference<>(adapter);
			mOnEventListener = new WeakReference<>(onEventListener);
		}

		@Override
		public void onClick(View view) {
			final BaseAdapter adapter = mAdapter.get();
			final OnEventListener onEventListener = mOnEventListener.get();
			if (adapter == null  || onEventListener == null) {
				return;
			}

			onEventListener.onRemoveItem(mPosition, adapter);
		}

	}
}
