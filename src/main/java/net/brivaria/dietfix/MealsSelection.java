/*
 * Drives the meal-planning screen. It shows a horizontal day calendar covering the current month
 * and the next twelve, the user's subscribed days from the server, and one card per meal where the
 * user picks an item and its addons for the chosen day. The "context" argument picks the endpoint
 * family for every request: the plain names for "current_subscription" and the Temp names
 * otherwise. onCreateView runs initViews, which builds the calendar cells and asks getUserDays for
 * the subscribed dates. That response fills the static day collections, then loadSelectedDates
 * picks a day and loads either the saved order, which chains into the catalog, or the catalog
 * alone, whose parse builds the cards through add_meal. Pager pages and the addon dialog write
 * into arr_selected_meals, one row per meal, which the save button posts; replace, random-food and
 * save responses update the shared day maps and reload the day.
 */
package net.brivaria.dietfix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*   This Fragment displays meals selection calendar screen
 *
 *   1. this fragment called from different sources so we use string context to separate logic
 *   2. edit is allowed after 2 days counting from today
 *
 * */


public class MealsSelection extends Fragment implements CalendarAdapter.OnItemListener, CalendarAdapter.OnCancelListener {

    /**
     * Key under which the token is read from shared preferences. The GET requests also use it as
     * the field name in their JSON bodies, while the POST bodies use the lowercase "api_token"
     * instead.
     */
    private static final String API_TOKEN = "API_TOKEN";
    View v;
    Context ctx;
    SharedPreferences sharedPrefs;
    String api_token = "";
    SharedPreferences.Editor editor;
    /**
     * Today and the next two days as AppHelper date strings, added by initViews. onItemClick
     * refuses these dates unless they are subscribed days, and loadSelectedDates makes its chosen
     * day read-only when it is one of them. Being static, the list outlives this fragment and
     * initViews appends to it on each run; contains() checks give the same answer with repeated
     * entries.
     */
    static ArrayList<String> three_days_skip = new ArrayList<>();
    /**
     * Every date of the subscription as returned by getUserDays, frozen days included, re-sorted
     * oldest first with StringDateComparator after each change. The last entry is the latest
     * subscribed date, which the replace dialog, the post-save advance and
     * getLastSelectedDateDayIndex rely on. Static, so it is shared by every instance until the
     * next getUserDays response replaces it.
     */
    static ArrayList<String> arr_selectedDays = new ArrayList<>();
    /**
     * Subscribed dates whose "freeze" flag is "1". They stay in arr_selectedDays, but onItemClick
     * refuses to open them and onCancelClick refuses to move them.
     */
    static ArrayList<String> arr_freezedDays = new ArrayList<>();
    /**
     * Maps each subscribed date to the server's day id. The save request sends it as day_id and
     * the replace request sends it as old_day_id; call_api_replaceDay moves the entry from the old
     * date to the new one.
     */
    static HashMap<String, String> hashMap_day_id = new HashMap<>();
    /**
     * Maps each subscribed date to "1" when that day already has a saved order and "0" otherwise.
     * The flag decides whether a day loads its saved order before the catalog, and
     * markDayMealsSelected flips it from "0" to "1".
     */
    static HashMap<String, String> hashMap_isMealSelected = new HashMap<>();
    /**
     * Earliest date an unsubscribed cell may be moved to in onItemClick. initViews sets it to
     * today plus three, or to the future subscription's start when that start lies later.
     */
    static String first_valid_selection_date;
    static String curSelectedDate = "";
    /**
     * Edit boundary set in initViews. Wherever AppHelper.CheckDates(date, minDateBoundary) is
     * true, the date is treated as locked: replace, save, item toggling and addon toggles are
     * withheld, and the boundary date itself is put into the warning text.
     */
    static String minDateBoundary;
    /**
     * Arabic month names indexed by month number minus one; daysInMonthArray reads it only when
     * AppHelper reports the app language as Arabic, otherwise each cell gets an empty Arabic
     * month.
     */
    static String[] arr_months_ar = {"يناير", "فبراير", "مارس", "ابريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
    static String[] arr_months_en = {"يناير", "فبراير", "مارس", "ابريل", "May", "June",
            "July", "August", "September", "October", "November", "December"};
    FrameLayout fl_drawer, fl_back;
    int user_days_count;
    FragmentManager fragmentManager;
    /**
     * context holds the "context" argument: "current_subscription" selects the plain endpoint
     * names, any other value the Temp names, and openGuideDialog also tests for
     * "future_subscription". onActivityResult overwrites it with the value the rating screen
     * returns.
     */
    String context, day, str_first_selected_date;
    LinearLayout ll_meals_container, ll_select_random_meals;
    Button btn_save, btn_choose_random_food;
    private List<MealCategories> mealCategories;
    ProgressDialog pd;
    ArrayList<Date> arrayList_selected_dates = new ArrayList<>();
    ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Short English month label per calendar cell, appended in step with arr_daysInMonth so both
     * lists share positions; it is handed to CalendarAdapter together with the cells.
     */
    ArrayList<String> daysDisplayName = new ArrayList<>();
    RecyclerView.LayoutManager layoutManager;
    ArrayList<String> calendarOptList;
    LinearLayout ll_guide;
    Dialog foodaddon_dialog;
    private TextView monthYearText;
    private LocalDate selectedDate;
    String currentMonth = "";
    String currentYear = "";
    String currentMonthYear = "";
    private RecyclerView calendarRecyclerView;
    /**
     * Flat list of every calendar cell across all built months, in the order daysInMonthArray
     * appended them. A cell's index here is its adapter position, the value stored for its date in
     * hashMap_date_index and the pos it was created with.
     */
    ArrayList<CalendarDayCell> arr_daysInMonth = new ArrayList<>();
    CalendarAdapter calendarAdapter;
    int curSelectedPos = -1;
    /**
     * Number of subscribed days, set from arr_selectedDays in loadSelectedDates. It is the
     * denominator of the guide's meal count and the number onItemClick compares the selected list
     * against before adding a date locally.
     */
    int packageDaysCount = 0;
    /**
     * Maps a month's order number to the adapter position of that month's first cell: 1 is the
     * month of today and 13 the last one built. nextMonthAction scrolls to these positions.
     */
    HashMap<Integer, Integer> hashMap_monthStartIndex = new HashMap<>();
    /**
     * Month order number. setMonthView raises it before filling a month, so that month's cells are
     * keyed under it, and initViews sets it back to 1 after the build so nextMonthAction starts
     * from the first month.
     */
    int monthOrderIndex = 0;
    /**
     * Catalog meals of the day in server order, filled by call_api_get_meals_list. add_meal reads
     * entry counter and the category callback reaches into it by meal index, so it has to be
     * emptied before each reload, as every day-switching path does.
     */
    ArrayList<Meal> all_day_meals = new ArrayList<>();
    ArrayList<Meal> all_saved_day_meals = new ArrayList<>();
    /**
     * One ViewPager per meal card in the order add_meal created them, so index i is meal i; the
     * category click handler swaps the adapter of viewPagers.get(meal index).
     */
    ArrayList<ViewPager> viewPagers = new ArrayList<>();
    /**
     * day_id and isMealSelected mirror hashMap_day_id and hashMap_isMealSelected for the date in
     * day, the day being edited, and are read again from the maps wherever day changes.
     */
    String day_id = "", isMealSelected = "", formated_date = "", formated_date_ar = "";
    ProgressBar pb_loading;
    LinearLayout ll_notice, ll_warning;
    LinearLayout ll_replace;
    ImageView iv_icon;
    TextView tv_day_date, tv_notice, tv_warning, tv_selected_count;
    Button btn_log, btn_prevMonth, btn_nextMonth;
    ScrollView sv_root;
    Calendar sys_calendar_obj;
    TextView toolbarTextView;
    String[] arr_weekday_ar = {"السبت",
            "الأحد",
            "الإثنين",
            "الثلاثاء",
            "الأربعاء",
            "الخميس",
            "الجمعة"};
    /**
     * Ticked addons of the loaded day. Key and value are the same string: meal id, category id,
     * item id and addon id joined with nothing in between, so presence means that addon of that
     * item is ticked. call_api_get_meals_list clears it and refills it from the saved order; the
     * addon dialog adds and removes keys; deselecting an item drops its keys.
     */
    HashMap<String, String> hashMap_selected_addons = new HashMap<>();
    /**
     * Page view id to page view, filled by MealItemsAdapter so onActivityResult can find the
     * rating bar of the page the rating screen was opened from.
     */
    HashMap<Integer, View> hashMap_item_views = new HashMap<>();
    /**
     * Page view id to the items list that page was built from; onActivityResult writes the new
     * rating into the item at the returned index of that list.
     */
    HashMap<Integer, ArrayList<MealCategoryItems>> hashMap_items_list_record = new HashMap<>();
    /**
     * yyyy-MM-dd date to the adapter position of its calendar cell. It is used to scroll to a date
     * and to find the cell to mark when a day is moved; a date outside the built months has no
     * entry.
     */
    HashMap<String, Integer> hashMap_date_index = new HashMap<>();
    /**
     * Current picks, one row per meal in catalog order. Slot 0 is the meal id, 1 the category id,
     * 2 the item id and 3 a String[] of addon ids whose positions follow the item's addon list.
     * call_api_get_meals_list creates it with empty rows; the pager pages and the addon dialog
     * write it; the save button checks slot 2 of each row and call_api_save_item_for_day posts it.
     */
    Object[][] arr_selected_meals;
    /**
     * Saved order of the day in the same four-slot row shape, filled by
     * call_api_get_saved_meals_list. call_api_get_meals_list sets it to null for days without a
     * saved order, and its parser marks matches only when the row count equals the catalog's meal
     * count.
     */
    Object[][] arr_saved_selected_meals;
    /**
     * Index of the next meal card for add_meal, which also uses it as the card's view id and as
     * its pager's meal index; it is reset to 0 before the cards are rebuilt.
     */
    int counter = 0;
    /**
     * Days whose meal flag is "1". It is counted while getUserDays parses, raised by
     * markDayMealsSelected and lowered when a day with meals is moved; the guide shows it over
     * packageDaysCount.
     */
    int dayMealsSelectedCounter = 0;
    String membership_start = "";
    String subscription_end_date = "";
    /**
     * Start of the next subscription as AppHelper derives it from the stored end date; initViews
     * and openGuideDialog compare today against it.
     */
    String future_subscription_start_date = "";
    /**
     * Date the calendar first scrolls to when the context is not "current_subscription", chosen by
     * initViews from today and the future start.
     */
    String int_scroll_date = "";
    /**
     * Working addon ids of the open addon dialog, slot z for the item's addon z. The dialog stores
     * this array in the meal row's slot 3, and MealItemsAdapter points the field at the saved ids
     * when it preselects a saved item.
     */
    String[] arr_selected_addons;
    String[] arr_temp_selected_addons;
    /**
     * Adapter position handed to the next cell made by daysInMonthArray. It starts at 0 and rises
     * with each appended cell, so it always equals arr_daysInMonth's size.
     */
    int pos = 0;
    /**
     * Saved item id per meal index, allocated by call_api_get_saved_meals_list and filled by
     * add_meal; MealItemsAdapter preselects the page whose item id matches the entry of its meal.
     */
    String[] saved_item_ids;

    String[] arr_prev_selected_addons =
            new String[3];


    //call onResume when this fragment becomes visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the host reports this fragment visible after it is already resumed, onResume runs
        // again so the back arrow replaces the drawer button. Before resume, the normal lifecycle
        // call of onResume does the same.
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (isVisibleToUser) {
            // onResume looks up the activity's views, so it is only called here once the fragment
            // is resumed.
            if (this.isResumed()) {
                onResume();
            }
        }
    }

