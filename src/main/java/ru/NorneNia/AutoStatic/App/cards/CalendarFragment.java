/*
 * Runs a date and time picker screen: it reads a start value and a mode from the hosting
 * Activity's intent extras, shows a CalendarView for the day, and fills one shared RecyclerView
 * with month, year, hour or minute entries when the matching field is tapped. The fields day,
 * month (one-based), year, hour and minute hold the current choice; the calendar listener and list
 * picks write them, and updateDisplay turns them into the field texts and the dateValue string.
 * Select returns dateValue and clear returns an empty string, each as RESULT_OK before the
 * Activity finishes. Each method records a progress marker that goes to reportError with any
 * caught exception.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.adapters.ListValuesAdapter;
import ru.NorneNia.AutoStatic.App.items.Chapter;
import ru.NorneNia.AutoStatic.App.items.MenuItemListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Acts as click listener for its own fields and buttons and as the MenuItemListener that the list
 * adapter calls back with the index of the row picked.
 */
public class CalendarFragment extends Fragment implements View.OnClickListener, MenuItemListener {
    private TextView dayText, monthText, yearText, hourText, minuteText;
    private CalendarView calendarView;
    /**
     * Current choice; month is one-based here, unlike java.util.Calendar, so every Calendar call
     * subtracts one.
     */
    private int day, month, year, hour, minute;
    /**
     * mode 0 hides the time block, 2 hides the date block and calendar and shows time only, and
     * any other positive value shows both; pickerMode names the list now open: 1 month, 2 year, 3
     * hour, 4 minute.
     */
    private int mode = 0, pickerMode;
    /**
     * dateValue is the text handed back on select; separator goes between the date and the hour,
     * and is empty in time-only mode.
     */
    private String displayText, dateValue, separator = " ";
    /**
     * Row index the list is scrolled to when it is filled.
     */
    private int scrollPosition = 0;
    private RecyclerView listView;
    ListValuesAdapter adapter;
    Chapter selectedItem;
    /**
     * Rows behind the adapter, replaced by each populateList call; onPositionSelected reads the
     * picked row from it by index.
     */
    private List<Chapter> items = new ArrayList<>();
    private Activity activity;
    private View rootView;
    private Context context;
    private AutoStaticData errorLogger;
    private String logTag = "";
    private AppSignatureHelper stringLookup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout params from the XML root are not applied;
        // initialize may set explicit ones.
        rootView = inflater.inflate(R.layout.fragment_calendar, null);
        context = rootView.getContext();
        // The inflater's context is cast to Activity, because results and the start extras go
        // through the hosting Activity.
        activity = (Activity) context;
        String position = null;
        // stringLookup and logTag must be set before any other method runs, since each one builds
        // its log tag from them.
        try {
            position = "1";
            stringLookup = new AppSignatureHelper(context);
            errorLogger = new AutoStaticData(context);
            position = "2";
            logTag = stringLookup.decodeEntry(341);
            position = "3";
            initialize();
        } catch (Exception e) {
            errorLogger.reportError("228", position, e);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // position is a progress marker, raised step by step so the reported exception shows how
        // far the method got.
        String resultKey, functionTag, position = "";

        functionTag = logTag + stringLookup.decodeEntry(15);

        try {
            position = "1";
            resultKey = stringLookup.decodeEntry(283);
            position = "1.1";
            // getText().toString() in setStyledText drops spans, so this clears the highlight from
            // every tappable field before a new one is marked.
            setStyledText(monthText, false);
            setStyledText(yearText, false);
            setStyledText(hourText, false);
            setStyledText(minuteText, false);
            position = "2";
            // The four field cases hide the calendar and fill the shared list for their unit; only
            // the two buttons end the Activity.
            switch (view.getId()) {
                case R.id.calendar_mm_value:
                    position = "3.1";
                    calendarView.setVisibility(View.GONE);
                    position = "3.2";
                    pickerMode = 1;
                    populateList();
                    break;
                case R.id.calendar_yyyy_value:
                    position = "4.1";
                    calendarView.setVisibility(View.GONE);
                    position = "4.2";
                    pickerMode = 2;
                    populateList();
                    break;
                case R.id.calendar_hh_value:
                    position = "5.1";
                    calendarView.setVisibility(View.GONE);
                    position = "5.2";
                    pickerMode = 3;
                    populateList();
                    break;
                case R.id.calendar_mi_value:
                    position = "6.1";
                    calendarView.setVisibility(View.GONE);
                    position = "6.2";
                    pickerMode = 4;
                    populateList();
                    break;
                // The clear button returns an empty string under the same result key as select, so
                // the caller can tell a cleared value from a chosen one.
                case R.id.value_clear:
                    position = "7.1";
                    Intent result_list = new Intent();
                    result_list.putExtra(resultKey, "");
                    position = "7.2";
                    activity.setResult(Activity.RESULT_OK, result_list);
                    activity.finish();
                    break;
                case R.id.card_button_select:
                    position = "2.1";
                    Intent result = new Intent();
                    // dateValue holds the last text built by updateDisplay, e.g. "05.03.2024
                    // 14:07" in mode 1 or "14:07" in mode 2.
                    result.putExtra(resultKey, dateValue);
                    position = "2.2";
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                    break;
            }
        } catch (Exception e) {
            errorLogger.reportError(functionTag, position, e);
        }
    }

