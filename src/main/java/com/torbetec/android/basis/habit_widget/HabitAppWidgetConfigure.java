/*
 * Lets the user choose which habit a newly placed home-screen widget shows. When login credentials
 * or a valid token are missing, it only offers a dialog that leads to LoginActivity. Otherwise it
 * loads today's daily summary in a background task and lists its habits. Tapping a row renders the
 * widget through HabitAppWidgetProvider.updateWidgetViews, saves per-widget display strings,
 * schedules a refresh broadcast just after the next midnight, and returns RESULT_OK with the id.
 * The static preference accessors are how HabitAppWidgetProvider later reads and clears that
 * per-widget state.
 */
package com.torbetec.android.basis.habit_widget;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.torbetec.android.basis.LoginActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.util.HabitResources;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.web.data.WebDailySummary;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class HabitAppWidgetConfigure extends ListActivity {

    /**
     * Written by SummaryLoadTask on its background thread and read on the main thread once the
     * list is built; stays null if the fetch fails, in which case there are no list rows to click.
     */
    protected WebDailySummary dailySummary;
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent's extra; onCreate
     * finishes the activity if it is still invalid.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;


    /**
     * Removes all four per-widget keys written by savePrefs; afterwards getPrefName returns null
     * for this id, which is how HabitAppWidgetProvider treats the widget as unconfigured.
     */
    protected static void clearPrefs(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("com.torbetec.android.basis.habit_widget.HabitAppWidgetConfigure", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("prefix_name_" + appWidgetId);
        prefsEditor.remove("prefix_title_" + appWidgetId);
        prefsEditor.remove("prefix_preface_" + appWidgetId);
        prefsEditor.remove("prefix_status_" + appWidgetId);
        prefsEditor.commit();
    }

    /**
     * Stores four strings per widget id so the provider can still draw a habit that is absent from
     * a later summary: the template name, plus the title, score preface and goal status text
     * resolved from HabitResources for that template.
     */
    private static void savePrefs(Context context, int appWidgetId, WebDailySummary.HabitSummary habit) {
        SharedPreferences prefs = context.getSharedPreferences("com.torbetec.android.basis.habit_widget.HabitAppWidgetConfigure", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Save template type
        prefsEditor.putString("prefix_name_" + appWidgetId, habit.template_name);

        // Save habit title
        int habitTitleResourceId = HabitResources.getTitleRes(habit.template_name);
        prefsEditor.putString("prefix_title_" + appWidgetId, context.getString(habitTitleResourceId));

        // Save habit preface
        int habitValuePrefaceResourceId = HabitResources.getScorePrefaceRes(habit.template_name);
        prefsEditor.putString("prefix_preface_" + appWidgetId, context.getString(habitValuePrefaceResourceId));

        // Save status text
        int goalRequirementResourceId = HabitResources.getGoalFormatRes(habit.template_name);
        // The goal format string receives the habit's goal value; Html.fromHtml(...).toString()
        // then drops any markup, so the stored status is plain text, unlike the live widget path,
        // which sets the styled result directly.
        String status = String.format(context.getString(goalRequirementResourceId), habit.getGoalValueToDisplay());
        prefsEditor.putString("prefix_status_" + appWidgetId, Html.fromHtml(status).toString());

        prefsEditor.commit();
    }


    /**
     * Returns null for an id that was never configured or has been cleared; the provider relies on
     * a non-null result to decide whether any configured widget still exists.
     */
    protected static String getPrefName(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("com.torbetec.android.basis.habit_widget.HabitAppWidgetConfigure", Context.MODE_PRIVATE);
        return prefs.getString("prefix_name_" + appWidgetId, null);
    }

    /**
     * Each of these getters returns the string savePrefs stored for the id, or null when none is
     * stored.
     */
    protected static String getPrefStatus(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("com.torbetec.android.basis.habit_widget.HabitAppWidgetConfigure", Context.MODE_PRIVATE);
        return prefs.getString("prefix_status_" + appWidgetId, null);
    }

    protected static String getPrefTitle(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("com.torbetec.android.basis.habit_widget.HabitAppWidgetConfigure", Context.MODE_PRIVATE);
        return prefs.getString("prefix_title_" + appWidgetId, null);
    }

    protected static String getPrefPreface(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("com.torbetec.android.basis.habit_widget.HabitAppWidgetConfigure", Context.MODE_PRIVATE);
        return prefs.getString("prefix_preface_" + appWidgetId, null);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Make sure the user is logged in
        if (!BasisApp.INSTANCE.session.hasLoginCredentials() || !BasisApp.INSTANCE.webClient.hasValidToken()) {

            // Create the confirm dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not logged in: only the dialog is shown, no summary is loaded and no result is set,
            // so whenever the activity finishes the host gets the default canceled result and
            // drops the widget.
            builder.setMessage(getResources().getString(R.string.add_widget_start_login));
            builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Sends the user to log in and closes this activity; the widget is not placed,
                    // so configuration has to start again after login.
                    Intent i = new Intent(HabitAppWidgetConfigure.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                }
            });

            // Setup cancel button so dialog also has a negative button
            builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    finish();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            // Initialize activity and views
            ActionBar actionBar = getActionBar();
            View actionBarView = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
            ((TextView)actionBarView.findViewById(R.id.action_bar_title)).setText(R.string.habit_activity_title);
            actionBar.setCustomView(actionBarView);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(getResources().getDrawable(R.drawable.actionbar_back_heart_icon));

            getListView().setBackgroundColor(getResources().getColor(R.color.main_background));

            // Set the result to CANCELED.  This will cause the widget host to cancel
            // out of the widget placement if the user presses the back button.
            setResult(RESULT_CANCELED);

            // Fetch today's summary data
            new SummaryLoadTask(this).execute();

            // Find the widget id from the intent.
            Intent intent = getIntent();
            // Extras may be absent; appWidgetId then keeps its invalid default and the check below
            // finishes the activity.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // If they gave us an intent without the widget id, just bail.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }

        }

    }

    /**
     * position indexes dailySummary.habits directly. This works because the adapter was filled
     * from that list in the same order.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // A fresh RemoteViews built from the widget layout; updateWidgetViews fills every content
        // field and pushes it to this widget id.
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        final RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.habit_appwidget_layout);

        // Show the selected habit in the widget and store it locally
        WebDailySummary.HabitSummary habit = dailySummary.habits.get(position);
        // Draws the widget immediately from the already-loaded summary, then stores the strings
        // the provider needs for later refreshes, keyed by the same id.
        HabitAppWidgetProvider.updateWidgetViews(this, appWidgetManager, appWidgetId, habit, views);
        savePrefs(this, appWidgetId, habit);

        // Set up so widget automatically refresh
        Intent intent = new Intent(this, HabitAppWidgetProvider.class);
        intent.setAction("com.torbetec.action.APPWIDGET_UPDATE");
        // Same component, action and request code 0 as in HabitAppWidgetProvider, so every widget
        // shares one PendingIntent, and AlarmManager.set replaces any alarm already scheduled with
        // it, leaving one daily refresh however many widgets are placed.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY 24 rolls over to 00 of the next day on the lenient calendar; seconds and
        // milliseconds keep their current values and one second is added. Example: at 15:42:07
        // this gives 00:00:07 tomorrow, then 00:00:08.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.SECOND, 1);
        // RTC does not wake the device, so the broadcast arrives at or after that time, when the
        // device is next awake.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Renders one row per habit with its config icon and resolved title; rows are reused through
     * the view argument when the list passes one back.
     */
    private class HabitListAdapter extends ArrayAdapter<WebDailySummary.HabitSummary> {


        public HabitListAdapter(Context context, int textViewResourceId) {
            // The resource id only satisfies the ArrayAdapter constructor; getView inflates its
            // own row layout and never uses the adapter's default text view.
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            WebDailySummary.HabitSummary habit = getItem(position);

            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.habit_appwidget_configure_listitem, parent, false);
            }

            // Show widget icon
            ImageView iconView = (ImageView)view.findViewById(R.id.habit_icon);
            iconView.setImageResource(HabitResources.getWidgetConfigIcon(habit.template_name));

            // Show widget title
            TextView titleView = (TextView)view.findViewById(R.id.habit_name);
            titleView.setText(HabitAppWidgetConfigure.this.getString(HabitResources.getTitleRes(habit.template_name)));

            return view;
        }
    }

    /**
     * Loads today's summary off the main thread into dailySummary. The context must be the
     * activity, because it hosts the ProgressDialog.
     */
    private class SummaryLoadTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private ProgressDialog progressDialog;

        SummaryLoadTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground; touching outside cancels the dialog,
            // which hides it but does not stop the fetch.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(getResources().getString(R.string.loading_details_progress));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
        }

        /**
         * On IOException the message is logged and dailySummary keeps its earlier value, null on
         * the first load, which onSummaryLoaded treats as a failure. The Void result is always
         * null and carries nothing.
         */
        protected Void fetchSummary(Void... params) {
            try {
                HabitAppWidgetConfigure.this.dailySummary = BasisApp.INSTANCE.webClient.getSession(0, null).getDailySummary(new Date());
            } catch (IOException e) {
                Logger.debug("HabitAppWidgetConfigure", e.getMessage());
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchSummary(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onSummaryLoaded(result);
        }

        protected void onSummaryLoaded(Void result) {
            progressDialog.cancel();
            if (HabitAppWidgetConfigure.this.dailySummary != null) {
                HabitListAdapter listAdapter = new HabitListAdapter(HabitAppWidgetConfigure.this, R.layout.habit_appwidget_configure_listitem);
                for (int i = 0; i < HabitAppWidgetConfigure.this.dailySummary.habits.size(); i++) {
                    listAdapter.add(HabitAppWidgetConfigure.this.dailySummary.habits.get(i));
                }
                HabitAppWidgetConfigure.this.setListAdapter(listAdapter);
            } else {
                // The error dialog has no buttons; the activity stays open with an empty list and
                // RESULT_CANCELED until the user backs out.
                AlertDialog.Builder dialog = new AlertDialog.Builder(HabitAppWidgetConfigure.this);
                dialog.setTitle(R.string.error_sorry);
                dialog.setMessage(R.string.error_maybe);
                dialog.create().show();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            // The up button finishes just like back, leaving the canceled result in place.
            case android.R.id.home: // Handle app up to just finish the activity.
                finish();
                break;

            default:
                retVal = false;
                break;
        }

        return retVal;
    }
}
