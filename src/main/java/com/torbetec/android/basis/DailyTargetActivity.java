package com.torbetec.android.basis;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.android.basis.web.data.WebHabit;
import com.torbetec.android.basis.web.data.WebHabitScore;
import com.torbetec.android.basis.web.data.WebHabitTemplate;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick one daily target from the "target_values" list. With "edit_goal" set it saves
 * the pick to the habit on the server. Otherwise it hands the chosen position back to the caller.
 */
public class DailyTargetActivity extends BaseActivity {
    
    /**
     * The position drawn with the full radio by the adapter until a row is tapped. It comes from
     * "selected_index" and defaults to 0, so an explicit 0 and a missing extra look the same; a 0
     * is replaced by the position of "default_goal_value" when that is found.
     */
    private int selectedIndex;
    /**
     * -1 means the user has not tapped a row since the screen opened. Both confirm paths treat -1
     * as "keep selectedIndex".
     */
    private int pendingIndex = -1;
    private WebHabitScore[] goalOptions;
    private boolean editingGoal;
    private String habitId;
    private String templateName;
    private String habitTitle;
    /**
     * Non-null only while a save is running. It is cleared when the save completes or its progress
     * dialog is canceled, which lets a later tap start a new save.
     */
    private HabitSaveTask saveTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_target_activity);
        
        // Pull out the list view layout
        ListView listView = (ListView) findViewById(R.id.daily_target_listview);
        
        // Determine which mode we're in so we can configure the view and button text appropriately
        editingGoal = getIntent().getBooleanExtra("edit_goal", false);
        
        // Edit mode only relabels the confirm button and the header. List behaviour is the same in
        // both modes.
        if (editingGoal) {
            Button addBtn = (Button) findViewById(R.id.addHabitButton);
            if (addBtn != null) {
                addBtn.setText(getString(R.string.habit_update_goal));
            }
            
            TextView header = (TextView) findViewById(R.id.daily_target_title);
            if (header != null) {
                header.setText(getString(R.string.explore_daily_next_target));
            }
        }
        
        // Set up a listener that will let us know when the user selects from the list of targets
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            /**
             * When the item is selected, we first need to clear the image of any previous selection
             * (most likely the default target). Then update the newly selected item's radio button.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clear the 'selected' image from the previous selection
                ImageView previousSelectedRb = (ImageView) parent.findViewWithTag("selected");
                // The "selected" tag marks the one row drawn as chosen. findViewWithTag returns
                // the first match, so the old tag must be removed before the tapped row takes it.
                if (previousSelectedRb != null) {
                    previousSelectedRb.setImageResource(R.drawable.explore_details_radial_empty);
                    previousSelectedRb.setTag(null); 
                }
                
                // Update the image of the selected target's radio button
                ImageView currentSelectedRb = (ImageView) view.findViewById(R.id.target_radio);                
                // The view passed in is the tapped row, so this is that row's own radio image.
                currentSelectedRb.setImageResource(R.drawable.explore_details_radial_full);
                currentSelectedRb.setTag("selected");
                
                // Remember the selection for when the user confirms it
                pendingIndex = position;
            }
        });
        
        // Pull out the goal values passed to this component
        String[] targetValues = getIntent().getStringArrayExtra("target_values");
        
        // If the index was passed in, use it to pre-select the goal item. If it is 0, 
        // a default value may have been passed in and a lookup will handle selecting it below
        selectedIndex = getIntent().getIntExtra("selected_index", 0);
     
        // If there are fewer than 7 items in the list, size the list to fit the items
        if (targetValues != null && targetValues.length < 7) {
            // Shrinks the list to exactly fit short lists. For example, 4 items at a 60px item
            // height give a 240px list. Lists of 7 or more keep the layout's own height and
            // scroll.
            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, targetValues.length * (int) getResources().getDimension(R.dimen.daily_target_item_height) ));
        }
 
        listView.setAdapter(new TargetListAdapter(getApplicationContext(),
            R.layout.daily_target_item, targetValues));
        
        // Pull out the habit related parameters we will need to actually save the goal
        habitId = getIntent().getStringExtra("habit_id");
        habitTitle = getIntent().getStringExtra("habit_title");
        templateName = getIntent().getStringExtra("template_name");    
        
        // If the selected index is greater than 0, select it directly. Otherwise look up the
        // default value in the target values.
        String defaultValue = getIntent().getStringExtra("default_goal_value");
        // setSelection only scrolls the list to that row. The full radio is drawn by the adapter
        // from selectedIndex.
        if (selectedIndex > 0) {
            listView.setSelection(selectedIndex);
        } else if (defaultValue != null) {
            
            // Look for the passed in default value in the target values and if found, use that
            // value's index as the selected item
            for (int ii=0; ii < targetValues.length; ii++) {
                // The first equal entry wins. It becomes selectedIndex, so that row draws as
                // chosen and is the one kept when the user confirms without tapping.
                if (targetValues[ii].equals(defaultValue)) {
                    selectedIndex = ii;
                    listView.setSelection(ii);
                    break;
                }
            }
        }
    }
    
    /**
     * Leaves without calling setResult, so the caller receives RESULT_CANCELED.
     */
    public void onClickCancelAddHabit(View v) {
        
        // Analytics
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value stores nothing, so a missing title just drops the
            // key.
            json.put("HabitTitle", habitTitle);
        } catch (JSONException e) {
            // If there is a JSON exception, the event is sent without the habit title
        }
        BasisApp.INSTANCE.analytics.track("HdtCancel", json);
        
        finish();   
    }
    
    public void onClickAddHabit(View v) {
        
        if (editingGoal) {
            
            // Only save if a target different from the current one has been selected
            if (pendingIndex == -1 || selectedIndex == pendingIndex) {
                finish();
            } else {         
                // Starts the background save. The activity finishes later, from the save task's
                // completion handler.
                startSave();
            }
        } else {
            
            // Otherwise, return the index of the selected goal value to the calling activity.  
            Intent callbackIntent = new Intent();
                            
            // Only update the selected index if a target has been selected (ie, not just the default target still selected) 
            if (pendingIndex != -1) {
                // The result is a list position, not the target's text. The caller has to map it
                // back into its own values.
                selectedIndex = pendingIndex;
            }
            
            // Pass the selected index back to the calling activity
            callbackIntent.putExtra("new_target_value", selectedIndex);
            
            setResult(RESULT_OK, callbackIntent);
            finish();
        }
    }
    
    /**
     * Starts the task that saves the selected goal. Only called when editing an existing goal.
     */
    private synchronized void startSave() {
        
        // Only start the task if there is not one already running
        if (saveTask == null) {
            saveTask = new HabitSaveTask();
            saveTask.execute(new Void[0]);
        }
    }
    
    /**
     * An adapter for the list of habit goals available for a given explore habit 
     * template.
     */
    private class TargetListAdapter extends ArrayAdapter<String> {
        
        private final String[] values;
        private int layoutResId;

        public TargetListAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            values = objects;
            layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled. The holder stored in the view's tag avoids repeating findViewById
            // on every bind.
            TargetViewHolder viewHolder;
            
            // Only recreate the view if it's a new one
            if(convertView == null) {
                
                // Instantiate and set the view holder with its corresponding tag
                viewHolder = new TargetViewHolder();
                convertView = getLayoutInflater().inflate(layoutResId, parent, false);                
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.target_text);
                viewHolder.radioView = (ImageView) convertView.findViewById(R.id.target_radio);
                convertView.setTag(viewHolder);
            }
            else {
                // Reuse the holder of a previously created view
                viewHolder = (TargetViewHolder) convertView.getTag();
            }
            
            // Set the target text
            viewHolder.titleView.setText(values[position]);
            
            // Show a full radio button for the tapped item, or the selected one before any tap,
            // and an empty one otherwise
            if (position == (pendingIndex != -1 ? pendingIndex : selectedIndex)) {
                viewHolder.radioView.setImageResource(R.drawable.explore_details_radial_full);
                viewHolder.radioView.setTag("selected");
            }
            else {
                viewHolder.radioView.setImageResource(R.drawable.explore_details_radial_empty);
                viewHolder.radioView.setTag(null);
            }
            
            return convertView;
        }
        
        class TargetViewHolder
        {
            private TextView titleView;
            private ImageView radioView;
        }
    }
    
    /**
     * Fetches the habit template's goal options, then sets the habit's goal to the option at
     * pendingIndex. Any failure yields null.
     */
    private class HabitSaveTask extends AsyncTask<Void, Void, WebHabit> {

        /**
         * Seconds since the epoch, as read from the sync status. It is written in the background
         * and read in onSaveComplete on the UI thread.
         */
        private long lastSyncedTime;
        private ProgressDialog progressDialog;
        
        @Override
        protected WebHabit doInBackground(Void... arg0) {
            return saveHabit();
        }
        
        @Override
        protected void onPostExecute(WebHabit newHabit) {
            onSaveComplete(newHabit);
        }
        
        @Override
        protected void onPreExecute() {
           // Runs on the UI thread before doInBackground, so the dialog is up before any network
           // work begins.
           progressDialog = createProgressDialog(getResources().getString(R.string.habit_updating_goal));
           progressDialog.show();
        }
        
        /**
         * Updates the goal on the habit with the one selected by the user.
         * @return the newly updated habit
         */
        protected WebHabit saveHabit(Void... params) {
            WebHabit returnedHabit = null;
            try {
                WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(0, null);
                              
                WebHabitTemplate template = session.getHabitTemplate(templateName);
                // pendingIndex is a row position in "target_values". It only picks the intended
                // goal if the template's options come in the same order.
                goalOptions = template.getGoalOptions();
                
                // Done before the sync status is read and the goal is updated.
                BasisApp.INSTANCE.webClient.invalidate(64);
                lastSyncedTime = session.getUserInfo().last_synced;
                // An index outside goalOptions throws here and is caught below, giving the null
                // result.
                returnedHabit = session.updateHabitGoal(habitId, goalOptions[pendingIndex]);
            }
            catch (Exception e) {
                // Every failure, including a missing template or session error, ends as a null
                // result and the error toast.
                Logger.error("DailyTargetActivity", "Failed to add habit " + e);
            }
            
            return returnedHabit;
        }
        
        protected void onSaveComplete(WebHabit returnedHabit) {
            
            // The progress dialog is dismissed first, on both the success and the failure path.
            progressDialog.dismiss();
            
            if (returnedHabit != null) {
                
                // Now that the habit has been successfully saved, record the event and exit
                JSONObject json = new JSONObject();
                try {
                    json.put("HabitTitle", habitTitle);
                } catch (JSONException e) {
                    // If there is a JSON exception, the event is sent without the habit title
                }
                BasisApp.INSTANCE.analytics.track("HdtSave", json);
                
                // Only reached after a successful save.
                BasisApp.INSTANCE.webClient.invalidate(512);
                
                // Depending on the time of the last sync, tell the user that the new goal
                // applies next week; otherwise just exit.
                Date actualSync = new Date(lastSyncedTime * 1000);
                
                // When the last sync falls in the current week, the screen stays open behind a
                // notice and finishes only when that notice is dismissed.
                if (DateUtils.isCurrentWeek(actualSync)) {
                    
                    // Build the dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(DailyTargetActivity.this);
                    builder.setView(getLayoutInflater().inflate(R.layout.dialog_edit_habit_next_week, null));

                    // Create the dialog and show it
                    final AlertDialog dialog = builder.create();
                    // The dialog's content views exist only after show(). Calling findViewById
                    // before this point would return null.
                    dialog.show();
                    Button dismissButton = (Button) dialog.findViewById(R.id.dismissDialogButton);
                    dismissButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
                else {
                    finish();
                }
                
            }
            else {  
                // Uh oh, something went wrong - display an error and exit how we came in
                Toast.makeText(DailyTargetActivity.this, "Error updating goal", Toast.LENGTH_LONG).show();
                finish();
            }
            
            // Clearing this allows another save to be started.
            saveTask = null;
        }
    }
    
    /**
     * Create the modal progress dialog that appears while the goal is being updated.
     * @param message to display
     * @return A progress dialog that can be started when the update goal action is triggered.
     */
    private ProgressDialog createProgressDialog(String message) {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // A touch outside the dialog cancels it, which also cancels the save below.
        progressDialog.setCanceledOnTouchOutside(true);
        
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A canceled AsyncTask skips onPostExecute. The activity then stays open with no
                // toast and no result.
                if (saveTask != null) {
                    // If the dialog is canceled, cancel the task 
                    saveTask.cancel(true);
                    saveTask = null;
                }
            }
        });

        return progressDialog;
    }
}