    @Override
    public void onPositionSelected(int position) {
        String functionTag, position1 = "";

        functionTag = logTag + stringLookup.decodeEntry(281);

        try {
            position1 = "1";

            int currentDay, currentMonth, currentYear, currentHour, currentMinute;
            // Working copies of the fields, so that only the unit matching pickerMode changes and
            // the rest stay as they were.
            Calendar c = Calendar.getInstance();
            currentDay = day;
            currentMonth = month;
            currentYear = year;
            currentHour = hour;
            currentMinute = minute;
            position1 = "2";
            // The index must fall inside items, which populateList filled for the same pickerMode.
            selectedItem = items.get(position);
            String key = selectedItem.getName();
            position1 = "2.1";
            setStyledText(monthText, false);
            setStyledText(yearText, false);
            setStyledText(hourText, false);
            setStyledText(minuteText, false);
            position1 = "3";
            switch (pickerMode) {
                case 1:
                    // Month rows hold names, not numbers, so the one-based month comes from the
                    // row index: index 3 gives month 4.
                    currentMonth = position + 1;
                    break;
                case 2:
                    // Year, hour and minute rows are named with their number ("2024", "07"), so
                    // the name is parsed back to an int.
                    currentYear = Integer.valueOf(key);
                    break;
                case 3:
                    currentHour = Integer.valueOf(key);
                    break;
                case 4:
                    currentMinute = Integer.valueOf(key);
                    break;
            }
            position1 = "4";
            // Calendar months are zero-based, so the one-based month is reduced by one here. The
            // day is cut to the last day of the chosen month (31 -> 30 for April).
            c.set(currentYear, currentMonth - 1, 1);
            currentDay = Math.min(currentDay, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            c.set(currentYear, currentMonth - 1, currentDay);
            // Moves the calendar to the clamped date, so a 31 March choice followed by April shows
            // 30 April and not a day rolled into May.
            calendarView.setDate(c.getTimeInMillis());
            position1 = "5";
            listView.setVisibility(View.GONE);
            // In date modes the calendar comes back in place of the list; in time-only mode there
            // is no calendar, so another list is opened.
            if (mode != 2) {
                position1 = "5.1";
                calendarView.setVisibility(View.VISIBLE);
            } else {
                // In time-only mode, picking an hour moves on to minutes and vice versa
                position1 = "5.2";
                switch (pickerMode) {
                    case 3:
                        // This nested onClick changes pickerMode to 4 (or 3) and fills the list,
                        // so pickerMode from here on names the newly opened list and not the one
                        // just picked.
                        onClick(minuteText);
                        break;
                    case 4:
                        onClick(hourText);
                        break;
                }
            }
            position1 = "6";
            // The fields are written only after the nested onClick, so populateList there still
            // scrolled by the earlier hour and minute.
            day = currentDay;
            month = currentMonth;
            year = currentYear;
            hour = currentHour;
            minute = currentMinute;
            position1 = "7";
            // The hour text is given the separator as prefix and zero padding: hour 7 with
            // separator " " gives " 07".
            String zero = separator;
            if (mode > 0) {
                position1 = "8";
                zero += hour < 10 ? "0" : "";
                zero += hour;
                hourText.setText(zero);
                if (pickerMode == 3) {
                    setStyledText(hourText, true);
                }
                position1 = "9";
                zero = "";
                zero += minute < 10 ? "0" : "";
                zero += minute;
                minuteText.setText(zero);
                if (pickerMode == 4) {
                    setStyledText(minuteText, true);
                }
            }
            position1 = "11";
            // updateDisplay sets plain text on every field, so any highlight set just above is
            // overwritten.
            updateDisplay(day, month, year, hour, minute);
            // Puts back the highlight that updateDisplay removed, on the field whose list the
            // nested onClick opened.
            if (mode == 2) {
                setStyledText(pickerMode == 3 ? hourText : minuteText, true);
            }
        } catch (Exception e) {
            errorLogger.reportError(functionTag, position1, e);
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem item, int position) {

    }

    /**
     * Builds a fresh row list for pickerMode, highlights the matching field and puts a new adapter
     * and layout manager on the list, scrolled to scrollPosition.
     */
    private void populateList() {
        String functionTag, position = "";

        functionTag = logTag + stringLookup.decodeEntry(65);

        items = new ArrayList<>();
        position = "1";
        try {
            scrollPosition = 0;
            switch (pickerMode) {
                case 1:
                    position = "2.1";

                    // Rows are zero-based, so the one-based month 3 scrolls to row 2.
                    scrollPosition = (month - 1);
                    position = "2.2";

                    String[] months = getResources().getStringArray(R.array.month_list);
                    position = "2.3";
                    for (int i = 0; i < months.length; i++) {
                        Chapter item = new Chapter();

                        item.setNom((i + 1));
                        item.setName(months[i]);
                        position = "2.4";
                        items.add(item);
                    }
                    position = "2.5";
                    setStyledText(monthText, true);
                    break;
                case 2:
                    // Years around the current one; the list is scrolled close to the selected year
                    position = "3.1";
                    int counter = 1;
                    // Twenty rows, from ten years before the current year to nine after: for 2024
                    // that is 2014 through 2033.
                    for (int i = (year - 10); i < (year + 10); i++) {
                        position = "3.2";
                        Chapter item = new Chapter();

                        item.setNom(counter);
                        item.setName(String.valueOf(i));
                        position = "3.3";
                        items.add(item);
                        counter = counter + 1;
                        position = "3.4";

                        // Counts rows up to and including year + 2, so scrollPosition ends at 13,
                        // the row for year + 3 (2027 when the year is 2024).
                        if (i < (year + 3)) {
                            scrollPosition++;
                        }
                    }
                    position = "3.5";
                    setStyledText(yearText, true);
                    break;
                case 3:
                    position = "4.1";
                    // Rows "00" to "23"; the row index equals the hour, so the current hour's row
                    // is the scroll target.
                    for (int hourIndex = 0; hourIndex < 24; hourIndex++) {
                        position = "4.2";
                        Chapter item = new Chapter();

                        item.setNom(hourIndex + 1);
                        item.setName(hourIndex < 10 ? "0" + String.valueOf(hourIndex) : String.valueOf(hourIndex));
                        position = "4.3";
                        items.add(item);

                        position = "4.4";
                        if (hourIndex == hour) {
                            scrollPosition = hourIndex;
                        }
                    }
                    position = "4.5";
                    setStyledText(hourText, true);
                    break;
                case 4:
                    position = "5.1";
                    // Rows "00" to "59", scrolled to the current minute by the same index rule as
                    // hours.
                    for (int minuteIndex = 0; minuteIndex < 60; minuteIndex++) {
                        position = "5.2";
                        Chapter item = new Chapter();

                        item.setNom(minuteIndex + 1);
                        item.setName(minuteIndex < 10 ? "0" + String.valueOf(minuteIndex) : String.valueOf(minuteIndex));
                        position = "5.3";
                        items.add(item);

                        position = "5.4";
                        if (minuteIndex == minute) {
                            scrollPosition = minuteIndex;
                        }
                    }
                    position = "5.5";
                    setStyledText(minuteText, true);
                    break;
            }
            position = "6";
            listView.setVisibility(View.VISIBLE);
            // The fragment is passed as listener, so a tap on a row comes back through
            // onPositionSelected.
            adapter = new ListValuesAdapter(items, CalendarFragment.this, errorLogger, stringLookup);
            adapter.setMode(1);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
            RecyclerView.ItemAnimator mItemAnimator = new DefaultItemAnimator();
            position = "7";
            listView.setAdapter(adapter);
            position = "8";
            position = "9";
            listView.setLayoutManager(mLayoutManager);
            position = "10";
            // The scroll is requested on the new layout manager after it is attached, with offset
            // 0 so the target row sits at the top.
            listView.setItemAnimator(mItemAnimator);
            ((LinearLayoutManager) mLayoutManager).scrollToPositionWithOffset(scrollPosition, 0);
        } catch (Exception e) {
            errorLogger.reportError(functionTag, position, e);
        }
    }

    /**
     * Runs when the user picks a day on the calendar; it stores the picked date and refreshes the
     * texts, leaving hour and minute as they were.
     */
    private CalendarView.OnDateChangeListener dateChangeListener = new CalendarView.OnDateChangeListener() {
        @Override
        public void onSelectedDayChange(CalendarView view, int yearItem, int monthItem, int dayItem) {
            String functionTag, position = null;

            functionTag = logTag + stringLookup.decodeEntry(342);

            try {
                position = "1";
                year = yearItem;
                // CalendarView reports months zero-based, so one is added to keep the field
                // one-based.
                month = monthItem + 1;
                day = dayItem;
                position = "2";
                updateDisplay(day, month, year, hour, minute);
            } catch (Exception e) {
                errorLogger.reportError(functionTag, position, e);
            }
        }
    };

    /**
     * Writes day, month, year, hour and minute into their fields and rebuilds dateValue as
     * dd.MM.yyyy, with " HH:mm" added when mode is above 0, or only HH:mm in mode 2.
     */
    private void updateDisplay(int day, int month, int year, int hour, int minute) {
        String functionTag, position = "1", perMinute = "", perMonth, perDay;

        functionTag = logTag + stringLookup.decodeEntry(205);

        try {
            // Both strings are rebuilt from empty on each call, so a repeated call never appends
            // to the last result.
            displayText = ""; dateValue = "";
            perDay = day < 10 ? "0" : "";
            perDay += this.day;
            perMonth = perDay;
            dayText.setText(perDay);
            displayText += perDay;
            dateValue += perDay;
            position = "2";
            yearText.setText(String.valueOf(year));
            position = "3";
            // Date-only mode shows the month field as a name from getMonthNameR padded with
            // spaces; dateValue still gets the month as a number below.
            if (mode == 0) {
                perMonth = " ";
                perMonth += errorLogger.getMonthNameR(month);
                perMonth += " ";
                position = "3.1";
                monthText.setText(perMonth);
            }
            position = "4";
            // Months under ten are zero-padded in dateValue: month 3 gives ".03".
            if (month < 10) {
                if (mode > 0) {
                    perMonth = ".0";
                    perMonth += month;
                    perMonth += ".";
                    monthText.setText(perMonth);
                }
                dateValue += ".0";
            } else {
                position = "5";
                if (mode > 0) {
                    perMonth = ".";
                    perMonth += month;
                    perMonth += ".";
                    monthText.setText(perMonth);
                }
                dateValue += ".";
            }
            displayText += perMonth;
            displayText += year;
            dateValue += month;
            dateValue += ".";
            dateValue += year;
            position = "6";
            if (mode > 0) {
                position = "7";
                // Time-only mode throws away the date part, so dateValue becomes only "HH:mm",
                // e.g. "09:05".
                if (mode == 2) {
                    displayText = "";
                    dateValue = "";
                }
                position = "8";
                // The separator is " " in mode 1 and empty in mode 2, which gives "05.03.2024
                // 14:07" against "14:07".
                perMinute = separator;
                perMinute += hour < 10 ? "0" : "";
                perMinute += hour;
                hourText.setText(perMinute);
                displayText += perMinute;
                dateValue += perMinute;
                position = "9";
                perMinute = "";
                perMinute += minute < 10 ? "0" : "";
                perMinute += minute;
                minuteText.setText(perMinute);
                displayText += ":";
                displayText += perMinute;
                dateValue += ":";
                dateValue += perMinute;
            }
        } catch (Exception e) {
            errorLogger.reportError(functionTag, position, e);
        }
    }

    /**
     * Highlights a field by wrapping its current text in the color tags from AppUtils and parsing
     * that as HTML; a false flag sets the plain text again.
     */
    private void setStyledText(TextView textView, boolean isActive) {
        String functionTag, position = null;

        functionTag = logTag + stringLookup.decodeEntry(344);

        try {
            position = "1";
            String open, close;
            open = AppUtils.getTextColorOpenTag(context);
            close = AppUtils.closeTextColorTag();
            // toString() drops any spans already on the text, so tags are never nested and the
            // false branch gives back plain text.
            String text = textView.getText().toString();
            Spanned styledText;
            position = "2";
            if (isActive) {
                // The Html.fromHtml overload with flags is used on Android 7.0 (API 24) and later,
                // where the one-argument form is deprecated.
                if (AppUtils.isNougatOrLater()) {
                    styledText = Html.fromHtml(open + text + close, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    position = "3";
                    styledText = Html.fromHtml(open + text + close);
                }
                position = "4";
                textView.setText(styledText);
            } else {
                textView.setText(text);
            }
        } catch (Exception e) {
            errorLogger.reportError(functionTag, position, e);
        }
    }

    /**
     * Reads the intent extras, looks up the views, sizes and configures the picker by mode, sets
     * the start date, shows the help dialog when asked and attaches the click listeners.
     */
    private void initialize() {
        String functionTag, position = "1";
        TextView title;
        int pickerWidth, pickerHeight;

        functionTag = logTag + stringLookup.decodeEntry(269);

        try {
            String keyDate, keyMode, keyClear;
            keyDate = stringLookup.decodeEntry(27);
            keyMode = stringLookup.decodeEntry(9);
            keyClear = stringLookup.decodeEntry(99);
            position = "2";
            // With no extras, value stays empty, mode stays 0 and the clear button is not made
            // visible, so the picker opens on today's date in date-only mode.
            Bundle extras = activity.getIntent().getExtras();

            String value = "";
            int clear = 0;
            if (extras != null) {
                value = extras.getString(keyDate);
                mode = extras.getInt(keyMode);
                clear = extras.getInt(keyClear);
            }
            position = "3";
            title = rootView.findViewById(R.id.calendar_title);
            dayText = rootView.findViewById(R.id.calendar_dd_value);
            monthText = rootView.findViewById(R.id.calendar_mm_value);
            yearText = rootView.findViewById(R.id.calendar_yyyy_value);
            LinearLayout dateBlock = rootView.findViewById(R.id.block_date_value);
            LinearLayout timeBlock = rootView.findViewById(R.id.block_time_value);
            hourText = rootView.findViewById(R.id.calendar_hh_value);
            minuteText = rootView.findViewById(R.id.calendar_mi_value);
            Button selectButton = rootView.findViewById(R.id.card_button_select);
            Button clearButton = rootView.findViewById(R.id.value_clear);
            listView = rootView.findViewById(R.id.recycler_list);
            calendarView = rootView.findViewById(R.id.calendar_view);
            position = "4";
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
            // The shorter screen side drives the size: on 1080 x 1920 pixels, size is 1080, giving
            // an 864 x 1350 picker.
            int size = width <= height ? width : height;
            double gotWidth = (0.8 * size);
            pickerWidth = (int) Math.round(gotWidth);
            double gotHeight = (1.25 * size);
            pickerHeight = (int) Math.round(gotHeight);

            // Explicit params are set on the root only on the versions that
            // AppUtils.isJellyBeanToLollipop accepts.
            if (AppUtils.isJellyBeanToLollipop()) {
                position = "4.1";
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(pickerWidth, pickerHeight);
                rootView.setLayoutParams(param);
            }
            position = "5";
            calendarView.setShowWeekNumber(false);
            calendarView.setFirstDayOfWeek(Calendar.MONDAY);
            position = "7";
            if (mode == 0) {
                timeBlock.setVisibility(View.GONE);
            }
            position = "8";
            if (mode == 2) {
                position = "8.1";
                dateBlock.setVisibility(View.GONE);
                calendarView.setVisibility(View.GONE);
                position = "8.2";
                title.setText(getString(R.string.calendar_time_title));
                // An empty separator keeps the hour text free of a leading space when no date
                // comes before it.
                separator = "";

                if (AppUtils.isJellyBeanToLollipop()) {
                    position = "8.3";
                    // Time-only layout is smaller: with size 1080 this gives 648 x 972 pixels.
                    gotWidth = (0.6 * size);
                    pickerWidth = (int) Math.round(gotWidth);
                    gotHeight = (0.9 * size);
                    pickerHeight = (int) Math.round(gotHeight);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(pickerWidth, pickerHeight);
                    rootView.setLayoutParams(param);
                }
            }
            position = "9 " + value;
            int date, month, year, hour, minute;
            // The incoming value is expected as dd.MM.yyyy with an optional HH:mm part
            if (AppUtils.isNotNullOrEmpty(value)) {
                // Fixed offsets: "05.03.2024 14:07" gives day 5, month 2 (zero-based), year 2024,
                // hour 14, minute 7.
                date = Integer.valueOf(value.substring(0, 2));
                position = "9.1 " + value;
                month = Integer.valueOf(value.substring(3, 5)) - 1;
                position = "9.2 " + value;
                year = Integer.valueOf(value.substring(6, 10));
                position = "9.3 " + value;
                // A time part is read only when the mode shows time; date-only mode starts at
                // 00:00.
                if (mode > 0 && value.length() >= 14) {
                    hour = Integer.valueOf(value.substring(11, 13));
                    minute = Integer.valueOf(value.substring(14, 16));
                } else {
                    hour = 0;
                    minute = 0;
                }
            } else {
                position = "9.4";
                // With no start value the current date and time are used; Calendar.MONTH is
                // already zero-based, like the parsed month.
                Calendar c = Calendar.getInstance();
                position = "9.5";
                date = c.get(Calendar.DAY_OF_MONTH);
                position = "9.6";
                month = c.get(Calendar.MONTH);
                position = "9.7";
                year = c.get(Calendar.YEAR);
                position = "9.8";
                hour = c.get(Calendar.HOUR_OF_DAY);
                position = "9.9";
                minute = c.get(Calendar.MINUTE);
            }
            position = "7.1";
            // Years out of range fall back to 1 December 2019
            if ((year <= 1900) | (year >= 2100)) {
                date = 1;
                month = 11;
                year = 2019;
            }
            position = "10";
            Calendar c = Calendar.getInstance();
            // month is still zero-based here, as Calendar.set expects.
            c.set(year, month, date);
            calendarView.setDate(c.getTimeInMillis());
            position = "11";
            calendarView.setOnDateChangeListener(dateChangeListener);
            position = "12";
            // From here month is one-based, the form the fields and updateDisplay use.
            month += 1;
            position = "18";
            // The help dialog is launched from initialize, so it opens over the picker as the view
            // is created.
            if (errorLogger.isHelpShown(0)) {
                position = "18.1";
                int flagPlaced = 270;
                String dialogType, dialogTag;
                dialogType = stringLookup.decodeEntry(52);
                dialogTag = stringLookup.decodeEntry(flagPlaced);
                position = "18.2";
                Intent helpDialogActivity = new Intent(context, ActivityDialogs.class);
                helpDialogActivity.putExtra(dialogTag, 202);
                helpDialogActivity.putExtra(dialogType, 0);
                position = "18.3";
                startActivity(helpDialogActivity);
            }
            position = "19";
            // A positive clear extra makes the clear button visible; otherwise its visibility is
            // left as the layout defines it.
            if (clear > 0) clearButton.setVisibility(View.VISIBLE);
            position = "20";
            this.day = date;
            this.month = month;
            this.year = year;
            this.hour = hour;
            this.minute = minute;
            position = "21";
            // The fields must be set before this call, since updateDisplay and populateList read
            // them.
            updateDisplay(this.day, this.month, this.year, this.hour, this.minute);
            position = "22";
            // Time-only mode has no calendar, so the hour list opens at once through the same path
            // as a tap on the hour field.
            if (mode == 2) onClick(hourText);
            position = "11";
            // Day has no listener; it changes only through the calendar or the clamp in
            // onPositionSelected.
            selectButton.setOnClickListener(this);
            clearButton.setOnClickListener(this);
            monthText.setOnClickListener(this);
            yearText.setOnClickListener(this);
            hourText.setOnClickListener(this);
            minuteText.setOnClickListener(this);
        } catch (Exception e) {
            errorLogger.reportError(functionTag, position, e);
        }
    }
}
