/*
 * Shows one habit's week as a two-sided card page inside a parent HabitFragment. The front has day
 * buttons, a score readout, pointers and a progress bar for the selected day; the back lists
 * per-day scores and counts up the week's points. onCreateView takes the habit slot by position
 * from the parent, binds views and calls selectDay, which redraws every per-day element and
 * animates the bar from lastProgress. Tapping the edit image runs GoalLoadTask to fetch goal
 * options in the background, then opens DailyTargetActivity with them. Each flip runs in two
 * halves: flip turns the card edge-on, then FlipAnimationListener posts FlipRunnable, which swaps
 * the visible side and finishes the turn.
 */
package com.torbetec.android.basis.habit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.DailyTargetActivity;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.animation.Rotate3dAnimation;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.HabitResources;
import com.torbetec.android.basis.view.HabitCardPointer;
import com.torbetec.android.basis.view.HabitWeekDrawable;
import com.torbetec.android.basis.web.data.WebHabitScore;
import com.torbetec.android.basis.web.data.WebHabitScore.ClockScore;
import com.torbetec.android.basis.web.data.WebHabitScore.FloatScore;
import com.torbetec.android.basis.web.data.WebHabitSlot;
import com.torbetec.android.basis.web.data.WebHabitTemplate;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted as a child of a HabitFragment, since onCreateView and the edit click cast
 * getParentFragment() to that type; newInstance supplies the arguments onCreateView reads.
 */
public class HabitPageFragment extends Fragment {

    /**
     * Row labels for the back list, Monday first, so a row position equals the day index used by
     * dayButtons and by the habit's per-day getters.
     */
    private static final String[] DAY_NAMES = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

    private Button[] dayButtons;
    private TextView statusText;
    private TextView dateText;
    private ViewSwitcher scoreSwitcher;
    private TextView scoreSimpleText;
    private TextView scoreNumber1;
    private TextView scoreUnits1;
    private TextView scoreNumber2;
    private TextView scoreUnits2;
    private LinearLayout buttonsLayout;
    private HabitCardPointer topPointer;
    private HabitCardPointer bottomPointer;
    private RelativeLayout dayProgressLayout;
    private ProgressBar dayProgressBar;
    private ViewGroup animationContainer;
    private ViewGroup frontLayout;
    private ViewGroup reverseLayout;
    private ViewGroup awardContainer;
    private ListView backListView;
    private DayLabelAdapter dayAdapter;
    private TextView titleBack;
    private TextView dailyTargetBack;
    private TextView weeklyGoalBack;
    private TextView cardBackMultiplier;
    private ImageView cardBackMomentum;
    private TextView cardBackCounter;
    /**
     * Read once, when the back card is first built, and then reused by every count-up animation.
     */
    private int pointsThisWeek;
    private ImageView cardBackGlow;
    /**
     * Started when the flip to the back ends and cancelled when the back header is tapped to flip
     * to the front.
     */
    private CountDownTimer counterTimer;
    /**
     * Non-null while a goal load is in flight; startGoalTask refuses to start a second one.
     */
    private GoalLoadTask goalTask;
    /**
     * Written on the background thread by loadGoalOptions.
     */
    private WebHabitScore[] goalOptions;
    /**
     * Zero means not yet computed; flip fills both pivots from the container's centre, and
     * FlipRunnable reuses them so both halves of a turn share one axis.
     */
    private float pivotX;
    private float pivotY;
    private RelativeLayout cardBackHeader;

    private WebHabitSlot habit;
    private Date weekStart;
    /**
     * Day index from 0 (Monday) to 6; an argument of -1 means "today" and is replaced in
     * onCreateView.
     */
    private int selectedDay = 0;
    /**
     * The progress value the previous selectDay call aimed for, so the next animation starts its
     * delta from there.
     */
    private int lastProgress;
    private CountDownTimer progressTimer;
    /**
     * Shared by the back card's glow and the count-up timer, which stop it by setting its repeat
     * count to 0 so it ends after the current cycle.
     */
    private AlphaAnimation glowAnimation = new AlphaAnimation(1.0F, 0.2F);



    /**
     * A new drawable is built on each call from the current selectedDay, so the field must be set
     * before this runs.
     */
    private void refreshBackground() {
        final Drawable weekdrawable = new HabitWeekDrawable(getActivity(), 
                habit, selectedDay, dayButtons);
        buttonsLayout.setBackgroundDrawable(weekdrawable);
    }

