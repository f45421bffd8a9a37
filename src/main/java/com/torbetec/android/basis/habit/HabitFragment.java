/*
 * Shows one week of the user's habits as pages in a ViewPager, one page per filled habit slot,
 * plus a final page to unlock a new habit when the current week has a free slot. The arrows, the
 * title's date picker and the menu options each pick a week and call loadHabits, which starts a
 * LoadHabitsTask unless one is already running. The task fetches slot counts, the join date and
 * the week's slots in the background, then displayHabits builds a fresh adapter and
 * updateDateHeader sets up the arrows. The UI thread and the task's background step share
 * selectedDate, startDate, isCurrentPeriod, hasExtraSlot and slots. Each navigation action also
 * sends an analytics event.
 */
package com.torbetec.android.basis.habit;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.HabitUnlockFragment;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.LoadingViews;
import com.torbetec.android.basis.view.PageIndicatorStrip;
import com.torbetec.android.basis.web.WebClient2.ProgressListener;
import com.torbetec.android.basis.web.WebClient2.WebSession;
import com.torbetec.android.basis.web.data.WebHabitSlot;
import com.torbetec.android.basis.web.data.WebHabitSlotArray;
import com.torbetec.android.basis.web.data.WebUserInfo;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate turns the arguments into the first week, onResume starts
 * a load for that week, and onPause cancels any load that is still running.
 */
public class HabitFragment extends Fragment
{
    /*
     * Views
     */
    private ViewPager habitPager;
    /**
     * Each arrow holds the Monday of the adjacent week in its view tag, set by updateDateHeader; a
     * null tag marks an arrow that is disabled.
     */
    private ImageButton previousButton, nextButton;
    private TextView dateTitle;
    protected MenuItem refreshMenuItem;
    /**
     * dateNavigation stays invisible until the first load has fetched the join date, because the
     * arrows cannot be bounded without it.
     */
    private View dateNavigation, loadingProgress;

    /**
     * Template name of the habit page to select first, passed in on creation.
     */
    public String templateName;

    /** State of the current period */
    private Date selectedDate;
    /**
     * Holds the load in progress or the last one; loadHabits checks its status so that no more
     * than one load runs at a time.
     */
    private LoadHabitsTask loadTask;

    /** Data */
    public HabitPagerAdapter pagerAdapter;
    /**
     * Slots of the last week that displayed successfully; null until then, which displayHabits
     * uses to choose between the full failure layout and a dialog.
     */
    private WebHabitSlotArray slots = null;
    /**
     * Written by the background task; true only for the current week, when the server reports zero
     * slots or reports every slot filled.
     */
    private boolean hasExtraSlot;
    /**
     * Set by loadHabits from the requested date before each task starts, so the task and
     * displayHabits both work from the week being loaded.
     */
    private boolean isCurrentPeriod;
    /**
     * Join date at local midnight, fetched once by the first load and then used as the lower bound
     * for the arrows and the date picker.
     */
    private Date startDate;

    /**
     * Day-of-week index passed to each new HabitPageFragment; null means no day is preselected. It
     * is set when a specific day is chosen and cleared by arrow navigation.
     */
    private Integer selectedPeriodIndex;

    /**
     * Makes onDateSet act only once for each dialog shown, so a repeated callback does not start a
     * second load; it is reset just before each dialog is shown.
     */
    private boolean dateSelectionInProgress = false;

    /**
     * When another component sets this, the next onResume loads with the action-bar spinner
     * instead of the full loading view and then clears the flag.
     */
    public boolean refreshOnResume;