    /**
     * Only while visible, swaps the activity's drawer button for the back button, mirrored for
     * Arabic by AppHelper, and resets the card counter; onPause undoes the swap.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Make sure that we are currently visible
        if (this.getUserVisibleHint()) {
            fl_back = getActivity().findViewById(R.id.fl_back);
            fl_drawer = getActivity().findViewById(R.id.fl_drawer);
            fl_back.setVisibility(View.VISIBLE);
            fl_drawer.setVisibility(View.GONE);
            //flip back arrow icon for arabic
            AppHelper.flipIcon(ctx, fl_back);
            // Resets the meal card index; add_meal uses it to read all_day_meals, so it has to
            // start from 0 when the cards are built again.
            counter = 0;
        }
    }

    /**
     * Restores the drawer button. It uses fl_back and fl_drawer as found by an earlier onResume
     * that ran while visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        fl_back.setVisibility(View.GONE);
        fl_drawer.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the stored token, subscription end date and membership start from shared preferences,
     * derives the next subscription's start, takes the "context" argument and then builds the
     * whole screen through initViews, which also starts the first network request. The toolbar
     * title is set on the activity's toolbar.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        //this screen called from different sources so we use string context to separate logic
        v = inflater.inflate(R.layout.meals_selection, container, false);
        // ctx is the host activity; the dialogs, resources, toasts and Glide loads below all go
        // through it.
        ctx = getActivity();
        sharedPrefs = ctx.getSharedPreferences("net.brivaria.dietfix", Context.MODE_PRIVATE);
        api_token = sharedPrefs.getString(API_TOKEN, null);
        subscription_end_date = sharedPrefs.getString("SUBSCRIPTION_END_DATE", "");
        future_subscription_start_date = AppHelper.getNewSubscriptionStartingDate(subscription_end_date);
        editor = sharedPrefs.edit();
        // Kept for openSetRatingScreen, which adds the rating screen through this manager.
        fragmentManager = getFragmentManager();
        membership_start = sharedPrefs.getString("MEMBERSHIP_START", null);

        // initViews calls equalsIgnoreCase on context without a null check, so a "context" string
        // argument is required before the view is created.
        if (getArguments() != null) {
            context = getArguments().getString("context");
        }
        initViews();

        //set toolbar title
        toolbarTextView = getActivity().findViewById(R.id.toolbar_title);
        toolbarTextView.setText(ctx.getString(R.string.meals_calendar));
        return v;
    }


    /**
     * Binds the views, works out the selection window, wires the buttons, builds thirteen months
     * of calendar cells, scrolls to the starting date and finally requests the subscribed days.
     * The order matters: the cells and hashMap_date_index must exist before the scroll and before
     * any response marks a cell or scrolls to a date.
     */
    private void initViews() {
        btn_save = v.findViewById(R.id.btn_save);
        btn_choose_random_food = v.findViewById(R.id.btn_choose_random_food);
        ll_meals_container = v.findViewById(R.id.ll_meals_container);
        ll_select_random_meals = v.findViewById(R.id.ll_select_random_meals);
        tv_day_date = v.findViewById(R.id.tv_day_date);
        ll_notice = v.findViewById(R.id.ll_notice);
        ll_warning = v.findViewById(R.id.ll_warning);
        pb_loading = v.findViewById(R.id.pb_loading);
        tv_notice = v.findViewById(R.id.tv_notice);
        tv_warning = v.findViewById(R.id.tv_warning);
        iv_icon = v.findViewById(R.id.iv_icon);
        sv_root = v.findViewById(R.id.sv_root);
        ll_guide = v.findViewById(R.id.ll_guide);
        tv_day_date.setText(formated_date);

        //today and the next two days can't be selected
        three_days_skip.add(AppHelper.getTodayDate());
        // Together with today, tomorrow and the day after form the window that can't be newly
        // selected. All three come from AppHelper's date functions, so they compare with the other
        // dates of the screen as plain strings.
        three_days_skip.add(AppHelper.getDateByIncrement(AppHelper.getTodayDate(), 1));
        three_days_skip.add(AppHelper.getDateByIncrement(AppHelper.getTodayDate(), 2));
        Log.d("DEBUGAPI", "three_days_skip  >>> " + Arrays.asList(three_days_skip));

        // With today as day D: a current subscription, or a future one starting today or already
        // started, allows new dates from D+3 with the boundary at D+2. A future subscription whose
        // start S is still ahead allows dates from S with the boundary at S-1 and scrolls to S.
        if (context.equalsIgnoreCase("current_subscription")) {
            first_valid_selection_date = AppHelper.getDateByIncrement(AppHelper.getTodayDate(), 3);
            minDateBoundary = AppHelper.getDateByIncrement(AppHelper.getTodayDate(), 2);
        } else {
            if (AppHelper.getTodayDate().equalsIgnoreCase(future_subscription_start_date)) {
                int_scroll_date = AppHelper.getTodayDate();
                first_valid_selection_date = AppHelper.getDateByIncrement(AppHelper.getTodayDate(), 3);
                minDateBoundary = AppHelper.getDateByIncrement(AppHelper.getTodayDate(), 2);
            } else if (AppHelper.CheckDates(AppHelper.getTodayDate(), future_subscription_start_date)) {
                int_scroll_date = future_subscription_start_date;
                first_valid_selection_date = future_subscription_start_date;
                minDateBoundary = AppHelper.getDateByIncrement(future_subscription_start_date, -1);
            } else {
                int_scroll_date = AppHelper.getTodayDate();
                first_valid_selection_date = AppHelper.getDateByIncrement(AppHelper.getTodayDate(), 3);
                minDateBoundary = AppHelper.getDateByIncrement(AppHelper.getTodayDate(), 2);
            }
        }

        // The guide row opens a dialog with the meal counts; the random row and the random button
        // both open the same confirmation before the server picks food for day.
        ll_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGuideDialog();
            }
        });

        ll_select_random_meals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChooseRandomConfirmationDialog();
            }
        });

        btn_choose_random_food.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChooseRandomConfirmationDialog();
            }
        });

        // Save first counts meal rows without an item id and, if any, shows a toast instead of
        // saving. Example: three meals with items picked for two leaves the count at 1, so nothing
        // is sent. With no rows built yet the count stays 0 and the request goes out with an empty
        // meal list.
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check all meals selected before sending the request
                int incomplete_selection_counter = 0;
                if (arr_selected_meals != null) {
                    for (int i = 0; i < arr_selected_meals.length; i++) {
                        if (AppHelper.isEmptyString((String) arr_selected_meals[i][2])) {
                            incomplete_selection_counter++;
                        }
                    }
                }

                if (incomplete_selection_counter == 0) {
                    try {
                        call_api_save_item_for_day();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), ctx.getResources().getString(R.string.select_all_meals), Toast.LENGTH_LONG)
                            .show();
                }

            }
        });

        btn_log = v.findViewById(R.id.btn_log);
        btn_prevMonth = v.findViewById(R.id.btn_prevMonth);
        btn_nextMonth = v.findViewById(R.id.btn_nextMonth);
        ll_replace = v.findViewById(R.id.ll_replace);
        tv_selected_count = v.findViewById(R.id.tv_selected_count);

        // initWidgets must run before setupCalendarRecyclerview, which reads monthYearText and
        // calendarRecyclerView.
        initWidgets();
        // These month and year strings come from the device clock; the calendar itself is built
        // from AppHelper's date further down.
        selectedDate = LocalDate.now();
        currentMonth = selectedDate.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        currentYear = String.valueOf(selectedDate.getYear());
        currentMonthYear = currentMonth + " " + currentYear;

        // The adapter is created before any cell exists, so daysInMonthArray can notify it as it
        // appends cells.
        setupCalendarRecyclerview();

        //build calendar for current month and the next 12 months
        String int_sys_date = AppHelper.getTodayDate();
        // Parses AppHelper's yyyy-MM-dd today string, so the first built month matches the dates
        // the rest of the screen compares against.
        selectedDate = LocalDate.of(Integer.parseInt(int_sys_date.split("-")[0]),
                Integer.parseInt(int_sys_date.split("-")[1]),
                Integer.parseInt(int_sys_date.split("-")[2]));
        // Builds the current month, then twelve more. setMonthView raises monthOrderIndex before
        // each fill, so the months are keyed 1 to 13 in hashMap_monthStartIndex; after the
        // thirteenth fill the index is set back to 1.
        setMonthView();
        for (int i = 0; i < 12; i++) {
            selectedDate = selectedDate.plusMonths(1);
            setMonthView();
            if (i == 11) {
                monthOrderIndex = 1;
            }
        }

        // Scrolls the strip to today, or to int_scroll_date for other contexts. The date must lie
        // within the thirteen built months, since a missing key makes get() return null, which
        // can't be unboxed to an int.
        if (context.equalsIgnoreCase("current_subscription")) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(hashMap_date_index.get(AppHelper.getTodayDate()), 0);
        } else {

            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(hashMap_date_index.get(int_scroll_date), 0);
        }

        try {
            // Asynchronous: the response, not this call, fills the day collections, runs
            // loadSelectedDates and starts the meal load.
            call_api_getUserDays();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Debug button. It logs the subscribed dates and the month start positions, and sorts
        // arr_selectedDays in place, which keeps the order the other paths already keep.
        btn_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DEBUGAPI", "arr_selectedDays  >>> " + Arrays.asList(arr_selectedDays));
                Collections.sort(arr_selectedDays, new StringDateComparator());
                Log.d("DEBUGAPI", "arr_selectedDays  >>> " + Arrays.asList(arr_selectedDays));
                for (Map.Entry<Integer, Integer> entry : hashMap_monthStartIndex.entrySet()) {
                    Integer key = entry.getKey();
                    Integer value = entry.getValue();
                    Log.d("DEBUGAPI", "key  >>> " + key);
                    Log.d("DEBUGAPI", "value  >>> " + value);
                }
            }
        });

        // Replace button. It moves the current date to the day after the latest subscribed date
        // through the mode 0 confirmation, unless no date is selected or the date is locked, in
        // which case the warning row explains why.
        ll_replace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (curSelectedDate == "") {
                    tv_warning.setText(R.string.please_select_date_first);
                    AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
                } else {
                    //skip 2 days from today to prevent edit
                    if (AppHelper.CheckDates(curSelectedDate, minDateBoundary)) {
                        // The text resource carries an xxx placeholder that is swapped for the
                        // boundary date on the next line.
                        tv_warning.setText(R.string.cant_replace_this_date_you_can_replace_any_date_after_xxx);
                        tv_warning.setText(tv_warning.getText().toString().replace("xxx", minDateBoundary));
                        AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
                    } else {
                        ll_warning.setVisibility(View.GONE);
                        // Mode 0 uses the cell of the current date as the day to move; the date
                        // must have a cell in hashMap_date_index.
                        openConfirmationDialog(hashMap_date_index.get(curSelectedDate), 0);
                    }
                }
            }
        });

        // The second setOnClickListener replaces this empty one. The button starts hidden; once
        // shown, it jumps to the next month's first cell.
        btn_nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btn_nextMonth.setVisibility(View.GONE);
        btn_nextMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                nextMonthAction(v);
            }
        });

        // Steps selectedDate back a month and lets setMonthView append that month's cells after
        // the existing ones, so those dates get new cells at the end and hashMap_date_index then
        // points at the new cells.
        btn_prevMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousMonthAction(v);
            }
        });

    }

    /**
     * The strip scrolls horizontally. The adapter gets the cell and label lists that
     * daysInMonthArray fills, this fragment as both tap and cancel listener, the layout manager,
     * the month label view and its text, and the context string.
     */
    private void setupCalendarRecyclerview() {
        layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        calendarRecyclerView.setLayoutManager(layoutManager);
        calendarAdapter = new CalendarAdapter(ctx,
                arr_daysInMonth, daysDisplayName, this,
                layoutManager, monthYearText.getText().toString(), monthYearText, this, context);
        calendarRecyclerView.setAdapter(calendarAdapter);
    }

    /**
     * Shows the month label for selectedDate and appends its days; after the build the label shows
     * the last month built.
     */
    private void setMonthView() {
        monthOrderIndex++;
        monthYearText.setText(monthYearFromDate(selectedDate));
        daysInMonthArray(selectedDate);

    }


    /**
     * Cancel on a subscribed day's cell. Locked dates and frozen dates only show a warning; any
     * other date opens the mode 0 confirmation, which moves it to the day after the latest
     * subscribed day.
     */
    @Override
    public void onCancelClick(int pos, View ll_day) {

        if (AppHelper.CheckDates(arr_daysInMonth.get(pos).date, minDateBoundary)) {
            tv_warning.setText(R.string.cant_replace_this_date_you_can_replace_any_date_after_xxx);
            tv_warning.setText(tv_warning.getText().toString().replace("xxx", minDateBoundary));
            AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
        } else {
            if (arr_freezedDays.contains(arr_daysInMonth.get(pos).date)) {
                tv_warning.setText(ctx.getString(R.string.cant_select_freezed_days));
                AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
            } else {
                ll_warning.setVisibility(View.GONE);
                openConfirmationDialog(pos, 0);
            }
        }
    }


    /**
     * Looks up the calendar strip and the month label, both of which setupCalendarRecyclerview
     * needs.
     */
    private void initWidgets() {
        calendarRecyclerView = v.findViewById(R.id.calendarRecyclerView);
        monthYearText = v.findViewById(R.id.monthYearTV);
    }

    /**
     * Runs once the subscribed days arrive. It picks the day to edit, publishes day, day_id and
     * isMealSelected for the request methods, sets packageDaysCount and the selected count, then
     * loads the saved order or the catalog. It must run before setupCalendarGuide, whose meal line
     * reads packageDaysCount.
     */
    private void loadSelectedDates() {

        //check if today's date contains in selection dates to determine current selection date
        if (arr_selectedDays.contains(AppHelper.getTodayDate())) {
            // When today is itself subscribed it becomes the edit day, shown read-only: save is
            // hidden and the warning names the boundary date.
            btn_save.setVisibility(View.GONE);
            curSelectedDate = AppHelper.getTodayDate();
            tv_warning.setText(R.string.can_t_edit_this_record_you_can_only_edit_your_meals_after_xxx);
            tv_warning.setText(tv_warning.getText().toString().replace("xxx", minDateBoundary));
            AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
        } else {
            // Otherwise AppHelper supplies the closest valid date from today; if that still falls
            // in the three-day window, the same read-only treatment applies.
            curSelectedDate = AppHelper.getClosestValidDateFromToday();

            if (three_days_skip.contains(curSelectedDate)) {
                btn_save.setVisibility(View.GONE);
                tv_warning.setText(R.string.can_t_edit_this_record_you_can_only_edit_your_meals_after_xxx);
                tv_warning.setText(tv_warning.getText().toString().replace("xxx", minDateBoundary));
                AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
            }
            Log.d("DEBUGAPI", "curSelectedDate  >>> " + curSelectedDate);
        }
        day = curSelectedDate;
        day_id = hashMap_day_id.get(day);
        isMealSelected = hashMap_isMealSelected.get(day);
        // Redraws every cell so the adapter can show the new current date.
        calendarAdapter.notifyDataSetChanged();

        // Taken after the server list has been read, so it equals the number of subscribed days.
        packageDaysCount = arr_selectedDays.size();
        tv_selected_count.setText(String.valueOf(arr_selectedDays.size()));

        //check if day meals already selected to display saved meals first
        if (isMealSelected != null && isMealSelected.equalsIgnoreCase("1")) {
            try {
                call_api_get_saved_meals_list();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                call_api_get_meals_list();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends one cell per day of the month of date, each with its day number, weekday
     * abbreviation, English and Arabic month names, year, yyyy-MM-dd key and adapter position, and
     * records the month's first position and each date's position. It returns the shared list,
     * which callers ignore.
     */
    private ArrayList<CalendarDayCell> daysInMonthArray(LocalDate date) {
        YearMonth yearMonth = YearMonth.from(date);

        int daysInMonth = yearMonth.lengthOfMonth();

        LocalDate firstOfMonth = selectedDate.withDayOfMonth(1);
        // getDayOfWeek().getValue() counts Monday as 1 through Sunday as 7; that value is the
        // number of leading grid slots skipped before day 1.
        int dayOfWeek = firstOfMonth.getDayOfWeek().getValue();
        // English month name, used both in the cell and in the text getDisplayName parses.
        String str_month = yearMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        int int_month = yearMonth.getMonth().getValue();
        String str_year = String.valueOf(yearMonth.getYear());
        String str_arabic_month = "";
        if (AppHelper.isAr(ctx)) {
            str_arabic_month = arr_months_ar[int_month - 1];
        }
        String str_int_month = "";
        // Month and day are zero-padded, so the key reads yyyy-MM-dd, the same shape as the dates
        // the day maps hold and that initViews splits.
        if (int_month < 10) {
            str_int_month = "0" + int_month;
        } else {
            str_int_month = String.valueOf(int_month);
        }

        //traverse 42 days calendar
        int counter = 0;
        // Walks a 42-slot grid and drops the leading and trailing slots instead of adding blank
        // cells. Example: a 30-day month whose first day has value 3 turns slots 4 to 33 into days
        // 1 to 30. The largest span, 7 plus 31, ends at slot 38, so every day fits.
        for (int i = 1; i <= 42; i++) {
            if (i <= dayOfWeek || i > daysInMonth + dayOfWeek) {
            } else {
                int int_day = i - dayOfWeek;
                String str_day;
                if (int_day < 10) {
                    str_day = "0" + int_day;
                } else {
                    str_day = String.valueOf(int_day);
                }
                // English day, month name and year, such as "5 March" followed by the year, which
                // getDisplayName parses with the pattern dd MMMM yyyy.
                String input_dd_mm_yyyy = int_day + " " + str_month + " " + str_year;
                // The Crashlytics keys hold the last values used, so a crash during the build is
                // reported with the date being processed.
                FirebaseCrashlytics.getInstance().setCustomKey("input_date", input_dd_mm_yyyy);

                String output_yyyy_mm_dd = str_year + "-" + str_int_month + "-" + str_day;
                FirebaseCrashlytics.getInstance().setCustomKey("formatted_date", output_yyyy_mm_dd);
                daysDisplayName.add(getMonthDisplayName(str_int_month));
                FirebaseCrashlytics.getInstance().setCustomKey("MonthDisplayName", getMonthDisplayName(str_int_month));
                arr_daysInMonth.add(new CalendarDayCell(String.valueOf(int_day), getDisplayName(input_dd_mm_yyyy), str_month, str_arabic_month, str_year, output_yyyy_mm_dd, false, pos));
                calendarAdapter.notifyItemInserted(int_day - 1);
                // counter counts this month's cells, so size minus counter is the position of the
                // month's first cell; the entry is rewritten with the same value on each day.
                // Example: with 31 cells from earlier months, the third cell makes the size 34 and
                // stores 34 - 3 = 31.
                counter++;
                hashMap_monthStartIndex.put(monthOrderIndex, arr_daysInMonth.size() - counter);
                // pos equals the new cell's index in arr_daysInMonth, since both start empty and
                // grow together.
                hashMap_date_index.put(output_yyyy_mm_dd, pos);
                pos++;
            }


        }

        // Callers use the side effects; the returned list is the same field.
        return arr_daysInMonth;
    }

    /**
     * Formats as the full month name and the year in the device's default locale.
     */
    private String monthYearFromDate(LocalDate date) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMM yyyy");
        return date.format(formatter);
    }

    /**
     * Lowers the index first because setMonthView raises it again, leaving it where it was.
     */
    public void previousMonthAction(View view) {
        monthOrderIndex--;
        selectedDate = selectedDate.minusMonths(1);
        setMonthView();
    }

    /**
     * Moves to the next month key and scrolls that month's first cell to 20 pixels from the start.
     * Only keys 1 to 13 exist; a key past them makes get() return null, which can't be unboxed.
     */
    public void nextMonthAction(View view) {
        monthOrderIndex++;
        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(hashMap_monthStartIndex.get(monthOrderIndex), 20);

    }


    /**
     * Maps a zero-padded month number "01" to "12" to the short label shown under each cell; any
     * other input returns an empty string.
     */
    public String getMonthDisplayName(String str_int_month) {
        String month_name = "";

        switch (str_int_month) {
            case "01":
                month_name = "Jan";
                break;
            case "02":
                month_name = "Feb";
                break;
            case "03":
                month_name = "Mar";
                break;
            case "04":
                month_name = "Apr";
                break;
            case "05":
                month_name = "May";
                break;
            case "06":
                month_name = "June";
                break;
            case "07":
                month_name = "July";
                break;
            case "08":
                month_name = "August";
                break;
            case "09":
                month_name = "Sept";
                break;
            case "10":
                month_name = "Oct";
                break;
            case "11":
                month_name = "Nov";
                break;
            case "12":
                month_name = "Dec";
                break;

        }

        return month_name;
    }

    /**
     * Turns English day, month name and year into the weekday abbreviation in the device locale,
     * for example "Mon" for a Monday in English. If parsing fails, the exception is printed and
     * date stays null, which format then rejects with an exception.
     */
    public String getDisplayName(String input_dd_mm_yyyy) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            date = inputFormat.parse(input_dd_mm_yyyy);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE");
        return outputFormat.format(date);
    }


    /**
     * Day of the month, 1 to 31, from the device clock rather than from AppHelper.
     */
    public int getTodayDayIndex() {
        return LocalDate.now().getDayOfMonth();
    }


    /**
     * Calendar tap handler. Past dates and unsubscribed dates in the three-day window are refused.
     * A subscribed date loads its meals unless frozen, read-only when locked. An unsubscribed date
     * opens the mode 1 confirmation, which moves the latest subscribed day to it, or, while the
     * selected list is shorter than packageDaysCount, is added locally to the selected days.
     */
    @Override
    public void onItemClick(int position, String dayText, View ll_day) {
        // Blank cells carry an empty day text and are ignored.
        if (!dayText.equals("")) {
            curSelectedPos = position;

            //check if clicked date is lower than today
            if (AppHelper.compareTwoDates(arr_daysInMonth.get(position).date, AppHelper.getTodayDate())) {
                // AppHelper.compareTwoDates against today decides whether the tapped date counts
                // as past.
                tv_warning.setText(R.string.this_date_is_not_valid_selection);
                AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
            } else {

                //skip 2 days count from today
                if (three_days_skip.contains(arr_daysInMonth.get(position).date) && !arr_selectedDays.contains(arr_daysInMonth.get(position).date)) {
                    // Subscribed days inside the window skip this refusal, so they can still be
                    // opened and viewed.
                    tv_warning.setText(R.string.this_date_is_not_valid_selection);
                    AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
                } else {

                    //check if day already selected and load its meals
                    if (arr_selectedDays.contains(arr_daysInMonth.get(position).date)) {
                        //check freezed days
                        if (arr_freezedDays.contains(arr_daysInMonth.get(position).date)) {
                            // The warning names the frozen date itself.
                            tv_warning.setText(ctx.getString(R.string.cant_select_freezed_days) + " " + arr_daysInMonth.get(position).date);
                            AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
                        } else {
                            tv_warning.setText("");
                            ll_warning.setVisibility(View.GONE);
                            //load meals
                            curSelectedDate = arr_daysInMonth.get(position).date;
                            calendarAdapter.notifyDataSetChanged();
                            day = curSelectedDate;
                            day_id = hashMap_day_id.get(day);
                            isMealSelected = hashMap_isMealSelected.get(day);
                            Log.d("DEBUGAPI", "test day >>>" + day);
                            Log.d("DEBUGAPI", "isMealSelected >>>" + isMealSelected);

                            // Fresh lists, so the next catalog response rebuilds cards and pagers
                            // from index 0.
                            all_day_meals = new ArrayList<>();
                            all_saved_day_meals = new ArrayList<>();
                            viewPagers = new ArrayList<>();

                            iv_icon.setVisibility(View.GONE);
                            // The notice turns into a red "fetching" message until the catalog
                            // response replaces it.
                            pb_loading.setVisibility(View.VISIBLE);
                            tv_notice.setText(ctx.getString(R.string.fetching_day_meals_please_wait));
                            tv_notice.setTextColor(ctx.getResources().getColor(R.color.red2));

                            // Locked days are shown read-only: save is hidden and the warning
                            // names the boundary date. Other days show save and hide the warning.
                            if (AppHelper.CheckDates(arr_daysInMonth.get(position).date, minDateBoundary)) {
                                btn_save.setVisibility(View.GONE);
                                tv_warning.setText(R.string.can_t_edit_this_record_you_can_only_edit_your_meals_after_xxx);
                                tv_warning.setText(tv_warning.getText().toString().replace("xxx", minDateBoundary));
                                AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
                            } else {
                                btn_save.setVisibility(View.VISIBLE);
                                ll_warning.setVisibility(View.GONE);
                            }

                            if (isMealSelected != null && isMealSelected.equalsIgnoreCase("1")) {
                                try {
                                    call_api_get_saved_meals_list();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    call_api_get_meals_list();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    } else {
                        //check if all package days are already selected
                        if (packageDaysCount <= arr_selectedDays.size()) {

                            //clicked date must lie between the first and last valid selection dates
                            if (AppHelper.CheckDates(arr_daysInMonth.get(position).date, last_valid_selection_date)
                                    && AppHelper.CheckDates(first_valid_selection_date, arr_daysInMonth.get(position).date)
                            ) {
                                // packageDaysCount equals the subscribed count from
                                // loadSelectedDates, so while no date has been added locally a tap
                                // on a free date offers a move rather than an addition. The move
                                // is offered only when CheckDates holds for (date,
                                // last_valid_selection_date) and for (first_valid_selection_date,
                                // date); otherwise the warning names the package day count.
                                openConfirmationDialog(position, 1);
                            } else {
                                tv_warning.setText(ctx.getString(R.string.cant_select_more_than_package_days) + " " + packageDaysCount);
                                AppHelper.crossfade(ctx, ll_warning, pb_loading, 0);
                            }

                        } else {
                            // Local addition only: the cell is marked, the date joins
                            // arr_selectedDays, the list is re-sorted and the count updated; no
                            // request is sent here.
                            ll_warning.setVisibility(View.GONE);
                            curSelectedDate = arr_daysInMonth.get(position).date;
                            calendarAdapter.notifyDataSetChanged();

                            //to validate selection dates and display red border on it after selection
                            arr_daysInMonth.get(position).isSelected = true;
                            calendarAdapter.notifyItemChanged(position);


                            Log.d("DEBUGAPI", "selected_date  >>> " + arr_daysInMonth.get(position).date);

                            arr_selectedDays.add(arr_daysInMonth.get(position).date);
                            Collections.sort(arr_selectedDays, new StringDateComparator());
                            tv_selected_count.setText(String.valueOf(arr_selectedDays.size()));
                        }
                    }
                }
            }

        }
    }

    /**
     * Flags day as having meals after a save or random food.
     */
    private void markDayMealsSelected() {
        // The day's flag must exist, so day has to be a subscribed date.
        if (hashMap_isMealSelected.get(day).equalsIgnoreCase("0")) {
            // Only the first save or random food of a day raises the counter; saving an
            // already filled day again leaves it unchanged. Entry 2 is the
            // meals line built by setupCalendarGuide, which must have run
            // first.
            hashMap_isMealSelected.put(day, "1");
            calendarOptList.set(2, ctx.getString(R.string.selected_day_meals) + ++dayMealsSelectedCounter + " / " + packageDaysCount);
            // Redraws the guide spinner so the new meal count shows.
            spinnerArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the success dialog with the xxx placeholder of its layout text replaced by the date;
     * either close control dismisses it.
     */
    private void openSuccessDialog(String str_selected_date) {
        Dialog yourDialog = new Dialog(ctx);
        yourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        yourDialog.setContentView(R.layout.dialog_success);
        yourDialog.setCancelable(true);
        yourDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        yourDialog.show();
        Button btn_close = yourDialog.findViewById(R.id.btn_close);
        ImageView iv_close = yourDialog.findViewById(R.id.iv_close);
        TextView tv_msg = yourDialog.findViewById(R.id.tv_msg);
        tv_msg.setText(tv_msg.getText().toString().replace("xxx", str_selected_date));

        btn_close.setOnClickListener(
                (View v) -> {
                    yourDialog.dismiss();
                });

        iv_close.setOnClickListener(
                (View v) -> {
                    yourDialog.dismiss();
                });
    }

    /**
     * Guide dialog showing how many subscribed days have meals and how many don't, each over
     * packageDaysCount. Example: 5 days with meals out of 20 shows 5 / 20 and 15 / 20.
     */
    private void openGuideDialog() {
        Dialog yourDialog = new Dialog(ctx);
        yourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        yourDialog.setContentView(R.layout.dialog_guide);
        yourDialog.setCancelable(true);
        yourDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        yourDialog.show();
        Button btn_action = yourDialog.findViewById(R.id.btn_action);
        TextView tv_selected = yourDialog.findViewById(R.id.tv_meals_selected_count);
        TextView tv_not_selected = yourDialog.findViewById(R.id.tv_meals_not_selected_count);
        LinearLayout ll_underprep = yourDialog.findViewById(R.id.ll_underprep);

        // For a future subscription, the underprep row is shown when today equals the start or
        // CheckDates(today, start) is false, and hidden when CheckDates(today, start) holds; other
        // contexts keep the layout's default.
        if (context.equalsIgnoreCase("future_subscription")) {
            if (AppHelper.getTodayDate().equalsIgnoreCase(future_subscription_start_date)) {
                ll_underprep.setVisibility(View.VISIBLE);
            } else {
                if (AppHelper.CheckDates(AppHelper.getTodayDate(), future_subscription_start_date)) {
                    ll_underprep.setVisibility(View.GONE);
                } else {
                    ll_underprep.setVisibility(View.VISIBLE);
                }
            }
        }

        tv_selected.setText(dayMealsSelectedCounter + " / " + packageDaysCount);
        tv_not_selected.setText(packageDaysCount - dayMealsSelectedCounter + " / " + packageDaysCount);

        btn_action.setOnClickListener(
                (View v) -> {
                    yourDialog.dismiss();
                });
    }

    /**
     * Confirmation for moving a subscribed day, then call_api_replaceDay on yes. Mode 0 moves the
     * day at pos to the day after the latest subscribed date; mode 1 moves the latest subscribed
     * date to the tapped date at pos. Example: with latest subscribed day L, mode 0 on cell X
     * proposes X to L+1, while mode 1 on free cell Y proposes L to Y.
     */
    private void openConfirmationDialog(int pos, int int_replacing_index) {
        Dialog yourDialog = new Dialog(ctx);
        yourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        yourDialog.setContentView(R.layout.dialog_confirmation);
        yourDialog.setCancelable(true);
        yourDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        yourDialog.show();

        Button btn_no = yourDialog.findViewById(R.id.btn_no);
        Button btn_yes = yourDialog.findViewById(R.id.btn_yes);
        ImageView iv_close = yourDialog.findViewById(R.id.iv_close);
        TextView tv_msg = yourDialog.findViewById(R.id.tv_msg);
        String new_date;
        String old_date;
        String old_day_id;

        if (int_replacing_index == 0) {
            old_date = arr_daysInMonth.get(pos).date;
            old_day_id = hashMap_day_id.get(old_date);

            new_date = AppHelper.getDateByIncrement(arr_selectedDays.get(arr_selectedDays.size() - 1), 1);
        } else {
            old_date = arr_selectedDays.get(arr_selectedDays.size() - 1);
            old_day_id = hashMap_day_id.get(old_date);
            new_date = arr_daysInMonth.get(pos).date;
            // In mode 1, pos becomes the old date's cell, so in both modes the request receives
            // the position of the cell being vacated.
            pos = hashMap_date_index.get(old_date);


        }
        Log.d("DEBUGAPI", "day_id  >>> " + old_day_id);

        // The message resource has xxx for the old date and yyy for the new one.
        tv_msg.setText(R.string.do_you_want_to_replace_xxx_with_yyy);
        tv_msg.setText(tv_msg.getText().toString().replace("xxx", old_date));
        tv_msg.setText(tv_msg.getText().toString().replace("yyy", new_date));

        // A copy is needed because pos was reassigned, and the listener can only capture an
        // effectively final local.
        int finalPosition = pos;
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yourDialog.dismiss();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yourDialog.dismiss();

                // Mode 1 points the current date at the new date straight away; the success
                // handler sets it again for both modes.
                if (int_replacing_index == 1) {
                    curSelectedDate = new_date;
                }

                try {
                    call_api_replaceDay(finalPosition, new_date, old_day_id, old_date);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yourDialog.dismiss();
            }
        });
    }

    /**
     * Date of the last entry in the getUserDays response, in response order, set while parsing;
     * onItemClick uses it as the upper bound for mode 1 moves.
     */
    static String last_valid_selection_date;

    /**
     * Fetches the user's subscribed days from the endpoint the context selects, with the token in
     * the query string. On success it rebuilds the static day collections, then calls
     * loadSelectedDates and setupCalendarGuide in that order.
     */
    private void call_api_getUserDays() throws JSONException {
        //API to get user selected days
        String json_url = "";
        if (context.equalsIgnoreCase("current_subscription")) {
            json_url = "https://meals.example/api/v2/user/getUserDays" + "?api_token=" + api_token;
        } else {
            json_url = "https://meals.example/api/v2/user/getUserDaysTemp" + "?api_token=" + api_token;
        }
        // Only the part before the query is logged, so the token stays out of the log.
        Log.d("DEBUGAPI", "getUserDays json_url >>> " + json_url.split("\\?")[0]);

        JSONObject jsonBody = new JSONObject();
        jsonBody.put(API_TOKEN, api_token);

        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, json_url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.d("DEBUGAPI", "Get User Days API >>> " + response);
                        JSONObject resp_obj = null;
                        JSONObject data_obj = null;

                        //parsing JSON
                        try {
                            resp_obj = new JSONObject(response);

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                        try {
                            // An unparsable response shows a toast and finishes the host activity.
                            // A parsed one without "data" throws, is printed and leaves the screen
                            // unchanged.
                            if (resp_obj != null) {
                                data_obj = resp_obj.getJSONObject("data");

                            } else {
                                Toast.makeText(getActivity(), "No Records Found!", Toast.LENGTH_SHORT).show();
                                getActivity().finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (data_obj != null) {

                            // New instances replace the static collections, so days from an
                            // earlier response or an earlier fragment don't linger.
                            arr_selectedDays = new ArrayList<>();
                            arr_freezedDays = new ArrayList<>();
                            hashMap_day_id = new HashMap<>();
                            hashMap_isMealSelected = new HashMap<>();

                            try {
                                JSONArray user_days_arr = data_obj.getJSONArray("user_days");
                                user_days_count = user_days_arr.length();
                                Log.d("DEBUGAPI", "user_days_count >>>" + user_days_count);
                                for (int i = 0; i < user_days_arr.length(); i++) {
                                    JSONObject day_obj = user_days_arr.getJSONObject(i);
                                    String day_id = day_obj.getString("id");
                                    String date = day_obj.getString("date");
                                    String freeze = day_obj.getString("freeze");
                                    String isMealSelected = day_obj.getString("isMealSelected");

                                    Integer year = Integer.parseInt(date.split("-")[0]);
                                    Integer month = Integer.parseInt(date.split("-")[1]);
                                    Integer day_of_month = Integer.parseInt(date.split("-")[2]);

                                    if (freeze.equalsIgnoreCase("1")) {
                                        arr_freezedDays.add(date);
                                    }

                                    // Every listed day, frozen or not, is a subscribed day; frozen
                                    // ones are only refused when opened or moved.
                                    arr_selectedDays.add(date);
                                    hashMap_day_id.put(date, day_id);
                                    hashMap_isMealSelected.put(date, isMealSelected);
                                    // Counts the days that already have a saved order for the
                                    // guide.
                                    if (isMealSelected.equalsIgnoreCase("1")) {
                                        dayMealsSelectedCounter++;
                                    }
                                    // The first listed date becomes the current date for now;
                                    // loadSelectedDates replaces it afterwards.
                                    if (i == 0) {
                                        str_first_selected_date = date;
                                        curSelectedDate = date;
                                    }

                                    // At the last entry: keep its date as the upper bound, sort
                                    // the list and set sys_calendar_obj to the day after. The
                                    // pattern yyyy-M-d also accepts zero-padded months and days.
                                    if (i == user_days_arr.length() - 1) {
                                        last_valid_selection_date = date;
                                        Log.d("DEBUGAPI", "last_valid_selection_date >>>" + last_valid_selection_date);
                                        Collections.sort(arr_selectedDays, new StringDateComparator());
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
                                        sys_calendar_obj = Calendar.getInstance();
                                        try {
                                            sys_calendar_obj.setTime(simpleDateFormat.parse(date));
                                            sys_calendar_obj.add(Calendar.DATE, 1);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                }

                                // loadSelectedDates runs first, since setupCalendarGuide's meal
                                // line needs the packageDaysCount it sets.
                                loadSelectedDates();
                                setupCalendarGuide();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override

                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged; the calendar stays without subscribed days.
                        Log.e("VOLLEY", error.toString());
                    }
                }
        ) {
            // Declares the body as UTF-8 JSON.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is the UTF-8 bytes of the JSON built above, or null if that encoding is
                // unsupported.
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        // Caching is off, so each opening of the screen asks the server again.
        stringRequest.setShouldCache(false);
        // Queued through MySingleton; the listener above runs when the response arrives.
        MySingleton.getInstance(getActivity()).addToRequestque(stringRequest);
    }

    /**
     * Inflates the card for meal counter, titles it in the app language, fills its category strip
     * with the non-empty categories and its pager with the items of the starting category, records
     * the saved item id, then advances counter. It must be called once per meal, in meal order,
     * after that meal is in all_day_meals.
     */
    private void add_meal() {
        View meal_card = View.inflate(getActivity(), R.layout.select_meal_card, null);
        ll_meals_container.addView(meal_card);
        // The card's view id is the meal index.
        meal_card.setId(counter);

        TextView tv_meal_title = meal_card.findViewById(R.id.tv_meal_title);
        if (AppHelper.isAr(ctx)) {
            tv_meal_title.setText(all_day_meals.get(counter).titleAr);
        } else {
            tv_meal_title.setText(all_day_meals.get(counter).titleEn);
        }
        List<MealCategories> filteredCategories = new ArrayList<>();
        mealCategories = all_day_meals.get(counter).categories;

        int initial_cat_index = 0;
        // Only categories with items are offered; initial_cat_index is the filtered position of
        // the last flagged category, 0 when none is flagged. Example: categories A (empty), B and
        // C (flagged) give the filtered list B, C and index 1.
        for (int i = 0; i < mealCategories.size(); i++) {
            if (mealCategories.get(i).items.size() > 0) {
                filteredCategories.add(mealCategories.get(i));
                //check user selected
                if (mealCategories.get(i).getSelected().equalsIgnoreCase("1")) {

                    initial_cat_index = filteredCategories.size() - 1;
                }
            }

        }

        ViewPager vp_meal_items = meal_card.findViewById(R.id.vp_items);

        final int[] finalPos = new int[1];
        String cur_category_id = "";
        // finalPos stays -1 when no item is flagged; otherwise it holds the flagged item's
        // getItem_count value, the page the pager opens on.
        finalPos[0] = -1;
        for (int i = 0; i < mealCategories.size(); i++) {
            //user selected category
            if (mealCategories.get(i).getSelected().equalsIgnoreCase("1")) {
                if (mealCategories.get(i).items.size() > 0) {
                    for (int j = 0; j < mealCategories.get(i).items.size(); j++) {
                        //preselect previous selection for viewpager
                        if (mealCategories.get(i).items.get(j).getSelected().equalsIgnoreCase("1")) {
                            finalPos[0] = mealCategories.get(i).items.get(j).getItem_count();
                            cur_category_id = mealCategories.get(i).getId();

                            //prepare Object for API
                            if (mealCategories.get(i).items.get(j).getId() != null) {
                                // saved_item_ids is created only by
                                // call_api_get_saved_meals_list, and items are flagged selected
                                // only from saved data, so this write happens only after that
                                // array exists.
                                saved_item_ids[counter] = mealCategories.get(i).items.get(j).getId();

                            }
                        }
                    }
                }
            }
        }

        MealCategoriesAdapter adapter = new MealCategoriesAdapter(getActivity(), filteredCategories, cur_category_id, new MealCategoriesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, MealCategories category) {
                // category.meal_count and category_count are the original meal and category
                // indexes, so this reaches into the unfiltered lists, not filteredCategories.
                // viewPagers is indexed by meal, in the order the cards were added.
                ArrayList<MealCategoryItems> items = all_day_meals.get(category.meal_count).categories.get(category.category_count).items;
                viewPagers.get(category.meal_count).setAdapter(new MealItemsAdapter(items, category.meal_count));
                viewPagers.get(category.meal_count).setCurrentItem(finalPos[0]);

            }
        });
        // Horizontal category strip, scrolled so the starting category is first.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView rv_categories = meal_card.findViewById(R.id.rv_categories);
        rv_categories.setLayoutManager(layoutManager);
        rv_categories.setAdapter(adapter);
        layoutManager.scrollToPositionWithOffset(initial_cat_index, 0);
        // The pager starts on the saved category at the saved item, else on the first non-empty
        // category. A meal with no items in any category leaves filteredCategories empty, and get
        // throws.
        vp_meal_items.setAdapter(new MealItemsAdapter(filteredCategories.get(initial_cat_index).items, counter));
        vp_meal_items.setCurrentItem(finalPos[0]);
        // Appended only after its adapter is set, keeping viewPagers' index equal to the meal
        // index the category callback uses.
        viewPagers.add(vp_meal_items);
        //meal index counter to separate meals on day

        counter++;
    }

    /**
     * 1 shows the selected label on a green background; any other value shows the select label on
     * blue.
     */
    private void selectMeal(LinearLayout ll_select, Button btn_select, int selected) {
        if (selected == 1) {
            btn_select.setText(ctx.getResources().getString(R.string.selected));
            ll_select.setBackground(ctx.getResources().getDrawable(R.drawable.green_rounded_button));

        } else {
            btn_select.setText(ctx.getResources().getString(R.string.select));
            ll_select.setBackground(ctx.getResources().getDrawable(R.drawable.blue_rounded_button));
        }
    }

    /**
     * Addon picker for the item chosen in meal meal_index. It shows up to six of the item's
     * addons, each a toggle that writes the addon id into its slot of arr_selected_addons, adds or
     * removes its key in hashMap_selected_addons and sets the addon's flag. It then stores the
     * array in the meal row, and on closing repaints ll_addon_widget as added or not.
     */
    private void openFoodAddOnDialog(ArrayList<MealItemAddons> selected_item_addons, int meal_index,
                                     Object[] selected_meal,
                                     LinearLayout ll_addon_widget) {
        foodaddon_dialog = new Dialog(ctx);
        foodaddon_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        foodaddon_dialog.setContentView(R.layout.dialog_food_add_on);
        // Not cancelable, so it closes only through done or the close icon, both of which repaint
        // the addon widget.
        foodaddon_dialog.setCancelable(false);
        foodaddon_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        foodaddon_dialog.show();

        Button btn_done = foodaddon_dialog.findViewById(R.id.btn_done);
        ImageView iv_addon_1 = foodaddon_dialog.findViewById(R.id.iv_addon_1);
        ImageView iv_addon_1_radiobtn = foodaddon_dialog.findViewById(R.id.iv_addon_1_radiobtn);
        ImageView iv_addon_2 = foodaddon_dialog.findViewById(R.id.iv_addon_2);
        ImageView iv_addon_2_radiobtn = foodaddon_dialog.findViewById(R.id.iv_addon_2_radiobtn);
        ImageView iv_addon_3 = foodaddon_dialog.findViewById(R.id.iv_addon_3);
        ImageView iv_addon_3_radiobtn = foodaddon_dialog.findViewById(R.id.iv_addon_3_radiobtn);
        ImageView iv_close = foodaddon_dialog.findViewById(R.id.iv_close);

        LinearLayout ll_addon_1 = foodaddon_dialog.findViewById(R.id.ll_addon_1);
        LinearLayout ll_addon_2 = foodaddon_dialog.findViewById(R.id.ll_addon_2);
        LinearLayout ll_addon_3 = foodaddon_dialog.findViewById(R.id.ll_addon_3);
        TextView tv_addon_1 = foodaddon_dialog.findViewById(R.id.tv_addon_1);
        TextView tv_addon_2 = foodaddon_dialog.findViewById(R.id.tv_addon_2);
        TextView tv_addon_3 = foodaddon_dialog.findViewById(R.id.tv_addon_3);

        ImageView iv_addon_4 = foodaddon_dialog.findViewById(R.id.iv_addon_4);
        ImageView iv_addon_4_radiobtn = foodaddon_dialog.findViewById(R.id.iv_addon_4_radiobtn);
        ImageView iv_addon_5 = foodaddon_dialog.findViewById(R.id.iv_addon_5);
        ImageView iv_addon_5_radiobtn = foodaddon_dialog.findViewById(R.id.iv_addon_5_radiobtn);
        ImageView iv_addon_6 = foodaddon_dialog.findViewById(R.id.iv_addon_6);
        ImageView iv_addon_6_radiobtn = foodaddon_dialog.findViewById(R.id.iv_addon_6_radiobtn);

        LinearLayout ll_addon_4 = foodaddon_dialog.findViewById(R.id.ll_addon_4);
        LinearLayout ll_addon_5 = foodaddon_dialog.findViewById(R.id.ll_addon_5);
        LinearLayout ll_addon_6 = foodaddon_dialog.findViewById(R.id.ll_addon_6);
        TextView tv_addon_4 = foodaddon_dialog.findViewById(R.id.tv_addon_4);
        TextView tv_addon_5 = foodaddon_dialog.findViewById(R.id.tv_addon_5);
        TextView tv_addon_6 = foodaddon_dialog.findViewById(R.id.tv_addon_6);

        List<String> selected_addons = new ArrayList<>();
        int addons_count = selected_item_addons.size();
        // This array has eight entries while the dialog has six slots, so every length check below
        // passes. Slots of addons that are not chosen start as null.
        arr_selected_addons = new String[8];

        // Starts from the meal's current addon ids, so toggling one addon keeps the others. Each
        // id goes to the slot of its addon, as a saved order lists only the chosen addons.
        arr_temp_selected_addons = (String[]) arr_selected_meals[meal_index][3];
        if (arr_temp_selected_addons != null) {
            for (int z = 0; z < selected_item_addons.size() && z < arr_selected_addons.length; z++) {
                if (Arrays.asList(arr_temp_selected_addons).contains(selected_item_addons.get(z).id)) {
                    arr_selected_addons[z] = selected_item_addons.get(z).id;
                }
            }
        }

        String cur_meal_id = (String) selected_meal[0];
        String cur_category_id = (String) selected_meal[1];
        String cur_item_id = (String) selected_meal[2];
        // Key prefix shared by this item's addon keys. Example: meal "3", category "12" and item
        // "45" give "31245", and addon "7" then has the key "312457".
        String meal_cat_item_unique_id = cur_meal_id + cur_category_id + cur_item_id;
        Log.d("DEBUGAPI", "inside addon dialog >>>");
        Log.d("DEBUGAPI", "total_no_addons >>>" + addons_count);
        Log.d("DEBUGAPI", "cur_meal_id >>>" + cur_meal_id);
        Log.d("DEBUGAPI", "cur_category_id >>>" + cur_category_id);
        Log.d("DEBUGAPI", "cur_item_id >>>" + cur_item_id);


        // Slot 1 shows the first addon when there is at least one, with a placeholder image when
        // the addon has no photo name.
        if (addons_count > 0) {
            ll_addon_1.setVisibility(View.VISIBLE);
            String photo_url = "https://meals.example/media/addons/" + selected_item_addons.get(0).photo;
            if (AppHelper.isEmptyString(selected_item_addons.get(0).photo)) {
                Glide.with(ctx).load(R.drawable.placeholder).into(iv_addon_1);
            } else {
                Glide.with(ctx).load(photo_url).into(iv_addon_1);
            }
            if (AppHelper.isAr(ctx)) {
                tv_addon_1.setText(selected_item_addons.get(0).titleAr);
            } else {
                tv_addon_1.setText(selected_item_addons.get(0).titleEn);
            }

            // cnt holds the slot's tick inside the listener, 0 off and 1 on; the preselect loop
            // below may start it at 1.
            final int[] cnt = {0};
            ll_addon_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking stores the id in slot 0 and adds the key; unticking writes an empty
                    // string to the slot and removes the key.
                    if (cnt[0] == 0) {
                        iv_addon_1_radiobtn.setImageResource(R.drawable.ic_check);
                        selected_addons.add(selected_item_addons.get(0).id);
                        cnt[0] = 1;
                        if (arr_selected_addons.length > 0) {
                            arr_selected_addons[0] = selected_item_addons.get(0).id;

                            hashMap_selected_addons.put(meal_cat_item_unique_id + selected_item_addons.get(0).id, meal_cat_item_unique_id + selected_item_addons.get(0).id);
                        }
                        selected_item_addons.get(0).setSelected("1");
                    } else {
                        iv_addon_1_radiobtn.setImageResource(R.drawable.ic_uncheck);
                        cnt[0] = 0;
                        if (arr_selected_addons.length > 0) {
                            arr_selected_addons[0] = "";
                            arr_prev_selected_addons[0] = "";
                            hashMap_selected_addons.remove(meal_cat_item_unique_id + selected_item_addons.get(0).id);
                        }
                        selected_item_addons.get(0).setSelected("0");


                    }

                }
            });
            //pre select if previous selection found
            if (hashMap_selected_addons != null && hashMap_selected_addons.size() > 0) {
                // Draws this slot's tick, and starts its toggle as ticked, when its key is already
                // in hashMap_selected_addons, whether from an earlier dialog or from the saved order.
                Iterator iter = hashMap_selected_addons.keySet().iterator();
                Object key;
                while (iter.hasNext()) {
                    key = iter.next();

                    if (hashMap_selected_addons.get(key) != null && hashMap_selected_addons.get(key).equalsIgnoreCase(meal_cat_item_unique_id + selected_item_addons.get(0).id)) {
                        iv_addon_1_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;
                    }

                }

            }
        }

        // Slot 2 works like slot 1 for the second addon, storing its id in index 1 of the working
        // array.
        if (addons_count > 1) {
            ll_addon_2.setVisibility(View.VISIBLE);
            String photo_url = "https://meals.example/media/addons/" + selected_item_addons.get(1).photo;

            if (AppHelper.isEmptyString(selected_item_addons.get(1).photo)) {
                Glide.with(ctx).load(R.drawable.placeholder).into(iv_addon_2);
            } else {
                Glide.with(ctx).load(photo_url).into(iv_addon_2);
            }

            if (AppHelper.isAr(ctx)) {
                tv_addon_2.setText(selected_item_addons.get(1).titleAr);
            } else {
                tv_addon_2.setText(selected_item_addons.get(1).titleEn);
            }

            final int[] cnt = {0};

            ll_addon_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cnt[0] == 0) {
                        iv_addon_2_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;

                        if (arr_selected_addons.length > 1) {
                            selected_addons.add(selected_item_addons.get(1).id);
                            arr_selected_addons[1] = selected_item_addons.get(1).id;
                            hashMap_selected_addons.put(meal_cat_item_unique_id + selected_item_addons.get(1).id, meal_cat_item_unique_id + selected_item_addons.get(1).id);
                        }

                        selected_item_addons.get(1).setSelected("1");
                    } else {
                        iv_addon_2_radiobtn.setImageResource(R.drawable.ic_uncheck);
                        cnt[0] = 0;
                        if (arr_selected_addons.length > 1) {
                            arr_selected_addons[1] = "";
                            hashMap_selected_addons.remove(meal_cat_item_unique_id + selected_item_addons.get(1).id);
                        }

                        selected_item_addons.get(1).setSelected("0");
                    }

                }
            });

            //pre select if previous selection found
            if (hashMap_selected_addons != null && hashMap_selected_addons.size() > 0) {
                Iterator iter = hashMap_selected_addons.keySet().iterator();
                Object key;

                while (iter.hasNext()) {
                    key = iter.next();

                    if (hashMap_selected_addons.get(key) != null && hashMap_selected_addons.get(key).equalsIgnoreCase(meal_cat_item_unique_id + selected_item_addons.get(1).id)) {
                        iv_addon_2_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;
                    }

                }

            }

        }

        // Slot 3 for the third addon, index 2 of the working array.
        if (addons_count > 2) {
            ll_addon_3.setVisibility(View.VISIBLE);
            String photo_url = "https://meals.example/media/addons/" + selected_item_addons.get(2).photo;

            if (AppHelper.isEmptyString(selected_item_addons.get(2).photo)) {
                Glide.with(ctx).load(R.drawable.placeholder).into(iv_addon_3);
            } else {
                Glide.with(ctx).load(photo_url).into(iv_addon_3);
            }

            if (AppHelper.isAr(ctx)) {
                tv_addon_3.setText(selected_item_addons.get(2).titleAr);
            } else {
                tv_addon_3.setText(selected_item_addons.get(2).titleEn);
            }

            final int[] cnt = {0};

            ll_addon_3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cnt[0] == 0) {
                        iv_addon_3_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;

                        if (arr_selected_addons.length > 2) {
                            selected_addons.add(selected_item_addons.get(2).id);
                            arr_selected_addons[2] = selected_item_addons.get(2).id;
                            hashMap_selected_addons.put(meal_cat_item_unique_id + selected_item_addons.get(2).id, meal_cat_item_unique_id + selected_item_addons.get(2).id);
                        }
                        selected_item_addons.get(2).setSelected("1");

                    } else {
                        iv_addon_3_radiobtn.setImageResource(R.drawable.ic_uncheck);
                        cnt[0] = 0;
                        if (arr_selected_addons.length > 2) {
                            arr_selected_addons[2] = "";
                            hashMap_selected_addons.remove(meal_cat_item_unique_id + selected_item_addons.get(2).id);
                        }
                        selected_item_addons.get(2).setSelected("0");

                    }

                }
            });

            //pre select if previous selection found
            if (hashMap_selected_addons != null && hashMap_selected_addons.size() > 0) {
                Iterator iter = hashMap_selected_addons.keySet().iterator();
                Object key;

                while (iter.hasNext()) {
                    key = iter.next();

                    if (hashMap_selected_addons.get(key) != null && hashMap_selected_addons.get(key).equalsIgnoreCase(meal_cat_item_unique_id + selected_item_addons.get(2).id)) {
                        iv_addon_3_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;
                    }

                }

            }

        }

        // Slot 4 for the fourth addon, index 3 of the working array.
        if (addons_count > 3) {
            ll_addon_4.setVisibility(View.VISIBLE);
            String photo_url = "https://meals.example/media/addons/" + selected_item_addons.get(3).photo;

            if (AppHelper.isEmptyString(selected_item_addons.get(3).photo)) {
                Glide.with(ctx).load(R.drawable.placeholder).into(iv_addon_4);
            } else {
                Glide.with(ctx).load(photo_url).into(iv_addon_4);
            }

            if (AppHelper.isAr(ctx)) {
                tv_addon_4.setText(selected_item_addons.get(3).titleAr);
            } else {
                tv_addon_4.setText(selected_item_addons.get(3).titleEn);
            }

            final int[] cnt = {0};

            ll_addon_4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cnt[0] == 0) {
                        iv_addon_4_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;

                        if (arr_selected_addons.length > 3) {
                            selected_addons.add(selected_item_addons.get(3).id);
                            arr_selected_addons[3] = selected_item_addons.get(3).id;
                            hashMap_selected_addons.put(meal_cat_item_unique_id + selected_item_addons.get(3).id, meal_cat_item_unique_id + selected_item_addons.get(3).id);
                        }
                        selected_item_addons.get(3).setSelected("1");

                    } else {
                        iv_addon_4_radiobtn.setImageResource(R.drawable.ic_uncheck);
                        cnt[0] = 0;
                        if (arr_selected_addons.length > 3) {
                            arr_selected_addons[3] = "";
                            hashMap_selected_addons.remove(meal_cat_item_unique_id + selected_item_addons.get(3).id);
                        }
                        selected_item_addons.get(3).setSelected("0");

                    }

                }
            });

            //pre select if previous selection found
            if (hashMap_selected_addons != null && hashMap_selected_addons.size() > 0) {
                Iterator iter = hashMap_selected_addons.keySet().iterator();
                Object key;

                while (iter.hasNext()) {
                    key = iter.next();

                    if (hashMap_selected_addons.get(key) != null && hashMap_selected_addons.get(key).equalsIgnoreCase(meal_cat_item_unique_id + selected_item_addons.get(3).id)) {
                        iv_addon_4_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;
                    }

                }

            }

        }
        // Slot 5 for the fifth addon, index 4 of the working array.
        if (addons_count > 4) {
            ll_addon_5.setVisibility(View.VISIBLE);
            String photo_url = "https://meals.example/media/addons/" + selected_item_addons.get(4).photo;

            if (AppHelper.isEmptyString(selected_item_addons.get(4).photo)) {
                Glide.with(ctx).load(R.drawable.placeholder).into(iv_addon_5);
            } else {
                Glide.with(ctx).load(photo_url).into(iv_addon_5);
            }

            if (AppHelper.isAr(ctx)) {
                tv_addon_5.setText(selected_item_addons.get(4).titleAr);
            } else {
                tv_addon_5.setText(selected_item_addons.get(4).titleEn);
            }

            final int[] cnt = {0};

            ll_addon_5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cnt[0] == 0) {
                        iv_addon_5_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;

                        if (arr_selected_addons.length > 4) {
                            selected_addons.add(selected_item_addons.get(4).id);
                            arr_selected_addons[4] = selected_item_addons.get(4).id;
                            hashMap_selected_addons.put(meal_cat_item_unique_id + selected_item_addons.get(4).id, meal_cat_item_unique_id + selected_item_addons.get(4).id);
                        }
                        selected_item_addons.get(4).setSelected("1");

                    } else {
                        iv_addon_5_radiobtn.setImageResource(R.drawable.ic_uncheck);
                        cnt[0] = 0;
                        if (arr_selected_addons.length > 4) {
                            arr_selected_addons[4] = "";
                            hashMap_selected_addons.remove(meal_cat_item_unique_id + selected_item_addons.get(4).id);
                        }
                        selected_item_addons.get(4).setSelected("0");

                    }

                }
            });

            //pre select if previous selection found
            if (hashMap_selected_addons != null && hashMap_selected_addons.size() > 0) {
                Iterator iter = hashMap_selected_addons.keySet().iterator();
                Object key;

                while (iter.hasNext()) {
                    key = iter.next();

                    if (hashMap_selected_addons.get(key) != null && hashMap_selected_addons.get(key).equalsIgnoreCase(meal_cat_item_unique_id + selected_item_addons.get(4).id)) {
                        iv_addon_5_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;
                    }

                }

            }

        }
        // Slot 6 for the sixth addon, index 5; addons past the sixth are not shown.
        if (addons_count > 5) {
            ll_addon_6.setVisibility(View.VISIBLE);
            String photo_url = "https://meals.example/media/addons/" + selected_item_addons.get(5).photo;

            if (AppHelper.isEmptyString(selected_item_addons.get(5).photo)) {
                Glide.with(ctx).load(R.drawable.placeholder).into(iv_addon_6);
            } else {
                Glide.with(ctx).load(photo_url).into(iv_addon_6);
            }

            if (AppHelper.isAr(ctx)) {
                tv_addon_6.setText(selected_item_addons.get(5).titleAr);
            } else {
                tv_addon_6.setText(selected_item_addons.get(5).titleEn);
            }

            final int[] cnt = {0};

            ll_addon_6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cnt[0] == 0) {
                        iv_addon_6_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;

                        if (arr_selected_addons.length > 5) {
                            selected_addons.add(selected_item_addons.get(5).id);
                            arr_selected_addons[5] = selected_item_addons.get(5).id;
                            hashMap_selected_addons.put(meal_cat_item_unique_id + selected_item_addons.get(5).id, meal_cat_item_unique_id + selected_item_addons.get(5).id);
                        }
                        selected_item_addons.get(5).setSelected("1");

                    } else {
                        iv_addon_6_radiobtn.setImageResource(R.drawable.ic_uncheck);
                        cnt[0] = 0;
                        if (arr_selected_addons.length > 5) {
                            arr_selected_addons[5] = "";
                            hashMap_selected_addons.remove(meal_cat_item_unique_id + selected_item_addons.get(5).id);
                        }
                        selected_item_addons.get(5).setSelected("0");

                    }

                }
            });

            //pre select if previous selection found
            if (hashMap_selected_addons != null && hashMap_selected_addons.size() > 0) {
                Iterator iter = hashMap_selected_addons.keySet().iterator();
                Object key;

                while (iter.hasNext()) {
                    key = iter.next();

                    if (hashMap_selected_addons.get(key) != null && hashMap_selected_addons.get(key).equalsIgnoreCase(meal_cat_item_unique_id + selected_item_addons.get(5).id)) {
                        iv_addon_6_radiobtn.setImageResource(R.drawable.ic_check);
                        cnt[0] = 1;
                    }

                }

            }

        }
        // The row's slot 3 becomes the working array and the row goes back into
        // arr_selected_meals. The slot listeners write through the arr_selected_addons field, so
        // ticks made while the dialog is open reach the row as long as the field still points at
        // this array.
        selected_meal[3] = arr_selected_addons;

        arr_selected_meals[meal_index] = selected_meal;

        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foodaddon_dialog.dismiss();
                // Only indexes 0 to 5 are checked, matching the six toggles: all blank gives the
                // gray add-on look, any id the green added look.
                if (AppHelper.isEmptyString(arr_selected_addons[0]) && AppHelper.isEmptyString(arr_selected_addons[1]) && AppHelper.isEmptyString(arr_selected_addons[2]) && AppHelper.isEmptyString(arr_selected_addons[3]) && AppHelper.isEmptyString(arr_selected_addons[4]) && AppHelper.isEmptyString(arr_selected_addons[5])) {
                    ll_addon_widget.setBackground(ctx.getResources().getDrawable(R.drawable.gray_rounded_button));
                    ((Button) ll_addon_widget.findViewById(R.id.btn_addon)).setText(ctx.getResources().getString(R.string.add_on));
                    ((ImageView) ll_addon_widget.findViewById(R.id.iv_addon)).setImageResource(R.drawable.ic_plus2);
                } else {
                    ll_addon_widget.setBackground(ctx.getResources().getDrawable(R.drawable.green_rounded_button));
                    ((Button) ll_addon_widget.findViewById(R.id.btn_addon)).setText(ctx.getResources().getString(R.string.added));
                    ((ImageView) ll_addon_widget.findViewById(R.id.iv_addon)).setImageResource(R.drawable.ic_select_tick);
                }
            }
        });

        // The close icon repaints the widget the same way as done, so ticks are kept either way.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                foodaddon_dialog.dismiss();
                if (AppHelper.isEmptyString(arr_selected_addons[0]) && AppHelper.isEmptyString(arr_selected_addons[1]) && AppHelper.isEmptyString(arr_selected_addons[2]) && AppHelper.isEmptyString(arr_selected_addons[3]) && AppHelper.isEmptyString(arr_selected_addons[4]) && AppHelper.isEmptyString(arr_selected_addons[5])) {
                    ll_addon_widget.setBackground(ctx.getResources().getDrawable(R.drawable.gray_rounded_button));
                    ((Button) ll_addon_widget.findViewById(R.id.btn_addon)).setText(ctx.getResources().getString(R.string.add_on));
                    ((ImageView) ll_addon_widget.findViewById(R.id.iv_addon)).setImageResource(R.drawable.ic_plus2);
                } else {
                    ll_addon_widget.setBackground(ctx.getResources().getDrawable(R.drawable.green_rounded_button));
                    ((Button) ll_addon_widget.findViewById(R.id.btn_addon)).setText(ctx.getResources().getString(R.string.added));
                    ((ImageView) ll_addon_widget.findViewById(R.id.iv_addon)).setImageResource(R.drawable.ic_select_tick);
                }
            }
        });

        // On locked dates the toggles are disabled; the ticks still show the current choice.
        if (AppHelper.CheckDates(curSelectedDate, minDateBoundary)) {
            ll_addon_1.setClickable(false);
            ll_addon_2.setClickable(false);
            ll_addon_3.setClickable(false);
            ll_addon_4.setClickable(false);
            ll_addon_5.setClickable(false);
            ll_addon_6.setClickable(false);
        }
    }

    /**
     * Result of the rating screen under request code 100. It updates the rating bar of the page
     * whose id came back as rb_id and, when that page's items list is known, the rating of the
     * item at item_count, so the value survives a rebuilt page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        Log.d("DEBUGAPI", "onActivityResult TRIGGERED");
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    // context is replaced by the value the rating screen returns, which later
                    // requests use to choose their endpoints.
                    context = i.getStringExtra("context");
                    int int_item_count = i.getIntExtra("item_count", 0);
                    String str_new_rating = i.getStringExtra("new_rating");
                    int rb_id = i.getIntExtra("rb_id", 0);
                    // Request code 100 is the one given to setTargetFragment in
                    // openSetRatingScreen. rb_id must still be a key in
                    // hashMap_item_views; otherwise get() returns null and
                    // findViewById throws.
                    RatingBar rb = hashMap_item_views.get(rb_id).findViewById(R.id.rb_rating);

                    // An empty rating leaves both the bar and the item unchanged.
                    if (!AppHelper.isEmptyString(str_new_rating)) {
                        rb.setRating(Float.parseFloat(str_new_rating));
                        if (hashMap_items_list_record.containsKey(rb_id)) {
                            hashMap_items_list_record.get(rb_id).get(int_item_count).setRating(str_new_rating);
                        }

                    }

                    Log.d("DEBUGAPI", "item_count >>>" + int_item_count);
                    break;
            }
        }
    }

    /**
     * Opens RateFood for one item with its fields, the photo base path, the item's position and
     * the page id. setTargetFragment with code 100 routes the result back to onActivityResult.
     */
    private void openSetRatingScreen(MealCategoryItems clicked_item, String prefix_photo_item, int item_count, int rb_id) {
        RateFood rateFoodFragment = new RateFood();

        Bundle newBundle = new Bundle();
        newBundle.putString("id", clicked_item.getId());
        newBundle.putString("titleAr", clicked_item.getTitleAr());
        newBundle.putString("titleEn", clicked_item.getTitleEn());
        newBundle.putString("protien", clicked_item.getProtien());
        newBundle.putString("fat", clicked_item.getFat());
        newBundle.putString("carb", clicked_item.getCarb());
        newBundle.putString("calories", clicked_item.getCalories());
        newBundle.putString("prefix_photo_item", prefix_photo_item);
        newBundle.putString("photo", clicked_item.getPhoto());
        newBundle.putString("detailsAr", clicked_item.getDetailsAr());
        newBundle.putString("detailsEn", clicked_item.getDetailsEn());
        newBundle.putString("category_id", clicked_item.getCategory_id());
        newBundle.putString("active", clicked_item.getActive());
        newBundle.putString("rating", clicked_item.getRating());
        newBundle.putInt("item_count", item_count);
        newBundle.putInt("rb_id", rb_id);
        newBundle.putString("context", context);
        rateFoodFragment.setArguments(newBundle);

        rateFoodFragment.setTargetFragment(MealsSelection.this, 100);

        //open meal details screen
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right, android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        // Added, not replaced, over content_container and put on the back stack, so back returns
        // here.
        transaction.add(R.id.content_container, rateFoodFragment).addToBackStack(rateFoodFragment.getClass().getName()).commit();
    }

    /**
     * Loads the saved order for day and turns it into rows of arr_saved_selected_meals and saved
     * meal objects, all flagged "1". On status 200 it then calls call_api_get_meals_list, so the
     * catalog is parsed with the saved rows already in place.
     */
    private void call_api_get_saved_meals_list() throws JSONException {
        //API to get user orders
        String json_url = "";
        if (context.equalsIgnoreCase("current_subscription")) {
            json_url = "https://meals.example/api/v2/user/getOrderUser" + "?api_token=" + api_token + "&day=" + day;
        } else {
            json_url = "https://meals.example/api/v2/user/getOrderUserTemp" + "?api_token=" + api_token + "&day=" + day;
        }
        JSONObject jsonBody = new JSONObject();
        jsonBody.put(API_TOKEN, api_token);
        jsonBody.put("day", day);
        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, json_url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.d("DEBUGAPI", "Get Saved Meals List >>> " + response);
                        JSONObject resp_obj = null;
                        String str_message = "";
                        try {
                            resp_obj = new JSONObject(response);
                            str_message = resp_obj.getString("message");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (resp_obj != null && resp_obj.getInt("status") == 200) {
                                JSONObject data_obj = resp_obj.getJSONObject("data");
                                JSONArray meals_arr = data_obj.getJSONArray("meals");
                                // One four-slot row and one saved item id slot per saved meal.
                                arr_saved_selected_meals = new Object[meals_arr.length()][4];
                                saved_item_ids = new String[meals_arr.length()];


                                for (int i = 0; i < meals_arr.length(); i++) {
                                    Object[] selected_meal = new Object[4];
                                    JSONObject cur_meal_obj = meals_arr.getJSONObject(i);
                                    ArrayList<MealCategories> categories = new ArrayList<MealCategories>();
                                    String meal_id = cur_meal_obj.getString("id");
                                    String titleAr = cur_meal_obj.getString("titleAr");
                                    String titleEn = cur_meal_obj.getString("titleEn");
                                    String ordering = cur_meal_obj.getString("ordering");
                                    String active = cur_meal_obj.getString("active");
                                    selected_meal[0] = meal_id;
                                    MealPivot mealPivot = new MealPivot("", "");

                                    JSONArray categories_arr = cur_meal_obj.getJSONArray("categories");
                                    for (int j = 0; j < categories_arr.length(); j++) {
                                        ArrayList<MealCategoryItems> items = new ArrayList<MealCategoryItems>();

                                        JSONObject cur_category_obj = categories_arr.getJSONObject(j);
                                        String id = cur_category_obj.getString("id");
                                        // Slots 1, 2 and 3 are overwritten for each category, item
                                        // and item addon list, so a meal listing more than one
                                        // keeps the last one read.
                                        selected_meal[1] = id;
                                        String titleAr_category = cur_category_obj.getString("titleAr");
                                        String titleEn_category = cur_category_obj.getString("titleEn");
                                        String ordering_category = cur_category_obj.getString("ordering");
                                        String active_category = cur_category_obj.getString("active");
                                        String meal_id_category = cur_category_obj.getString("meal_id");

                                        JSONArray items_arr = cur_category_obj.getJSONArray("items");
                                        for (int k = 0; k < items_arr.length(); k++) {
                                            ArrayList<MealItemAddons> addons = new ArrayList<MealItemAddons>();

                                            JSONObject cur_item_obj = items_arr.getJSONObject(k);
                                            String idItem = cur_item_obj.getString("id");
                                            selected_meal[2] = idItem;
                                            String titleAr_item = cur_item_obj.getString("titleAr");
                                            String titleEn_item = cur_item_obj.getString("titleEn");
                                            String active_item = cur_item_obj.getString("active");
                                            String protien_item = cur_item_obj.getString("protien");
                                            String fat = cur_item_obj.getString("fat");
                                            String carb = cur_item_obj.getString("carb");
                                            String calories = cur_item_obj.getString("calories");
                                            String photo = cur_item_obj.getString("photo");
                                            String detailsAr = cur_item_obj.getString("detailsAr");
                                            String detailsEn = cur_item_obj.getString("detailsEn");
                                            String category_id = cur_item_obj.getString("category_id");
                                            String rating = cur_item_obj.getString("rating");

                                            JSONArray addons_arr = cur_item_obj.getJSONArray("addons");
                                            // Addon ids in the order the saved order lists them.
                                            String[] arr_addons = new String[addons_arr.length()];

                                            for (int z = 0; z < addons_arr.length(); z++) {
                                                JSONObject cur_addon_obj = addons_arr.getJSONObject(z);
                                                String id_addon = cur_addon_obj.getString("id");
                                                arr_addons[z] = id_addon;
                                                String titleAr_addon = cur_addon_obj.getString("titleAr");
                                                String titleEn_addon = cur_addon_obj.getString("titleEn");
                                                String code_addon = cur_addon_obj.getString("code");
                                                String photo_addon = cur_addon_obj.getString("photo");
                                                String active_addon = cur_addon_obj.getString("active");

                                                JSONObject addon_pivot_obj = cur_addon_obj.getJSONObject("pivot");
                                                String item_id_addon = addon_pivot_obj.getString("item_id");
                                                String addon_id_addon = addon_pivot_obj.getString("addon_id");


                                                MealItemAddons addon = new MealItemAddons(id_addon, titleAr_addon, titleEn_addon, code_addon, photo_addon, active_addon, item_id_addon, addon_id_addon, "1");
                                                addons.add(addon);

                                            }
                                            selected_meal[3] = arr_addons;


                                            MealCategoryItems item = new MealCategoryItems(idItem, titleAr_item, titleEn_item, active_item, protien_item, fat, carb, calories, photo, detailsAr, detailsEn, category_id, rating, addons, meal_id, k, "1");
                                            items.add(item);

                                        }

                                        MealCategories category = new MealCategories(id, titleAr_category, titleEn_category,
                                                ordering_category, meal_id_category, active_category, items, i, j, "1");
                                        categories.add(category);
                                    }
                                    arr_saved_selected_meals[i] = selected_meal;

                                    Meal meal = new Meal(meal_id, titleAr, titleEn, ordering, active, mealPivot, categories);

                                    all_saved_day_meals.add(meal);
                                }


                                // The catalog load comes second because it marks categories, items
                                // and addons against arr_saved_selected_meals.
                                call_api_get_meals_list();

                            } else {
                                // On any other status only the server's message is shown; no cards
                                // are built.
                                Toast.makeText(getActivity(), str_message, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override

                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        stringRequest.setShouldCache(false);
        MySingleton.getInstance(getActivity()).addToRequestque(stringRequest);
    }

    //API to get available meals
    private void call_api_get_meals_list() throws JSONException {

        // Loads the day's catalog for day, rebuilds the cards from it and marks whatever matches
        // the saved order. For days with a saved order it finally copies the saved addon ids into
        // the fresh rows.
        String json_url = "";
        if (context.equalsIgnoreCase("current_subscription")) {
            json_url = "https://meals.example/api/v2/user/meals" + "?api_token=" + api_token + "&day=" + day;
        } else {
            json_url = "https://meals.example/api/v2/user/mealsTemp" + "?api_token=" + api_token + "&day=" + day;
        }
        JSONObject jsonBody = new JSONObject();
        jsonBody.put(API_TOKEN, api_token);
        jsonBody.put("day", day);
        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, json_url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // The loading notice turns into the loaded message for the current date
                        // before parsing, whatever the status turns out to be.
                        pb_loading.setVisibility(View.GONE);
                        tv_notice.setText(ctx.getResources().getString(R.string.meals_loaded_for_date) + curSelectedDate);
                        tv_notice.setTextColor(ctx.getResources().getColor(R.color.green));
                        iv_icon.setVisibility(View.VISIBLE);


                        Log.d("DEBUGAPI", "Get Meals List >>> " + response);
                        JSONObject resp_obj = null;
                        String str_message = "";
                        try {
                            resp_obj = new JSONObject(response);
                            str_message = resp_obj.getString("message");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (resp_obj != null && resp_obj.getInt("status") == 200) {
                                // Resets the card index and removes the old cards before the new
                                // ones are added.
                                counter = 0;
                                ll_meals_container.removeAllViews();
                                JSONObject data_obj = resp_obj.getJSONObject("data");
                                JSONArray meals_arr = data_obj.getJSONArray("meals");
                                String prefix_photo_addons = data_obj.getString("prefix_photo_addons");
                                String prefix_photo_item = data_obj.getString("prefix_photo_item");
                                // Fresh rows with every slot null, one per catalog meal, so picks
                                // from the previous day don't carry over.
                                arr_selected_meals = new Object[meals_arr.length()][4];
                                // Only the day's own saved order marks the catalog, and the addon
                                // keys are rebuilt from it below.
                                hashMap_selected_addons.clear();
                                // Without a saved order there is nothing to mark, so saved rows
                                // from another day are dropped.
                                if (isMealSelected == null || !isMealSelected.equalsIgnoreCase("1")) {
                                    arr_saved_selected_meals = null;
                                }


                                for (int i = 0; i < meals_arr.length(); i++) {
                                    JSONObject cur_meal_obj = meals_arr.getJSONObject(i);
                                    ArrayList<MealCategories> categories = new ArrayList<MealCategories>();
                                    String meal_id = cur_meal_obj.getString("id");
                                    String titleAr = cur_meal_obj.getString("titleAr");
                                    String titleEn = cur_meal_obj.getString("titleEn");
                                    String ordering = cur_meal_obj.getString("ordering");
                                    String active = cur_meal_obj.getString("active");
                                    JSONObject pivot_obj = cur_meal_obj.getJSONObject("pivot");
                                    String package_id = pivot_obj.getString("package_id");
                                    String meal_pivot_meal_id = pivot_obj.getString("meal_id");
                                    MealPivot mealPivot = new MealPivot(package_id, meal_pivot_meal_id);

                                    JSONArray categories_arr = cur_meal_obj.getJSONArray("categories");
                                    for (int j = 0; j < categories_arr.length(); j++) {
                                        ArrayList<MealCategoryItems> items = new ArrayList<MealCategoryItems>();

                                        JSONObject cur_category_obj = categories_arr.getJSONObject(j);
                                        String id = cur_category_obj.getString("id");
                                        String titleAr_category = cur_category_obj.getString("titleAr");
                                        String titleEn_category = cur_category_obj.getString("titleEn");
                                        String ordering_category = cur_category_obj.getString("ordering");
                                        String active_category = cur_category_obj.getString("active");
                                        String meal_id_category = cur_category_obj.getString("meal_id");

                                        JSONArray items_arr = cur_category_obj.getJSONArray("items");


                                        // Saved row i is matched with catalog meal i, and only
                                        // when both have the same number of meals. Example: a
                                        // catalog of 3 meals and a saved order of 2 marks nothing.
                                        String bln_selected_category = "0";

                                        //check user previous selection to set True/False
                                        if (arr_saved_selected_meals != null && arr_saved_selected_meals.length == meals_arr.length() && ((String) arr_saved_selected_meals[i][1]).equalsIgnoreCase(id)) {
                                            bln_selected_category = "1";
                                        }


                                        for (int k = 0; k < items_arr.length(); k++) {
                                            ArrayList<MealItemAddons> addons = new ArrayList<MealItemAddons>();

                                            JSONObject cur_item_obj = items_arr.getJSONObject(k);
                                            String idItem = cur_item_obj.getString("id");
                                            String titleAr_item = cur_item_obj.getString("titleAr");
                                            String titleEn_item = cur_item_obj.getString("titleEn");
                                            String active_item = cur_item_obj.getString("active");
                                            String protien_item = cur_item_obj.getString("protien");
                                            String fat = cur_item_obj.getString("fat");
                                            String carb = cur_item_obj.getString("carb");
                                            String calories = cur_item_obj.getString("calories");
                                            String photo = cur_item_obj.getString("photo");
                                            String detailsAr = cur_item_obj.getString("detailsAr");
                                            String detailsEn = cur_item_obj.getString("detailsEn");
                                            String category_id = cur_item_obj.getString("category_id");
                                            String rating = cur_item_obj.getString("rating");

                                            JSONArray addons_arr = cur_item_obj.getJSONArray("addons");

                                            //check user previous selection to set True/False
                                            String bln_selected_item = "0";
                                            // An item is flagged when its id equals the saved
                                            // row's item id for this meal.
                                            if (arr_saved_selected_meals != null && arr_saved_selected_meals.length == meals_arr.length() && ((String) arr_saved_selected_meals[i][2]).equalsIgnoreCase(idItem)) {
                                                bln_selected_item = "1";
                                            }

                                            for (int z = 0; z < addons_arr.length(); z++) {
                                                JSONObject cur_addon_obj = addons_arr.getJSONObject(z);
                                                String id_addon = cur_addon_obj.getString("id");
                                                String titleAr_addon = cur_addon_obj.getString("titleAr");
                                                String titleEn_addon = cur_addon_obj.getString("titleEn");
                                                String code_addon = cur_addon_obj.getString("code");
                                                String photo_addon = cur_addon_obj.getString("photo");
                                                String active_addon = cur_addon_obj.getString("active");

                                                JSONObject addon_pivot_obj = cur_addon_obj.getJSONObject("pivot");
                                                String item_id_addon = addon_pivot_obj.getString("item_id");
                                                String addon_id_addon = addon_pivot_obj.getString("addon_id");

                                                //check user previous selection to set True/False
                                                String bln_selected_addon = "0";

                                                // Each saved addon id for this meal that equals this
                                                // addon's id flags it and records its key, in the
                                                // same key shape the addon dialog builds.
                                                if (arr_saved_selected_meals != null && arr_saved_selected_meals.length == meals_arr.length()) {
                                                    String[] arr_pre_selected_addons = (String[]) arr_saved_selected_meals[i][3];
                                                    for (int x = 0; x < arr_pre_selected_addons.length; x++) {
                                                        if (arr_pre_selected_addons[x].equalsIgnoreCase(id_addon)) {
                                                            hashMap_selected_addons.put(meal_id + id + idItem + id_addon, meal_id + id + idItem + id_addon);
                                                            Log.d("DEBUGAPI", "selected_addon >>>" + id_addon);
                                                            bln_selected_addon = "1";

                                                        }
                                                    }
                                                }

                                                MealItemAddons addon = new MealItemAddons(id_addon, titleAr_addon, titleEn_addon, code_addon, photo_addon, active_addon, item_id_addon, addon_id_addon, bln_selected_addon);
                                                addons.add(addon);

                                            }

                                            MealCategoryItems item = new MealCategoryItems(idItem, titleAr_item, titleEn_item, active_item, protien_item, fat, carb, calories, photo, detailsAr, detailsEn, category_id, rating, addons, meal_id, k, bln_selected_item);
                                            items.add(item);

                                        }

                                        MealCategories category = new MealCategories(id, titleAr_category, titleEn_category,
                                                ordering_category, meal_id_category, active_category, items, i, j, bln_selected_category);
                                        categories.add(category);
                                    }

                                    Meal meal = new Meal(meal_id, titleAr, titleEn, ordering, active, mealPivot, categories);

                                    all_day_meals.add(meal);

                                    // Cards are added only while the fragment is attached to an
                                    // activity; the meal still joins all_day_meals.
                                    if (getActivity() != null) {
                                        add_meal();
                                    }
                                }
                                // For a saved day, the saved addon ids are copied into slot 3 of
                                // the rows of the meals that pass the row-length test.
                                if (isMealSelected != null && isMealSelected.equalsIgnoreCase("1")) {
                                    for (int h = 0; h < arr_saved_selected_meals.length; h++) {
                                        if (h < arr_saved_selected_meals[h].length) {
                                            arr_selected_meals[h][3] = arr_saved_selected_meals[h][3];
                                        }

                                    }
                                }


                            } else {
                                Toast.makeText(getActivity(), str_message, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override

                    public void onErrorResponse(VolleyError error) {
                        // On failure the spinner stops; the notice text keeps its fetching
                        // message.
                        Log.e("VOLLEY", error.toString());
                        pb_loading.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        stringRequest.setShouldCache(false);
        MySingleton.getInstance(getActivity()).addToRequestque(stringRequest);

    }

    /**
     * Posts day_id and one entry per meal row, with keys male_id, category_id, item_id and addons.
     * On success it confirms, flags the day as having meals, moves to the next subscribed date
     * unless this was the latest, reloads that day, and scrolls both the page and the strip.
     */
    private void call_api_save_item_for_day() throws JSONException {

        pd = new ProgressDialog(getActivity());

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(ctx.getString(R.string.processing_wait));
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();

        String json_url = "";

        if (context.equalsIgnoreCase("current_subscription")) {
            //API to set meal for selected day
            json_url = "https://meals.example/api/v2/user/saveItem";
        } else {
            json_url = "https://meals.example/api/v2/user/saveItemTemp";

        }

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("api_token", api_token);
        jsonBody.put("day_id", day_id);
        Log.d("DEBUGAPI", "day_id  >>> " + day_id);
        JSONArray males_arr = new JSONArray();
        if (arr_selected_meals != null) {
            for (int i = 0; i < arr_selected_meals.length; i++) {
                final String curMeal = (String) arr_selected_meals[i][0];
                final String curCategory = (String) arr_selected_meals[i][1];
                final String curItem = (String) arr_selected_meals[i][2];
                String[] addons = (String[]) arr_selected_meals[i][3];
                if (addons != null) {
                    // The addon slots go through AppHelper.removeNullValues before sending; a row
                    // without an addon array sends an empty list.
                    addons = AppHelper.removeNullValues(addons);
                    Log.d("DEBUGAPI", "addons inside api call >>>" + Arrays.asList(addons));
                    Log.d("DEBUGAPI", "arr_selected_meals inside api call >>>" + Arrays.deepToString(arr_selected_meals));
                }
                JSONObject meal_obj = new JSONObject();
                meal_obj.put("male_id", curMeal);
                meal_obj.put("category_id", curCategory);
                meal_obj.put("item_id", curItem);
                if (addons != null) {
                    meal_obj.put("addons", new JSONArray(Arrays.asList(addons)));
                } else {
                    meal_obj.put("addons", new JSONArray());

                }
                males_arr.put(meal_obj);

            }

        }
        jsonBody.put("males", males_arr);
        Log.d("DEBUGAPI", "males >>>" + males_arr.toString());
        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, json_url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();
                        Log.d("DEBUGAPI", "Save Item For Day API >>> " + response);
                        JSONObject resp_obj = null;
                        String str_message = "";
                        try {
                            resp_obj = new JSONObject(response);
                            str_message = resp_obj.getString("message");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (resp_obj != null && resp_obj.getInt("status") == 200) {
                                openSuccessDialog(day);

                                //update calendar guide to mark day meal selected
                                markDayMealsSelected();

                                // Example: with subscribed dates A, B, C, saving B loads C next,
                                // while saving C stays on C.
                                if (!arr_selectedDays.get(arr_selectedDays.size() - 1).equalsIgnoreCase(day)) {
                                    int int_index = arr_selectedDays.indexOf(day);
                                    curSelectedDate = arr_selectedDays.get(int_index + 1);
                                    day = curSelectedDate;
                                    day_id = hashMap_day_id.get(day);
                                    isMealSelected = hashMap_isMealSelected.get(day);

                                    all_day_meals = new ArrayList<>();
                                    all_saved_day_meals = new ArrayList<>();
                                    viewPagers = new ArrayList<>();

                                    if (isMealSelected != null && isMealSelected.equalsIgnoreCase("1")) {
                                        try {
                                            call_api_get_saved_meals_list();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            call_api_get_meals_list();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }


                                }

                                // The strip scroll needs curSelectedDate to have a cell in
                                // hashMap_date_index.
                                calendarAdapter.notifyDataSetChanged();
                                sv_root.smoothScrollTo(0, 0);
                                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(hashMap_date_index.get(curSelectedDate), 0);

                            } else {
                                Toast.makeText(getActivity(), str_message, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override

                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                        // Failures close the progress dialog and show a general message; the picks
                        // stay on screen.
                        pd.dismiss();
                        Toast.makeText(ctx, ctx.getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        stringRequest.setShouldCache(false);
        MySingleton.getInstance(getActivity()).addToRequestque(stringRequest);
    }

    //API to replace day with selected day
    private void call_api_replaceDay(int position, String new_date, String old_day_id, String old_date) throws JSONException {
        // Asks the server to move old_day_id to new_date. On success it moves the day id and meal
        // flag to the new date, adjusts the guide count, swaps the dates in arr_selectedDays,
        // moves the cell mark from position to the new date's cell, scrolls there and loads the
        // catalog for it.
        pd = new ProgressDialog(getActivity());

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(ctx.getString(R.string.processing_wait));
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();

        String json_url = "";
        if (context.equalsIgnoreCase("current_subscription")) {
            json_url = "https://meals.example/api/v2/user/setDay";
        } else {
            json_url = "https://meals.example/api/v2/user/setDayTemp";
        }
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("api_token", api_token);
        jsonBody.put("old_day_id", old_day_id);
        jsonBody.put("day", new_date);
        Log.d("DEBUGAPI", " old_day_id >>> " + old_day_id + " day >>> " + new_date);
        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, json_url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        pd.dismiss();

                        Log.d("DEBUGAPI", "setDay Replace Day API >>> " + response);
                        JSONObject resp_obj = null;
                        String str_message = "";
                        try {
                            resp_obj = new JSONObject(response);
                            str_message = resp_obj.getString("message");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (resp_obj != null && resp_obj.getInt("status") == 200) {
                                JSONObject data_obj = resp_obj.getJSONObject("data");
                                // The new day id also becomes day_id, so the next save goes to the
                                // moved day.
                                day_id = data_obj.getString("day_id");
                                hashMap_day_id.remove(old_date);
                                hashMap_day_id.put(new_date, day_id);

                                // The moved day starts without a saved order, so the reload below
                                // takes the catalog path.
                                hashMap_isMealSelected.put(new_date, "0");
                                arr_daysInMonth.get(position).isSelected = false;

                                // The old date must still have a flag; a day that had meals lowers
                                // the guide count by one.
                                if (hashMap_isMealSelected.get(old_date).equalsIgnoreCase("1")) {
                                    calendarOptList.set(2, ctx.getString(R.string.selected_day_meals) + --dayMealsSelectedCounter + " / " + packageDaysCount);
                                    spinnerArrayAdapter.notifyDataSetChanged();
                                }
                                // position is the vacated cell in both modes, so its date is the
                                // old date.
                                hashMap_isMealSelected.remove(arr_daysInMonth.get(position).date);
                                calendarAdapter.notifyItemChanged(position);

                                // Add, remove by value, then sort keeps the list ordered with the
                                // new date in place.
                                arr_selectedDays.add(new_date);
                                arr_selectedDays.remove(arr_daysInMonth.get(position).date);
                                Collections.sort(arr_selectedDays, new StringDateComparator());

                                Log.d("DEBUGAPI", " getLastSelectedDateDayIndex() >>> " + getLastSelectedDateDayIndex());

                                // The new date needs a cell within the built months, or the
                                // unboxing fails.
                                int lastDateIndex = hashMap_date_index.get(new_date);
                                arr_daysInMonth.get(lastDateIndex).isSelected = true;
                                curSelectedDate = new_date;

                                calendarAdapter.notifyItemChanged(lastDateIndex);
                                Log.d("DEBUGAPI", " lastDateIndex >>> " + lastDateIndex);
                                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(lastDateIndex, 0);
                                // The new date lies after the locked window, so it is editable.
                                btn_save.setVisibility(View.VISIBLE);
                                ll_warning.setVisibility(View.GONE);

                                all_day_meals = new ArrayList<>();
                                all_saved_day_meals = new ArrayList<>();
                                viewPagers = new ArrayList<>();

                                iv_icon.setVisibility(View.GONE);
                                pb_loading.setVisibility(View.VISIBLE);
                                day = curSelectedDate;
                                isMealSelected = hashMap_isMealSelected.get(day);
                                if (isMealSelected != null && isMealSelected.equalsIgnoreCase("1")) {
                                    try {
                                        call_api_get_saved_meals_list();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        call_api_get_meals_list();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else {
                                Toast.makeText(getActivity(), str_message, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override

                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                        pd.dismiss();
                        Toast.makeText(ctx, ctx.getString(R.string.request_failed), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        stringRequest.setShouldCache(false);
        MySingleton.getInstance(getActivity()).addToRequestque(stringRequest);
    }

    /**
     * Orders yyyy-MM-dd strings by their parsed dates; an unparsable string prints the exception
     * and compares as equal.
     */
    class StringDateComparator implements Comparator<String> {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        @Override
        public int compare(String name1, String name2) {

            try {
                return this.dateFormat.parse(name1)
                        .compareTo(this.dateFormat.parse(name2));

            } catch (ParseException e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Day of month of the latest subscribed date, minus one; a latest date ending in 15 gives 14.
     * The list must not be empty.
     */
    public static int getLastSelectedDateDayIndex() {
        int lastDate = Integer.parseInt(arr_selectedDays.get(arr_selectedDays.size() - 1).split("-")[2]);
        return lastDate - 1;
    }

    /**
     * Month part of AppHelper's today string, still zero-padded, such as "03".
     */
    public static String getFirstValidMonth() {
        return AppHelper.getTodayDate().split("-")[1];
    }

    /**
     * Builds the read-only legend spinner: a header, the subscribed day count, the meal count as
     * done over packageDaysCount, and a current-selection line. Entry 2 is the one
     * markDayMealsSelected and call_api_replaceDay rewrite, so this must run before either of
     * them.
     */
    private void setupCalendarGuide() {
        Spinner sp_calendar = v.findViewById(R.id.sp_calendar);
        calendarOptList = new ArrayList<>();
        calendarOptList.add(ctx.getString(R.string.guide));
        calendarOptList.add(ctx.getString(R.string.selected_days) + arr_selectedDays.size());
        calendarOptList.add(ctx.getString(R.string.selected_day_meals) + dayMealsSelectedCounter + " / " + packageDaysCount);
        calendarOptList.add(ctx.getString(R.string.current_selection));

        // Selection callbacks do nothing, since isEnabled blocks every entry.
        sp_calendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.custom_spinner_layout_closed, R.id.title, calendarOptList) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return getCustomView(position, convertView, parent);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getCustomView(position, convertView, parent);
            }

            @Override
            public boolean isEnabled(int position) {

                return (false); // guide entries can't be selected
            }

            // Entry 0 is drawn centered in orange with the calendar icon; the others show their
            // text. Returns null for a position past the list.
            public View getCustomView(int position, View convertView, ViewGroup parent) {

                View view = null;
                if (calendarOptList.size() > position) {
                    if (position == 0) {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(R.layout.custom_spinner_layout_open_2, parent, false);
                        TextView title = view.findViewById(R.id.title);
                        LinearLayout ll = (LinearLayout) view;
                        ll.setGravity(Gravity.CENTER);
                        title.setText(R.string.guide);
                        title.setTextColor(ctx.getResources().getColor(android.R.color.holo_orange_dark));
                        ImageView icon = view.findViewById(R.id.icon);
                        if (calendarOptList.size() > position) {
                            icon.setImageResource(R.drawable.ic_guide_calendar);
                        }
                    } else {
                        LayoutInflater inflater = getLayoutInflater();
                        view = inflater.inflate(R.layout.custom_spinner_layout_open_2, parent, false);
                        TextView title = view.findViewById(R.id.title);

                        title.setText(calendarOptList.get(position));
                    }
                }

                return view;
            }

        };
        sp_calendar.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Confirmation before the server picks food for day; the message's xxx becomes day when one is
     * set.
     */
    private void openChooseRandomConfirmationDialog() {
        Dialog yourDialog = new Dialog(ctx);
        yourDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        yourDialog.setContentView(R.layout.dialog_confirmation);
        yourDialog.setCancelable(true);
        yourDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        yourDialog.show();

        Button btn_no = yourDialog.findViewById(R.id.btn_no);
        Button btn_yes = yourDialog.findViewById(R.id.btn_yes);
        ImageView iv_close = yourDialog.findViewById(R.id.iv_close);
        TextView tv_msg = yourDialog.findViewById(R.id.tv_msg);

        tv_msg.setText(ctx.getString(R.string.confirm_choose_random_food));
        if (day != null) {
            tv_msg.setText(tv_msg.getText().toString().replace("xxx", day));
        }

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yourDialog.dismiss();
            }
        });

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yourDialog.dismiss();
                try {
                    call_api_choose_random_food();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yourDialog.dismiss();
            }
        });
    }

    /**
     * Asks the server to choose food for day. On success it confirms and flags the day through
     * markDayMealsSelected before reading isMealSelected back. A day flagged "0" then reads "1"
     * and reloads through the saved order, which chains into the catalog and shows the server's
     * picks.
     */
    private void call_api_choose_random_food() throws JSONException {

        pd = new ProgressDialog(getActivity());

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(ctx.getString(R.string.processing_wait));
        pd.setIndeterminate(true);
        pd.setCancelable(true);
        pd.show();

        String json_url = "";

        if (context.equalsIgnoreCase("current_subscription")) {
            json_url = "https://meals.example/api/v2/user/chooseRandomFoodByDate";
        } else {
            json_url = "https://meals.example/api/v2/user/chooseRandomFoodByDateTemp";
        }

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("api_token", api_token);
        jsonBody.put("day", day);
        Log.d("DEBUGAPI", "day  >>> " + day);
        final String requestBody = jsonBody.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, json_url,
                new com.android.volley.Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        pd.dismiss();
                        Log.d("DEBUGAPI", "Choose Random Food API >>> " + response);
                        JSONObject resp_obj = null;
                        String str_message = "";
                        try {
                            resp_obj = new JSONObject(response);
                            str_message = resp_obj.getString("message");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (resp_obj != null && resp_obj.getInt("status") == 200) {
                                openSuccessDialog(day);
                                markDayMealsSelected();
                                calendarAdapter.notifyDataSetChanged();


                                day_id = hashMap_day_id.get(day);
                                isMealSelected = hashMap_isMealSelected.get(day);
                                calendarAdapter.notifyDataSetChanged();

                                all_day_meals = new ArrayList<>();
                                all_saved_day_meals = new ArrayList<>();
                                viewPagers = new ArrayList<>();

                                iv_icon.setVisibility(View.GONE);
                                pb_loading.setVisibility(View.VISIBLE);
                                tv_notice.setText(ctx.getString(R.string.fetching_day_meals_please_wait));
                                tv_notice.setTextColor(ctx.getResources().getColor(R.color.red2));

                                if (isMealSelected != null && isMealSelected.equalsIgnoreCase("1")) {
                                    try {
                                        call_api_get_saved_meals_list();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        call_api_get_meals_list();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }


                            } else {
                                Toast.makeText(getActivity(), str_message, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override

                    public void onErrorResponse(VolleyError error) {
                        Log.e("VOLLEY", error.toString());
                        // Failure only closes the progress dialog.
                        pd.dismiss();
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        stringRequest.setShouldCache(false);
        MySingleton.getInstance(getActivity()).addToRequestque(stringRequest);
    }

    // initialize pager adapterview
    class MealItemsAdapter extends PagerAdapter {
        /**
         * Pages of one category of one meal. Each page shows an item with photo, title, nutrition
         * values and rating, a select toggle that writes the item into row meal_index of
         * arr_selected_meals, an addon control that opens openFoodAddOnDialog, and previous and
         * next arrows.
         */
        ArrayList<MealCategoryItems> items = new ArrayList<>();
        int meal_index;


        public MealItemsAdapter(ArrayList<MealCategoryItems> items, int meal_index) {
            this.items = items;
            this.meal_index = meal_index;

        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself, so the key and the view are the same
            // object.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {

            final LinearLayout itemView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.select_meal_view_pager_item, container, false);
            // The id doubles as the key for the rating round trip: onActivityResult reads rb_id
            // back and finds this view in hashMap_item_views. Views stay in
            // that map after destroyItem removes them from the pager.
            itemView.setId(View.generateViewId());
            hashMap_item_views.put(itemView.getId(), itemView);
            hashMap_items_list_record.put(itemView.getId(), items);

            container.addView(itemView);
            itemView.setClickable(false);
            itemView.setFocusable(false);
            ImageView iv_pic = itemView.findViewById(R.id.iv_pic);
            String photo_url = "https://meals.example/media/items/" + items.get(position).photo;
            // Item photos come from the server's items media path plus the photo name.
            Glide.with(ctx).load(photo_url).into(iv_pic);
            iv_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position doubles as item_count and the page id as rb_id, which
                    // onActivityResult uses to update this page and this item.
                    openSetRatingScreen(items.get(position), "https://meals.example/media/items/", position, itemView.getId());
                }
            });
            LinearLayout ll_addon = itemView.findViewById(R.id.ll_addon);
            Button btn_addon = itemView.findViewById(R.id.btn_addon);
            ImageView iv_addon = itemView.findViewById(R.id.iv_addon);
            LinearLayout ll_select = itemView.findViewById(R.id.ll_select);
            Button btn_select = itemView.findViewById(R.id.btn_select);
            //check saved selection and bind
            Object[] selected_meal = new Object[4];
            // selected_meal is this page's own row, stored into arr_selected_meals when the item
            // is picked.
            if (arr_selected_meals.length > meal_index && arr_selected_meals[meal_index][0] == items.get(position).meal_id && arr_selected_meals[meal_index][1] == items.get(position).category_id
                    && arr_selected_meals[meal_index][2] == items.get(position).id
            ) {
                // The page takes the row over, so its toggle and addon dialog start from it.
                System.arraycopy(arr_selected_meals[meal_index], 0, selected_meal, 0, 4);

                btn_select.setText(ctx.getResources().getText(R.string.selected));
                ll_select.setBackground(ctx.getResources().getDrawable(R.drawable.green_rounded_button));
            } else {
                btn_select.setText(ctx.getResources().getText(R.string.select));
                ll_select.setBackground(ctx.getResources().getDrawable(R.drawable.blue_rounded_button));
            }
            // The addon control starts green when any of the item's addons is flagged.
            if (items.get(position).addons.size() > 0) {
                for (int i = 0; i < items.get(position).addons.size(); i++) {
                    if (items.get(position).addons.get(i).getSelected().equalsIgnoreCase("1")) {
                        ll_addon.setBackground(ctx.getResources().getDrawable(R.drawable.green_rounded_button));
                        ((Button) ll_addon.findViewById(R.id.btn_addon)).setText(ctx.getResources().getString(R.string.added));
                        ((ImageView) ll_addon.findViewById(R.id.iv_addon)).setImageResource(R.drawable.ic_select_tick);
                    }
                }
            }
            //add selection function
            ll_select.setFocusable(false);
            // The select frame itself ignores taps; btn_select handles them.
            ll_select.setClickable(false);
            int[] cnt = new int[1];
            // The toggle starts on when the row was copied above.
            cnt[0] = selected_meal[2] == null ? 0 : 1;
            btn_select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //check previous selection before select another item from the same category
                    if (cnt[0] == 0) {
                        if (!AppHelper.isEmptyString((String) arr_selected_meals[meal_index][0]) && (arr_selected_meals.length <= meal_index || arr_selected_meals[meal_index][0] != items.get(position).meal_id
                                || arr_selected_meals[meal_index][1] != items.get(position).category_id
                                || arr_selected_meals[meal_index][2] != items.get(position).id)) {
                            Toast.makeText(getActivity(), ctx.getResources().getString(R.string.prev_item_already_selected), Toast.LENGTH_LONG)
                                    .show();
                            Log.d("DEBUGAPI", "Other item already selected plz deselect first >>>");
                        } else {
                            // The page's row now names this item and replaces the meal's row, so
                            // the save button sees an item id for this meal.
                            cnt[0] = 1;
                            selected_meal[0] = items.get(position).meal_id;
                            selected_meal[1] = items.get(position).category_id;
                            selected_meal[2] = items.get(position).id;
                            selectMeal(ll_select, btn_select, 1);
                            arr_selected_meals[meal_index] = selected_meal;

                        }

                    } else {
                        // Deselecting blanks the row's ids and addons and removes every addon of
                        // this item from hashMap_selected_addons, so the addon dialog starts empty
                        // if the item is picked again.
                        cnt[0] = 0;
                        selectMeal(ll_select, btn_select, 0);
                        selected_meal[0] = "";
                        selected_meal[1] = "";
                        selected_meal[2] = "";
                        selected_meal[3] = null;
                        arr_selected_meals[meal_index] = selected_meal;
                        for (int i = 0; i < items.get(position).addons.size(); i++) {
                            String addon_id = items.get(position).meal_id + items.get(position).category_id + items.get(position).id + items.get(position).addons.get(i).getId();
                            hashMap_selected_addons.remove(addon_id);
                            items.get(position).addons.get(i).setSelected("0");
                        }
                        ll_addon.setBackground(ctx.getResources().getDrawable(R.drawable.gray_rounded_button));
                        ((Button) ll_addon.findViewById(R.id.btn_addon)).setText(ctx.getResources().getString(R.string.add_on));
                        ((ImageView) ll_addon.findViewById(R.id.iv_addon)).setImageResource(R.drawable.ic_plus2);
                    }
                }
            });

            //preselect on edit
            if (isMealSelected != null && isMealSelected.equalsIgnoreCase("1") &&
                    saved_item_ids.length == arr_selected_meals.length
                    && items.get(position).id.equalsIgnoreCase(saved_item_ids[meal_index])) {
                // Runs only for days with saved meals, and only when the saved item ids line up
                // one per meal. The click goes through the normal select path so
                // arr_selected_meals gets the row, unless the page already holds it; the saved
                // addon ids then replace its slot 3.
                if (cnt[0] == 0) {
                    btn_select.performClick();
                }
                // The working addon array now refers to the saved ids, and the row takes them as
                // its slot 3.
                arr_selected_addons = (String[]) arr_saved_selected_meals[meal_index][3];
                arr_selected_meals[meal_index][3] = arr_saved_selected_meals[meal_index][3];

                // On a locked date the preselected item can't be toggled off.
                if (AppHelper.CheckDates(curSelectedDate, minDateBoundary)) {
                    btn_select.setClickable(false);
                }


            }


            // Items without addons hide the addon control.
            if (items.get(position).addons.size() == 0) {
                ll_addon.setVisibility(View.GONE);
            } else {
                // Row, button and icon each open the dialog only after this item is the meal's
                // pick; otherwise a toast asks the user to select the meal first.
                ll_addon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //check item addons count and curItem
                        if (arr_selected_meals.length > meal_index && arr_selected_meals[meal_index][0] == items.get(position).meal_id && arr_selected_meals[meal_index][1] == items.get(position).category_id
                                && arr_selected_meals[meal_index][2] == items.get(position).id
                        ) {
                            openFoodAddOnDialog(items.get(position).addons, meal_index, selected_meal, ll_addon);
                        } else {
                            Toast.makeText(ctx, ctx.getResources().getString(R.string.select_meal_first), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                btn_addon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (arr_selected_meals[meal_index][0] == items.get(position).meal_id && arr_selected_meals[meal_index][1] == items.get(position).category_id
                                && arr_selected_meals[meal_index][2] == items.get(position).id
                        ) {
                            openFoodAddOnDialog(items.get(position).addons, meal_index, selected_meal, ll_addon);
                        } else {
                            Toast.makeText(ctx, ctx.getResources().getString(R.string.select_meal_first), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                iv_addon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (arr_selected_meals[meal_index][0] == items.get(position).meal_id && arr_selected_meals[meal_index][1] == items.get(position).category_id
                                && arr_selected_meals[meal_index][2] == items.get(position).id
                        ) {
                            openFoodAddOnDialog(items.get(position).addons, meal_index, selected_meal, ll_addon);
                        } else {
                            Toast.makeText(ctx, ctx.getResources().getString(R.string.select_meal_first), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

            ImageView iv_next = itemView.findViewById(R.id.iv_next);
            ImageView iv_prev = itemView.findViewById(R.id.iv_prev);
            LinearLayout ll_next = itemView.findViewById(R.id.ll_next);
            LinearLayout ll_prev = itemView.findViewById(R.id.ll_prev);
            // Arrows: a single item hides both; otherwise next shows except on the last page and
            // previous except on the first. Example: three items give next only on page 0, both on
            // page 1 and previous only on page 2.
            if (items.size() == 1) {
                iv_next.setVisibility(View.GONE);
                iv_prev.setVisibility(View.GONE);
                ll_next.setVisibility(View.GONE);
                ll_prev.setVisibility(View.GONE);
            }
            if (items.size() > 1 && items.size() - 1 > position) {
                iv_next.setVisibility(View.VISIBLE);
                ll_next.setVisibility(View.VISIBLE);
            } else if (items.size() > 1 && items.size() - 1 == position) {
                iv_next.setVisibility(View.GONE);
                ll_next.setVisibility(View.GONE);
            }

            if (items.size() > 1 && position > 0) {
                iv_prev.setVisibility(View.VISIBLE);
                ll_prev.setVisibility(View.VISIBLE);
            } else if (items.size() > 1 && position == 0) {
                iv_prev.setVisibility(View.GONE);
                ll_prev.setVisibility(View.GONE);

            }

            // Listeners are attached only to arrows that are visible when the page is made.
            if (iv_prev.getVisibility() == View.VISIBLE) {
                iv_prev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // container is the ViewPager this adapter serves, so the arrow moves one
                        // page with animation.
                        int pos = ((ViewPager) container).getCurrentItem();
                        ((ViewPager) container).setCurrentItem(pos - 1, true);
                    }
                });
            }
            if (iv_next.getVisibility() == View.VISIBLE) {
                iv_next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = ((ViewPager) container).getCurrentItem();
                        ((ViewPager) container).setCurrentItem(pos + 1, true);
                    }
                });
            }


            TextView tv_meal_item_title = itemView.findViewById(R.id.tv_meal_item_title);
            if (AppHelper.isAr(ctx)) {
                tv_meal_item_title.setText(items.get(position).titleAr);
            } else {
                tv_meal_item_title.setText(items.get(position).titleEn);
            }
            TextView tv_calories_val = itemView.findViewById(R.id.tv_calories_val);
            TextView tv_carb_val = itemView.findViewById(R.id.tv_carb_val);
            TextView tv_fat_val = itemView.findViewById(R.id.tv_fat_val);
            TextView tv_protien_val = itemView.findViewById(R.id.tv_protien_val);

            String str_calories = items.get(position).calories;
            String str_carb = items.get(position).carb;
            String str_fat = items.get(position).fat;
            String str_protien = items.get(position).protien;

            // Empty nutrition values show as "--".
            if (AppHelper.isEmptyString(str_calories)) {
                tv_calories_val.setText("--");
            } else {
                tv_calories_val.setText(str_calories);
            }

            if (AppHelper.isEmptyString(str_carb)) {
                tv_carb_val.setText("--");
            } else {
                tv_carb_val.setText(str_carb);
            }
            if (AppHelper.isEmptyString(str_fat)) {
                tv_fat_val.setText("--");
            } else {
                tv_fat_val.setText(str_fat);
            }
            if (AppHelper.isEmptyString(str_protien)) {
                tv_protien_val.setText("--");
            } else {
                tv_protien_val.setText(str_protien);
            }
            RatingBar rb_rating = itemView.findViewById(R.id.rb_rating);
            // The rating string must be numeric; Float.parseFloat throws otherwise.
            rb_rating.setRating(Float.parseFloat(items.get(position).rating));
            return itemView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page from the pager.
            container.removeView((View) object);
        }
    }

}
