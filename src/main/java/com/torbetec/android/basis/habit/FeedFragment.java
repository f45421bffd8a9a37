/*
 * Shows the feed of WebFeedItem entries in a list with sticky day headers, newest first, and loads
 * older days as the user scrolls. Each load runs in a LoadTask. Its constructor records where the
 * load starts. fetchItems walks back one day at a time until ten items are gathered or the user's
 * join date is passed. deliverItems then adds the results to the adapter or shows a no-data, retry
 * or error state. The fragment, the adapter's getView paging trigger and the task share the
 * counters itemCount and itemIndex, the dates selectedDate and rangeEnd, and hasMoreData. A
 * refresh resets them and reloads from the current time; onPause cancels a running load and
 * onResume starts it again from where it began.
 */
package com.torbetec.android.basis.habit;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.LoadingViews;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.web.ProgressListener;
import com.torbetec.android.basis.web.WebSession;
import com.torbetec.android.basis.web.data.WebFeedItem;
import com.torbetec.android.basis.web.data.WebUserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists feed items under sticky headers and handles taps on rows and headers; at most one LoadTask
 * is running at a time, and the current or last one is held in loadTask.
 */
public class FeedFragment extends Fragment implements AdapterView.OnItemClickListener, StickyListHeadersListView.OnHeaderClickListener {
    /**
     * Set in onCreateOptionsMenu and null until the menu exists; during a refresh its action view
     * shows a progress layout, which clearActionView removes.
     */
    protected MenuItem refreshItem;
    private ArrayAdapter<WebFeedItem> adapter;
    /**
     * Stays true until the first load that is not a refresh shows the loading overlay, so the
     * overlay appears at most once; later page loads use the footer instead.
     */
    private boolean showOverlay = true;
    /**
     * Set by resetFeed and cleared by deliverItems; while true, onPreExecute shows the refresh
     * spinner and deliverItems empties the adapter before adding the new items.
     */
    private boolean reloading;
    /**
     * Null right after onPause cancelled a running task, which onResume reads as a load to start
     * again; resetFeed also nulls it, but only until loadFeed assigns the next task.
     */
    private LoadTask loadTask;
    private View loadingLayout;
    private StickyListHeadersListView listView;
    private TextView footerText;
    private ProgressBar footerProgress;
    /**
     * Oldest day fetched so far; loadPreviousDay starts the next load from it, and fetchItems
     * moves it back only after the fetch for the earlier day has returned.
     */
    private Date selectedDate;

    // these two variables are used to track load of data
    private Date rangeEnd;
    /**
     * Join date cut to local midnight, fetched once and kept across refreshes; the walk back in
     * fetchItems stops once rangeEnd falls before it.
     */
    private Date joinDate;
    /**
     * Cleared by fetchItems once the walk back passes joinDate, which stops getView from starting
     * more loads and switches the footer text; only a refresh sets it true again.
     */
    private boolean hasMoreData = true;
    /**
     * Counts fetched items that reach the adapter: fetchItems adds every fetched item and addItems
     * takes one off for each skipped Week. getView compares it with the row position to start the
     * next load.
     */
    private int itemCount;
    /**
     * Adapter position the next added item takes; addItems uses it as each Day's header id, so a
     * header id is also that Day's position in the adapter, which onHeaderClick relies on.
     */
    private int itemIndex;
    // where the latest load began, for onResume to start it again when onPause cancelled it
    private Date loadStartDate;
    /**
     * itemCount at the moment that load began; onResume restores it so a restarted load does not
     * count pages of the cancelled task twice.
     */
    private int loadStartCount;

    /**
     * Renders Day items as empty rows and every other item as a full row, grouping rows under
     * sticky headers built from the fields addItems sets on each item.
     */
    private class FeedAdapter extends ArrayAdapter<WebFeedItem> implements StickyListHeadersAdapter {
        public FeedAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Cached child views of an item row, kept in the row's tag so a recycled row skips
         * findViewById.
         */
        private class ItemHolder {
            private ImageView iconView;
            private View dividerView;
            private TextView titleView;
            private TextView detailLeftView;
            private TextView detailRightView;
        }

        /**
         * Same caching for header views, kept in the header's tag.
         */
        private class HeaderHolder {
            private TextView titleView;
            private TextView detailView;
        }