    /**
     * Chooses the switcher child: 0 shows one plain text, 1 shows up to two number and unit pairs.
     * A null score shows the "none" text, and a clock score uses only the second pair. A float
     * score in "timedelta" units is split into hours and minutes, and any other float score is
     * shown with toString. A score of any other type leaves the views as they were.
     */
    private void updateScoreView() {
        WebHabitScore score = habit.getDailyScore(selectedDay);

        if (score == null) {
            scoreSwitcher.setDisplayedChild(0);
            scoreSimpleText.setText(getResources().getString(R.string.habit_score_none));
        } else if (score instanceof ClockScore) {
            scoreSwitcher.setDisplayedChild(1);
            scoreNumber1.setVisibility(View.GONE);
            scoreUnits1.setVisibility(View.GONE);
            scoreNumber2.setVisibility(View.VISIBLE);
            scoreUnits2.setVisibility(View.VISIBLE);

            final Calendar calendar = ((ClockScore) score).getCalendar();
            scoreNumber2.setText(DateFormat.format("h:mm", calendar));
            CharSequence amPm = DateFormat.format("a", calendar);
            // Drops the last character of the formatted AM/PM marker before it is lowercased for
            // the units label.
            amPm = amPm.subSequence(0, amPm.length() - 1);
            scoreUnits2.setText(amPm.toString().toLowerCase());
        } else if (score instanceof FloatScore) {

            if (habit.habit.goal_units.equals("timedelta")) {
                scoreSwitcher.setDisplayedChild(1);

                // The value is truncated to whole minutes; for example 135.7 becomes 135.
                final int minutes = ((FloatScore) score).value.intValue();
                // Integer division and remainder: 135 minutes gives 2 and 15, shown as "2 hr" and
                // "15 min"; 45 minutes gives 0 hours, so the first pair is hidden and only "45
                // min" shows.
                final Integer hours = minutes / 60;
                final Integer remainderMinutes = minutes % 60;
                if (hours > 0) {
                    scoreNumber1.setVisibility(View.VISIBLE);
                    scoreUnits1.setVisibility(View.VISIBLE);
                    scoreNumber1.setText(hours.toString());
                    scoreUnits1.setText(" hr");
                } else {
                    scoreNumber1.setVisibility(View.GONE);
                    scoreUnits1.setVisibility(View.GONE);
                }
                scoreNumber2.setVisibility(View.VISIBLE);
                scoreUnits2.setVisibility(View.VISIBLE);
                scoreNumber2.setText(remainderMinutes.toString());
                scoreUnits2.setText(" min");
            } else {
                scoreSwitcher.setDisplayedChild(0);
                scoreSimpleText.setText(score.toString());
            }
        }
    }

    /**
     * weekStart must be non-null because its millis are stored. A null selectedDay is stored as
     * -1, which onCreateView replaces with the habit's index for today.
     */
    public static final HabitPageFragment newInstance(int position, Date weekStart,
            Integer selectedDay) {
        final HabitPageFragment instance = new HabitPageFragment();
        final Bundle args = new Bundle();
        args.putLong("week_start", weekStart.getTime());
        args.putInt("position", position);
        if (selectedDay != null) {
            args.putInt("selected_day", selectedDay);
        } else {
            args.putInt("selected_day", -1);
        }
        instance.setArguments(args);
        return instance;
    }

