/*
 * Lists the habit templates the user can still add, fetched in the background and shown through a
 * custom adapter. The launching intent's "habit_titles" extra names titles to leave out;
 * LoadTemplatesTask drops templates whose title is in it and compares the device firmware version
 * with "2.58" to set firmwareSupported. When firmware is not supported, the "bike_ride" and "run"
 * templates are drawn with need-firmware icons and a warning, and tapping them shows an alert
 * instead of opening HabitDetailActivity. One load runs at a time; onPause cancels it and onResume
 * restarts it.
 */
package com.torbetec.android.basis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbetec.android.basis.util.HabitResources;
import com.torbetec.android.basis.util.VersionUtil;
import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.android.basis.web.data.WebHabitTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//
// Screen listing the habit templates to explore.
//
public class HabitExploreListActivity extends BaseActivity {

    private ArrayAdapter<WebHabitTemplate> adapter;
    private LoadTemplatesTask loadTask;
    private boolean loadCancelled;
    /**
     * Titles from the launching intent; if the extra is absent this is null, Arrays.asList then
     * throws inside fetchTemplates and the screen falls into the error states.
     */
    private String[] habitTitles;
    /**
     * Defaults to false and stays false when the device reports no firmware version. It is written
     * on the background thread and read by the adapter and click listener once the list is shown.
     */
    private boolean firmwareSupported;
    private ListView listView;

    //
    // Draw the view
    //
    private void showTemplates(WebHabitTemplate[]  templates) {
        // A null array means fetchTemplates caught an exception.
        if (templates == null) {
            handleState(STATE_LOGIN_FAILED);
            handleState(STATE_SYNC_ERROR);
            return;
        }

        setContentView(R.layout.habit_explore_list_activity);

        listView = (ListView) findViewById(R.id.habit_add_listview);

        // Each row is inflated in getView with the activity's own inflater, so the context passed
        // here is only kept by the base adapter.
        adapter = new TemplateAdapter(getApplicationContext(),
                R.layout.habit_explore_list_item, templates);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final WebHabitTemplate t = (WebHabitTemplate)
                        listView.getItemAtPosition(position);

                // The same two template names get need-firmware rows in the adapter, so this gate
                // matches what the user sees.
                if (!firmwareSupported && (t.name.equals("bike_ride") || t.name.equals("run"))) {

                    // Create an alert dialog box
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HabitExploreListActivity.this);
                    String alert_title = getResources().getString(R.string.firmware_upgrade_required);
                    String alert_msg = getResources().getString(R.string.firmware_upgrade_sync);

                    alertDialogBuilder.setTitle(alert_title);
                    alertDialogBuilder.setMessage(alert_msg);

                    AlertDialog firmwareUpgradeAlertDialog = alertDialogBuilder.create();
                    firmwareUpgradeAlertDialog.setCanceledOnTouchOutside(true);
                    firmwareUpgradeAlertDialog.show();
                    return;
                }

                // Only put can throw here; on failure the analytics event is skipped but the
                // detail screen still opens.
                try {
                    JSONObject json = new JSONObject();
                    json.put("HabitTitle", t.title);
                    BasisApp.INSTANCE.analytics.track("ExpOpenHabit", json);
                } catch (JSONException e) {
                    // the analytics event is skipped
                }

