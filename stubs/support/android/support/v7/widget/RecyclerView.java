// Stand-in for the Android support library's RecyclerView (not served by the reachable
// registries). The framework's ListView does the listing and scrolling; RecyclerView.Adapter is
// the ListView's adapter and bridges to the view-holder calls (create once, bind on every show).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends ListView
{
    public static final int NO_POSITION = -1;

    private LinearLayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A RecyclerView draws no dividers.
        setDivider(null);
        setDividerHeight(0);
    }

    @Override
    public Adapter<?> getAdapter()
    {
        return (Adapter<?>) super.getAdapter();
    }

    /**
     * The body is empty here; in the support library this lets adapter content changes skip a full
     * relayout.
     */
    public void setHasFixedSize(boolean hasFixedSize)
    {
    }

    public void setLayoutManager(LinearLayoutManager layout)
    {
        if (layoutManager != null)
            layoutManager.recyclerView = null;
        layoutManager = layout;
        if (layout != null)
            layout.recyclerView = this;
    }

    public static abstract class ViewHolder
    {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView)
        {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public static abstract class Adapter<VH extends ViewHolder> extends BaseAdapter
    {
        // The holder of each row view this adapter made; the ListView hands the views back.
        private final Map<View, VH> holders = new HashMap<>();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        @Override
        public final int getCount()
        {
            return getItemCount();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return NO_POSITION;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            // One ListView view type: a recycled view of another item type is not reused.
            int type = getItemViewType(position);
            VH holder = convertView != null ? holders.get(convertView) : null;
            if (holder == null || holder.viewType != type)
            {
                holder = onCreateViewHolder(parent, type);
                holder.viewType = type;
                holders.put(holder.itemView, holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