    /**
     * Moves every per-day view to dayIndex. The field is set first because refreshBackground reads
     * it. Non-animated calls set the bar at once, while animated calls run a timer and also send
     * an analytics event.
     */
    private void selectDay(int dayIndex, boolean animate) {
        selectedDay = dayIndex;
        refreshBackground();

        statusText.setText(habit.getStatusPreface().toUpperCase(Locale.getDefault()));
        dateText.setText(DateUtils.formatDateWithOffset(weekStart, dayIndex));

        updateScoreView();

        topPointer.setDayIndex(dayIndex);
        topPointer.invalidate();
        bottomPointer.setDayIndex(dayIndex);
        bottomPointer.invalidate();

        // The bar is built in code on the first call, added to dayProgressLayout, and reused by
        // later calls.
        if (dayProgressBar == null) {
            dayProgressBar = new ProgressBar(getActivity(),
                    null, android.R.attr.progressBarStyleHorizontal);
            dayProgressBar.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            dayProgressLayout.addView(dayProgressBar);
        }
        final int maxProgress = habit.getProgressMax(dayIndex);
        dayProgressBar.setMax(maxProgress);

        // selectedDay equals dayIndex at this point, so this asks about the same day as the
        // getters below.
        final boolean isHabitPerformed = habit.isHabitPerformed(selectedDay);
        int progress = habit.getProgress(dayIndex);
        if (isHabitPerformed) {
            dayProgressBar.setProgressDrawable(getResources().getDrawable(
                            R.drawable.progress_bar_layers_success));
            // A performed day switches to the success drawable and is drawn full whatever its
            // recorded progress.
            progress = habit.getProgressMax(dayIndex);
        } else {
            dayProgressBar.setProgressDrawable(getResources().getDrawable(
                            R.drawable.progress_bar_layers));
            

            // Today's index and the current-week check let the rule below leave today's bar as
            // recorded while the week is still running.
            int indexToday = DateUtils.getDayOfWeekIndex(new Date());
            boolean isCurrentWeek = DateUtils.isCurrentWeek(this.weekStart);
            
            // a scored day other than today with no recorded progress is shown as full
            if (progress == 0 && habit.getDailyScore(dayIndex) != null &&
                    (!isCurrentWeek || dayIndex != indexToday) &&
                    habit.habit.template_name.equals("more_day_activity")) {
                progress = habit.getProgressMax(dayIndex);
            }
            
            // For "time" goals, a day that has both a daily and a goal score that compareTo finds
            // unequal is also drawn full.
            if (habit.habit.goal_units.equals("time") &&
                    habit.getDailyScore(dayIndex) != null && 
                    habit.getGoalScore(dayIndex) != null &&
                    habit.getGoalScore(dayIndex).compareTo(habit.getDailyScore(dayIndex)) != 0) {
                progress = habit.getProgressMax(dayIndex);
            }
        }

        // Animated path: each 20 ms tick moves the bar by step toward target, clamped so it never
        // passes it, and onFinish closes any remaining gap after 800 ms.
        if (animate) {
            // animate from the previous day's progress in 20ms steps
            final int delta = progress - lastProgress;
            // Integer division: from 0 to 100 gives delta 100 and step 5, so the bar reaches 100
            // after 20 ticks. A delta of 15 gives step 0, so the bar holds still until onFinish
            // sets it.
            final int step = delta / 20;

            final int target = progress;
            // Stops a timer left by an earlier tap so two timers never drive the bar at once.
            if (progressTimer != null) {
                progressTimer.cancel();
            }

            progressTimer = new CountDownTimer(800, 20) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int progress = dayProgressBar.getProgress();
                    if (delta > 0) {
                        // When the next step would reach or pass target, only the remaining gap is
                        // added.
                        if (progress + step < target) {
                            dayProgressBar.incrementProgressBy(step);
                        } else {
                            dayProgressBar.incrementProgressBy(target - progress);
                        }
                    } else if (delta < 0) {
                        if (progress + step > target) {
                            dayProgressBar.incrementProgressBy(step);
                        } else {
                            dayProgressBar.incrementProgressBy(target - progress);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // Covers the zero-step case and any gap left when the ticks end early.
                    if (dayProgressBar.getProgress() != target) {
                        dayProgressBar.incrementProgressBy(target - dayProgressBar.getProgress());
                    }
                }
            };

            // A bar stopped mid-animation by the cancel above moves on even when the delta is 0.
            if (delta != 0 || dayProgressBar.getProgress() != target) {
                progressTimer.start();
            }

        } else {
            dayProgressBar.setProgress(progress);
        }
        // Records the target rather than the bar's on-screen value, so a tap during an animation
        // measures the next delta from where this one was heading.
        lastProgress = progress;
        
        // The first, non-animated display from onCreateView sends no event; only day taps do.
        if(animate) {
            final JSONObject properties = new JSONObject();
            try {
                properties.put("HabitTitle", habit.getTitle());
                properties.put("DayOfWeek", dayIndex);
            } catch (JSONException ignored) {}
            BasisApp.INSTANCE.analytics.track("HabDayOfWeek", properties);
        }
    }

