// Stand-in for the Android support library's LinearLayoutManager (not served by the reachable
// registries): scrolls and measures the RecyclerView (a framework ListView) it is attached to.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager
{
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context)
    {
    }

    public void scrollToPosition(int position)
    {
        if (recyclerView != null)
            recyclerView.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition()
    {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;

        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        for (int i = 0; i < recyclerView.getChildCount(); i++)
        {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom)
                return recyclerView.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }
}
