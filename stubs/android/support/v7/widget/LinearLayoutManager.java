// Stand-in for the Android Support Library's LinearLayoutManager: scroll position of the vertical list of the stand-in RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Rows one under another, as the list lays them out. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the list so the row at the position is at its top. */
    public void scrollToPosition(int position) {
        recyclerView.setSelection(position);
    }

    /** @return the first row wholly inside the list, or NO_POSITION when none is */
    public int findFirstCompletelyVisibleItemPosition() {
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return recyclerView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