    private View.OnClickListener titleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dateSelectionInProgress = false;
            createDatePicker().show();
        }
    };

    private View.OnClickListener previousPeriodListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is the Monday of the previous week, which updateDateHeader stored.
            Date date = (Date)v.getTag();
            loadHabits(date, true);

            // This is cleared after loadHabits is called, but pages are built only in
            // onPostExecute, so the new week still opens with no day preselected.
            selectedPeriodIndex = null;

            JSONObject properties = new JSONObject();
            // selectedDate still holds the shown week's Monday here, because the new week is
            // stored only when its load completes.
            int daysPast = DateUtils.getDaysSince(selectedDate);
            try
            {
                properties.put("View", "MyHabits");
                properties.put("DaysPast", daysPast);
            }
            catch (JSONException e)
            {
            }
            BasisApp.INSTANCE.analytics.track("TimPrevPeriod", properties);
        }
    };

    private View.OnClickListener nextPeriodListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is null only while the current week is shown, and the button is not
            // clickable then.
            Date date = (Date)v.getTag();

            loadHabits(date, true);

            selectedPeriodIndex = null;

            JSONObject properties = new JSONObject();
            int daysPast = DateUtils.getDaysSince(selectedDate);
            try
            {
                properties.put("View", "MyHabits");
                properties.put("DaysPast", daysPast);
            }
            catch (JSONException e)
            {
            }
            BasisApp.INSTANCE.analytics.track("TimNextPeriod", properties);
        }
    };

    /**
     * Create a new instance with initial data
     *
     * @param startDate Initial date to show, or -1
     * @param templateName Template name of the habit page to select first
     * @param dateMillis Date to jump to, or -1
     * @return Constructed fragment
     */
    public static HabitFragment newInstance(long startDate, String templateName, long dateMillis)
    {
        // The value -1 marks either date argument as absent, and onCreate checks for that.
        HabitFragment hf = new HabitFragment();
        Bundle args = new Bundle();
        args.putLong("arg_start_date", startDate);
        args.putString("arg_start_template_name", templateName);
        args.putLong("com.torbetec.android.basis.intent.date_millis", dateMillis);
        hf.setArguments(args);
        return hf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        templateName = getArguments().getString("arg_start_template_name");

        // Defaults to now; the start date argument replaces it, and the jump date then replaces
        // both.
        long selectedDateMillis = DateUtils.getCurrentTime().getTime();

        long initialDate = getArguments().getLong("arg_start_date", -1);

        if (initialDate != -1)
        {
            selectedDateMillis = getArguments().getLong("arg_start_date");
        }

        long dateMillis = getArguments().getLong("com.torbetec.android.basis.intent.date_millis", -1);
        if (dateMillis != -1)
        {
            selectedDateMillis = getArguments().getLong("com.torbetec.android.basis.intent.date_millis");
        }
        // Normalised to a Monday because loading and the header both work on weeks that start on
        // Monday; for example, a start date on a Wednesday shows that week with no day
        // preselected.
        selectedDate = DateUtils.getMonday(new Date(selectedDateMillis));

        // Only a jump date preselects a day, taken from the weekday of that exact date.
        if (getArguments().getLong("com.torbetec.android.basis.intent.date_millis", -1) != -1)
        {
            selectedPeriodIndex = DateUtils.getDayOfWeekIndex(new Date(selectedDateMillis));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.habit_fragment, container, false);

        dateTitle = (TextView)rootView.findViewById(R.id.dateSelectorTitle);
        dateTitle.setOnClickListener(titleClickListener);

        previousButton = (ImageButton)rootView.findViewById(R.id.dateSelectorLeft);
        previousButton.setOnClickListener(previousPeriodListener);

        nextButton = (ImageButton)rootView.findViewById(R.id.dateSelectorRight);
        nextButton.setOnClickListener(nextPeriodListener);

        habitPager = (ViewPager)rootView.findViewById(R.id.habit_pager);
        // The listener keeps the page indicator in step with swipes and tracks each habit viewed.
        habitPager.setOnPageChangeListener(new PageChangeListener());

        dateNavigation = rootView.findViewById(R.id.date_navigation);

        loadingProgress = rootView.findViewById(R.id.loading_progress_layout);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.habit_options, menu);
        // Kept so that load tasks can swap this item's action view for a progress spinner; it
        // stays null until the menu has been created.
        refreshMenuItem = menu.findItem(R.id.option_refresh);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;

        switch (item.getItemId())
        {
            case R.id.option_refresh:
            {
                // Cancels and drops the running load first, because loadHabits ignores requests
                // while a task still reports running, as a cancelled one does, and would drop the
                // forced reload below.
                loadTask.cancel(true);
                loadTask = null;

                // refresh flags depend on how close the shown period is to the current one
                int commonFlags = 16;

                if (DateUtils.isCurrentWeek(selectedDate))
                {
                    commonFlags = 17;
                }
                else if (DateUtils.isCurrentWeek(DateUtils.getNextMonday(selectedDate)))
                {
                    commonFlags = 18;
                }

                // The flags start at 16, add 1 when the shown week is current or 2 when it is the
                // week before, and then take bit 0x40; for the current week this gives 17 | 0x40 =
                // 0x51.
                commonFlags |= 0x40;

                // Clears the web client's cached data for those flags so that the forced load
                // below fetches fresh data instead of reusing it.
                BasisApp.INSTANCE.webClient.invalidate(commonFlags);

                loadHabits(selectedDate, true);

                JSONObject properties = new JSONObject();
                try
                {
                    properties.put("View", "MyHabits");
                }
                catch (JSONException e)
                {
                }
                BasisApp.INSTANCE.analytics.track("NavRefresh", properties);

                isHandled = true;
            }
            break;
            case R.id.option_jump_to_today:
            {
                // Loads the current week and preselects today's weekday. The index is set before
                // the task finishes, so the rebuilt pages pick it up.
                loadHabits(DateUtils.getMonday(DateUtils.getCurrentTime()), true);
                selectedPeriodIndex = DateUtils.getDayOfWeekIndex(new Date(DateUtils.getCurrentTime().getTime()));

                JSONObject properties = new JSONObject();
                try
                {
                    properties.put("View", "MyHabits");
                }
                catch (JSONException e)
                {
                }
                BasisApp.INSTANCE.analytics.track("TimTodayButton", properties);

                isHandled = true;
            }
            break;
            case R.id.option_select_date:
            {
                // The guard is reset before the dialog opens so that this dialog's first onDateSet
                // is handled.
                dateSelectionInProgress = false;
                createDatePicker().show();
                isHandled = true;
            }
            break;
            default:
            {
            }
        }

        return isHandled;
    }

    /**
     * Returns null until the first successful load; otherwise it reads the shown week's slots by
     * index.
     */
    public WebHabitSlot getSlot(int slot)
    {
        if (slots != null)
        {
            return slots.get(slot);
        }
        else
        {
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment receives no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        BasisApp.INSTANCE.analytics.track("VewHabits", new JSONObject());

        // Both branches reload the selected week; they differ only in which progress indicator is
        // shown.
        if (!refreshOnResume)
        {
            loadHabits(selectedDate, false);
        }
        else
        {
            loadHabits(selectedDate, true);
            refreshOnResume = false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Cancelling keeps a stale task from updating views after the pause. Dropping the
        // reference lets the load in onResume start at once.
        if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            loadTask.cancel(true);
            loadTask = null;
            hideRefreshAction();
        }
    }

    private DatePickerDialog createDatePicker()
    {
        // The dialog opens on today's date.
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                    {
                        if (!dateSelectionInProgress)
                        {
                            dateSelectionInProgress = true;
                            // The picked day and the start date are both taken to local midnight,
                            // so comparing them compares whole days.
                            Calendar pickerTime = Calendar.getInstance();
                            pickerTime.set(Calendar.YEAR, year);
                            pickerTime.set(Calendar.MONTH, month);
                            pickerTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            pickerTime.set(Calendar.HOUR_OF_DAY, 0);
                            pickerTime.set(Calendar.MINUTE, 0);
                            pickerTime.set(Calendar.SECOND, 0);
                            pickerTime.set(Calendar.MILLISECOND, 0);

                            // Until the join date is known, no day counts as before it.
                            Calendar startTime = Calendar.getInstance();
                            startTime.setTime(startDate != null ? startDate : new Date(0));
                            startTime.set(Calendar.HOUR_OF_DAY, 0);
                            startTime.set(Calendar.MINUTE, 0);
                            startTime.set(Calendar.SECOND, 0);
                            startTime.set(Calendar.MILLISECOND, 0);

                            // A day before the join date loads nothing and shows a no-data alert
                            // instead.
                            if (pickerTime.getTime().before(startTime.getTime()))
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.habit_no_data).setMessage(R.string.habit_date_precedes);

                                AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            }
                            else
                            {
                                // A day later than the value DateUtils.getNextSunday gives for now
                                // falls back to the current week, with no day preselected.
                                if (pickerTime.getTimeInMillis() > DateUtils.getNextSunday(DateUtils.getCurrentTime()).getTime())
                                {
                                    selectedPeriodIndex = null;
                                    Date currentPeriod = DateUtils.getMonday(DateUtils.getCurrentTime());
                                    loadHabits(currentPeriod, true);
                                }
                                else
                                {
                                    // Otherwise the week containing the picked day is loaded, with
                                    // that day preselected.
                                    selectedPeriodIndex = DateUtils.getDayOfWeekIndex(pickerTime.getTime());
                                    loadHabits(DateUtils.getMonday(pickerTime.getTime()), true);
                                }

                                JSONObject properties = new JSONObject();
                                int daysPast = DateUtils.getDaysSince(pickerTime.getTime());
                                try
                                {
                                    properties.put("View", "MyHabits");
                                    properties.put("DaysPast", daysPast);
                                }
                                catch (JSONException e)
                                {
                                }
                                BasisApp.INSTANCE.analytics.track("TimCalendar", properties);
                            }
                        }
                    }
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));

        // The picker's range runs from the join date, once it is known, up to today.
        datePicker.getDatePicker().setMaxDate(new Date().getTime());
        if (startDate != null)
        {
            datePicker.getDatePicker().setMinDate(startDate.getTime());
        }

        return datePicker;
    }

    private void hideRefreshAction()
    {
        // refreshMenuItem is null until the options menu has been created.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
    }

    /**
     * Counts the pages: the filled slots, plus one unlock page for the current week when a slot is
     * free. For example, 3 filled slots in the current week with a free slot give 4 pages, and the
     * same slots in a past week give 3. Before any data exists the count is 1 or 0.
     */
    private int countSlots()
    {
        int count;

        if (slots != null)
        {
            count = slots.numFilledSlots();
            if (isCurrentPeriod && hasExtraSlot)
            {
                count += 1;
            }
        }
        else
        {
            if (hasExtraSlot)
            {
                count = 1;
            }
            else
            {
                count = 0;
            }

        }

        return count;
    }

    /**
     * Builds one HabitPageFragment per filled slot. When hasUnlockPage is set, the final page is
     * a HabitUnlockFragment instead.
     */
    private class HabitPagerAdapter extends FragmentStatePagerAdapter
    {
        private int pageCount;
        private boolean hasUnlockPage;

        public HabitPagerAdapter(FragmentManager fm, int pages, boolean hasUnlockPage)
        {
            super(fm);
            this.pageCount = pages;
            this.hasUnlockPage = hasUnlockPage;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE: pages are always recreated
            return -2;
        }

        @Override
        public Fragment getItem(int position)
        {
            // the last page unlocks a new habit when an extra slot is available
            Fragment fragment;

            // The unlock page is the last position, and only when the adapter was built with it.
            // Its titles come from the outer slots field, listing the habits already chosen.
            if (getCount() == position + 1 && hasUnlockPage)
            {
                String[] titles = new String[slots.numFilledSlots()];

                for (int i = 0; i < slots.numFilledSlots(); i++)
                {
                    titles[i] = slots.get(i).getTitle();
                }

                fragment = HabitUnlockFragment.newInstance(titles);
            }
            else
            {
                // The position doubles as the slot index. The page receives the week's Monday and
                // the day index as they stand when the page is created.
                fragment = HabitPageFragment.newInstance(position, selectedDate, selectedPeriodIndex);
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener
    {
        @Override
        public void onPageSelected(int position)
        {
            // The count is recomputed from the current fields each time, so it matches the adapter
            // that displayHabits built.
            updatePageStrip(position, countSlots());

            // A position past the filled slots is the unlock page and is not tracked; with 3
            // filled slots, position 3 gives 4 <= 3, which is false.
            if (position + 1 <= slots.numFilledSlots())
            {
                WebHabitSlot currentSlot = slots.get(position);

                JSONObject properties = new JSONObject();
                try
                {
                    properties.put("HabitTitle", currentSlot.getTitle());
                }
                catch (JSONException e)
                {
                }
                BasisApp.INSTANCE.analytics.track("HabHabitNavigate", properties);
            }
        }
    }

    private void updatePageStrip(int position, int count)
    {
        // Looks the strip up on every call, which requires the fragment's view to exist.
        PageIndicatorStrip strip = (PageIndicatorStrip)getView().findViewById(R.id.habit_page_strip);
        strip.setPage(position, count);
    }

    private void updateDateHeader(Date displayDate)
    {
        // For the current week the next arrow is dimmed, unclickable and without a tag, so
        // navigation cannot go into the future.
        if (isCurrentPeriod)
        {
            dateTitle.setText(DateUtils.formatWeekRange(selectedDate));
            previousButton.setTag(DateUtils.getPreviousMonday(selectedDate));
            selectedDate = DateUtils.getMonday(selectedDate);
            nextButton.setImageResource(R.drawable.navigation_arrowright_light);
            nextButton.setClickable(false);
            nextButton.setTag(null);
        }
        else
        {
            // For a past week the next arrow carries the following Monday, and the previous arrow
            // carries the preceding one.
            dateTitle.setText(DateUtils.formatWeekRange(displayDate));
            previousButton.setTag(DateUtils.getPreviousMonday(displayDate));
            selectedDate = DateUtils.getMonday(displayDate);
            nextButton.setImageResource(R.drawable.navigation_arrowright_selector);
            nextButton.setClickable(true);
            nextButton.setTag(DateUtils.getNextMonday(displayDate));
        }

        // The previous arrow is disabled when the shown Monday is on or before the join date. For
        // example, a user who joined on a Wednesday cannot go back from that week, since its
        // Monday is before the Wednesday at midnight.
        if (selectedDate.before(startDate) || selectedDate.equals(startDate))
        {
            previousButton.setImageResource(R.drawable.navigation_arrowleft_light);
            previousButton.setClickable(false);
            previousButton.setTag(null);

        }
        else
        {
            previousButton.setClickable(true);
            previousButton.setImageResource(R.drawable.navigation_arrowleft_selector);
        }
    }

    private void displayHabits(final Date date, final WebHabitSlotArray habits)
    {
        int startSelectedPage = 0;

        // A null or empty week is treated as a failed load.
        if (habits == null || habits.numFilledSlots() == 0)
        {
            // With no earlier data there is nothing to keep on screen, so the full failure layout
            // with a retry button is shown; otherwise the old pages stay and only a dialog
            // appears.
            if (slots == null)
            {
                getView().findViewById(R.id.loading_failed_layout).setVisibility(View.VISIBLE);

                Button retryButton = (Button)getView().findViewById(R.id.loading_retry_button);
                retryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MainActivity main = (MainActivity)getActivity();
                        // A retry asks the hosting MainActivity to reload instead of calling
                        // loadHabits directly.
                        main.reload();
                    }
                });
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }
        else
        {
            // The slots and the week are stored only on success, so after a failure the header and
            // pages still describe the last good week.
            slots = habits;
            selectedDate = date;

            boolean hasLevelup = false;
            // The unlock page is offered only for the current week, and only when a slot is free.
            if (isCurrentPeriod && hasExtraSlot)
            {
                hasLevelup = true;
            }

            // A new adapter on every load, together with POSITION_NONE, makes every page rebuild
            // for the new week.
            pagerAdapter = new HabitPagerAdapter(getChildFragmentManager(), countSlots(), hasLevelup);

            habitPager.setAdapter(pagerAdapter);

            // Undoes the hiding done in onPreExecute while the join date was still unknown, and
            // that of an earlier failed load.
            if (dateNavigation.getVisibility() == View.INVISIBLE)
            {
                dateNavigation.setVisibility(View.VISIBLE);
            }
            previousButton.setVisibility(View.VISIBLE);
            dateTitle.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            // Clears any failure layout left by an earlier failed load.
            getView().findViewById(R.id.loading_failed_layout).setVisibility(View.GONE);

            updateDateHeader(selectedDate);

            // templateName is never cleared, so every later load selects the same habit again. A
            // matching slot's template name selects that slot's page, and the value "unlock_habit"
            // selects the last page when a slot is free.
            if (templateName != null && !templateName.isEmpty())
            {
                if (!templateName.equals("unlock_habit"))
                {
                    for (int i = 0; i < slots.numFilledSlots(); i++)
                    {
                        WebHabitSlot slot = slots.get(i);

                        if (templateName.equals(slot.habit.template_name))
                        {
                            startSelectedPage = i;
                            break;
                        }
                    }
                }
                else if (hasExtraSlot)
                {
                    startSelectedPage = countSlots() - 1;
                }
            }
            // Falls back to the first page when there is no template or no slot matches.
            habitPager.setCurrentItem(startSelectedPage);
            updatePageStrip(startSelectedPage, countSlots());
        }
    }

    /**
     * Synchronized, and a request made while a load is still RUNNING is dropped, not queued,
     * leaving isCurrentPeriod unchanged.
     */
    private synchronized void loadHabits(final Date date, final boolean showActionBarProgress)
    {
        if (loadTask == null || !loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
        {
            // Set before the task starts, because doInBackground decides from it whether to fetch
            // slot counts.
            isCurrentPeriod = DateUtils.isCurrentWeek(date);
            loadTask = new LoadHabitsTask(date, showActionBarProgress);
            loadTask.execute();
        }
    }

    private class LoadHabitsTask extends AsyncTask<Void, Void, Boolean>
    {
        private Date date;
        private boolean showActionBarProgress;
        /**
         * Shadows the fragment's slots field; it holds this load's result until onPostExecute
         * passes it to displayHabits.
         */
        private WebHabitSlotArray slots;
        /**
         * Set by the progress listener when it reports 0, and shown as an extra dialog after a
         * load that otherwise succeeded.
         */
        private boolean showErrorDialog = false;

        LoadHabitsTask(Date date, boolean showActionBarProgress)
        {
            this.date = date;
            this.showActionBarProgress = showActionBarProgress;
        }

        @Override
        protected void onPreExecute()
        {
            // A user-started load shows a spinner in the action bar and hides the full loading
            // view; other loads show the full loading view.
            if (showActionBarProgress)
            {
                refreshMenuItem.setActionView(R.layout.actionbar_progress);
                LoadingViews.hide(loadingProgress);
            }
            else
            {
                LoadingViews.showLoading(loadingProgress);
            }

            // Hidden until doInBackground has fetched the join date, which displayHabits needs to
            // enable the arrows.
            if (startDate == null)
            {
                dateNavigation.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success;
            try
            {
                ProgressListener listener = new ProgressListener()
                {
                    @Override
                    public void onProgress(int progress)
                    {
                        if (progress == 0)
                        {
                            showErrorDialog = true;
                        }
                    }
                };

                WebSession session = BasisApp.INSTANCE.webClient.getSession(0, listener);

                // Request mode 2 applies only to the slot count queries; mode 0 is restored before
                // the user info and slot requests.
                session.setRequestMode(2);
                if (isCurrentPeriod)
                {
                    try
                    {
                        int slotCount = 0;
                        int habitsFilled = 0;
                        slotCount = session.getSlotCount();
                        habitsFilled = session.getFilledCount();

                        // For example, 3 slots with 3 filled gives a free slot, and 3 slots with 2
                        // filled does not. A count of 0 counts as free, and -1 counts as not free.
                        if (slotCount == -1)
                        {
                            hasExtraSlot = false;
                        }
                        else if (slotCount == 0)
                        {
                            hasExtraSlot = true;
                        }
                        else if (habitsFilled >= slotCount)
                        {
                            hasExtraSlot = true;
                        }
                        else
                        {
                            hasExtraSlot = false;
                        }
                    }
                    catch (IOException ioe)
                    {
                        // A failure in the slot count only removes the unlock page; it does not
                        // fail the whole load.
                        hasExtraSlot = false;
                    }
                }
                else
                {
                    // Past weeks never get an unlock page.
                    hasExtraSlot = false;
                }
                session.setRequestMode(0);

                // the day the user joined is the earliest selectable date
                if (startDate == null)
                {
                    WebUserInfo userInfo = session.getUserInfo();
                    // joined is in seconds. Multiplying by 1000L gives milliseconds as a long, so
                    // large values do not overflow int arithmetic.
                    Date joinDate = new Date(userInfo.profile.joined * 1000L);
                    Calendar jointime = Calendar.getInstance();
                    jointime.setTime(joinDate);
                    jointime.set(Calendar.HOUR_OF_DAY, 0);
                    jointime.set(Calendar.MINUTE, 0);
                    jointime.set(Calendar.SECOND, 0);
                    jointime.set(Calendar.MILLISECOND, 0);
                    startDate = jointime.getTime();
                }

                //load data
                slots = session.loadSlots(date);

                success = true;

            }
            catch (Exception e)
            {
                Logger.error("HabitFragment", "Failed to download habit data " + e);
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (showActionBarProgress)
            {
                // The flag is cleared so that this task does not hide the spinner again.
                hideRefreshAction();
                showActionBarProgress = false;
            }
            else
            {
                LoadingViews.hide(loadingProgress);
            }

            if (result)
            {
                // A true result can still end in the failure UI, because displayHabits treats an
                // empty week as a failure.
                displayHabits(date, slots);

                if (showErrorDialog)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);

                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
            else
            {
                // Hides the date selector and shows the retry layout, and also a dialog, even when
                // earlier pages are still loaded.
                getView().findViewById(R.id.dateSelectorLeft).setVisibility(View.GONE);
                getView().findViewById(R.id.dateSelectorTitle).setVisibility(View.GONE);
                getView().findViewById(R.id.dateSelectorRight).setVisibility(View.GONE);
                getView().findViewById(R.id.loading_failed_layout).setVisibility(View.VISIBLE);

                Button retryButton = (Button)getView().findViewById(R.id.loading_retry_button);
                retryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        MainActivity main = (MainActivity)getActivity();
                        main.reload();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }

        @Override
        protected void onCancelled()
        {
            // Clears the action bar progress so a cancelled load does not leave the spinner
            // running, unless a refresh took this task's place and shows it.
            if (loadTask == null)
            {
                hideRefreshAction();
            }
        }
    }
}
