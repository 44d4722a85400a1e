// Stand-in for the Android Support Library's RecyclerView: a scrolling list over the framework's ListView, with the Adapter, ViewHolder and LayoutManager contract.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

/**
 * A list whose rows are ViewHolders that its Adapter creates and binds; rows scrolled away
 * are bound again to other positions.
 */
public class RecyclerView extends ListView {

    /** Position of a row that is not bound, or of none. */
    public static final int NO_POSITION = -1;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The list lays out its rows whatever their size: nothing to set. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    /** Creates the rows' ViewHolders and binds them to positions; set with setAdapter. */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        private final Map<View, VH> holders = new HashMap<View, VH>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** Binds the holder of the recycled row, or of a new one, to the position. */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused whatever their view type, since BaseAdapter's
            // getViewTypeCount stays 1; RecyclerView pools rows per type.
            VH holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    /** One row: its view and the position it is bound to. */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** @return the position the row shows, or NO_POSITION before it is bound */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Places the rows of the RecyclerView it is set on. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
