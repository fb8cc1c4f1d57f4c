// Stand-in for the swipe-to-dismiss list library: swiping a row away leaves its undo view until the dismiss is committed or undone.
package com.hudomju.swipe;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.hudomju.swipe.adapter.ListViewAdapter;

/**
 * Touch listener for a ListView whose rows can be swiped away sideways. A row is a ViewGroup whose
 * child 0 is the content and child 1 the undo view (GONE until needed). The content follows the
 * finger; released further than half the row's width, the row is dismissed: the content hides and
 * the undo view shows. That dismiss stays pending until undoPendingDismiss restores the row, or
 * until the next touch on the list (outside the undo view) or a scroll commits it: the row is
 * restored and DismissCallbacks.onDismiss is called. A row without an undo view is committed at
 * once. Set it with ListView.setOnTouchListener, and makeScrollListener's result with
 * setOnScrollListener.
 */
public class SwipeToDismissTouchListener<SomeCollectionView extends ListViewAdapter> implements View.OnTouchListener {

    /**
     * Decides which rows may be swiped and is told when a dismiss is committed.
     */
    public interface DismissCallbacks<SomeCollectionView extends ListViewAdapter> {
        boolean canDismiss(int position);

        void onDismiss(SomeCollectionView view, int position);
    }

    private final SomeCollectionView collectionView;
    private final DismissCallbacks<SomeCollectionView> callbacks;
    private int touchSlop = -1;
    /** True while the list scrolls: no swipe starts then. */
    private boolean paused = false;

    // The gesture in progress
    private View downRow;
    private int downPosition = ListView.INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean swiping = false;

    // The dismiss waiting for commit or undo
    private View pendingRow;
    private int pendingPosition = ListView.INVALID_POSITION;

    public SwipeToDismissTouchListener(SomeCollectionView collectionView, DismissCallbacks<SomeCollectionView> callbacks) {
        this.collectionView = collectionView;
        this.callbacks = callbacks;
    }

    /**
     * A scroll listener that keeps swipes from starting while the list scrolls, and commits a
     * pending dismiss when scrolling starts (its row may then be reused for another item).
     */
    public Object makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                if (paused) {
                    commitPendingDismiss();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    public boolean existPendingDismisses() {
        return pendingRow != null;
    }

    /**
     * Brings the pending row back as it was; onDismiss is not called.
     */
    public void undoPendingDismiss() {
        if (pendingRow != null) {
            restoreRow(pendingRow);
            pendingRow = null;
            pendingPosition = ListView.INVALID_POSITION;
        }
    }

    /**
     * Returns true (consumed) only while a swipe is in progress or ending, so taps and vertical
     * drags still reach the list.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (touchSlop < 0) {
            touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                commitPendingDismiss();
                resetGesture();
                if (paused) {
                    return false;
                }
                View row = findRow((int) event.getX(), (int) event.getY());
                if (row != null) {
                    int position = collectionView.getChildPosition(row);
                    if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
                        downRow = row;
                        downPosition = position;
                        downX = event.getX();
                        downY = event.getY();
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (downRow == null || paused) {
                    return false;
                }
                float deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    swiping = true;
                    collectionView.requestDisallowInterceptTouchEvent(true);
                    // The list must forget the press, or it would click or long-click the row.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    View content = getContent(downRow);
                    content.setTranslationX(deltaX);
                    content.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(1, downRow.getWidth())));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (!swiping) {
                    resetGesture();
                    return false;
                }
                float deltaX = event.getX() - downX;
                View row = downRow;
                int position = downPosition;
                resetGesture();
                restoreRow(row);
                if (Math.abs(deltaX) > row.getWidth() / 2f) {
                    dismiss(row, position);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (swiping) {
                    restoreRow(downRow);
                }
                resetGesture();
                return false;
            }
            default:
                return false;
        }
    }

    private void dismiss(View row, int position) {
        View undo = getUndo(row);
        if (undo == null) {
            callbacks.onDismiss(collectionView, position);
            return;
        }
        getContent(row).setVisibility(View.INVISIBLE);
        undo.setVisibility(View.VISIBLE);
        pendingRow = row;
        pendingPosition = position;
    }

    private void commitPendingDismiss() {
        if (pendingRow != null) {
            View row = pendingRow;
            int position = pendingPosition;
            pendingRow = null;
            pendingPosition = ListView.INVALID_POSITION;
            restoreRow(row);
            callbacks.onDismiss(collectionView, position);
        }
    }

    private void resetGesture() {
        if (swiping) {
            collectionView.requestDisallowInterceptTouchEvent(false);
        }
        downRow = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Content back in place and shown, undo view hidden.
     */
    private void restoreRow(View row) {
        View content = getContent(row);
        content.setTranslationX(0);
        content.setAlpha(1f);
        content.setVisibility(View.VISIBLE);
        View undo = getUndo(row);
        if (undo != null) {
            undo.setVisibility(View.GONE);
        }
    }

    private View findRow(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < collectionView.getChildCount(); i++) {
            View child = collectionView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Child 0 of the row, or the row itself when it has no children.
     */
    private static View getContent(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0) {
            return ((ViewGroup) row).getChildAt(0);
        }
        return row;
    }

    /**
     * Child 1 of the row, or null.
     */
    private static View getUndo(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
            return ((ViewGroup) row).getChildAt(1);
        }
        return null;
    }
}
