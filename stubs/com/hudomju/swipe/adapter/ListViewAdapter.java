// Stand-in for the swipe-to-dismiss list library: swiping a row away leaves its undo view until the dismiss is committed or undone.
package com.hudomju.swipe.adapter;

import android.view.View;
import android.widget.ListView;

/**
 * Gives SwipeToDismissTouchListener what it needs of a ListView: its width and its row views with
 * their adapter positions.
 */
public class ListViewAdapter {
    private final ListView listView;

    public ListViewAdapter(ListView listView) {
        this.listView = listView;
    }

    public int getWidth() {
        return listView.getWidth();
    }

    public int getChildCount() {
        return listView.getChildCount();
    }

    public View getChildAt(int index) {
        return listView.getChildAt(index);
    }

    /**
     * Adapter position of a row view, or ListView.INVALID_POSITION.
     */
    public int getChildPosition(View row) {
        return listView.getPositionForView(row);
    }

    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        listView.requestDisallowInterceptTouchEvent(disallow);
    }
}
