/*
 * Stand-in for the support library's android.support.v7.widget.RecyclerView: only the members
 * this app calls. It hosts one framework ListView, which does the scrolling and view recycling;
 * the adapter is bridged to it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Here the hint is ignored; RecyclerView uses it to skip re-measuring when the adapter's
     * contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layout) {
        layout.listView = listView;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : adapter.bridge);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final BaseAdapter bridge = new BaseAdapter() {
            @Override
            public int getCount() {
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

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder;
                if (convertView == null) {
                    holder = onCreateViewHolder(parent, 0);
                    holder.itemView.setTag(holder);
                } else {
                    holder = (VH) convertView.getTag();
                }
                holder.position = position;
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            bridge.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * This gives the position last bound; RecyclerView gives NO_POSITION while an adapter
         * update is still pending layout.
         */
        public int getAdapterPosition() {
            return position;
        }
    }
}
