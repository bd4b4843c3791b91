/*
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: the two calls
 * this app makes, handed on to the ListView inside the RecyclerView stand-in.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {
    ListView listView;

    public LinearLayoutManager(Context context) {
    }

    /**
     * This stub drops the position until the list is attached; the real one keeps it pending.
     */
    public void scrollToPosition(int position) {
        if (listView != null) {
            listView.setSelection(position);
        }
    }

    /** The first row that lies wholly inside the list's padded bounds, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (listView != null) {
            int top = listView.getPaddingTop();
            int bottom = listView.getHeight() - listView.getPaddingBottom();
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom) {
                    return listView.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