                Intent intent = new Intent(HabitExploreListActivity.this, HabitDetailActivity.class);
                // HabitDetailActivity loads the template by this name.
                intent.putExtra("template_name", t.name);
                startActivity(intent);
            }
        });

        handleState(STATE_HAS_SERVICE);

        return;
    }

    //
    // start a thread to load the data
    //
    private synchronized void loadTemplates() {

        // A load still pending is reused rather than started twice; the field is cleared in
        // onTemplatesLoaded or onCancelled.
        if (loadTask == null) {
            loadTask = new LoadTemplatesTask();
            loadTask.execute();
        }
    }

    @Override
    protected void onRetry() {
        loadTemplates();
    }

    //
    // Initialization
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(getString(R.string.explore_habit_list_activity_title), true);

        Intent intent = getIntent();

        /* Titles of habits that are left out of the list we get
         * back from the server. */
        habitTitles = intent.getStringArrayExtra("habit_titles");

        loadTemplates();

        // analytics event
        JSONObject json = new JSONObject();
        BasisApp.INSTANCE.analytics.track("HabExplore", json);
    }

    //
    // Pause event so stop any additional work; a cancelled load starts again on resume
    //
    @Override
    public void onPause() {
        super.onPause();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
            loadCancelled = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (loadCancelled) {
            loadCancelled = false;
            loadTemplates();
        }
    }

    //
    // Load the templates from the web api
    //
    private class LoadTemplatesTask
            extends AsyncTask<Void, Void, WebHabitTemplate[]> {

        protected void onTemplatesLoaded(WebHabitTemplate[]  templates) {

            //
            // Build primary view
            //
            showTemplates(templates);

            // Cleared after the view is built so a retry can start a fresh load.
            loadTask = null;
        }


        protected WebHabitTemplate[] fetchTemplates(Void... params) {

            WebHabitTemplate[] templates = null;
            try {
                WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(0, null);

                session.setRequestMode(2);
                WebHabitTemplate[] allTemplates = session.getHabitTemplates();

                // Titles are compared with equals, so exclusion is by exact title: of three
                // templates with one title listed, two remain.
                List habitTitleList = Arrays.asList(habitTitles);

                ArrayList<WebHabitTemplate> newTemplates = new ArrayList<WebHabitTemplate>();
                for(WebHabitTemplate ht : allTemplates) {
                    if(!habitTitleList.contains(ht.title)) {
                        newTemplates.add(ht);
                    }
                }
                // Without a reported firmware version, firmwareSupported keeps its previous value.
                String firmwareVersion = session.getUserInfo().device.firmware_version;
                if(firmwareVersion != null) {
                    firmwareSupported = VersionUtil.isVersionAtLeast("2.58", firmwareVersion);
                }

                // The kept templates keep the server's order.
                templates = newTemplates.toArray(new WebHabitTemplate[newTemplates.size()]);
            } catch (Exception e) {
                Logger.error("HabitExploreListActivity", e.getMessage());
            }

            return templates;
        }

        @Override
        protected WebHabitTemplate[] doInBackground(Void... params) {

            return fetchTemplates(params);
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
        }

        @Override
        protected void onPostExecute(WebHabitTemplate[] templates) {
            onTemplatesLoaded(templates);
        }

        @Override
        protected void onPreExecute() {
            handleState(STATE_LOADING);      // change the screen setup

        }
    }

    private class TemplateAdapter extends ArrayAdapter<WebHabitTemplate> {

        public TemplateAdapter(Context context, int textViewResourceId, WebHabitTemplate[] templateList) {

            super(context, textViewResourceId, templateList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row has its child views looked up once and stored as its
            // tag, and a reused row gets them back from the tag.
            ViewHolder holder = null;
            WebHabitTemplate ht =  getItem(position);
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = getLayoutInflater().inflate(R.layout.habit_explore_list_item, parent, false);

                holder.titleView = (TextView) convertView.findViewById(R.id.habit_item_title);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.habit_item_description);
                holder.firesaleWarningView = (TextView) convertView.findViewById(R.id.habit_item_firesale_warning);
                holder.iconView = (ImageView) convertView.findViewById(R.id.habit_item_icon);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.habit_item_arrow);
                convertView.setTag(holder);
            } else{
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(ht.title);
            // The short description is trimmed of surrounding whitespace before display.
            holder.descriptionView.setText(ht.copy.short_desc.trim());

            // While firmware is unsupported every branch sets the icon, arrow and warning
            // visibility, so a recycled row never keeps another template's need-firmware look;
            // when supported only the icon is set, and arrow and warning stay as the layout
            // inflated them.
            if(!firmwareSupported) {
                if(ht.name.equals("bike_ride")){
                    holder.iconView.setImageResource(R.drawable.explore_icon_cycling_needfirmware);
                    holder.arrowView.setImageResource(R.drawable.explore_icon_more_info);
                    holder.firesaleWarningView.setVisibility(View.VISIBLE);
                } else if(ht.name.equals("run")) {
                    holder.iconView.setImageResource(R.drawable.explore_icon_running_needfirmware);
                    holder.arrowView.setImageResource(R.drawable.explore_icon_more_info);
                    holder.firesaleWarningView.setVisibility(View.VISIBLE);
                } else {
                    holder.iconView.setImageResource(HabitResources.getExploreIcon(ht.name));
                    holder.arrowView.setImageResource(R.drawable.explore_icon_arrow);
                    holder.firesaleWarningView.setVisibility(View.GONE);
                }
            } else {
                holder.iconView.setImageResource(HabitResources.getExploreIcon(ht.name));
            }
            return convertView;
        }

        /**
         * Caches one row's child views so getView avoids repeated findViewById calls on reused
         * rows.
         */
        class ViewHolder {
            private TextView titleView;
            private TextView descriptionView;
            private TextView firesaleWarningView;
            private ImageView iconView;
            private ImageView arrowView;
        }
    }
}
