// Stand-in for the StickyListHeaders library's list view: a ListView that shows each group's
// header above the group's first item (an item whose header id differs from the item before it)
// and tells its listener when a header is clicked. Headers scroll with the list; they are not
// pinned at the top. Item positions stay those of the app's adapter.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    public interface OnHeaderClickListener {
        void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky);
    }

    private OnHeaderClickListener headerClickListener;

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        headerClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter instanceof StickyListHeadersAdapter ? new HeaderAdapter((StickyListHeadersAdapter)adapter) : adapter);
    }

    /**
     * Each row is a vertical box holding the group's header, when the item opens a group, above
     * the item's own view.
     */
    private class HeaderAdapter implements ListAdapter {
        private final StickyListHeadersAdapter items;

        HeaderAdapter(StickyListHeadersAdapter items) {
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout)convertView;
            View oldHeader = null, oldItem = null;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.VERTICAL);
            } else {
                oldHeader = (View)row.getTag();
                oldItem = row.getChildAt(row.getChildCount() - 1);
                row.removeAllViews();
            }
            final long headerId = items.getHeaderId(position);
            if (position == 0 || items.getHeaderId(position - 1) != headerId) {
                View header = items.getHeaderView(position, oldHeader, row);
                header.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (headerClickListener != null) {
                            // currentlySticky is always false here, because no header is ever
                            // pinned at the top, while the library reports true for a header that
                            // is.
                            headerClickListener.onHeaderClick(StickyListHeadersListView.this, view, position, headerId, false);
                        }
                    }
                });
                row.setTag(header);
                row.addView(header);
            }
            View item = items.getView(position, oldItem, row);
            row.addView(item);
            return row;
        }

        @Override
        public int getCount() {
            return items.getCount();
        }

        @Override
        public Object getItem(int position) {
            return items.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return items.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return items.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return items.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return items.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return items.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return items.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            items.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            items.unregisterDataSetObserver(observer);
        }
    }
}