        /**
         * Day rows are type 0 and all others type 1; with a view type count of 2, a recycled type
         * 1 view handed to getView was built by the row branch and carries an ItemHolder.
         */
        @Override
        public int getItemViewType(int position) {
            WebFeedItem item = getItem(position);
            if (item instanceof WebFeedItem.Day) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Rows with equal ids share one header; addItems gives a Day and the items after it the
         * Day's adapter position as id.
         */
        @Override
        public long getHeaderId(int position) {
            WebFeedItem item = getItem(position);
            return item.stickyListHeaderId;
        }
    
        /**
         * Builds or reuses a header view and fills it with the title and detail that addItems
         * copied from the group's Day.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            WebFeedItem item = getItem(position);
            HeaderHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                holder = new HeaderHolder();
                convertView = inflater.inflate(R.layout.feed_header, parent, false);
                holder.titleView = (TextView)convertView.findViewById(R.id.feed_header_title);
                holder.detailView = (TextView)convertView.findViewById(R.id.feed_header_detail);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder)convertView.getTag();
            }
            holder.titleView.setText(item.stickyListHeaderTitleText);
            holder.detailView.setText(item.stickyListHeaderDetailText);
            return convertView;
        }

        /**
         * Also drives paging: with 30 items loaded, building row 25 calls loadPreviousDay, but
         * only when the last task has finished and hasMoreData is still true.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // load older items when the list gets close to its end
            if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.FINISHED) && position == (itemCount - 5) && hasMoreData) {
                loadPreviousDay();
            }
            View view = convertView;
            // Day rows ignore convertView and stay blank, because their title and detail appear in
            // the sticky header above the group.
            if (getItemViewType(position) == 0) {
                // day items are rendered as an empty view
                view = new View(getActivity());
            } else {
                WebFeedItem item = getItem(position);
                if (view == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    ItemHolder holder = new ItemHolder();
                    view = inflater.inflate(R.layout.feed_item, parent, false);
                    holder.iconView = (ImageView)view.findViewById(R.id.feed_item_icon);
                    holder.dividerView = view.findViewById(R.id.feed_item_divider);
                    holder.titleView = (TextView)view.findViewById(R.id.feed_item_title);
                    holder.detailLeftView = (TextView)view.findViewById(R.id.feed_item_detail_left);
                    holder.detailRightView = (TextView)view.findViewById(R.id.feed_item_detail_right);
                    view.setTag(holder);
                }
                // The tag was set just above for a new view, or earlier when a recycled type 1
                // view was built.
                ItemHolder holder = (ItemHolder)view.getTag();
                holder.iconView.setImageResource(item.getIconResourceId());
                holder.dividerView.setBackgroundColor(getResources().getColor(item.getColorResourceId()));
                holder.titleView.setText(item.getTitle());
                holder.detailLeftView.setText(item.getDetailLeft());
                holder.detailRightView.setText(item.getDetailRight());
                holder.detailRightView.setTextColor(getResources().getColor(item.getDetailRightColorId()));
            }
            return view;
        }

    }
    
    /**
     * Cancels any load and reloads from the current time with reloading set, so deliverItems
     * replaces the adapter contents. The new task is in loadTask before the cancelled task's
     * onCancelled runs on the main thread, so that callback leaves the refresh spinner showing.
     * joinDate is kept, so user info is not fetched again; the caller resets hasMoreData.
     */
    private void resetFeed() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        reloading = true;
        
        // resetting item counts
        itemCount = 0;
        itemIndex = 0;
        
        loadFeed(DateUtils.getCurrentTime());
    }

    /**
     * Removes the refresh progress view; does nothing while the options menu has not been built.
     */
    private void clearActionView() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }
    
    /**
     * Starts a task unless one is running, so a paging call from getView during a load is dropped
     * rather than queued; a finished task is simply replaced.
     */
    private synchronized void loadFeed(Date initialDate) {
        if (loadTask == null || !loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadTask = new LoadTask(initialDate);
            loadTask.execute();
        }
    }
    
    /**
     * Fetches one batch of feed items off the main thread and hands it to deliverItems; failed
     * records a reported or thrown error so partial results can arrive together with an error
     * dialog.
     */
    private class LoadTask extends AsyncTask<Void, Void, WebFeedItem[]> {
        private boolean failed = false;

        /**
         * Runs on the thread that calls loadFeed, so the start point and selectedDate are set
         * before any background work. rangeEnd is the day start that DateUtils.getDayStartCalendar
         * gives for that date.
         */
        LoadTask(Date initialDate) {
            loadStartDate = initialDate;
            loadStartCount = itemCount;
            selectedDate = initialDate;
            rangeEnd = DateUtils.getDayStartCalendar(selectedDate).getTime();
        }

