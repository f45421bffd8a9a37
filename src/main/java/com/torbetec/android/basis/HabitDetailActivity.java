/*
 * Shows one habit template's details, loads it off the UI thread and lets the user add it with a
 * chosen daily goal, or resume it if it is paused. onCreate and onRetry pass the "template_name"
 * extra to LoadHabitTask, which fetches the template's goal options and the user's habit, falling
 * back to the template's default habit. Picking a goal goes through DailyTargetActivity:
 * openGoalPicker sends formatted option strings and a preselected index, and onActivityResult maps
 * the returned index back into goalOptions, stores it as the pending goal and starts
 * SaveHabitTask. The save adds or unpauses the habit, sets its goal and on success returns to
 * MainActivity.
 */
package com.torbetec.android.basis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.HabitResources;
import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.android.basis.web.data.WebHabit;
import com.torbetec.android.basis.web.data.WebHabitScore;
import com.torbetec.android.basis.web.data.WebHabitTemplate;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

//
// Screen for display explore detail of a habit.
//
public class HabitDetailActivity extends BaseActivity {

    private WebHabit habit; // the habit / habit template being viewed

    private LoadHabitTask loadTask;
    /**
     * Set when onPause cancels a running load, so that onResume starts it again through onRetry.
     */
    private boolean loadCancelled;
    private SaveHabitTask saveTask;

    /**
     * Filled by LoadHabitTask; index i here matches option string i sent to DailyTargetActivity
     * and the index it sends back.
     */
    private WebHabitScore[] goalOptions; // goal values
    /**
     * Current goal formatted for display when the habit loads, passed on to DailyTargetActivity as
     * "default_goal_value".
     */
    private String defaultGoalValue;

    private TextView currentGoalView;
    private TextView currentGoalUnitView;

    //
    // Show the view and initialize data
    //
    private void showHabit(WebHabit h) {
        // A null habit means the load failed; the two states are handled in turn and no layout is
        // set, so the habit field keeps its previous value.
        if (h == null) {
            handleState(STATE_LOGIN_FAILED);

            handleState(STATE_SYNC_ERROR);

            return;
        }

        habit = h;

        // The layout is only inflated on success, so every view looked up below exists only after
        // this call.
        setContentView(R.layout.habit_detail_activity);

        currentGoalView = (TextView) findViewById(R.id.current_goal);
        currentGoalUnitView = (TextView) findViewById(R.id.current_goal_unit);
        // habit is assigned first because showGoal reads habit.goal_units.
        showGoal(habit.goal.current);

        Button addResume = (Button) findViewById(R.id.add_habit_button);
        View editGoal = findViewById(R.id.edit_goal_button);
        // A non-null paused value means the habit already exists but is paused: the button resumes
        // it and goal editing is hidden.
        if (habit.paused != null) {

            addResume.setText(R.string.explore_habit_resume);
            editGoal.setVisibility(View.GONE);
        } else {

            addResume.setText(R.string.explore_habit_add);
            editGoal.setVisibility(View.VISIBLE);
        }

        TextView title = (TextView) findViewById(R.id.habit_detail_title);
        title.setText(h.copy.title);

        TextView shortDetail = (TextView) findViewById(R.id.habit_detail_short_description);
        shortDetail.setText(h.copy.short_desc);

        TextView longDetail = (TextView) findViewById(R.id.habit_detail_long_description);
        longDetail.setText(h.copy.long_desc);

        ImageView badge = (ImageView) findViewById(R.id.habit_explore_icon);
        badge.setImageResource(HabitResources.getExploreDetailsBadge(h.template_name));

        // The service state is reported only after the whole content view is built.
        handleState(STATE_HAS_SERVICE);

        return;
    }