    /**
     * Buttons are stored Monday to Sunday so their index matches the day index. All seven stay in
     * the array for the week drawable, but days with no daily score get no click listener, so
     * tapping them does nothing.
     */
    private void bindDayButtons(View root) {
        this.dayButtons = new Button[7];
        this.dayButtons[0] = (Button) root.findViewById(R.id.habit_day_button_monday);
        this.dayButtons[1] = (Button) root.findViewById(R.id.habit_day_button_tuesday);
        this.dayButtons[2] = (Button) root.findViewById(R.id.habit_day_button_wednesday);
        this.dayButtons[3] = (Button) root.findViewById(R.id.habit_day_button_thursday);
        this.dayButtons[4] = (Button) root.findViewById(R.id.habit_day_button_friday);
        this.dayButtons[5] = (Button) root.findViewById(R.id.habit_day_button_saturday);
        this.dayButtons[6] = (Button) root.findViewById(R.id.habit_day_button_sunday);

        for (int i = 0; i < 7; i++) {
            if (habit.getDailyScore(i) == null) {
                continue;
            }
            // Copied into a final local so each listener keeps its own day instead of the loop
            // counter.
            final int dayIndex = i;
            final Button b = this.dayButtons[i];
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectDay(dayIndex, true);
                }
            });
        }
    }
    
    /**
     * Only one goal load runs at a time. goalTask is cleared when the picker is shown or the load
     * fails, and when the progress dialog is cancelled, which lets a later tap start a new load;
     * and when the view goes.
     */
    private synchronized void startGoalTask(String templateName) {
        // execute runs onPreExecute, which shows the progress dialog, before it returns, so the
        // dialog exists whenever goalTask is non-null.
        if (goalTask == null) {
            goalTask = new GoalLoadTask();
            goalTask.execute(templateName);
        }
    }
    
    /**
     * Runs the first half of a turn, from start to end degrees; FlipAnimationListener then starts
     * the second half. If the container still has zero width, the pivot stays 0 and is computed
     * again on the next flip.
     */
    private void flip(boolean showBack, float start, float end) {

        if (pivotX == 0F) {
            pivotX = animationContainer.getWidth() / 2F;
            pivotY = (animationContainer.getHeight() / 2F);
        }

        Rotate3dAnimation flipAnimation = new Rotate3dAnimation(start, end,
                pivotX, pivotY, 320f, true);
        flipAnimation.setDuration(320);
        // Fill-after keeps the card edge-on until FlipRunnable starts the second half.
        flipAnimation.setFillAfter(true);
        flipAnimation.setInterpolator(new AccelerateInterpolator());
        flipAnimation.setAnimationListener(new FlipAnimationListener(showBack));

        animationContainer.startAnimation(flipAnimation);
    }
    
    /**
     * Fetches a habit template's goal options on a background thread and then opens
     * DailyTargetActivity with them. templateName and selectedIndex are set in the background and
     * read in onPostExecute. selectedIndex stays 0 when no option matches the pending goal.
     */
    private class GoalLoadTask extends AsyncTask<String, Void , String[]> {
        
        private ProgressDialog progressDialog;
        private String templateName;
        private int selectedIndex;

        @Override
        protected String[] doInBackground(String... arg) {
            return loadGoalOptions(arg);
        }
        
        protected String[] loadGoalOptions(String... arg) {
            try { 
                templateName = arg[0];
                // Any exception here or in the loop below, such as a failed request or a number
                // that does not parse, is logged, and the load returns null.
                WebHabitTemplate template = BasisApp.INSTANCE.webClient.getSession(0, null).getHabitTemplate(templateName);
                goalOptions = template.getGoalOptions();
                
                String[] options = new String[goalOptions.length];

                for (int i=0; i< goalOptions.length; i++) {
                    
                    // For "timedelta" goals, each option's text is parsed as whole minutes and
                    // shown as a duration string.
                    if(habit.habit.goal_units.equals("timedelta")) {
                        options[i] = DateUtils.formatDurationMinutes(
                                Integer.parseInt(goalOptions[i].toString()));
                    } else {
                        options[i] = goalOptions[i].toString();
                    }
                    
                    // Marks the option equal to the habit's pending goal; if several are equal,
                    // the last one wins.
                    if (habit.habit.goal.pending.compareTo(goalOptions[i]) == 0 ) {
                        this.selectedIndex = i;
                    }
                }
                return options;
                
            } catch (Exception ex) {
                Logger.error("HabitPageFragment", "Failed to get habit data from server " + ex.getMessage());
                return null;
            }
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the dialog's cancel listener is what
            // lets the user abandon the load.
            progressDialog = createProgressDialog(getResources().getString(R.string.loading_details_progress));
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String[] options) {
            showGoalPicker(options);
        }
        
        protected void showGoalPicker(String[] options) {
            // The dialog is closed first whether the load succeeded or failed.
            progressDialog.dismiss();
            if (options != null) {
                final Intent intent = new Intent(getActivity(), DailyTargetActivity.class);
                // Sends the display strings, the index of the pending goal and the habit's
                // identity so the target screen can preselect and save the choice.
                intent.putExtra("target_values", options);
                intent.putExtra("selected_index", selectedIndex);
                intent.putExtra("edit_goal", true);
                intent.putExtra("habit_id", habit.habit.id);
                intent.putExtra("habit_title", habit.getTitle());
                intent.putExtra("template_name", templateName);

                startActivity(intent);
            } else {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.loading_title_failed),
                        Toast.LENGTH_LONG).show();
            }
            // Cleared last so the next edit tap can start a new load.
            goalTask = null;
        }
    }
    
    /**
     * The dialog can be cancelled by the back key or by a touch outside it. Either way the
     * in-flight load is cancelled with interruption and goalTask is cleared.
     */
    private ProgressDialog createProgressDialog(String message) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (goalTask != null) {
                    goalTask.cancel(true);
                    goalTask = null;
                }
            }
        });
        return progressDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A goal load still running belongs to this view: its dialog closes and its result, which
        // needs the activity, is dropped.
        if (goalTask != null) {
            goalTask.cancel(true);
            // progressDialog was set in onPreExecute during execute, so it is never null here.
            goalTask.progressDialog.dismiss();
            goalTask = null;
        }
    }

    /**
     * Reads the slot, week and day from the arguments, binds the front card, and then selects the
     * initial day. The fields are filled before bindDayButtons and selectDay because both read
     * them. The back card is built later, on the first tap of the award area.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int habitIndex = getArguments().getInt("position");
        this.habit = ((HabitFragment) getParentFragment()).getSlot(habitIndex);
        // Without a slot, a blank view is returned and no listener is set, so none of the methods
        // that read habit can be reached from this page.
        if (habit == null) {
            return new View(getActivity());
        }

        this.weekStart = new Date(getArguments().getLong("week_start"));
        this.selectedDay = getArguments().getInt("selected_day");

        // -1 is the marker newInstance stores when no day was given.
        if (this.selectedDay == -1) {
            this.selectedDay = habit.getIndexToday();
        }

        final View root = inflater.inflate(R.layout.habit_page, container, false);
        animationContainer = (ViewGroup) root.findViewById(R.id.habit_animation_container);
        // Keeps the drawing cache across the repeated flip animations on this container.
        animationContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        frontLayout = (ViewGroup) root.findViewById(R.id.habit_front_layout);
        awardContainer = (ViewGroup) root.findViewById(R.id.habit_award_container);
        reverseLayout = (ViewGroup) root.findViewById(R.id.habit_reverse_layout);

        final TextView habitTitle = (TextView) root.findViewById(R.id.habit_title);
        habitTitle.setText(habit.getTitle());

        View awardView = null;
        ShapeDrawable awardBackground = null;
        // The award badge appears only for tiers above 0, with the multiplier shown as, for
        // example, "x3" on an oval background.
        if (habit.habit.tier > 0) {
            final TextView multiplierText = (TextView) root.findViewById(R.id.habit_award_text);
            multiplierText.setText(String.format("x%d", habit.getMomentumMultiplier()));
            multiplierText.setPadding(0, 2, 0, 0);
            awardBackground = new ShapeDrawable(new OvalShape());
            awardView = root.findViewById(R.id.habit_award_view);
        }
        
        final ImageView awardImage = (ImageView) root.findViewById(R.id.habit_award);
        int imageId = HabitResources.getHabitCardImage(
                this.habit.habit.template_name, this.habit.isQuotaCompleted());
        // An id of 0 or below leaves the layout's own image in place.
        if(imageId > 0) {
            awardImage.setImageResource(imageId);
        }
        
        final int color = HabitResources.getCategoryColor(habit.habit.category.primary);
        // The category colour is applied only when the badge exists and a colour resource was
        // found; otherwise the oval keeps its default paint colour.
        if(awardBackground != null && color > 0) {
            awardBackground.getPaint().setColor(getResources().getColor(color));
        }
        
        if (awardView != null) {
            awardView.setBackgroundDrawable(awardBackground);
        }

        dayProgressLayout = (RelativeLayout) root.findViewById(
                R.id.habit_day_progressbar_layout);
        statusText = (TextView) root.findViewById(
                R.id.habit_selected_status);
        dateText = (TextView) root.findViewById(
                R.id.habit_selected_date);
        scoreSwitcher = (ViewSwitcher) root.findViewById(
                R.id.habit_score_switcher);
        scoreSimpleText = (TextView) root.findViewById(
                R.id.habit_score_simple_text);
        scoreNumber1 = (TextView) root.findViewById(
                R.id.habit_score_number_1);
        scoreUnits1 = (TextView) root.findViewById(
                R.id.habit_score_units_1);
        scoreNumber2 = (TextView) root.findViewById(
                R.id.habit_score_number_2);
        scoreUnits2 = (TextView) root.findViewById(
                R.id.habit_score_units_2);
        buttonsLayout = (LinearLayout) root.findViewById(
                R.id.habit_buttons_layout);
        
        topPointer = (HabitCardPointer) root.findViewById(R.id.habit_top_pointer);
        bottomPointer = (HabitCardPointer) root.findViewById(R.id.habit_bottom_pointer);

        // Must precede selectDay, because refreshBackground hands dayButtons to the week drawable.
        bindDayButtons(root);

        // A non-animated selection sets the bar directly and sends no analytics event.
        selectDay(this.selectedDay, false);

        root.findViewById(R.id.edit_habit_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HabitFragment parent = ((HabitFragment) getParentFragment());
                // Sets these fields on the parent before the load starts; the parent's own code
                // decides what they are used for.
                parent.refreshOnResume = true;
                parent.templateName = habit.habit.template_name;
                startGoalTask(habit.habit.template_name);
                final JSONObject properties = new JSONObject();
                try {
                    properties.put("HabitTitle", habit.getTitle());
                } catch (JSONException ignored) {}
                BasisApp.INSTANCE.analytics.track("HdtEdit", properties);
            }
        });

        final TextView dailyTarget = (TextView) root.findViewById(R.id.habit_daily_target);
        dailyTarget.setText(habit.getRequirement());

        final TextView weeklyGoal = (TextView) root.findViewById(R.id.habit_weekly_goal);
        // The weekly quota is formatted into the days-per-week string resource.
        weeklyGoal.setText(String.format(getResources().getString(R.string.habit_days_per_week),
                habit.habit.quota));
        
        // The back card is built on the first tap: each view is looked up and filled once, behind
        // its null check. Later taps only clear the counter, scroll the list and flip.
        awardContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                if (backListView == null ) {
                    backListView = (ListView) root.findViewById(R.id.habit_back_card_listview);
                    dayAdapter = new DayLabelAdapter(root.getContext(),
                            R.layout.habit_back_card_list_item, DAY_NAMES);
                    backListView.setAdapter(dayAdapter);
                }
                   
                // Glow and multiplier exist only for tiers above 0; otherwise cardBackGlow stays
                // null, which is why FlipRunnable checks the tier before starting the glow.
                if (habit.habit.tier > 0) {
                    if (cardBackGlow == null) {
                        cardBackGlow = (ImageView) root.findViewById(R.id.card_back_glow);
                        cardBackGlow.setBackgroundResource(HabitResources.getCardBackMomentumGlow(
                                habit.habit.category.primary));
                    }
                    if (cardBackMultiplier == null) {
                        cardBackMultiplier = (TextView) root.findViewById(R.id.card_back_multiplier);
                        cardBackMultiplier.setText(String.format("x%d", habit.getMomentumMultiplier()));
                    }
                }
                
                if (cardBackMomentum == null) {
                    cardBackMomentum = (ImageView) root.findViewById(R.id.card_back_momentum);
                    cardBackMomentum.setBackgroundResource(HabitResources.getCardBackMomentum(
                            habit.habit.category.primary));
                }
                
                if (cardBackCounter == null) {
                    cardBackCounter = (TextView) root.findViewById(R.id.card_back_counter);
                    pointsThisWeek = habit.getPointsEarnedThisWeek();
                    // shift the counter left as the number gets more digits
                    int padding = 80;
                    // Each digit moves the counter 4 left: 25 points gives 80 - 8 = 72, 150 points
                    // gives 68, and 0 to 9 points keep 80.
                    if (pointsThisWeek > 9) {
                        padding = 80 - (String.valueOf(pointsThisWeek).length() * 4);
                    }
                    cardBackCounter.setPadding(padding, 0, 0, 0);
                }
                
                if (titleBack == null) {
                    titleBack = (TextView) root.findViewById(R.id.habit_title_back);
                    titleBack.setText(habit.getTitle());
                }
                
                if (weeklyGoalBack == null) {
                    weeklyGoalBack = (TextView) root.findViewById(R.id.habit_weekly_goal_back);
                    weeklyGoalBack.setText(String.format(getResources().getString(R.string.habit_days_per_week), habit.habit.quota));
                }

                if (dailyTargetBack == null) {
                    dailyTargetBack = (TextView) root.findViewById(R.id.habit_daily_target_back);
                    dailyTargetBack.setText(habit.getRequirement());
                }
                
                if (cardBackHeader == null) {
                    cardBackHeader = (RelativeLayout) root.findViewById(R.id.card_back_header);
                    cardBackHeader.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            
                            // Stops the count-up and the glow so neither keeps running behind the
                            // front face.
                            if (counterTimer != null) {
                                glowAnimation.cancel();
                                counterTimer.cancel();
                            }
                            
                            // Pins the list at its current first row with no offset before the
                            // card turns.
                            final int firstPosition = backListView.getFirstVisiblePosition();
                            backListView.setSelectionFromTop(firstPosition, 0); 
                            
                            // First half from 360 to 270 degrees; FlipRunnable finishes from 90 to
                            // 0.
                            flip(false, 360F, 270F);
                            BasisApp.INSTANCE.analytics.track("HabHabitDetail", new JSONObject());
                            
                        }
                    });
                    cardBackHeader.setBackgroundResource(HabitResources.getCardBackBanner(
                            habit.habit.category.primary));
                }


                // Cleared on each open, so the count-up starts from a blank counter.
                cardBackCounter.setText("");

                // Posted so it runs after any pending layout. It jumps the list to row 2 at once;
                // when the flip ends, FlipRunnable scrolls back to row 0 over 800 ms.
                backListView.post(new Runnable() {
                    @Override
                    public void run() {
                        backListView.smoothScrollToPositionFromTop(2, 0, 0);
                    }
                });
                // First half from 0 to 90 degrees; FlipRunnable finishes from 270 to 360.
                flip(true, 0, 90);
                BasisApp.INSTANCE.analytics.track("HabHabitDetail", new JSONObject());
            }
        });


        return root;
    }
    
    /**
     * Starts the second half of a turn by posting FlipRunnable once the first half ends, rather
     * than starting the next animation inside this callback.
     */
    private final class FlipAnimationListener implements Animation.AnimationListener {
        
        private final boolean showBack;
        
        private FlipAnimationListener(boolean showBack) {
            this.showBack = showBack;
        }
        
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            animationContainer.post(new FlipRunnable(showBack));
        }
    }
    
    // second half of the card flip: swaps the visible side and rotates it into view
    private final class FlipRunnable implements Runnable {
        private Rotate3dAnimation flipAnimation;
        private final boolean showBack;

        public FlipRunnable (boolean showBack) {
            this.showBack = showBack;
        }
        
        public void run() {
            // The card is edge-on at this moment (90 or 270 degrees), so the side swap is not
            // seen.
            if (showBack) {
                frontLayout.setVisibility(View.INVISIBLE);
                reverseLayout.setVisibility(View.VISIBLE);
                 flipAnimation =  new Rotate3dAnimation(270, 360, pivotX, pivotY, 320, false);
            } else {
                 reverseLayout.setVisibility(View.INVISIBLE);
                 frontLayout.setVisibility(View.VISIBLE);
                 flipAnimation =  new Rotate3dAnimation(90, 0, pivotX, pivotY, 320, false);
            }              

            // Matches the first half's 320 ms; decelerating mirrors the accelerating first half.
            flipAnimation.setDuration(320);
            flipAnimation.setFillAfter(true);
            flipAnimation.setInterpolator(new DecelerateInterpolator());
            flipAnimation.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the turn to the back starts the list scroll, the glow and the count-up.
                    if (showBack) {
                        backListView.smoothScrollToPositionFromTop(0, 0, 800);
                        if (habit.habit.tier > 0) {
                            glowAnimation.setDuration(600);
                            glowAnimation.setRepeatCount(Animation.INFINITE);
                            glowAnimation.setRepeatMode(Animation.REVERSE);
                            cardBackGlow.startAnimation(glowAnimation);
                        }
                        
                        if (pointsThisWeek > 0) {
                            // 2000 ms at 60 ms ticks is about 33 ticks, so points/33 spreads the
                            // count over the timer. For 660 points the step is 20, shown as 20,
                            // 40, and so on up to 660. For 100 points the step is 3, which is
                            // raised to 5.
                            int stepSize = (pointsThisWeek / 33);
                            if (stepSize <= 5) {
                                stepSize = 5;
                            }
                            final int step = stepSize;
                            counterTimer = new CountDownTimer(2000, 60) {
                                int displayedCount = step;
                                
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Once the count passes the total, later ticks only stop the
                                    // glow by letting its current cycle end.
                                    if (displayedCount <= pointsThisWeek) {
                                        cardBackCounter.setText(String.valueOf(displayedCount));
                                        displayedCount = displayedCount + step;
                                    } else {
                                        if (!glowAnimation.hasEnded()) {
                                            glowAnimation.setRepeatCount(0);
                                        }
                                    }
                                }
                                
                                @Override
                                public void onFinish() {
                                    // Shows the exact total, since the steps may not land on it;
                                    // for example, 3 points with step 5 shows nothing during ticks
                                    // and 3 here.
                                    cardBackCounter.setText(String.valueOf(pointsThisWeek));
                                    glowAnimation.setRepeatCount(0);
                                }
                            };
                            counterTimer.start();
                        } else {
                            // With zero or negative points there is nothing to count, so the value
                            // is shown at once and the glow is stopped.
                            cardBackCounter.setText(String.valueOf(pointsThisWeek));
                            glowAnimation.setRepeatCount(0);
                        }
                    }
                }
            });
            animationContainer.startAnimation(flipAnimation);
        }
    }

    /**
     * One row per DAY_NAMES entry, with the row position used as the day index into the habit's
     * scores. Each row shows the daily score and places a circle by how much of the goal that
     * score reached.
     */
    private class DayLabelAdapter extends ArrayAdapter<Object> {
        private final String[] dayNames;
        private int dayLayoutRes;
        
        public DayLabelAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            this.dayNames = objects;
            dayLayoutRes = resource; 
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DayViewHolder holder;
            // Child views are looked up once per inflated row and cached in the tag; recycled rows
            // reuse the holder.
            if (convertView == null) {
                holder = new DayViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(dayLayoutRes,
                        parent, false);
                holder.dayText = (TextView) convertView.findViewById(R.id.dayTextView);
                holder.pointsText = (TextView) convertView.findViewById(R.id.pointsTextView);
                holder.divider = (ImageView) convertView.findViewById(R.id.vertical_color_divider);
                holder.progressCircle = (ImageView) convertView.findViewById(R.id.card_back_progress_circle);
                convertView.setTag(holder);
            } else {
                holder = ( DayViewHolder) convertView.getTag();
            }

            
            holder.dayText.setText(dayNames[position]);
            final WebHabitScore daily = habit.getDailyScore(position);
            final WebHabitScore goal = habit.getGoalScore(position);
            float percentage = 0;
            String scoreDisplay = null;

            // A clock score requires a clock goal for the same day. The percentage is the daily
            // calendar's millis times 100 divided by the goal calendar's millis.
            if (daily instanceof ClockScore) {
                final Calendar dailyCalendar = ((ClockScore) daily).getCalendar();
                final ClockScore goalClock = (ClockScore) goal;
                final String time = DateFormat.format("h:mm", dailyCalendar).toString();
                CharSequence amPm = DateFormat.format("a", dailyCalendar);
                amPm = amPm.subSequence(0, amPm.length() - 1);
                scoreDisplay = time + amPm;
                final ClockScore dailyClock = (ClockScore) daily;
                percentage = dailyClock.getCalendar().getTimeInMillis() * 100
                        / goalClock.getCalendar().getTimeInMillis(); 
            } else if (daily instanceof FloatScore) {
                final FloatScore goalValue = (FloatScore) goal;
                if (habit.habit.goal_units.equals("timedelta")) {
                    scoreDisplay = DateUtils.formatDurationMinutes(((FloatScore) daily).value.intValue());
                } else {
                    scoreDisplay = daily.toString();
                }
                final FloatScore dailyValue = (FloatScore) daily;
                // For example, a daily value of 30 against a goal of 60 gives 50.
                percentage = dailyValue.value  * 100 / goalValue.value;
            }
            
            if (scoreDisplay != null) {
                // Set visible again because a recycled row may have been hidden by the no-score
                // branch.
                holder.progressCircle.setVisibility(View.VISIBLE);
                if (habit.isHabitPerformed(position)) {
                    holder.divider.setBackgroundColor(getResources().getColor(R.color.win_green));
                    holder.pointsText.setTextColor(getResources().getColor(R.color.win_green));
                    holder.progressCircle.setImageResource(R.drawable.myhabits_card_graph_circle_green);
                } else {
                    holder.divider.setBackgroundColor(getResources().getColor(R.color.dark_grey));
                    holder.pointsText.setTextColor(getResources().getColor(R.color.sub_headline));
                    holder.progressCircle.setImageResource(R.drawable.myhabits_card_graph_circle_grey);
                }
                holder.pointsText.setText(scoreDisplay);
                final int padding = (int) getResources().getDimension(R.dimen.card_back_progress_left_padding);
                final int maxLimit = (int) getResources().getDimension(R.dimen.card_back_progress_limit);
                // Starts past the limit, so a percentage outside 0 to maxLimit parks the circle at
                // maxLimit + 10. Inside that range, the percentage plus the left padding is used;
                // with a padding of 12, 50 percent gives 62.
                int converted = maxLimit + 10;
                
                // position the progress circle by the percentage of the goal reached
                if (0F <= percentage && percentage <= maxLimit) {
                    converted = (int)percentage + padding; 
                } 

                holder.progressCircle.setPadding(converted, 0, 0, 0);
            } else {
                // Resets every styled view because a recycled row may still carry a performed
                // day's green colours.
                holder.progressCircle.setVisibility(View.GONE);
                holder.divider.setBackgroundColor(getResources().getColor(R.color.dark_grey));
                holder.pointsText.setTextColor(getResources().getColor(R.color.sub_headline));
                holder.pointsText.setText("-");
            }
            
            return convertView;
        } 
        
        /**
         * Caches a row's four child views so getView does not look them up again.
         */
        class DayViewHolder {
            private TextView dayText;
            private TextView pointsText;
            private ImageView divider;
            private ImageView progressCircle;
        }
        
    }

}