        /**
         * Walks back through the session from selectedDate. With joinDate at midnight of day D,
         * the loop keeps fetching while rangeEnd is D or later. The fetch that moves rangeEnd
         * before D is still made. After it the loop stops and hasMoreData is cleared.
         */
        protected WebFeedItem[] fetchItems(Void... params) {
            List<WebFeedItem> items = new ArrayList<WebFeedItem>();
            WebFeedItem[] pageItems;
            // A progress status of 0 marks the load as failed; only deliverItems reads the flag,
            // to show the error dialog.
            ProgressListener listener = new ProgressListener() {
                @Override
                public void onProgress(int status) {
                    if (status == 0) {
                        failed = true;
                    }
                }
            };

            try {

                // loading one page of data for initial day
                WebSession session = BasisApp.INSTANCE.webClient.getSession(0, listener);
                pageItems = session.getFeedItems(selectedDate);
                // A task cancelled meanwhile (by a refresh or a pause) leaves the counters and
                // days to the task that follows it.
                if (isCancelled()) {
                    return null;
                }
                itemCount += pageItems.length;
                items.addAll(Arrays.asList(pageItems));
                        
                // Runs only until a join date has been stored; profile.joined is scaled by 1000
                // from seconds to milliseconds and cut to local midnight, so it can equal a
                // day-start value in rangeEnd.
                if (joinDate == null) {
                    WebUserInfo userInfo = session.getUserInfo();
                    Date date = new Date(userInfo.profile.joined * 1000L);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    joinDate = cal.getTime(); 
                }
                
                // load earlier pages until enough items are collected or the join date is reached
                while (items.size() < 10) {
                    // Stops once joinDate is after rangeEnd; a rangeEnd equal to joinDate still
                    // lets one more day be fetched.
                    if (!joinDate.before(rangeEnd) && !joinDate.equals(rangeEnd)) {
                        break;
                    }
                    // The day becomes selectedDate only once fetched, so after a failed fetch the
                    // next load starts from it again.
                    Date previousDay = DateUtils.getPreviousDayLastHour(selectedDate);
                    pageItems = session.getFeedItems(previousDay);
                    if (isCancelled()) {
                        return null;
                    }
                    selectedDate = previousDay;
                    rangeEnd = DateUtils.getDayStartCalendar(selectedDate).getTime();
                    // An empty page still moves selectedDate and rangeEnd back, so quiet days do
                    // not stall the walk.
                    if (pageItems.length > 0) {
                        itemCount += pageItems.length;
                        items.addAll(Arrays.asList(pageItems));
                    }
                }

                // True whenever the last fetched day starts before joinDate, whether the loop
                // broke there or reached ten items on that same fetch.
                if (rangeEnd.before(joinDate)) {
                    hasMoreData = false;
                }
            
                pageItems = items.toArray(new WebFeedItem[items.size()]);
            } catch (Exception e) {
                Log.e("FeedFragment", "FeedFragment doInBackground exception: " + e.getMessage());
                // Items gathered before the exception are still delivered, with the error dialog.
                // Null is returned only when nothing was loaded, which deliverItems treats as a
                // load failure.
                failed = true;
                pageItems = (items.size() > 0) ? items.toArray(new WebFeedItem[items.size()]) : null;
            }
            return pageItems;  
        }

        @Override
        protected WebFeedItem[] doInBackground(Void... params) {
            return fetchItems(params);
        }

        @Override
        protected void onPreExecute() {
            if (reloading) {
                refreshItem.setActionView(R.layout.actionbar_progress);
                // the overlay of a first load that the refresh cancelled goes
                LoadingViews.hide(loadingLayout);
            } else if (showOverlay) {
                LoadingViews.showLoading(loadingLayout);
                showOverlay = false;
            }
        }

        /**
         * Called on the main thread instead of onPostExecute once a cancelled task's
         * doInBackground returns, so a cancelled task never delivers items.
         */
        @Override
        protected void onCancelled() {
            // Clears the refresh spinner when a task is cancelled, unless a newer task took its
            // place and shows it.
            if (loadTask == null) {
                clearActionView();
            }
        }