    //
    // Show the goal with proper formatting
    //
    private void showGoal(WebHabitScore goal) {
        // For "timedelta" the goal is a number of minutes; its formatted text is split on spaces
        // and the tokens are appended without the spaces, even-numbered tokens in the large unit
        // style and odd ones in the small. For a text such as "1 h 30 m" the tokens 1, h, 30, m
        // alternate large, small, large, small.
        if (habit.goal_units.equals("timedelta")) {
            currentGoalUnitView.setVisibility(View.INVISIBLE);

            long goalValue = Long.parseLong(goal.toString());
            String format = DateUtils.formatDurationMinutes(goalValue);

            SpannableStringBuilder ssb = new SpannableStringBuilder();

            String[] tokens = format.split(" ");
            int start = 0;
            for (int i=0; i < tokens.length; i++) {
                ssb.append(tokens[i]);
                if (i % 2 == 0) {
                    ssb.setSpan(
                            new TextAppearanceSpan(this, R.style.Theme_Basis_Unit_Large),
                            start,
                            ssb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ssb.setSpan(
                            new TextAppearanceSpan(this, R.style.Theme_Basis_Unit_Small),
                            start,
                            ssb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Moving start to the end of the text makes each span cover exactly the token just
                // appended.
                start = ssb.length();
            }

            //
            // a spannable text view holds this value
            //
            currentGoalView.setText(ssb, TextView.BufferType.SPANNABLE);

        } else if (habit.goal_units.equals("time")) {
            // A "time" goal is shown as its own text with the unit view hidden; any other unit
            // name is shown in the unit view.
            currentGoalView.setText(goal.toString());
            currentGoalUnitView.setVisibility(View.INVISIBLE);

        } else {
            currentGoalView.setText(goal.toString());
            currentGoalUnitView.setText(habit.goal_units);
        }
    }

    //
    // Start a thread to load the data
    //
    private synchronized void loadHabit(String templateName) {

        // Together with synchronized, the null check keeps a second load from starting while one
        // is pending; loadTask is cleared in showLoadedHabit or onCancelled.
        if (loadTask == null) {
            loadTask = new LoadHabitTask();
            loadTask.execute(templateName);
        }
    }

    //
    // Open the daily target screen to edit the goal
    //
    private void openGoalPicker() {

        //
        // Prepare the option strings
        //
        int selected = 0;
        // When nothing matches, index 0 stays preselected. A pending goal, when present, decides
        // the preselected index instead of the current one; matching uses compareTo equal to zero.
        String[] options = new String[goalOptions.length];
        for (int i = 0; i < goalOptions.length; i++) {

            if (habit.goal_units.equals("timedelta")) {
                // Timedelta options must parse as whole minutes here, or parseInt throws.
                int value = Integer.parseInt(goalOptions[i].toString());
                options[i] = DateUtils.formatDurationMinutes(value);
            } else {
                options[i] = goalOptions[i].toString();
            }

            if (habit.goal.pending == null) {
                if (habit.goal.current != null &&
                        habit.goal.current.compareTo(goalOptions[i]) == 0)

                    selected = i;
            } else {
                if (habit.goal.pending.compareTo(goalOptions[i]) == 0)
                    selected = i;
            }
        }
        JSONObject json = new JSONObject();
        BasisApp.INSTANCE.analytics.track("HdtAdd", json);

        Intent intent = new Intent(this, DailyTargetActivity.class);
        intent.putExtra("target_values", options);
        intent.putExtra("selected_index", selected);
        intent.putExtra("template_name", habit.template_name);
        intent.putExtra("default_goal_value", defaultGoalValue);
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(intent, 0);
    }

    //
    // Called when the user interrupts the save
    //
    private void cancelSave() {
        if (saveTask != null) {
            // Cancelling with interruption means onPostExecute does not run, so neither navigation
            // nor the error toast follows.
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    //
    // Reload the habit
    //
    @Override
    protected void onRetry() {
        Intent intent = getIntent();
        String templateName = intent.getStringExtra("template_name");
        loadHabit(templateName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // -1 means the result carried no choice; any other value indexes goalOptions, which
            // produced the option list.
            int index = data.getIntExtra("new_target_value", -1);
            if (index != -1) {
                habit.goal.pending = goalOptions[index];

                // A save is started only when none is running; otherwise the pending goal is
                // updated but no second save begins.
                if (saveTask == null || !saveTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    saveTask = new SaveHabitTask();
                    saveTask.execute();
                }

                JSONObject json = new JSONObject();
                BasisApp.INSTANCE.analytics.track("HdtSave", json);
            }
        }
    }

    //
    // User has clicked add/resume
    //
    public void onClickAddHabit(View view) {
        // A habit that is not paused first goes through the goal picker, whose result starts the
        // save; a paused one is saved straight away.
        if (habit.paused == null) {
            openGoalPicker();
        } else {
            if (saveTask == null || !saveTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                saveTask = new SaveHabitTask();
                saveTask.execute();
            }
        }
    }

    //
    // User has clicked edit goal
    //
    public void onClickEditGoal(View view) {
        openGoalPicker();
    }

    //
    // Initialization
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.explore_habit), true);

        Intent intent = getIntent();
        String templateName = intent.getStringExtra("template_name");
        loadHabit(templateName);
    }

    //
    // Pause event so stop any additional work
    //
    @Override
    public void onPause() {
        super.onPause();

        // Only the load is cancelled on pause, and started again on resume. A running save
        // carries on.
        if (loadTask != null) {
            // cancel(true) may interrupt the network call; onCancelled then runs instead of
            // onPostExecute, so the half-loaded habit is never shown.
            loadTask.cancel(true);
            loadTask = null;
            loadCancelled = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a load cancelled by onPause is restarted; a finished or failed load is left alone.
        if (loadCancelled) {
            loadCancelled = false;
            onRetry();
        }
    }

    //
    // Save a new habit or update a paused one
    //
    private class SaveHabitTask extends AsyncTask<Void, Void, WebHabit> {

        /**
         * Created on the UI thread in onPreExecute and dismissed when the result is shown.
         */
        ProgressDialog progressDialog = null;

        /**
         * Runs on the background thread. A habit without an id is added from its template with the
         * pending goal and replaces the field; an existing one is unpaused instead. The goal
         * captured before the add is then sent through updateHabitGoal, and any exception leaves
         * the result null.
         */
        protected WebHabit saveHabit(Void... params) {
            WebHabit habitWithGoal = null;

            try {
                WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(0, null);
                WebHabitScore goal = habit.goal.pending;
                if (habit.id == null) {
                    habit = session.addHabit(habit.template_id, habit.goal.pending);
                } else {
                    session.setHabitPaused(habit.id, false);
                }
                habitWithGoal = session.updateHabitGoal(habit.id, goal);
            } catch (Exception e) {
                Logger.error("HabitDetailActivity", "Failed to add habit " + e);
            }

            return habitWithGoal;
        }

        protected void showSaveResult(WebHabit result) {

            if (progressDialog != null) {
                // The dialog is dismissed before either outcome is shown.
                progressDialog.dismiss();
            }

            if (result != null) {
                // CLEAR_TOP returns to an existing MainActivity, and the extras tell it which
                // template's habit was just added.
                Intent i = new Intent(HabitDetailActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("com.torbetec.android.basis.intent.habit_template_name", result.template_name);
                i.putExtra("habit_added", true);
                startActivity(i);

            } else {
                Toast.makeText(HabitDetailActivity.this, "Error adding habit", Toast.LENGTH_LONG).show();
            }
            return;
        }

        @Override
        protected WebHabit doInBackground(Void... params) {
            return saveHabit(params);
        }

        @Override
        protected void onPostExecute(WebHabit result) {
            showSaveResult(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(HabitDetailActivity.this);
            // The message follows the same paused test as the button label: adding or resuming.
            if (habit.paused == null) {
                progressDialog.setMessage(getResources().getString(R.string.explore_habit_adding));
            } else {
                progressDialog.setMessage(getResources().getString(R.string.explore_habit_resuming));
            }
            progressDialog.setIndeterminate(true);
            // Touching outside cancels the dialog, which fires the listener below and so cancels
            // the save.
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelSave();
                }
            });
            progressDialog.show();
        }
    }

    //
    // Load the description from the web api
    //
    private class LoadHabitTask extends AsyncTask<String, Void, WebHabit> {

        /**
         * Runs on the background thread. The template is fetched first so goalOptions is set
         * before the habit itself. Any failure other than the HttpResponseException handled below
         * yields null, which showHabit turns into the error states.
         */
        protected WebHabit fetchHabit(String... params) {
            WebHabit h = null;

            try {
                WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(0, null);

                // get meta data
                WebHabitTemplate template = session.getHabitTemplate(params[0]);
                // goalOptions is written on the background thread and read later on the UI thread
                // by openGoalPicker and onActivityResult.
                goalOptions = template.getGoalOptions();

                try {
                    h = session.getHabit(params[0], null);
                } catch (HttpResponseException exception) {
                    // fall back to the default habit for this template
                    h = session.getDefaultHabit(params[0]);
                    // The default habit may carry no current goal, so the template's default value
                    // is filled in.
                    if (h.goal.current == null)
                        h.goal.current = template.criteria.defaultValue;
                }
            } catch (Exception e) {
                Logger.error("HabitDetailActivity", "Failed to get habit data from server " + e.getMessage());
                h = null;
            }

            return h;
        }

        protected void showLoadedHabit(WebHabit h) {

            if (h != null) {
                if (h.goal_units.equals("timedelta")) {
                    // Formatting mirrors showGoal: timedelta goals are whole minutes passed to
                    // formatDurationMinutes, others use their own text.
                    int goalValue = Integer.parseInt(h.goal.current.toString());
                    defaultGoalValue = DateUtils.formatDurationMinutes(goalValue);
                } else {
                    defaultGoalValue = h.goal.current.toString();
                }
            }

            //
            // Build primary view
            //
            showHabit(h);

            // Cleared after the view is built, so a later onRetry can start a fresh load.
            loadTask = null;
        }

        @Override
        protected WebHabit doInBackground(String... params) {
            return fetchHabit(params);
        }

        @Override
        protected void onCancelled() {
            // onPause has already cleared the field; clearing it here also covers any other
            // cancellation.
            loadTask = null;
        }

        @Override
        protected void onPostExecute(WebHabit h) {
            showLoadedHabit(h);
        }

        @Override
        protected void onPreExecute() {
            // The loading state is shown on the UI thread before the background fetch begins.
            handleState(STATE_LOADING);
        }
    }
}
