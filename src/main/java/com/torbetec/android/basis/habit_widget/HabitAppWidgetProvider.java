/*
 * Draws and refreshes home-screen widgets that each show one habit from today's daily summary.
 * updateWidgetViews is the shared renderer, called by HabitAppWidgetConfigure when a habit is
 * picked and by SummaryUpdateTask on refresh. onReceive acts on two custom broadcasts, but only
 * when some widget id has a saved template name. The update action fetches the summary in the
 * background and reschedules itself just after the next midnight, and the logged-out action
 * switches every widget to a login layout. onDeleted clears each removed widget's saved strings
 * and cancels the refresh alarm once no configured widget remains.
 */
package com.torbetec.android.basis.habit_widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.torbetec.android.basis.LoginActivity;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.util.HabitResources;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.web.data.WebDailySummary;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class HabitAppWidgetProvider extends AppWidgetProvider {

    /**
     * Fills the passed RemoteViews from one habit and pushes it to a single widget. Nothing is
     * reset first, so the caller's views keep whatever was set earlier except the fields written
     * here. habit.template_name and habit.result must be non-null, since equals is called on both.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager,
                                         int appWidgetId, WebDailySummary.HabitSummary habit,
                                         RemoteViews views) {

        String templateName = habit.template_name;

        // Add widget pending intent to launch application
        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity receives the template name and a time in milliseconds; the flag clears
        // activities above an existing MainActivity in the task.
        startIntent.putExtra("com.torbetec.android.basis.intent.habit_template_name", templateName);

        // For sleep habits, go to midnight and step back one hour so that
        // yesterday's date is used.
        Calendar date = Calendar.getInstance();
        // Setting the hour to 0 keeps minutes and seconds, then one hour is subtracted. Example:
        // 14:30:10 on a given day becomes 00:30:10 that day, then 23:30:10 the day before.
        if (habit.template_name.equals("consistent_bedtime") ||
                habit.template_name.equals("more_night_sleep") ) {
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.add(Calendar.HOUR_OF_DAY, -1);
        }
        startIntent.putExtra("com.torbetec.android.basis.intent.date_millis", date.getTimeInMillis());

        // The widget id is the request code, so each widget gets its own PendingIntent; with a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extras of another widget's click
        // intent, because extras do not distinguish PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId,
                startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        views.setViewVisibility(R.id.habit_basis_icon, View.GONE);
        views.setViewVisibility(R.id.widget_loading, View.GONE);
        views.setViewVisibility(R.id.widget_content_layout, View.VISIBLE);

        // Show widget icon
        views.setImageViewResource(R.id.habit_icon, HabitResources.getWidgetIcon(templateName));

        // Show widget title
        views.setTextViewText(R.id.habit_title,
                context.getString(HabitResources.getTitleRes(templateName)));

        // Show text goal value
        int goalRequirementResourceId = HabitResources.getGoalFormatRes(templateName);
        String goalText = String.format(context.getString(goalRequirementResourceId),
                habit.getGoalValueToDisplay());
        // Set as styled text, so markup in the formatted goal string is rendered rather than
        // shown.
        views.setTextViewText(R.id.habit_goal_text, Html.fromHtml(goalText));

        // Show value preface
        int valuePrefaceResourceId = HabitResources.getScorePrefaceRes(templateName);
        views.setTextViewText(R.id.score_preface, context.getString(valuePrefaceResourceId));

        // Show actual score
        if (habit.actual_value == null) {
            // No actual value yet: a per-template placeholder from HabitResources replaces the
            // score.
            views.setTextViewText(R.id.today_score, HabitResources.getNoValueText(templateName));
        } else {
            views.setTextViewText(R.id.today_score, habit.getActualValueToDisplay());
        }

        // Show progress
        boolean achieved = habit.result.equals("win");
        if (achieved) {
            views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_progress_success, View.VISIBLE);
            views.setProgressBar(R.id.widget_progress_success, 100, 100, false);
        } else {
            views.setViewVisibility(R.id.widget_progress_success, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_progress, View.VISIBLE);
            // progress_bar is used as a value on a 0 to 100 scale; without an actual value the bar
            // shows 0.
            if (habit.actual_value != null) {
                views.setProgressBar(R.id.widget_progress, 100, habit.progress_bar, false);
            } else {
                views.setProgressBar(R.id.widget_progress, 100, 0, false);
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Deleted ids' saved strings are cleared first, so the scan below over ids still
        // registered for this provider counts only widgets that still hold a template name.
        for (int appWidgetId: appWidgetIds) {
            HabitAppWidgetConfigure.clearPrefs(context, appWidgetId);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                HabitAppWidgetProvider.class.getName()));

        // Only stop update alarm if no instances of HabitAppWidgetProvider exist in the prefs
        boolean widgetsExist = false;
        for (int appWidgetId: appWidgetIds) {
            if (HabitAppWidgetConfigure.getPrefName(context, appWidgetId) != null) {
                widgetsExist = true;
                break;
            }
        }
        if (!widgetsExist) {
            // Stop the alarmManager from updating
            Intent updateIntent = new Intent(context, HabitAppWidgetProvider.class);
            updateIntent.setAction("com.torbetec.action.APPWIDGET_UPDATE");
            // Rebuilt with the same component, action and request code 0 as the scheduling code,
            // so it matches the scheduled PendingIntent and cancel removes that alarm.
            PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0, updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingUpdateIntent);
        }

        BasisApp.INSTANCE.analytics.track("SysWidgetRemove", new JSONObject());
    }


    /**
     * Fetches today's summary off the main thread and redraws every widget of this provider in
     * onPostExecute on the main thread.
     */
    private class SummaryUpdateTask extends AsyncTask<Void, Void, WebDailySummary> {

        private Context context;

        SummaryUpdateTask(Context context) {
            super();
            this.context = context;
        }

        /**
         * Returns null when the fetch throws IOException, after logging the message; updateWidgets
         * treats null as an error.
         */
        protected WebDailySummary fetchSummary(Void... params) {
            WebDailySummary summary = null;
            try {
                summary = BasisApp.INSTANCE.webClient.getSession(0, null).getDailySummary(new Date());
            } catch (IOException e) {
                Logger.debug("HabitAppWidgetProvider", e.getMessage());
            }
            return summary;
        }

        @Override
        protected WebDailySummary doInBackground(Void... params) {
            return fetchSummary(params);
        }

        @Override
        protected void onPostExecute(WebDailySummary summary) {
            updateWidgets(summary);
        }

        protected void updateWidgets(WebDailySummary summary) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context.getPackageName(), HabitAppWidgetProvider.class.getName());
            // One RemoteViews instance is shared by every widget in the loops below, so each
            // branch must set every field it relies on.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.habit_appwidget_layout);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            if (appWidgetIds == null) {
                return;
            }

            // With no summary only the title is set to "Error"; partiallyUpdateAppWidget merges
            // that into each widget and keeps its other content.
            if (summary == null) {
                views.setTextViewText(R.id.habit_title, "Error");
                for (int appWidgetId: appWidgetIds) {
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                }
                return;
            }

            for (int appWidgetId: appWidgetIds) {
                boolean noHabitInSummary = true;
                // A widget without a saved name gets null here, matches no habit and takes the
                // paused branch.
                String habitTemplateName = HabitAppWidgetConfigure.getPrefName(context, appWidgetId);

                // Update this instance of HabitAppWidget
                for (int i = 0; i < summary.habits.size(); i++) {
                    WebDailySummary.HabitSummary habit = summary.habits.get(i);
                    // If several habits share the template name, each is rendered in turn and the
                    // last one is what the widget shows.
                    if (habit.template_name.equals(habitTemplateName)) {
                        HabitAppWidgetProvider.updateWidgetViews(context, appWidgetManager, appWidgetId, habit, views);
                        noHabitInSummary = false;
                    }
                }

                // If there is no corresponding habit in summary (i.e. this is paused),
                // just show the text, but no score or progress bar.
                if (noHabitInSummary) {
                    // Set the click intent and content views too, so none is left from a widget
                    // drawn before with the shared views
                    Intent startIntent = new Intent(context, MainActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startIntent.putExtra("com.torbetec.android.basis.intent.habit_template_name", habitTemplateName);
                    views.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(context, appWidgetId,
                            startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    views.setViewVisibility(R.id.habit_basis_icon, View.GONE);
                    views.setViewVisibility(R.id.widget_loading, View.GONE);
                    views.setViewVisibility(R.id.widget_content_layout, View.VISIBLE);

                    // Show widget icon
                    views.setImageViewResource(R.id.habit_icon, HabitResources.getWidgetIcon(habitTemplateName));

                    // Show widget title
                    views.setTextViewText(R.id.habit_title, HabitAppWidgetConfigure.getPrefTitle(context, appWidgetId));

                    // Show status text
                    views.setTextViewText(R.id.habit_goal_text, HabitAppWidgetConfigure.getPrefStatus(context, appWidgetId));

                    // Show value preface
                    views.setTextViewText(R.id.score_preface, HabitAppWidgetConfigure.getPrefPreface(context, appWidgetId));

                    // Show paused actual score
                    views.setTextViewText(R.id.today_score, context.getResources().getString(R.string.paused));

                    // Hide progress views
                    views.setViewVisibility(R.id.widget_progress, View.INVISIBLE);
                    // Both progress bars are hidden, so neither keeps a state drawn for a previous
                    // widget.
                    views.setViewVisibility(R.id.widget_progress_success, View.INVISIBLE);

                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks before the custom actions below are checked.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                HabitAppWidgetProvider.class.getName()));

        // Only proceed if we have widgets
        boolean widgetsExist = false;
        for (int appWidgetId: appWidgetIds) {
            if (HabitAppWidgetConfigure.getPrefName(context, appWidgetId) != null) {
                widgetsExist = true;
                break;
            }
        }
        // No configured widget: neither custom action is handled, so the refresh alarm is not
        // rescheduled and the update chain ends.
        if (!widgetsExist) {
            return;
        }

        // Each refresh both redraws the widgets and schedules the next one, chaining a refresh
        // after every midnight.
        if (intent.getAction().equals("com.torbetec.action.APPWIDGET_UPDATE")) {
            // Get widget info and update widgets
            new SummaryUpdateTask(context).execute();

            // Set up widget to automatically update each day
            Intent updateIntent = new Intent(context, HabitAppWidgetProvider.class);
            updateIntent.setAction("com.torbetec.action.APPWIDGET_UPDATE");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            // Same midnight computation as HabitAppWidgetConfigure: HOUR_OF_DAY 24 rolls to 00 of
            // the next day, seconds keep their current value and one second is added, so a
            // broadcast at 00:00:08 schedules 00:00:09 the next day.
            calendar.set(Calendar.HOUR_OF_DAY, 24);
            calendar.set(Calendar.MINUTE, 0);
            calendar.add(Calendar.SECOND, 1);
            // The matching PendingIntent means this replaces the pending alarm instead of adding
            // another.
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        }

        if (intent.getAction().equals("com.torbetec.action.APPWIDGET_USER_LOGGED_OUT")) {
            // One logged-out RemoteViews is reused; each pass sets its click intent before
            // updating, so every widget gets its own login intent, keyed by its id as request
            // code.
            RemoteViews loginViews = new RemoteViews(context.getPackageName(),
                    R.layout.habit_appwidget_logged_out_layout);

            // For each widget id
            for (int appWidgetId: appWidgetIds) {
                // Add widget pending intent to launch login
                Intent startIntent = new Intent(context, LoginActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId,
                        startIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                loginViews.setOnClickPendingIntent(R.id.widget_logged_out_layout, pendingIntent);

                // Render views to widget
                appWidgetManager.updateAppWidget(appWidgetId, loginViews);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Only records analytics; widget content comes from HabitAppWidgetConfigure and the update
        // broadcast, not from this callback.
        BasisApp.INSTANCE.analytics.track("SysWidgetAdd", new JSONObject());
    }
}
