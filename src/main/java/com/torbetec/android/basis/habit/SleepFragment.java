/*
 * Shows one recorded night of sleep for a chosen day, with navigation between nights and days.
 * LoadTask fetches the day's sleep activities, the user's join date, the trend and the quality
 * summary off the UI thread and stores them in fragment fields. On the UI thread, bindSleepView
 * draws the chart, times and metric cards, and updateNavigation sets the title and arrows from
 * those same fields. onResume starts a load and onPause cancels any running one. The arrows step
 * through the current day's list before loading an adjacent day, and a tap on the chart or a
 * sideways turn opens a landscape view.
 */
package com.torbetec.android.basis.habit;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SleepLandscapeActivity;
import com.torbetec.android.basis.SleepMetricDialog;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.LoadingViews;
import com.torbetec.android.basis.util.SleepStageMapper;
import com.torbetec.android.basis.view.chart.SleepChart;
import com.torbetec.android.basis.web.ProgressListener;
import com.torbetec.android.basis.web.WebSession;
import com.torbetec.android.basis.web.data.WebActivityContent;
import com.torbetec.android.basis.web.data.WebSleepSummary;
import com.torbetec.android.basis.web.data.WebSleepTrend;
import com.torbetec.android.basis.web.data.WebUserInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * The retry button casts its host to MainActivity, so this fragment must live inside that
 * activity.
 */
public class SleepFragment extends Fragment {

    private static final String TAG = "SleepFragment";
    /**
     * The day being shown. onPostExecute overwrites it with the task's requested date, which can
     * have moved back one day on the first load.
     */
    private Date selectedDate;
    /**
     * Replaced from the background thread on every load. bindSleepView and updateNavigation index
     * into it with selectedIndex.
     */
    private ArrayList<WebActivityContent.SleepActivity> sleepActivities;
    /**
     * Set to -1 in onActivityCreated until a load picks a record. After a load it is a valid
     * position, or 0 when the list is empty.
     */
    private int selectedIndex;
    /**
     * Stays null until the user info has been fetched. While it is null the date navigation stays
     * hidden and the date picker has no lower limit.
     */
    private Date joinedDate;

    /**
     * Becomes true only at the end of a full chart bind. The chart, modal and rotation handlers do
     * nothing while it is false.
     */
    private boolean dataReady;
    private View loadingProgressLayout;
    private View dateNavigationView;
    private TextView titleCountView;
    private TextView titleDayView;
    private TextView titleDayMonthView;
    private ImageButton leftArrowButton;
    private ImageButton rightArrowButton;
    /**
     * Assigned in onCreateOptionsMenu, so it can be null before the menu is built.
     */
    protected MenuItem refreshItem;
    /**
     * True from onActivityCreated until the first fetch gets past the previous-day fallback in
     * doInBackground.
     */
    private boolean firstLoad;
    /**
     * Reset each time the picker opens, so that only one onDateSet call per opening loads data.
     */
    private boolean dateSetHandled = false;
    /**
     * Copies the system accelerometer-rotation setting; refreshRotationListener compares against
     * it to detect changes.
     */
    private boolean autoRotateEnabled;
    /**
     * Set once the device has been held upright. A sideways turn only opens the landscape view
     * after that, and onPause clears it.
     */
    private boolean wasUpright;
    /**
     * sleepTrend and sleepQuality are refreshed only when the loaded day has records, so an empty
     * day keeps the values from the last non-empty one.
     */
    private WebSleepTrend sleepTrend;
    private int sleepQuality;
    private ViewGroup stageContainer;
    private ViewGroup moreMetricsContainer;

    /**
     * Created only while auto-rotate is on. It is disabled while paused, while a metric dialog is
     * open, and after it launches the landscape view.
     */
    private OrientationEventListener orientationListener;
    /**
     * The current or last load. onPause and refresh set it to null after cancelling so that
     * loadSleepData can start a new one.
     */
    private LoadTask loadTask;

    /**
     * One fetch-and-bind cycle for a day. The constructor arguments choose the spinner style and
     * which record of the day gets selected.
     */
    private class LoadTask extends AsyncTask<Void, Void, Boolean> {

        private Date requestedDate;
        private boolean showActionBarProgress;
        /**
         * Start time in seconds of the record to select, as compared with start_time.timestamp; -1
         * means none.
         */
        private long targetStart;
        /**
         * Position to select when no record matches targetStart; out-of-range values are ignored.
         */
        private int targetIndex;
        /**
         * When no other target applies, true selects the day's last record and false selects the
         * first.
         */
        private boolean selectLast;
        /**
         * Set from the progress callback; it triggers an alert after an otherwise successful load.
         */
        private boolean showError;

        LoadTask(Date date, boolean showActionBarProgress, long targetStart, int targetIndex, boolean selectLast)
        {
            this.requestedDate = date;
            this.showActionBarProgress = showActionBarProgress;
            this.targetStart = targetStart;
            this.targetIndex = targetIndex;
            this.selectLast = selectLast;
        }

