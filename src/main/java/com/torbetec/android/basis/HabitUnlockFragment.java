package com.torbetec.android.basis;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

public class HabitUnlockFragment extends Fragment {
    private Button addHabitButton;

    /**
     * Create a new instance of HabitUnlockFragment and save the unlocked habit titles in the new fragment's arguments.
     *
     * @param habitTitle The titles of the unlocked habits.
     * @return          A new instance of fragment HabitUnlockFragment
     */
    public static final HabitUnlockFragment newInstance(String[] habitTitle) {
        // The titles go into the arguments bundle so they are still there when the framework
        // recreates the fragment.
        HabitUnlockFragment f = new HabitUnlockFragment();

        Bundle args = new Bundle();
        args.putStringArray("habit_titles", habitTitle);
        f.setArguments(args);

        return f;
    }

    private View.OnClickListener addHabitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // getArguments() is set only for fragments built through newInstance. The titles are
            // passed on under the same "habit_titles" key.
            Intent exploreIntent = new Intent(getActivity(), HabitExploreListActivity.class);
            // Get the unlocked habit titles
            String[] habitTitle = getArguments().getStringArray("habit_titles");

            // Pass the array of unlocked habit titles in an intent and start the activity
            exploreIntent.putExtra("habit_titles", habitTitle);
            startActivity(exploreIntent);

            JSONObject jsonObj = new JSONObject();
            // Sent after the activity is started, with an empty JSON object as payload.
            BasisApp.INSTANCE.analytics.track("HabExplore", jsonObj);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.habit_unlock_fragment, container, false);

        TextView habitTitleText = (TextView) v.findViewById(R.id.habit_title);
        habitTitleText.setText(getString(R.string.explore_habit_next_habit));

        // The listener is a field, so every recreated view shares the same instance.
        addHabitButton = (Button) v.findViewById(R.id.add_habit_button);
        addHabitButton.setOnClickListener(addHabitClickListener);

        return v;
    }
}
