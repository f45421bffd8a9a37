package com.torbetec.android.basis;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists past sync results, with the highest list index first, under a success-rate summary.
 * refreshSummary rebuilds both the summary and the adapter from the shared SyncService result
 * list. The activity listens for new results only between onResume and onPause, and each result
 * triggers another refresh on the UI thread. Tapping a failed row opens that result's error
 * dialog, and the menu can clear the whole history.
 */
public class SyncHistoryActivity extends BaseActivity {
    private ListView listView;
    private SyncService.SyncListener resultListener;
    private HistoryAdapter historyAdapter;

    /**
     * This is a pattern for android.text.format.DateFormat, used to label each row by its start
     * time.
     */
    private final static String DATE_FORMAT = new String("MMM-dd h:mm:ssaa");

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HistoryAdapter adapter = (HistoryAdapter)parent.getAdapter();
            SyncResult result = adapter.getItem(position);

            // Successful rows ignore taps; only failures carry a dialog worth showing.
            if (result != null && result.status != SyncResult.Status.SUCCESS)
                result.showDialogWithFlags(SyncHistoryActivity.this, SyncResult.dialogFlags);
        }
    }

    private class HistoryAdapter extends ArrayAdapter<SyncResult>
    {
        public HistoryAdapter(Context context, int resId, int textViewResourceId) {
            super(context, resId, textViewResourceId);
        }

        public View getView (int position, View convertView, ViewGroup parent)
        {
            SyncResult result = getItem(position);
            View row = null;

            // Rows are recycled through convertView, so every field below is set on each call,
            // including visibility in both directions; a reused row would otherwise keep the
            // previous result's icon, colour or hidden sections.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.sync_history_item, parent, false);
            } else  {
                row = convertView;
            }

            ImageView iconView = (ImageView)row.findViewById(R.id.sync_history_item_icon);
            TextView dateView = (TextView)row.findViewById(R.id.sync_history_item_date);
            TextView resultView = (TextView)row.findViewById(R.id.sync_history_item_result);
            TextView reasonView = (TextView)row.findViewById(R.id.sync_history_item_reason);
            TextView stepView = (TextView)row.findViewById(R.id.sync_history_item_step);
            LinearLayout stepLayout = (LinearLayout)row.findViewById(R.id.sync_history_layout_step);

            TextView durationView = (TextView)row.findViewById(R.id.sync_history_item_duration);
            TextView bytesView = (TextView)row.findViewById(R.id.sync_history_item_bytes);
            TextView batteryView = (TextView)row.findViewById(R.id.sync_history_item_battery);
            TextView clockOffsetView = (TextView)row.findViewById(R.id.sync_history_item_clock_offset);
            TextView autoSyncView = (TextView)row.findViewById(R.id.sync_history_item_auto_sync_text);

            if (result.status == SyncResult.Status.SUCCESS) {
                iconView.setImageResource(R.drawable.sync_success);
                resultView.setTextColor(getResources().getColor(R.color.win_green));
            } else {
                iconView.setImageResource(R.drawable.sync_failed);
                resultView.setTextColor(getResources().getColor(R.color.miss_red));
            }

            if (result.startTime != null)
                dateView.setText(DateFormat.format(DATE_FORMAT, result.startTime));
            else
                dateView.setText("not tracked");

            resultView.setText(result.getStatusName());

            if (!result.notes.isEmpty()) {
                reasonView.setVisibility(View.VISIBLE);
                reasonView.setText(result.notes);
            }
            else
                reasonView.setVisibility(View.GONE);

            // The stage row only means something for a failure, so successes hide it.
            if (result.status == SyncResult.Status.SUCCESS)
                stepLayout.setVisibility(View.GONE);
            else {
                stepLayout.setVisibility(View.VISIBLE);
                stepView.setText(result.getStageName());
            }

            durationView.setText(String.format("total time spent in sync %.1f sec", result.getDuration()));
            // A null totalRecords prints as 0 rather than failing in String.format.
            bytesView.setText(String.format("%d bytes uploaded",
                    (result.totalRecords != null) ? result.totalRecords : 0));
            batteryView.setText(String.format("battery %d%%", result.retryCount));
            clockOffsetView.setText(String.format("clock %+d sec", result.elapsedMillis));

            // Both times are needed to compute the offset; if either is missing, the row is
            // labelled a manual sync.
            if (result.startTime != null && result.date != null) {
                // The offset is in whole seconds, truncated toward zero, with an explicit sign.
                // For example, a start 5500 ms after the scheduled date gives 5500 / 1000 = 5,
                // shown as "+5 sec off schedule".
                long offSchedule = (result.startTime.getTime() - result.date.getTime()) / 1000L;
                autoSyncView.setText(String.format("auto sync started %+d sec off schedule", offSchedule));
            }
            else
                autoSyncView.setText("manual sync");

            return row;
        }
    }

    /**
     * Rebuilds the view from scratch each time rather than applying only the newest result, so
     * clearing and resuming go through the same path.
     */
    private void refreshSummary() {
        TextView summary = (TextView)findViewById(R.id.sync_history_summary);

        if (SyncService.getInstance() != null) {
            int count = SyncService.getInstance().resultList.getCount();

            // The count > 0 guard keeps the percentage from dividing by zero. The rate uses
            // integer division, so 7 wins out of 9 gives 700 / 9 = 77%.
            if (count > 0) {
                int wins = SyncService.getInstance().resultList.getSuccessCount();
                summary.setText(String.format("Sync has completed successfully %d out of %d times (%d%% success).", wins, count, wins * 100 / count));
            } else
                summary.setText("Sync has not run since the last time history was reset.");

            // The list is detached while its adapter is emptied and refilled, and it is reattached
            // at the end only if it was detached here.
            if (!historyAdapter.isEmpty()) {
                listView.setAdapter(null);
                historyAdapter.clear();
            }

            SyncResultList list = SyncService.getInstance().resultList;

            // Walking from the last index to the first puts the highest-indexed result at the top
            // of the list.
            for (int i = list.getCount() - 1; i >= 0; i--) {
                historyAdapter.add(list.getResult(i));
            }

            if (listView.getAdapter() == null)
                listView.setAdapter(historyAdapter);
        } else
            summary.setText("Sync has not run since the last time history was reset.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.sync_history_title), true);
        setContentView(R.layout.sync_history);
        listView = (ListView)findViewById(R.id.sync_history_list);
        historyAdapter = new HistoryAdapter(this, R.layout.sync_history_item, R.layout.sync_history_item);
        listView.setAdapter(historyAdapter);

        // Results can arrive off the UI thread, and refreshSummary touches views, so the refresh
        // is posted through runOnUiThread.
        resultListener = new SyncService.SyncListener() {
            @Override
            public void onSyncResult(SyncResult result) {
                SyncHistoryActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshSummary();
                    }
                });
            }
        };

        listView.setOnItemClickListener(new ItemClickListener());
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_history_options, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            // After a clear, the refresh finds a count of 0, shows the reset message and empties
            // the adapter.
            case R.id.sync_history_option_clear:
                if (SyncService.getInstance() != null)
                    SyncService.getInstance().resultList.clear();
                refreshSummary();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so a paused activity
        // receives no results.
        if (SyncService.getInstance() != null)
            SyncService.getInstance().removeListener(resultListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before listening picks up any results that arrived while the activity was
        // paused.
        refreshSummary();

        if (SyncService.getInstance() != null)
            SyncService.getInstance().addListener(resultListener);
    }
}