        /**
         * Casts the activity to MainActivity, so the retry button works only while the fragment is
         * hosted there.
         */
        private class RetryClickListener implements android.view.View.OnClickListener {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).reload();
            }
        }

        /**
         * Returns early if the fragment lost its view. The spinner is cleared and, on a refresh,
         * the adapter emptied before the count checks below. A refreshed feed therefore takes the
         * same first-load paths: setAdapter, the no-data layout or the retry layout.
         */
        protected void deliverItems(WebFeedItem[] items) {
            if (getView() == null || !isAdded()) {
                // The fragment was already destroyed or not attached to an activity
                return;
            }

            clearActionView();

            if (reloading) {
                adapter.notifyDataSetInvalidated();
                adapter.clear();
                reloading = false;
            } else {
                // hide loading layout
                LoadingViews.hide(loadingLayout);
            }
        
            if (items == null) {
                // loading error
                if (adapter.getCount() == 0) {
                    // this happens on initial load
                    View noDataLayout = getView().findViewById(R.id.loading_failed_layout);
                    noDataLayout.setVisibility(View.VISIBLE);
                    Button retryButton = (Button)getView().findViewById(R.id.loading_retry_button);
                    retryButton.setOnClickListener(new RetryClickListener());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);
                    AlertDialog errorDialog = builder.create();
                    errorDialog.setCanceledOnTouchOutside(true);
                    errorDialog.show();
                }
            } else {
                if (adapter.getCount() == 0) {
                    // items are not added and adapter is not set up yet
                    if (items.length > 0) {
                        // Items get their header fields before setAdapter, so the list first
                        // appears with its headers already grouped.
                        addItems(items);
                        listView.setAdapter(adapter);
                        showFooterState(FOOTER_LOADING_DATA);
                    } else {
                        View noDataLayout = getView().findViewById(R.id.feed_no_data_layout);
                        noDataLayout.setVisibility(View.VISIBLE);
                        // An empty first batch ends here, so neither the no-more-data footer nor
                        // the error dialog is shown.
                        return;
                    }
                } else {
                    // An empty later batch leaves the adapter and footer unchanged.
                    if (items.length > 0) {
                        addItems(items);
                        adapter.notifyDataSetChanged();
                        showFooterState(FOOTER_LOADING_DATA);
                    }
                }

                // Checked after the footer was set to loading, so the last batch ends with the
                // no-more-data text instead.
                if (!hasMoreData) {
                    // loading reached the user's join date
                    showFooterState(FOOTER_NO_MORE_DATA);
                }
                
                // Can be set with items present, when a status of 0 or an exception came after
                // some pages were gathered.
                if (failed) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);
                    AlertDialog errorDialog = builder.create();
                    errorDialog.setCanceledOnTouchOutside(true);
                    errorDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(WebFeedItem[] items) {
            deliverItems(items);
        }
    }

    /**
     * Copies each Day's title, detail, event time and adapter position (as header id) onto the Day
     * and every later item in the same array. Example: with itemIndex 12 and items Day, Run, Week,
     * Sleep, the Day, Run and Sleep all get header id 12 and take positions 12 to 14. The Week is
     * dropped and itemCount falls by one.
     */
    private void addItems(final WebFeedItem[] items) {
        long eventTime = 0;
        int id = 0;
        String title = "";
        String detail = "";

        for (int i = 0; i < items.length; i++) {
            WebFeedItem item = items[i];
            if (item instanceof WebFeedItem.Week) {
                // skip weeks
                itemCount--;
                continue;
            }
            if (item instanceof WebFeedItem.Day) {
                id = itemIndex;
                title = item.getTitle();
                detail = item.getDetailLeft();
                eventTime = item.getEventTime();
            }
            item.stickyListHeaderId = id;
            item.stickyListHeaderTitleText = title;
            item.stickyListHeaderDetailText = detail;
            item.stickyListHeaderEventTime = eventTime;
            adapter.add(item);
            itemIndex++;
        }
    }

    /**
     * Footer states for showFooterState; any other value leaves the footer as it is.
     */
    static private final int FOOTER_LOADING_DATA = 0;
    static private final int FOOTER_NO_MORE_DATA = 1;
    
    /**
     * Does nothing before onCreateView has built the footer views.
     */
    private void showFooterState(int state) {
        if (footerText == null || footerProgress == null) {
            return;
        }
        switch (state) {
        case FOOTER_LOADING_DATA:
            footerText.setText(getString(R.string.feed_activity_loading_data));
            footerProgress.setVisibility(View.VISIBLE);
            break;
        case FOOTER_NO_MORE_DATA:
            footerText.setText(getString(R.string.feed_activity_no_more_data));
            footerProgress.setVisibility(View.GONE);
            break;
        }
    }
    
    /**
     * Starts the next batch from the date DateUtils.getPreviousDayLastHour gives for selectedDate;
     * loadFeed ignores the call while a task is running.
     */
    public void loadPreviousDay() {
        loadFeed(DateUtils.getPreviousDayLastHour(selectedDate));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer is attached here, but the adapter is set only in deliverItems, once the first
        // items arrive.
        View view = inflater.inflate(R.layout.feed_fragment, container, false);

        listView = (StickyListHeadersListView)view.findViewById(R.id.feed_listview);
        listView.setOnItemClickListener(this);
        listView.setOnHeaderClickListener(this);

        // make footer
        View listFooter = inflater.inflate(R.layout.feed_footer, null);	//loads our custom footer
        footerText = (TextView)listFooter.findViewById(R.id.loadMoreDataText);
        footerProgress = (ProgressBar)listFooter.findViewById(R.id.loadMoreDataProgress);
        // Added as not selectable, so taps on the footer do not reach onItemClick.
        listView.addFooterView(listFooter, null, false);

        loadingLayout = view.findViewById(R.id.loading_progress_layout);

        return view;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_options, menu);
        // Kept so onPreExecute and clearActionView can swap its action view during a refresh.
        refreshItem = menu.findItem(R.id.option_refresh);
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
        WebFeedItem item = adapter.getItem((int)headerId);
        // we only open date if clicked on the sticky header.
        if (item instanceof WebFeedItem.Day) {
            item.onClick(getActivity());
        }
        
        JSONObject details = new JSONObject();
        try {
            details.put("InsightType", "summary");
        } catch (JSONException ex) {
            // silent
        }
        BasisApp.INSTANCE.analytics.track("InsClickthrough", details);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.option_refresh:
            handled = true;

            // We want to reset the feed
            hasMoreData = true;
            BasisApp.INSTANCE.webClient.invalidate(32);
            resetFeed();

            JSONObject details = new JSONObject();
            try {
                details.put("View", "Insights");
            } catch (JSONException ex) {
                // silent
            }
            BasisApp.INSTANCE.analytics.track("NavRefresh", details);
            break;
        case R.id.option_jump_to_today:
            // jump to today
            handled = true;
            // listView is null before onCreateView; position 0 holds the newest items, since loads
            // start at the current time and append older days.
            if (listView != null) {
                listView.smoothScrollToPosition(0);
            }
            break;
        }
        return handled;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu never runs and refreshItem stays null.
        setHasOptionsMenu(true);
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FeedAdapter(getActivity(), R.layout.feed_item);
        // The first load starts before onCreateView, so the views may not exist yet; deliverItems
        // checks getView before touching any of them.
        loadFeed(DateUtils.getCurrentTime());
    }
    
    @Override
    public void onResume() {
        // On the first resume the task from onCreate is still in loadTask, so nothing restarts; a
        // finished task is also left alone.
        super.onResume();
        BasisApp.INSTANCE.analytics.track("VewInsights", new JSONObject());
        // A load that onPause cancelled starts again from where it began.
        if (loadTask == null) {
            itemCount = loadStartCount;
            loadFeed(loadStartDate);
        }
    }

    @Override
    public void onPause() {
        // Only a running task is cancelled; a finished one stays in loadTask, so onResume does not
        // reload.
        super.onPause();
        // A cancelled task never reaches onPostExecute, so the refresh spinner is cleared here
        // instead. onResume starts the load again.
        if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
            loadTask = null;
            clearActionView();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the item, then maps its type to an InsightType for analytics; any other type is
        // tracked with empty details.
        WebFeedItem item = adapter.getItem(position);
        item.onClick(getActivity());
        JSONObject details = new JSONObject();
        try {
            if (item instanceof WebFeedItem.Bike) {
                details.put("InsightType", "bike");
            } else if (item instanceof WebFeedItem.Run) {
                details.put("InsightType", "run");
            } else if (item instanceof WebFeedItem.Walk) {
                details.put("InsightType", "walk");
            } else if (item instanceof WebFeedItem.GenericActivity) {
                details.put("InsightType", "activity");
            } else if (item instanceof WebFeedItem.Sleep) {
                details.put("InsightType", "sleep");
            } else if (item instanceof WebFeedItem.Notification) {
                details.put("InsightType", "notification");
            }
        } catch (JSONException ex) {
            // silent
        }
        BasisApp.INSTANCE.analytics.track("InsClickthrough", details);
    }
}