        @Override
        protected void onPreExecute() {
            if (!showActionBarProgress) {
                // showActionBarProgress selects the action bar spinner. Otherwise the full-screen
                // loading layout is shown.
                LoadingViews.showLoading(loadingProgressLayout);
            } else {
                refreshItem.setActionView(R.layout.actionbar_progress);
                // the loading layout of a load that a refresh cancelled goes
                LoadingViews.hide(loadingProgressLayout);
            }
            if (joinedDate == null) {
                // need to wait for userinfo to come back from server
                dateNavigationView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Runs off the UI thread and writes fragment fields directly. Any exception along the way
         * makes the result false, so onPostExecute shows the failure panel.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result;

            try {
                // A progress report of 0 percent does not stop the load; it only sets showError,
                // so the alert appears once binding is done.
                ProgressListener listener = new ProgressListener() {
                    @Override
                    public void onProgress(int percentage) {
                        if (percentage == 0) {
                            showError = true;
                        }
                    }
                };

                // query the web client to fetch the sleep data
                WebSession session = BasisApp.INSTANCE.webClient.getSession(0, listener);
                sleepActivities = session.getSleepActivities(requestedDate);

                // On the very first load, if today has no records, the last hour of the previous
                // day is tried. requestedDate moves to that day only if it has records.
                if (firstLoad && sleepActivities.size() == 0 && DateUtils.isToday(requestedDate)) {
                    Date previousDay = DateUtils.getPreviousDayLastHour(requestedDate);
                    sleepActivities = session.getSleepActivities(previousDay);
                    if (sleepActivities.size() > 0) {
                        requestedDate = previousDay;
                    }
                }
                // Cleared here, so a later load of an empty today does not fall back to the
                // previous day again.
                firstLoad = false;

                // Selection priority: exact start-time match, then an in-range targetIndex, then
                // the last record if selectLast, else 0. Example: 3 records, no match, targetIndex
                // 5, selectLast true gives index 2.
                int targetIndexByTimestamp = -1;
                if (targetStart != -1) {
                    for (int i = 0; i < sleepActivities.size(); i++) {
                        if (sleepActivities.get(i).start_time.timestamp == targetStart) {
                            targetIndexByTimestamp = i;
                            break;
                        }
                    }
                }

                if (targetIndexByTimestamp != -1) {
                    selectedIndex = targetIndexByTimestamp;
                } else if (targetIndex >= 0 && targetIndex < sleepActivities.size()) {
                    selectedIndex = targetIndex;
                } else if (selectLast && sleepActivities.size() > 0) {
                    selectedIndex = sleepActivities.size() - 1;
                } else {
                    selectedIndex = 0;
                }

                // The join date is fetched only once and stays cached for the life of the
                // fragment.
                if (joinedDate == null) {
                    WebUserInfo userInfo = session.getUserInfo();
                    // profile.joined is multiplied by 1000 as seconds since the epoch, so a value
                    // of 1 becomes 1000 ms.
                    Date date = new Date(userInfo.profile.joined * 1000L);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    joinedDate = cal.getTime();
                }

                // Trend and summary are requested only for days with records; on empty days
                // neither field is touched.
                if (sleepActivities.size() > 0) {
                    sleepTrend = session.getSleepTrend(requestedDate);
                    WebSleepSummary summary = session.getSleepSummary(requestedDate);
                    if (summary != null) {
                        sleepQuality = summary.content.quality;
                    }
                }

                result = true;

            } catch (Exception x) {
                Logger.error(TAG, "Failed to fetch data " + x);
                result = false;
            }

            return result;
        }

        /**
         * Called on the UI thread only when the task was not cancelled.
         */
        protected void onPostExecute(Boolean result) {

            // Adopted even when the load failed, so the fallback day or the requested day becomes
            // the current day.
            selectedDate = requestedDate;

            // Removes whichever progress indicator onPreExecute showed.
            if (showActionBarProgress) {
                clearActionView();
                showActionBarProgress = false;
            } else {
                LoadingViews.hide(loadingProgressLayout);
            }

            if (result) {
                // a failure panel from an earlier load goes
                getView().findViewById(R.id.loading_failed_layout).setVisibility(View.GONE);
                // Without a join date the arrows cannot be set, so the navigation stays hidden, as
                // onPreExecute left it.
                if (joinedDate != null) {
                    updateNavigation();
                    if (dateNavigationView.getVisibility() == View.INVISIBLE) {
                        dateNavigationView.setVisibility(View.VISIBLE);
                    }
                }
                // bindSleepView runs even when the day is empty; it then shows the no-sleep
                // placeholder.
                bindSleepView();

                if (showError) {
                    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(getActivity());
                    alertDlgBuilder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);
                    AlertDialog alertDialog = alertDlgBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();

                }
            } else {
                // Failure shows a persistent panel with a retry button plus a dismissible alert;
                // the retry goes through MainActivity.reload.
                getView().findViewById(R.id.loading_failed_layout).setVisibility(View.VISIBLE);
                Button retryButton = (Button)getView().findViewById(R.id.loading_retry_button);
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).reload();
                    }
                });

                AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(getActivity());
                alertDlgBuilder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);
                AlertDialog alertDialog = alertDlgBuilder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the action bar spinner is cleared here,
            // unless a refresh took this task's place and shows it.
            if (loadTask == null) {
                clearActionView();
            }
        }
    }

    /**
     * Guarded because a load can end before the options menu, and so refreshItem, exists.
     */
    private void clearActionView() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    /**
     * Fills the screen for sleepActivities.get(selectedIndex): either one of five placeholder
     * panels or the full chart with its metrics. dataReady stays false until the full path
     * completes, so taps are ignored during the bind and on placeholders.
     */
    private void bindSleepView() {

        dataReady = false;

        WebActivityContent.SleepActivity sleepActivity = null;
        // Requires selectedIndex to be within range whenever the list is non-empty; doInBackground
        // and the arrow listeners keep it there.
        if (sleepActivities.size() > 0) {
            sleepActivity = sleepActivities.get(selectedIndex);
        }

        View noData = getView().findViewById(R.id.sleep_no_data);
        TextView noDataHeadline = (TextView)getView().findViewById(R.id.sleep_no_data_headline);
        TextView noDataSubheadline = (TextView)getView().findViewById(R.id.sleep_no_data_subheadline);
        ImageView noDataIcon = (ImageView)getView().findViewById(R.id.sleep_no_data_icon);

        // Checks run in a fixed order: no record, data version below 2, then the states
        // in_progress, processing and failed. Only a record that passes all of them is charted.
        if (sleepActivity == null) {
            // Each placeholder also scrolls the stage cards back to the start, so the next charted
            // night opens at its first card.
            resetStageScroll();
            noDataHeadline.setText(R.string.sleep_no_sleep_headline);
            noDataSubheadline.setText(R.string.sleep_no_sleep_subheadline);
            noDataIcon.setImageResource(R.drawable.sleep_icon_watchpillow);
            noData.setVisibility(View.VISIBLE);
        } else if (sleepActivity.version < 2) {
            resetStageScroll();
            noDataHeadline.setText(R.string.sleep_old_data_headline);
            noDataSubheadline.setText(R.string.sleep_old_data_subheadline);
            noDataIcon.setImageResource(R.drawable.sleep_icon_sheep);
            noData.setVisibility(View.VISIBLE);
        } else if ("in_progress".equals(sleepActivity.state)) {
            resetStageScroll();
            noDataHeadline.setText(R.string.sleep_in_progress_headline);
            noDataSubheadline.setText(R.string.sleep_in_progress_subheadline);
            noDataIcon.setImageResource(R.drawable.sleep_icon_alarmclock);
            noData.setVisibility(View.VISIBLE);
        } else if ("processing".equals(sleepActivity.state)) {
            resetStageScroll();
            noDataHeadline.setText(R.string.sleep_processing_headline);
            noDataSubheadline.setText(R.string.sleep_processing_subheadline);
            noDataIcon.setImageResource(R.drawable.sleep_icon_bed);
            noData.setVisibility(View.VISIBLE);
        } else if ("failed".equals(sleepActivity.state)) {
            resetStageScroll();
            noDataHeadline.setText(R.string.sleep_failed_headline);
            noDataSubheadline.setText(R.string.sleep_failed_subheadline);
            noDataIcon.setImageResource(R.drawable.sleep_icon_sheep_unhappy);
            noData.setVisibility(View.VISIBLE);
        } else {

            noData.setVisibility(View.GONE);

            SleepChart sleepView = (SleepChart) getView().findViewById(R.id.sleep_chart);
            // Timestamps pass in seconds as stored, along with the start time's zone offset;
            // end_time's own offset is not used.
            sleepView.setSleepData(sleepActivity.start_time.timestamp, sleepActivity.end_time.timestamp,
                    sleepActivity.stages, sleepActivity.events, sleepActivity.start_time.time_zone.offset);

            // The chart tap passes the selected index and the day in milliseconds so that the
            // landscape activity can show the same record.
            sleepView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dataReady) {
                        BasisApp.INSTANCE.analytics.track("ClickSleepLandscape", new JSONObject());
                        Intent intent = new Intent(getActivity(), SleepLandscapeActivity.class);
                        intent.putExtra("sleepActivityIndex", selectedIndex);
                        intent.putExtra("sleepSelectedDay", selectedDate.getTime());
                        startActivity(intent);
                    }
                }
            });

            View view = getView();

            TextView qualityView = (TextView)view.findViewById(R.id.sleep_quality_value);
            // Whole-number percent, e.g. 82 shows as "82%".
            qualityView.setText(String.format("%d%%", sleepQuality));

            // Format a start and end time by hour, according to the time zone of the event
            double tzOffset = sleepActivity.start_time.time_zone.offset / 60.;
            // Timestamps are seconds, so they are multiplied by 1000 for the millisecond
            // formatters.
            long startMillis = sleepActivity.start_time.timestamp * 1000L;
            TextView textView = (TextView)view.findViewById(R.id.sleep_starttime_value);
            textView.setText(DateUtils.formatHourOffset(startMillis, tzOffset));
            textView = (TextView)view.findViewById(R.id.sleep_start_day);
            textView.setText(DateUtils.formatDayOfWeekOffset(startMillis, tzOffset));
            long endMillis = sleepActivity.end_time.timestamp * 1000L;
            textView = (TextView)view.findViewById(R.id.sleep_endtime_value);
            textView.setText(DateUtils.formatHourOffset(endMillis, tzOffset));
            textView = (TextView)view.findViewById(R.id.sleep_end_day);
            textView.setText(DateUtils.formatDayOfWeekOffset(endMillis, tzOffset));

            textView = (TextView)view.findViewById(R.id.sleep_totaltime_value);
            textView.setText(DateUtils.formatCompactDurationMinutes(sleepActivity.activityDurationMinutes()));

            // Each tap target gets its own listener that captures the values shown now. The start
            // and end time layouts open the duration modal.
            view.findViewById(R.id.sleep_quality_layout).setOnClickListener(
                    new ModalClickListener(String.format("%d%%", sleepQuality), null, "modal_quality", sleepQuality));
            view.findViewById(R.id.sleep_totaltime_value).setOnClickListener(
                    new ModalClickListener(DateUtils.formatCompactDurationMinutes(sleepActivity.activityDurationMinutes()),
                            null, "modal_duration", sleepActivity.activityDurationMinutes()));
            view.findViewById(R.id.sleep_start_time_layout).setOnClickListener(
                    new ModalClickListener(DateUtils.formatCompactDurationMinutes(sleepActivity.activityDurationMinutes()),
                            null, "modal_duration", sleepActivity.activityDurationMinutes()));
            view.findViewById(R.id.sleep_end_time_layout).setOnClickListener(
                    new ModalClickListener(DateUtils.formatCompactDurationMinutes(sleepActivity.activityDurationMinutes()),
                            null, "modal_duration", sleepActivity.activityDurationMinutes()));

            ImageView qualityArrow = (ImageView)view.findViewById(R.id.quality_arrow);
            ImageView durationArrow = (ImageView)view.findViewById(R.id.duration_arrow);
            // Both arrows are hidden first, so that an arrow from the previous bind does not stay
            // when the trend has no value.
            qualityArrow.setVisibility(View.GONE);
            durationArrow.setVisibility(View.GONE);

            if (sleepTrend != null && sleepTrend.content != null && sleepTrend.content.sleep != null) {
                if (sleepTrend.content.sleep.quality != null) {
                    // Up means tonight beats the trend. Example: a trend of 79.6 rounds to 80;
                    // with sleepQuality 82 the up arrow shows. Equal values show no arrow.
                    int qualityTrend = Math.round(sleepTrend.content.sleep.quality);
                    if (qualityTrend < sleepQuality) {
                        qualityArrow.setVisibility(View.VISIBLE);
                        qualityArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up);
                    } else if (qualityTrend > sleepQuality) {
                        qualityArrow.setVisibility(View.VISIBLE);
                        qualityArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down);
                    }
                }

                if (sleepTrend.content.sleep.minutes != null) {
                    int durationTrend = Math.round(sleepTrend.content.sleep.minutes);
                    // Same comparison for duration, against tonight's activity minutes.
                    if (durationTrend < sleepActivity.activityDurationMinutes()) {
                        durationArrow.setVisibility(View.VISIBLE);
                        durationArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up);
                    } else if (durationTrend > sleepActivity.activityDurationMinutes()) {
                        durationArrow.setVisibility(View.VISIBLE);
                        durationArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down);
                    }
                }
            }

            // Cards are rebuilt on each bind. The first card gets the side margin on its left and
            // the last card on its right, so the row lines up with the screen edges.
            stageContainer.removeAllViews();
            int marginSizePx = (int) getResources().getDimension(R.dimen.sleep_scrollview_side_margin);
            int paddingSizePx = (int) getResources().getDimension(R.dimen.sleep_metric_padding);
            // The rem card always comes first, followed by deep and light.
            View metricView = createMetricView(sleepActivity.GetMetricSummary("rem"));
            metricView.setPadding(paddingSizePx + marginSizePx, paddingSizePx, paddingSizePx, paddingSizePx);
            stageContainer.addView(metricView);
            metricView = createMetricView(sleepActivity.GetMetricSummary("deep"));
            stageContainer.addView(metricView);
            metricView = createMetricView(sleepActivity.GetMetricSummary("light"));
            stageContainer.addView(metricView);
            // The unknown stage gets a card only when it lasted at least a minute; otherwise light
            // is the last card and takes the right margin.
            WebActivityContent.MetricSummary unknownMetric = sleepActivity.GetMetricSummary("unknown");
            if (unknownMetric.durationMin > 0) {
                metricView = createMetricView(unknownMetric);
                metricView.setPadding(paddingSizePx, paddingSizePx, paddingSizePx + marginSizePx, paddingSizePx);
                stageContainer.addView(metricView);
            } else{
                // put side margin padding on the light stages
                metricView.setPadding(paddingSizePx, paddingSizePx, paddingSizePx + marginSizePx, paddingSizePx);
            }

            // Toss-and-turn and interruption counts go in a separate container, also rebuilt on
            // each bind.
            moreMetricsContainer.removeAllViews();
            metricView = createMetricView(sleepActivity.GetMetricSummary("toss_and_turn"));
            moreMetricsContainer.addView(metricView);
            metricView = createMetricView(sleepActivity.GetMetricSummary("interruption"));
            moreMetricsContainer.addView(metricView);
            
            dataReady = true;
        }
    }

    /**
     * Scrolls the stage row back to its left edge. The null check allows a layout without this
     * scroller.
     */
    private void resetStageScroll() {
        HorizontalScrollView scroller = (HorizontalScrollView)getView().findViewById(R.id.sleep_stage_scrollview);
        if (scroller != null) {
            scroller.scrollTo(0, 0);
        }
    }


    /**
     * Sets the title and arrow states from selectedDate, selectedIndex and joinedDate. Arrows
     * carry their target day in the view tag, and the click listeners read that tag when they need
     * to load another day.
     */
    private void updateNavigation() {

        if (sleepActivities.size() > 0) {
            // "n of total" shows only with more than one record; selectedIndex 1 of 3 records
            // formats with 2 and 3.
            if (sleepActivities.size() > 1) {
                String format = getResources().getString(R.string.sleep_index_of_total);
                String countTitle = String.format(format, selectedIndex + 1, sleepActivities.size());
                titleCountView.setText(countTitle);
            } else {
                titleCountView.setText("");
            }
            // The day title is built from the selected record's start, in seconds, relative to
            // selectedDate.
            Date sleepStart = new Date(sleepActivities.get(selectedIndex).start_time.timestamp * 1000L);
            String dayTitle = DateUtils.formatDayWithSuffix(sleepStart, selectedDate, getResources().getString(R.string.sleep_night));
            titleDayView.setText(" " + dayTitle);
        } else {
            titleCountView.setText("");
            titleDayView.setText(DateFormat.format("EEEE", selectedDate));
        }

        // For example, 5 March gives " 5 MAR" in an English locale.
        titleDayMonthView.setText(DateFormat.format(" d MMM", selectedDate).toString().toUpperCase());

        if (joinedDate == null) {
            Logger.error(TAG, "setNavigationViews was called but user joined date is null");
        }

        // When the selected day is after the join day, the left arrow is live and tagged with the
        // last hour of the previous day. On the join day it is live only to step back within the
        // list.
        if (joinedDate != null && DateUtils.isAfterDay(selectedDate, joinedDate)) {
            leftArrowButton.setClickable(true);
            leftArrowButton.setTag(DateUtils.getPreviousDayLastHour(selectedDate));
            leftArrowButton.setImageResource(R.drawable.navigation_arrowleft_selector);
        } else {
            if (selectedIndex > 0) {
                leftArrowButton.setClickable(true);
                leftArrowButton.setImageResource(R.drawable.navigation_arrowleft_selector);
            } else {
                leftArrowButton.setClickable(false);
                leftArrowButton.setTag(null);
                leftArrowButton.setImageResource(R.drawable.navigation_arrowleft_light);
            }
        }

        // On today the right arrow can only step forward within the list. On any earlier day it is
        // live and tagged with the next day.
        if (DateUtils.isToday(selectedDate)) {
            if (selectedIndex < (sleepActivities.size() - 1)) {
                rightArrowButton.setImageResource(R.drawable.navigation_arrowright_selector);
                rightArrowButton.setClickable(true);
            } else {
                rightArrowButton.setImageResource(R.drawable.navigation_arrowright_light);
                rightArrowButton.setClickable(false);
                rightArrowButton.setTag(null);
            }
        } else {
            rightArrowButton.setImageResource(R.drawable.navigation_arrowright_selector);
            rightArrowButton.setClickable(true);
            rightArrowButton.setTag(DateUtils.getNextDay(selectedDate));
        }

    }

    // navigate one day into the past
    private View.OnClickListener previousDayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Pulls an out-of-range index back to the last record before stepping.
            if (selectedIndex > 0 && selectedIndex >= sleepActivities.size()) {
                Logger.error(TAG, "The index into the sleep activity array is greater then the array length, resetting to the last item");
                selectedIndex = sleepActivities.size() - 1;
            }

            if (selectedIndex > 0) {
                selectedIndex--;
                bindSleepView();
                updateNavigation();

            } else {
                // The tag comes from updateNavigation. The arrow is unclickable when no tag was
                // set, which keeps a null date from loading.
                selectedDate = (Date)view.getTag();
                loadSleepData(selectedDate, true, -1, -1, true);
            }
        }
    };

    // navigate one day into the future
    private View.OnClickListener nextDayListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A negative index is raised to 0 before the comparison below.
            if (selectedIndex < 0) {
                Logger.error(TAG, "The index into the sleep activity array is less then 0, resetting to 0");
                selectedIndex = 0;
            }

            if (selectedIndex < (sleepActivities.size() - 1)) {
                selectedIndex++;
                bindSleepView();
                updateNavigation();

            } else {
                selectedDate = (Date)view.getTag();
                loadSleepData(selectedDate, true, -1, -1, false);
            }
        }
    };

    /**
     * Compares the picked date at midnight with the join day at midnight. An earlier date shows an
     * alert; any other loads that day and selects its last record.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            if (!dateSetHandled) {
                // handle only the first date set callback after the picker was opened
                dateSetHandled = true;

                // Starts from now and overwrites every field down to milliseconds. DatePicker
                // months are zero-based, like Calendar.MONTH.
                Calendar selectedCal = Calendar.getInstance();
                selectedCal.set(Calendar.YEAR, year);
                selectedCal.set(Calendar.MONTH, month);
                selectedCal.set(Calendar.DAY_OF_MONTH, day);
                selectedCal.set(Calendar.HOUR_OF_DAY, 0);
                selectedCal.set(Calendar.MINUTE, 0);
                selectedCal.set(Calendar.SECOND, 0);
                selectedCal.set(Calendar.MILLISECOND, 0);

                // This holds midnight of the join day, so any date on the join
                // day is accepted. Until the join date is loaded, no date counts as before it.
                Calendar joinedCal = Calendar.getInstance();
                joinedCal.setTime(joinedDate != null ? joinedDate : new Date(0));
                joinedCal.set(Calendar.HOUR_OF_DAY, 0);
                joinedCal.set(Calendar.MINUTE, 0);
                joinedCal.set(Calendar.SECOND, 0);
                joinedCal.set(Calendar.MILLISECOND, 0);

                if (selectedCal.getTime().before(joinedCal.getTime())) {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
                    dlgBuilder.setTitle(R.string.habit_no_data)
                            .setMessage(R.string.habit_date_precedes);
                    AlertDialog alertDialog = dlgBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();

                } else {
                    selectedDate = selectedCal.getTime();
                    loadSleepData(selectedDate, true, -1, -1, true);
                }
            }
        }
    };

    // creates the date picker dialog, limited to the range from the join date to today
    private DatePickerDialog createDatePicker() {
        Calendar myCalendar = Calendar.getInstance();

        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), dateSetListener,
                myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));

        datePicker.getDatePicker().setMaxDate(new Date().getTime());
        if (joinedDate != null) {
            datePicker.getDatePicker().setMinDate(joinedDate.getTime());
        }

        return datePicker;
    }

    /**
     * Builds one card for a stage or count metric. The colour and titles come from
     * SleepStageMapper by type, and the subtitle shows only for restorative types. The card tap
     * opens the metric modal with the texts built here.
     */
    private View createMetricView(WebActivityContent.MetricSummary metric) {

        Resources resources = getResources();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View metricView = inflater.inflate(R.layout.sleep_metric_details, null);

        int sleepColor = resources.getColor(SleepStageMapper.getSleepColor(metric.type));
        metricView.findViewById(R.id.sleep_metric_colorbar).setBackgroundColor(sleepColor);

        TextView textView = (TextView)metricView.findViewById(R.id.sleep_metric_title);
        textView.setText(SleepStageMapper.getSleepTitle(metric.type));

        textView = (TextView)metricView.findViewById(R.id.sleep_metric_subtitle);
        if (SleepStageMapper.isRestorative(metric.type)) {

            textView.setText(SleepStageMapper.getSleepRefreshTitle(metric.type));
            textView.setTextColor(sleepColor);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Null for count metrics, which hides the key text; the modal then also gets a null title.
        String keyMetricTxt = keyMetricText(metric);
        textView = (TextView)metricView.findViewById(R.id.sleep_keymetric);
        if (keyMetricTxt != null) {
            textView.setTextColor(sleepColor);
            textView.setText(keyMetricTxt);
            textView.setVisibility(View.VISIBLE);

        } else {
            
            textView.setVisibility(View.GONE);
        }

        // Stages show their duration; counts use the singular string for exactly 1 and the plural
        // string otherwise.
        String submetric;
        if (metric.type.equals("rem") || 
                metric.type.equals("deep") || 
                metric.type.equals("light") ||
                metric.type.equals("unknown")) {
            submetric = DateUtils.formatCompactDurationMinutes(metric.durationMin);
        } else {
            if (metric.count == 1) {
                submetric = String.format(getResources().getString(R.string.sleep_metric_time), metric.count);
            } else {
                submetric = String.format(getResources().getString(R.string.sleep_metric_times), metric.count);
            }                            
        }
        
        textView = (TextView)metricView.findViewById(R.id.sleep_submetric);
        textView.setText(submetric);

        // Only the toss_and_turn and interruption cards can show a trend arrow; all others keep it
        // hidden.
        ImageView trendArrow  = (ImageView)metricView.findViewById(R.id.trend_arrow);
        trendArrow.setVisibility(View.GONE);

        if (sleepTrend != null && sleepTrend.content != null && sleepTrend.content.sleep != null) {
            if (metric.type.equals("toss_and_turn") && sleepTrend.content.sleep.toss_and_turn != null) {
                float trendRounder = 10f;
                // The trend is rounded to one decimal before comparing. For example, 2.46 becomes
                // Math.round(24.6) = 25, so 2.5; against a count of 3 the up arrow shows.
                float fltValue = (float)(Math.round(sleepTrend.content.sleep.toss_and_turn * trendRounder) / 10.0);
                if (fltValue < metric.count) {
                    trendArrow.setVisibility(View.VISIBLE);
                    trendArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up_light);
                } else if (fltValue > metric.count) {
                    trendArrow.setVisibility(View.VISIBLE);
                    trendArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down_light);
                }
            }
            if (metric.type.equals("interruption") && sleepTrend.content.sleep.interruptions != null) {
                float trendRounder = 10f;
                float fltValue = (float)(Math.round(sleepTrend.content.sleep.interruptions * trendRounder) / 10.0);
                if (fltValue < metric.count) {
                    trendArrow.setVisibility(View.VISIBLE);
                    trendArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up_light);
                } else if (fltValue > metric.count) {
                    trendArrow.setVisibility(View.VISIBLE);
                    trendArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down_light);
                }
            }
        }

        metricView.setClickable(true);
        metricView.setOnClickListener(new ModalClickListener(keyMetricTxt, submetric, metric.type, metric.count));

        return metricView;
    }

    // Set up click listener for the modal dialogs
    private class ModalClickListener implements View.OnClickListener {

        private String modalTitle;
        private String modalSubtitle;
        private String modalType;
        private int modalValue;

        public ModalClickListener(String title, String subtitle, String type, int value) {
            modalTitle = title;
            modalSubtitle = subtitle;
            modalType = type;
            modalValue = value;
        }

        @Override
        public void onClick(View view) {
            if (dataReady) {
                // The analytics event name is derived from the modal type.
                BasisApp.INSTANCE.analytics.track(SleepStageMapper.getSleepHelpEvent(modalType), new JSONObject());

                SleepMetricDialog dialog = new SleepMetricDialog(getActivity());
                dialog.bind(modalTitle, modalSubtitle, modalType, sleepTrend, modalValue);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        refreshRotationListener();
                    }
                });
                dialog.show();

                // Turns off rotation detection only after show, so a sideways turn while the
                // dialog is up does not launch the landscape view.
                if (autoRotateEnabled && orientationListener != null) {
                    orientationListener.disable();
                }
            }
        }
    }

    /**
     * Both arguments are optional. The day sets selectedDate in onCreate, and the start time in
     * milliseconds selects a record in onResume, but only before anything has been selected.
     */
    public static SleepFragment newInstance(Long dateMillis, Long timestampMillis) {
        SleepFragment fragment = new SleepFragment();

        Bundle args = new Bundle();
        if (dateMillis != null) {
            args.putLong("arg_sleep_day_millis", dateMillis);
        }
        if (timestampMillis != null) {
            args.putLong("arg_sleep_start_millis", timestampMillis);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A request made while another load is running is dropped, not queued. A finished task is
     * replaced by a new one; a cancelled one still reports RUNNING until it ends, so the refresh
     * drops it first.
     */
    private synchronized void loadSleepData(Date date, boolean showActionBarProgress, long targetStart, int targetIndex, boolean selectLast) {
        if (loadTask == null || !loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadTask = new LoadTask(date, showActionBarProgress, targetStart, targetIndex, selectLast);
            loadTask.execute();
        }
    }

    /**
     * Returns text only for stage types, else null. A stage under one percent but with at least
     * one minute shows "<1%", e.g. sleepPercent 0 and durationMin 3.
     */
    private String keyMetricText(WebActivityContent.MetricSummary metric) {

        String keyMetric = null;
        if (metric.type.equals("rem") || 
                metric.type.equals("deep") || 
                metric.type.equals("light") ||
                metric.type.equals("unknown")) {

            // 58% or <1% or 0%
            if (metric.sleepPercent > 0) {
                keyMetric = String.format("%d%%", metric.sleepPercent);
            } else if (metric.durationMin > 0) {
                keyMetric = "<1%";
            } else {
                keyMetric = "0%";
            }
        }
        return keyMetric;
    }


    /**
     * Caches the views and wires the arrows; data is loaded later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sleep_fragment, container, false);

        dateNavigationView = view.findViewById(R.id.sleep_date_navigation);
        titleCountView = (TextView)view.findViewById(R.id.dateSelectorTitleCount);
        titleDayView = (TextView)view.findViewById(R.id.dateSelectorTitleDay);
        titleDayMonthView = (TextView)view.findViewById(R.id.dateSelectorTitleDayMonth);
        leftArrowButton = (ImageButton)view.findViewById(R.id.dateSelectorLeft);
        leftArrowButton.setOnClickListener(previousDayListener);
        rightArrowButton = (ImageButton)view.findViewById(R.id.dateSelectorRight);
        rightArrowButton.setOnClickListener(nextDayListener);
        stageContainer = (ViewGroup)view.findViewById(R.id.sleep_stage_scrollview_layout);
        moreMetricsContainer = (ViewGroup)view.findViewById(R.id.sleep_more_metrics_layout);
        loadingProgressLayout = view.findViewById(R.id.loading_progress_layout);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.sleep_options, menu);
        // Kept so that LoadTask can swap the refresh icon for a spinner.
        refreshItem = menu.findItem(R.id.option_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown ids return false so that other handlers can process the item.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.option_refresh:
                // A cancelled task still reports RUNNING, so it is dropped, as in onPause, for
                // loadSleepData to start the refresh.
                loadTask.cancel(true);
                loadTask = null;
                // Drops the client's cached day, so the reload fetches it again while trying to
                // keep the current record selected.
                BasisApp.INSTANCE.webClient.invalidateDay(selectedDate);
                loadSleepData(selectedDate, true, -1, selectedIndex, true);
                break;

            case R.id.option_jump_to_today:
                // A new Date holds the current time, so the day to load is today.
                selectedDate = new Date();
                // showActionBarProgress false uses the full-screen loading view instead of the
                // action bar spinner.
                loadSleepData(selectedDate, false, -1, -1, true);
                break;

            case R.id.option_select_date:
                // Cleared before showing, so the listener accepts the next date set.
                dateSetHandled = false;
                createDatePicker().show();
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Runs once per attachment and sets up the state for the first load. Options menu calls follow
     * from setHasOptionsMenu.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize one time state
        // -1 marks that nothing was selected yet; onResume tests it to decide whether to use the
        // start-time argument.
        selectedIndex = -1;
        firstLoad = true;
        setHasOptionsMenu(true);
    }

    /**
     * Picks the initial day from the argument, or today, and reads the system auto-rotate setting
     * to decide whether to build the orientation listener now.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedDate = new Date();
        Bundle args = getArguments();
        if (args != null) {
            // -1 is the default when the argument is absent.
            if (args.getLong("arg_sleep_day_millis", -1) != -1) {
                selectedDate.setTime(args.getLong("arg_sleep_day_millis"));
            }
        }

        // check if we have auto rotate turned on
        int rotation = Settings.System.getInt(getActivity().getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
        autoRotateEnabled = (rotation == 1);
        if (autoRotateEnabled) {
            createOrientationListener();
        }
    }

    /**
     * Every resume reloads the current day. An existing selection is kept by index; otherwise the
     * start-time argument is converted from ms to seconds, e.g. 1,700,000,000,123 becomes
     * 1,700,000,000.
     */
    @Override
    public void onResume() {
        super.onResume();

        BasisApp.INSTANCE.analytics.track("VewSleep", new JSONObject());

        int targetIndex = -1;
        long startTimestamp = -1;
        if (selectedIndex != -1) {
            targetIndex = selectedIndex;
        } else {
            Bundle args = getArguments();
            if (args != null) {
                if (args.getLong("arg_sleep_start_millis", -1) != -1) {
                    startTimestamp = args.getLong("arg_sleep_start_millis") / 1000;
                }
            }
        }

        loadSleepData(selectedDate, false, startTimestamp, targetIndex, true);
        // Rechecks the setting, since the user may have changed it while the fragment was paused.
        refreshRotationListener();
    }

    /**
     * Rereads the system setting, creates the listener if rotation has just been turned on, and
     * enables it whenever rotation is on.
     */
    private void refreshRotationListener() {

        boolean rotationEnabled = false;
        int rotation = Settings.System.getInt(getActivity().getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
        if (rotation == 1) {
            rotationEnabled = true;
        }
        if (rotationEnabled != autoRotateEnabled) {
            autoRotateEnabled = rotationEnabled;
            if (autoRotateEnabled && orientationListener == null) {
                createOrientationListener();
            }
        }
        if (autoRotateEnabled && orientationListener != null) {
            orientationListener.enable();
        }
    }

    /**
     * Angles in degrees. Near 0 or 180 counts as upright; after that, an angle inside 70–110 or
     * 260–280 opens the landscape view, e.g. 355 then 90. The listener disables itself after
     * launching, so one turn opens one activity.
     */
    private void createOrientationListener() {
        orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ignore unknown (negative) and exactly zero orientations
                if (orientation > 0) {
                    // remember that the device was held upright before it is turned sideways
                    if (orientation > 340 || orientation < 20 || (orientation > 170 && orientation < 190)) {
                        wasUpright = true;
                    }
                    if (dataReady && wasUpright) {
                        if ((orientation > 70 && orientation < 110) || (orientation > 260 && orientation < 280)) {
                            BasisApp.INSTANCE.analytics.track("RotateSleepLandscape", new JSONObject());
                            Intent intent = new Intent(getActivity(), SleepLandscapeActivity.class);
                            intent.putExtra("sleepActivityIndex", selectedIndex);
                            intent.putExtra("sleepSelectedDay", selectedDate.getTime());
                            startActivity(intent);
                            orientationListener.disable();
                        }
                    }
                }
            }
        };

    }

    /**
     * Cancels a running load and clears the handle so that onResume can start afresh, and clears
     * wasUpright so that coming back already sideways does not launch the landscape view.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
            loadTask = null;
            clearActionView();
        }

        wasUpright = false;
        if (autoRotateEnabled && orientationListener != null) {
            orientationListener.disable();
        }
    }


}
