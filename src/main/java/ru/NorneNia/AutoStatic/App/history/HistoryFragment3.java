/*
 * Builds and shows the information screen for the car chosen in settings: a list of cards inside a
 * swipe-to-refresh RecyclerView. onResume and the refresh gesture call loadHistory, which starts a
 * HistoryLoadTask; its doInBackground calls buildItemList, which reads settings, queries the
 * SQLite tables and inflates one view per card, and onPostExecute passes the list to showItems. In
 * order, the cards are an optional help card, one card per latest operation (latest non-refuel
 * first, then latest refuel), a per-period report card from buildCardInfo, and a per-period
 * statistics card from buildStatistics. The helper fields set in onCreateView must exist before
 * any other method runs, and the active flag stops building and displaying once the view is
 * destroyed. Each method records a step marker as it goes and passes it to data.reportError when
 * an exception is caught.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MaintenanceReminder;
import ru.NorneNia.AutoStatic.App.adapters.InfoCardAdapter;
import ru.NorneNia.AutoStatic.App.items.ItemView;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

/*Фрагмент 3 Информация по текущей машине*/
public class HistoryFragment3 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Taken from the inflated root view in onCreateView and passed to the adapter's layout
     * manager, ImageStore and MaintenanceReminder.
     */
    private Context context;
    /**
     * The same object as context, cast to Activity; its getLayoutInflater inflates every card and
     * row in this class.
     */
    private Activity activity;
    /**
     * Set by buildItemList on each run: "; " in landscape mode and "\n" otherwise. buildCardInfo,
     * buildStatRow and fillAttributes join their text with it, so they depend on buildItemList
     * having set it first.
     */
    private String separator;
    /**
     * Replaced with a new list at the start of each buildItemList call. That same list is returned
     * to the task and handed to the adapter.
     */
    private List<ItemView> items = new ArrayList<>();
    private AutoStaticData data;
    private Resources resources;
    /**
     * Set to true in onCreateView and false in onDestroyView. buildItemList builds nothing while
     * it is false, and onPostExecute skips display, so a task that finishes after the view is gone
     * leaves the view alone.
     */
    private boolean active = true;
    /**
     * Prefix for every error location label. It stays empty until onCreateView sets it, so errors
     * reported before then carry only the per-method part.
     */
    private String logPrefix = "";
    /**
     * Used only through decodeEntry(n) to build the per-method error location labels. It is also
     * passed to the adapter.
     */
    private AppSignatureHelper strings;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Replaced by a fresh InfoCardAdapter on each showItems call, so the items of earlier loads
     * are not kept.
     */
    InfoCardAdapter adapter;
    /**
     * Operation name compared as a literal inside the main SQL query of buildItemList, to pick out
     * the latest refuel and to give it the second sort position.
     */
    private String refuelName;
    private String noDataText;
    /**
     * Mirrors data.isLandscapeMode() at the start of each buildItemList run and decides the
     * separator value.
     */
    private boolean multiLine = false;

    /**
     * Inflates the report card with five periods (1, 3, 6 and 12 months back, and all time from
     * the car's earliest operation) and fills in a title and a text for each. For every period it
     * calls data.buildStatsReport and, when the text is not empty, appends totals read from data
     * right after that call and before the next one, so each period's totals pair with the state
     * data holds at that moment. Returns null if inflation fails; if a later step fails, it
     * returns the partly filled view.
     */
    private View buildCardInfo(int car, String valute, String distance, SQLiteDatabase db) {
        String dateLastOper = "";
        String txt1 = "";
        String txt3 = "";
        String txt6 = "";
        String txt12 = "";
        String txtAll = "";
        View view = null;
        // Error location label: the fragment prefix followed by this method's decoded entry.
        // sms_txt holds the last step reached, so a report pinpoints where the exception happened.
        String par = logPrefix + strings.decodeEntry(265);
        String sms_txt = "";

        try {
            sms_txt = "1";
            LayoutInflater inflater = activity.getLayoutInflater();
            sms_txt = "2";
            view = inflater.inflate(R.layout.item_card_info_avd, null);
            // Tag 0 marks this card as having no operation category, unlike the latest-operation
            // cards, which are tagged with their name number.
            view.setTag(R.id.tag_categ_nom, 0);
            sms_txt = "3";
            String dataNull = resources.getString(R.string.InfoText_DataNull);
            // Today's date in dd.MM.yyyy, converted by toSqlDate into the form used with date(...)
            // comparisons in SQL. Every range below ends on this date.
            String dateCurrent = AppUtils.formatCurrentDate("dd.MM.yyyy");
            sms_txt = "4";
            String dateBackCur = AppUtils.toSqlDate(dateCurrent);
            sms_txt = "5";
            // Period starts come from formatDateShiftedBack with 1, 3, 6 and 12; the titles
            // further down pair them with the 1, 3, 6 and 12 month labels.
            String date_1 = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(1));
            sms_txt = "6";
            String date_3 = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(3));
            sms_txt = "7";
            String date_6 = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(6));
            sms_txt = "8";
            String date_12 = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(12));

            sms_txt = "9";
            // min(date(date)) over the car's operations gives the earliest operation date, which
            // starts the all-time period despite the variable's name.
            String queryText = "min(date(date))";
            Cursor cursor = db.query("StaticOpers", new String[]{queryText},
                    "auto_nom = ? ", new String[]{Integer.toString(car)}, null, null, null);

            sms_txt = "10";

            // An aggregate without GROUP BY always returns one row. For a car with no operations
            // the value is NULL, so dateLastOper ends up null rather than empty.
            if (cursor.moveToFirst()) {
                dateLastOper = cursor.getString(0);
            }

            // Closed at once; the later periods go through data.buildStatsReport and not through
            // this cursor.
            cursor.close();
            sms_txt = "20";
            // Report for the 1-month window ending today. The three false flags and the empty
            // string are passed unchanged to every period.
            String txt = data.buildStatsReport(date_1, dateBackCur, car, valute, distance, false, false, false, "");

            // When the report has text, the sum and the points lines are appended after it. For
            // example, a total of 1234.5 becomes "1234.50" or "1234,50" depending on the default
            // locale before data.formatSum formats it.
            if (AppUtils.isNotNullOrEmpty(txt)) {
                double sum1 = data.getTotalSum();
                double ball1 = data.getTotalBalls();
                sms_txt = "21";
                txt1 = txt + separator + resources.getString(R.string.summa) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", sum1)) + separator + resources.getString(R.string.balli) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", ball1));
            } else {
                // A period without a report shows the InfoText_DataNull string in place of the
                // text and the totals.
                txt1 = dataNull;
            }

            sms_txt = "22";
            // The same pattern repeats for 3, 6 and 12 months. The txt variable is reused, so each
            // check looks only at the latest report.
            txt = data.buildStatsReport(date_3, dateBackCur, car, valute, distance, false, false, false, "");

            if (AppUtils.isNotNullOrEmpty(txt)) {
                double sum3 = data.getTotalSum();
                double ball3 = data.getTotalBalls();
                sms_txt = "23";
                txt3 = txt + separator + resources.getString(R.string.summa) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", sum3)) + separator + resources.getString(R.string.balli) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", ball3));
            } else {
                txt3 = dataNull;
            }

            sms_txt = "24";
            txt = data.buildStatsReport(date_6, dateBackCur, car, valute, distance, false, false, false, "");
            if (AppUtils.isNotNullOrEmpty(txt)) {
                double sum6 = data.getTotalSum();
                double ball6 = data.getTotalBalls();
                sms_txt = "25";
                txt6 = txt + separator + resources.getString(R.string.summa) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", sum6)) + separator + resources.getString(R.string.balli) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", ball6));
            } else {
                txt6 = dataNull;
            }

            sms_txt = "26";
            txt = data.buildStatsReport(date_12, dateBackCur, car, valute, distance, false, false, false, "");
            if (AppUtils.isNotNullOrEmpty(txt)) {
                double sum12 = data.getTotalSum();
                double ball12 = data.getTotalBalls();

                sms_txt = "27";
                txt12 = txt + separator + resources.getString(R.string.summa) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", sum12)) + separator + resources.getString(R.string.balli) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", ball12));
            } else {
                txt12 = dataNull;
            }

            sms_txt = "28";
            // All-time report, from the earliest operation date found above to today.
            txt = data.buildStatsReport(dateLastOper, dateBackCur, car, valute, distance, false, false, false, "");

            if (AppUtils.isNotNullOrEmpty(txt)) {
                double sumAll = data.getTotalSum();
                double ballAll = data.getTotalBalls();
                sms_txt = "29";
                txtAll = txt + separator + resources.getString(R.string.summa) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", sumAll)) + separator + resources.getString(R.string.balli) + " " + data.formatSum(String.format(Locale.getDefault(), "%.2f", ballAll));
            } else {
                txtAll = dataNull;
            }

            sms_txt = "30";
            // Each title is the period's label resource, then the start and end dates in dotted
            // form joined by " - ", and then a closing ")".
            String txtTitle = resources.getString(R.string.InfoText_1_mes) + AppUtils.formatDateDotted(date_1) + " - " + AppUtils.formatDateDotted(dateBackCur) + ")";
            ((TextView) view.findViewById(R.id.card_info_avd_title_1)).setText(txtTitle);
            sms_txt = "31";
            txtTitle = resources.getString(R.string.InfoText_3_mes) + AppUtils.formatDateDotted(date_3) + " - " + AppUtils.formatDateDotted(dateBackCur) + ")";
            ((TextView) view.findViewById(R.id.card_info_avd_title_3)).setText(txtTitle);
            sms_txt = "32";
            txtTitle = resources.getString(R.string.InfoText_6_mes) + AppUtils.formatDateDotted(date_6) + " - " + AppUtils.formatDateDotted(dateBackCur) + ")";
            ((TextView) view.findViewById(R.id.card_info_avd_title_6)).setText(txtTitle);
            sms_txt = "33";
            txtTitle = resources.getString(R.string.InfoText_12_mes) + AppUtils.formatDateDotted(date_12) + " - " + AppUtils.formatDateDotted(dateBackCur) + ")";
            ((TextView) view.findViewById(R.id.card_info_avd_title_one_year)).setText(txtTitle);
            sms_txt = "34";
            // The all-time title uses dateLastOper, the earliest operation date, as its start.
            txtTitle = resources.getString(R.string.InfoText_all_mes) + AppUtils.formatDateDotted(dateLastOper) + " - " + AppUtils.formatDateDotted(dateBackCur) + ")";
            ((TextView) view.findViewById(R.id.card_info_avd_title_all)).setText(txtTitle);

            sms_txt = "35";
            ((TextView) view.findViewById(R.id.card_info_avd_text_1)).setText(txt1);
            sms_txt = "36";
            ((TextView) view.findViewById(R.id.card_info_avd_text_3)).setText(txt3);
            sms_txt = "37";
            ((TextView) view.findViewById(R.id.card_info_avd_text_6)).setText(txt6);
            sms_txt = "38";
            ((TextView) view.findViewById(R.id.card_info_avd_text_one_year)).setText(txt12);
            sms_txt = "39";
            ((TextView) view.findViewById(R.id.card_info_avd_text_all)).setText(txtAll);

        } catch (Exception ex) {
            // The step marker shows which stage failed. The view is still returned, so the card
            // appears with whatever was set up to that point.
            data.reportError(par, sms_txt, ex);
        }
        return view;
    }

    /**
     * Inflates one statistics row with labTxt as its title. Its body joins each map entry as "key:
     * value" with separator, in the map's insertion order. With separator "\n" and entries {A=10,
     * B=20}, the text becomes "A: 10\nB: 20". An empty map leaves the layout's default text.
     * buildStatistics never passes an empty map, because it adds a placeholder key with an empty
     * value, which shows as "placeholder: ".
     */
    private View buildStatRow(String labTxt, LinkedHashMap<String, String> values) {
        View view = null;
        // Error location label for this method. sms_txt "4" means the failure happened while
        // joining the entries.
        String par = logPrefix + strings.decodeEntry(73);
        String sms_txt = "";

        try {
            sms_txt = "1";
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.item_card_info_statistic_row, null);

            sms_txt = "2";
            ((TextView) view.findViewById(R.id.card_info_stat_title)).setText(labTxt);

            sms_txt = "3";
            TextView text = view.findViewById(R.id.card_info_stat_text);

            StringBuilder builder = new StringBuilder();
            for (String key : values.keySet()) {
                sms_txt = "4";
                // The separator goes only between entries, never before the first or after the
                // last.
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(key);
                builder.append(": ");
                builder.append(values.get(key));
            }

            sms_txt = "5";
            // When the map produced no text, the text view is not touched.
            if (builder.length() > 0) {
                text.setText(builder.toString());
            }
        } catch (Exception ex) {
            data.reportError(par, sms_txt, ex);
        }

        return view;
    }

    /**
     * Writes the "key: value" lines of an operation card into the card_info_last_attr text inside
     * the given flex layout. Entries are joined with separator in insertion order. Later puts
     * under the same key have already replaced earlier values in the map, so each key appears
     * once. The same layout object it received is returned.
     */
    private FlexboxLayout fillAttributes(FlexboxLayout view, LinkedHashMap<String, String> values) {
        // Error location label for this method. Markers "7" and "8" mark the join loop and the
        // final setText.
        String par = logPrefix + strings.decodeEntry(72);
        String sms_txt = "";

        try {
            sms_txt = "1";
            TextView text = view.findViewById(R.id.card_info_last_attr);
            StringBuilder builder = new StringBuilder();
            for (String key : values.keySet()) {
                sms_txt = "7";
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(key);
                builder.append(": ");
                builder.append(values.get(key));
            }
            sms_txt = "8";
            if (builder.length() > 0) {
                text.setText(builder.toString());
            }
        } catch (Exception ex) {
            data.reportError(par, sms_txt, ex);
        }
        return view;
    }

    /**
     * Runs from onPostExecute on the main thread. It builds a new InfoCardAdapter over the given
     * list, together with a new linear layout manager and default animator, and installs all three
     * on the RecyclerView, replacing the previous adapter.
     */
    private void showItems(List<ItemView> items) {
        String sms_text = "";
        String par = logPrefix + strings.decodeEntry(247);
        try {
            sms_text = "1";
            adapter = new InfoCardAdapter(items, data, strings);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
            RecyclerView.ItemAnimator mItemAnimator = new DefaultItemAnimator();
            sms_text = "2";
            recyclerView.setAdapter(adapter);
            sms_text = "3";
            recyclerView.setLayoutManager(mLayoutManager);
            sms_text = "4";
            recyclerView.setItemAnimator(mItemAnimator);
        } catch (Exception ex) {
            data.reportError(par, sms_text, ex);
        }
    }

    /**
     * Builds the statistics card. It runs five SQL queries over the same five periods as
     * buildCardInfo and fills one LinkedHashMap per period. Insertion order sets the row order:
     * distance, income, operation sum, work sum, parts sum, overall total, and cost per distance
     * unit. A value is put only when it is positive, so a missing kind of data leaves its line
     * out. Each map then becomes one row added to card_info_stat_block.
     */
    private View buildStatistics(int car, String valute, String distance, SQLiteDatabase db) {
        // The five maps belong to the 1, 3, 6 and 12 month windows and to the all-time window. The
        // SQL marker values 1, 3, 6, 12 and 100 select among them.
        LinkedHashMap<String, String> statMonthly1 = new LinkedHashMap<>();
        LinkedHashMap<String, String> statMonthly3 = new LinkedHashMap<>();
        LinkedHashMap<String, String> statMonthly6 = new LinkedHashMap<>();
        LinkedHashMap<String, String> statMonthly12 = new LinkedHashMap<>();
        LinkedHashMap<String, String> statMonthlyAll = new LinkedHashMap<>();
        View view = null;
        String par = logPrefix + strings.decodeEntry(266);
        String sms_txt = "1";

        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            sms_txt = "2";
            view = inflater.inflate(R.layout.item_card_info_statistic, null);
            LinearLayout statLayout = view.findViewById(R.id.card_info_stat_block);
            // Tag 0, the same as the report card: this card has no operation category.
            view.setTag(R.id.tag_categ_nom, 0);
            sms_txt = "3";
            String StatNameNull = resources.getString(R.string.InfoText_DataNull);
            final String dateCurrent = AppUtils.formatCurrentDate("dd.MM.yyyy");
            final String STR_DISTANCE = resources.getString(R.string.rasstoyan);
            final String STR_SUMMA_WORK = resources.getString(R.string.sum_work);
            final String STR_SUMMA_OPER = resources.getString(R.string.sum_oper);
            final String STR_SUMMA_ZAPCH = resources.getString(R.string.sum_zapch);
            final String STR_SUMMA_DOHOD = resources.getString(R.string.sum_dohod);
            final String STR_SUMMA_ALL = resources.getString(R.string.sum_all);
            // Label for the cost-per-distance line that is added once the totals are known.
            String ZatrAll = resources.getString(R.string.ZatrAll);
            sms_txt = "4";
            String date_backCur = AppUtils.toSqlDate(dateCurrent);
            sms_txt = "5";
            String date_1 = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(1));
            sms_txt = "6";
            String date_3 = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(3));
            sms_txt = "7";
            String date_6 = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(6));
            sms_txt = "8";
            String date_12 = AppUtils.toSqlDate(AppUtils.formatDateShiftedBack(12));
            sms_txt = "9";
            // The same earliest-date query as in buildCardInfo. Its result starts the all-time
            // window in every query below.
            String queryText = "min(date(date))";
            Cursor cursor = db.query("StaticOpers", new String[]{queryText},
                    "auto_nom = ? ", new String[]{Integer.toString(car)}, null, null, null);
            sms_txt = "10";
            String dateLastOper = "";
            if (cursor.moveToFirst()) {
                dateLastOper = cursor.getString(0);
            }
            cursor.close();
            sms_txt = "11";
            // Five aggregate selects joined by union all, so the result always has exactly five
            // rows, tagged with mes 1, 3, 6, 12 and 100. Each row holds the lowest and highest
            // non-zero odometer reading in its window. A window with no readings gives NULL for
            // both.
            queryText = "select 1 mes, min(a.kilometrazh), max(a.kilometrazh) from StaticOpers a where a.auto_nom = " + car + " and date(a.date) between '" + date_1 + "' and '" + date_backCur + "' and a.kilometrazh != 0 and a.kilometrazh is not null" +
                    " union all select 3 mes, min(a.kilometrazh), max(a.kilometrazh) from StaticOpers a where a.auto_nom = " + car + " and date(a.date) between '" + date_3 + "' and '" + date_backCur + "' and a.kilometrazh != 0 and a.kilometrazh is not null" +
                    " union all select 6 mes, min(a.kilometrazh), max(a.kilometrazh) from StaticOpers a where a.auto_nom = " + car + " and date(a.date) between '" + date_6 + "' and '" + date_backCur + "' and a.kilometrazh != 0 and a.kilometrazh is not null" +
                    " union all select 12 mes, min(a.kilometrazh), max(a.kilometrazh) from StaticOpers a where a.auto_nom = " + car + " and date(a.date) between '" + date_12 + "' and '" + date_backCur + "' and a.kilometrazh != 0 and a.kilometrazh is not null" +
                    " union all select 100 mes, min(a.kilometrazh), max(a.kilometrazh) from StaticOpers a where a.auto_nom = " + car + " and date(a.date) between '" + dateLastOper + "' and '" + date_backCur + "' and a.kilometrazh != 0 and a.kilometrazh is not null ";

            sms_txt = "12";
            Cursor mileage = db.rawQuery(queryText, null);
            sms_txt = "13";

            long distance_month_1 = 0;
            long distance_month_3 = 0;
            long distance_month_6 = 0;
            long distance_month_12 = 0;
            long distance_month_all = 0;
            if (mileage.moveToFirst()) {
                int mes = 0;
                long mileage_start = 0;
                long mileage_end = 0;
                do {
                    sms_txt = "14";
                    // getLong on a NULL column returns 0, so an empty window fails the positive
                    // check below and puts no distance line.
                    mes = mileage.getInt(0);
                    mileage_start = mileage.getLong(1);
                    mileage_end = mileage.getLong(2);
                    // Built before the check, but used only when both readings are positive. For
                    // min 10000 and max 10850, the text is formatSum("850") followed by the
                    // distance unit.
                    String textTmp = data.formatSum(String.valueOf(mileage_end - mileage_start)) + " " + distance;
                    sms_txt = "15";
                    if (mileage_start > 0 && mileage_end > 0) {
                        // The mes marker chooses the period map. The raw difference is also kept
                        // as a long, to be the divisor for cost per distance unit later.
                        switch (mes) {
                            case 1:
                                statMonthly1.put(STR_DISTANCE, textTmp);
                                distance_month_1 = mileage_end - mileage_start;
                                break;
                            case 3:
                                statMonthly3.put(STR_DISTANCE, textTmp);
                                distance_month_3 = mileage_end - mileage_start;
                                break;
                            case 6:
                                statMonthly6.put(STR_DISTANCE, textTmp);
                                distance_month_6 = mileage_end - mileage_start;
                                break;
                            case 12:
                                statMonthly12.put(STR_DISTANCE, textTmp);
                                distance_month_12 = mileage_end - mileage_start;
                                break;
                            case 100:
                                statMonthlyAll.put(STR_DISTANCE, textTmp);
                                distance_month_all = mileage_end - mileage_start;
                                break;
                        }
                    }
                } while (mileage.moveToNext());

            }

            // One aggregate row. Only StaticDetails rows named 'Сумма' count, and the outer WHERE
            // already limits rows to the all-time window, so each CASE only narrows further to its
            // own window. The left join on StaticOperSet with type_oper = 1 means an operation
            // without a matching set row reads as 0 and falls into columns 0-4.
            sms_txt = "16";
            // columns 0-4: operation sums, columns 5-9: income sums
            queryText = "select " +
                    "sum(case when ifnull(os.value_number, 0) = 0 and date(a.date) between '" + date_1 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 0 and date(a.date) between '" + date_3 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 0 and date(a.date) between '" + date_6 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 0 and date(a.date) between '" + date_12 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 0 and date(a.date) between '" + dateLastOper + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 1 and date(a.date) between '" + date_1 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 1 and date(a.date) between '" + date_3 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 1 and date(a.date) between '" + date_6 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 1 and date(a.date) between '" + date_12 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when ifnull(os.value_number, 0) = 1 and date(a.date) between '" + dateLastOper + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end) " +
                    "from StaticOpers a, StaticDetails d, StaticNames n left outer join StaticOperSet os on a.name_nom = os.oper_nom and os.type_oper = 1 where a.auto_nom = " + car + " and date(a.date) between '" + dateLastOper + "' and '" + date_backCur + "' and d.oper_nom = a.nom and d.param_name = 'Сумма' and n.nom = a.name_nom";

            sms_txt = "16.1";
            cursor = db.rawQuery(queryText, null);
            sms_txt = "16.2";
            double sum_month_1 = 0;
            double sum_month_3 = 0;
            double sum_month_6 = 0;
            double sum_month_12 = 0;
            double sum_month_all = 0;
            double money = 0;

            // The aggregate yields a single row, so this loop body runs once.
            if (cursor.moveToFirst()) {
                do {
                    sms_txt = "16.3";
                    // Income (columns 5-9) is shown per period but, unlike the other sums, is not
                    // added into the sum_month totals.
                    money = cursor.getDouble(5);
                    if (money > 0) {
                        statMonthly1.put(STR_SUMMA_DOHOD, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                    }
                    sms_txt = "16.4";
                    money = cursor.getDouble(6);
                    if (money > 0) {
                        statMonthly3.put(STR_SUMMA_DOHOD, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                    }
                    sms_txt = "16.5";
                    money = cursor.getDouble(7);
                    if (money > 0) {
                        statMonthly6.put(STR_SUMMA_DOHOD, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                    }
                    sms_txt = "16.6";
                    money = cursor.getDouble(8);
                    if (money > 0) {
                        statMonthly12.put(STR_SUMMA_DOHOD, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                    }
                    sms_txt = "16.7";
                    money = cursor.getDouble(9);
                    if (money > 0) {
                        statMonthlyAll.put(STR_SUMMA_DOHOD, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                    }

                    sms_txt = "16.8";
                    // Operation sums (columns 0-4) are shown and also added into each period's
                    // running total.
                    money = cursor.getDouble(0);
                    if (money > 0) {
                        statMonthly1.put(STR_SUMMA_OPER, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_1 += money;
                    }
                    sms_txt = "16.9";
                    money = cursor.getDouble(1);
                    if (money > 0) {
                        statMonthly3.put(STR_SUMMA_OPER, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_3 += money;
                    }
                    sms_txt = "16.10";
                    money = cursor.getDouble(2);
                    if (money > 0) {
                        statMonthly6.put(STR_SUMMA_OPER, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_6 += money;
                    }
                    sms_txt = "16.11";
                    money = cursor.getDouble(3);
                    if (money > 0) {
                        statMonthly12.put(STR_SUMMA_OPER, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_12 += money;
                    }
                    sms_txt = "16.12";
                    money = cursor.getDouble(4);
                    if (money > 0) {
                        statMonthlyAll.put(STR_SUMMA_OPER, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_all += money;
                    }

                } while (cursor.moveToNext());
            }

            sms_txt = "17";
            // Sums the 'Работа' detail values per window. It has no StaticOperSet filter, so it
            // counts work on every operation of the car.
            queryText = "select " +
                    "sum(case when date(a.date) between '" + date_1 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when date(a.date) between '" + date_3 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when date(a.date) between '" + date_6 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when date(a.date) between '" + date_12 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when date(a.date) between '" + dateLastOper + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end) " +
                    "from StaticOpers a, StaticDetails d, StaticNames n " +
                    "where a.auto_nom = " + car + " and date(a.date) between '" + dateLastOper + "' and '" + date_backCur + "' and d.oper_nom = a.nom and d.param_name = 'Работа' and n.nom = a.name_nom";

            sms_txt = "17.1";
            // The previous cursor is closed before the variable is pointed at the new query.
            cursor.close();
            cursor = db.rawQuery(queryText, null);
            sms_txt = "17.2";

            if (cursor.moveToFirst()) {
                do {
                    sms_txt = "17.3";
                    money = cursor.getDouble(0);
                    if (money > 0) {
                        statMonthly1.put(STR_SUMMA_WORK, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_1 += money;
                    }
                    sms_txt = "17.4";
                    money = cursor.getDouble(1);
                    if (money > 0) {
                        statMonthly3.put(STR_SUMMA_WORK, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_3 += money;
                    }
                    sms_txt = "17.5";
                    money = cursor.getDouble(2);
                    if (money > 0) {
                        statMonthly6.put(STR_SUMMA_WORK, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_6 += money;
                    }
                    sms_txt = "17.6";
                    money = cursor.getDouble(3);
                    if (money > 0) {
                        statMonthly12.put(STR_SUMMA_WORK, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_12 += money;
                    }
                    sms_txt = "17.7";
                    money = cursor.getDouble(4);
                    if (money > 0) {
                        statMonthlyAll.put(STR_SUMMA_WORK, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_all += money;
                    }
                } while (cursor.moveToNext());
            }

            sms_txt = "18";
            // Parts sum: the car's operations are joined to their StaticZapch rows, and each part
            // row to its 'Сумма' detail through d.zapch_nom. A separate cursor variable is used,
            // so it is closed on its own at the end.
            queryText = "select " +
                    "sum(case when date(a.date) between '" + date_1 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when date(a.date) between '" + date_3 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when date(a.date) between '" + date_6 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when date(a.date) between '" + date_12 + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end), " +
                    "sum(case when date(a.date) between '" + dateLastOper + "' and '" + date_backCur + "' then ifnull(d.value_number, 0) else 0 end) " +
                    "from StaticOpers a, StaticNames n, StaticZapch z, StaticDetails d " +
                    "where a.auto_nom = " + car + " and date(a.date) between '" + dateLastOper + "' and '" + date_backCur + "' and n.nom = a.name_nom and a.nom = z.oper_nom and z._id = d.zapch_nom and d.param_name = 'Сумма' ";
            sms_txt = "18.1";
            Cursor cursor1 = db.rawQuery(queryText, null);
            sms_txt = "18.2";
            if (cursor1.moveToFirst()) {
                do {
                    sms_txt = "18.3";
                    money = cursor1.getDouble(0);
                    if (money > 0) {
                        statMonthly1.put(STR_SUMMA_ZAPCH, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_1 += money;
                    }
                    sms_txt = "18.4";
                    money = cursor1.getDouble(1);
                    if (money > 0) {
                        statMonthly3.put(STR_SUMMA_ZAPCH, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_3 += money;
                    }
                    sms_txt = "18.5";
                    money = cursor1.getDouble(2);
                    if (money > 0) {
                        statMonthly6.put(STR_SUMMA_ZAPCH, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_6 += money;
                    }
                    sms_txt = "18.6";
                    money = cursor1.getDouble(3);
                    if (money > 0) {
                        statMonthly12.put(STR_SUMMA_ZAPCH, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_12 += money;
                    }
                    sms_txt = "18.7";
                    money = cursor1.getDouble(4);
                    if (money > 0) {
                        statMonthlyAll.put(STR_SUMMA_ZAPCH, data.formatSum(String.format(Locale.getDefault(), "%.2f", money)) + " " + valute);
                        sum_month_all += money;
                    }
                } while (cursor1.moveToNext());
            }

            // Overall total per window = operation sum + work sum + parts sum, with income left
            // out. For example, 1500 + 800 + 2700 gives 5000.
            sms_txt = "19.1";
            if (sum_month_1 > 0) {
                statMonthly1.put(STR_SUMMA_ALL, data.formatSum(String.format(Locale.getDefault(), "%.2f", sum_month_1)) + " " + valute);
            }
            sms_txt = "19.2";
            if (sum_month_3 > 0) {
                statMonthly3.put(STR_SUMMA_ALL, data.formatSum(String.format(Locale.getDefault(), "%.2f", sum_month_3)) + " " + valute);
            }
            sms_txt = "19.3";
            if (sum_month_6 > 0) {
                statMonthly6.put(STR_SUMMA_ALL, data.formatSum(String.format(Locale.getDefault(), "%.2f", sum_month_6)) + " " + valute);
            }
            sms_txt = "19.4";
            if (sum_month_12 > 0) {
                statMonthly12.put(STR_SUMMA_ALL, data.formatSum(String.format(Locale.getDefault(), "%.2f", sum_month_12)) + " " + valute);
            }
            sms_txt = "19.5";
            if (sum_month_all > 0) {
                statMonthlyAll.put(STR_SUMMA_ALL, data.formatSum(String.format(Locale.getDefault(), "%.2f", sum_month_all)) + " " + valute);
            }

            sms_txt = "20.1";
            // Cost per distance unit is computed only when both the distance and the total are
            // positive, which avoids division by zero. For example, 5000 over 850 gives 5.88. The
            // distance string already starts with a space, so the suffix reads "/1" followed by
            // that space and the unit.
            double avg_month_1 = distance_month_1 > 0 && sum_month_1 > 0 ? sum_month_1 / (double) distance_month_1 : 0;
            if (avg_month_1 > 0) {
                statMonthly1.put(ZatrAll, data.formatSum(String.format(Locale.getDefault(), "%.2f", avg_month_1)) + " " + valute + "/1" + distance);
            }

            sms_txt = "20.2";
            double avg_month_3 = distance_month_3 > 0 && sum_month_3 > 0 ? sum_month_3 / (double) distance_month_3 : 0;
            if (avg_month_3 > 0) {
                statMonthly3.put(ZatrAll, data.formatSum(String.format(Locale.getDefault(), "%.2f", avg_month_3)) + " " + valute + "/1" + distance);
            }

            sms_txt = "20.3";
            double avg_month_6 = distance_month_6 > 0 && sum_month_6 > 0 ? sum_month_6 / (double) distance_month_6 : 0;
            if (avg_month_6 > 0) {
                statMonthly6.put(ZatrAll, data.formatSum(String.format(Locale.getDefault(), "%.2f", avg_month_6)) + " " + valute + "/1" + distance);
            }

            sms_txt = "20.4";
            double avg_month_12 = distance_month_12 > 0 && sum_month_12 > 0 ? sum_month_12 / (double) distance_month_12 : 0;
            if (avg_month_12 > 0) {
                statMonthly12.put(ZatrAll, data.formatSum(String.format(Locale.getDefault(), "%.2f", avg_month_12)) + " " + valute + "/1" + distance);
            }

            sms_txt = "20.5";
            double avg_month_all = distance_month_all > 0 && sum_month_all > 0 ? sum_month_all / (double) distance_month_all : 0;
            if (avg_month_all > 0) {
                statMonthlyAll.put(ZatrAll, data.formatSum(String.format(Locale.getDefault(), "%.2f", avg_month_all)) + " " + valute + "/1" + distance);
            }

            // A map that stayed empty gets the no-data text as its key with an empty value, so its
            // row still shows a line, such as "placeholder: ".
            sms_txt = "40";
            if (statMonthly1.size() == 0) {
                statMonthly1.put(StatNameNull, "");
            }
            if (statMonthly3.size() == 0) {
                statMonthly3.put(StatNameNull, "");
            }
            if (statMonthly6.size() == 0) {
                statMonthly6.put(StatNameNull, "");
            }
            if (statMonthly12.size() == 0) {
                statMonthly12.put(StatNameNull, "");
            }
            if (statMonthlyAll.size() == 0) {
                statMonthlyAll.put(StatNameNull, "");
            }
            String mes1 = "";
            String mes3 = "";
            String mes6 = "";
            String mes12 = "";
            String mesAll = "";
            sms_txt = "41";
            // Row titles follow the same format as in buildCardInfo: label, dotted start date, " -
            // ", dotted end date, and ")".
            mes1 = resources.getString(R.string.InfoText_1_mes) + AppUtils.formatDateDotted(date_1) + " - " + AppUtils.formatDateDotted(date_backCur) + ")";

            sms_txt = "41.1";
            // buildStatRow returns null if its inflation fails. addView would then throw, and the
            // exception lands in this method's catch block with the current step marker.
            View line1 = buildStatRow(mes1, statMonthly1);

            sms_txt = "41.2";
            statLayout.addView(line1);

            sms_txt = "42";
            mes3 = resources.getString(R.string.InfoText_3_mes) + AppUtils.formatDateDotted(date_3) + " - " + AppUtils.formatDateDotted(date_backCur) + ")";

            sms_txt = "42.1";
            View line3 = buildStatRow(mes3, statMonthly3);

            sms_txt = "42.2";
            statLayout.addView(line3);

            sms_txt = "43";
            mes6 = resources.getString(R.string.InfoText_6_mes) + AppUtils.formatDateDotted(date_6) + " - " + AppUtils.formatDateDotted(date_backCur) + ")";

            sms_txt = "43.1";
            View line6 = buildStatRow(mes6, statMonthly6);

            sms_txt = "43.2";
            statLayout.addView(line6);

            sms_txt = "44";
            mes12 = resources.getString(R.string.InfoText_12_mes) + AppUtils.formatDateDotted(date_12) + " - " + AppUtils.formatDateDotted(date_backCur) + ")";

            sms_txt = "44.1";
            View line12 = buildStatRow(mes12, statMonthly12);

            sms_txt = "44.2";
            statLayout.addView(line12);

            sms_txt = "45";
            mesAll = resources.getString(R.string.InfoText_all_mes) + AppUtils.formatDateDotted(dateLastOper) + " - " + AppUtils.formatDateDotted(date_backCur) + ")";

            sms_txt = "45.1";
            View lineAll = buildStatRow(mesAll, statMonthlyAll);

            sms_txt = "45.2";
            // The all-time row is added last, and its card_info_rasdel view is hidden; the rows
            // above keep theirs.
            lineAll.findViewById(R.id.card_info_rasdel).setVisibility(View.GONE);
            statLayout.addView(lineAll);

            // The three cursors are closed here, after every row has been added.
            cursor1.close();
            cursor.close();
            mileage.close();
        } catch (Exception ex) {
            data.reportError(par, sms_txt, ex);
        }
        return view;
    }

    /**
     * Starts a new HistoryLoadTask on each call, since an AsyncTask instance can be executed only
     * once. Called from both onResume and onRefresh.
     */
    private void loadHistory() {
        String par = logPrefix + strings.decodeEntry(246);
        String sms_text = "";
        try {
            sms_text = "1";
            final HistoryLoadTask loadTask = new HistoryLoadTask();
            sms_text = "2";
            loadTask.execute();
        } catch (Exception ex) {
            data.reportError(par, sms_text, ex);
        }
    }

    /**
     * Runs on the task's worker thread and returns the full card list. It reads the settings, then
     * runs the main query for the latest operations, walking its rows in order. A change in
     * operation number closes the card being built and starts the next one. For each new
     * operation, a second query lists its parts as blocks. After the operation cards, it adds the
     * buildCardInfo and buildStatistics cards. If active is false, it returns the empty list
     * created here.
     */
    private List<ItemView> buildItemList() {
        // Attribute lines of the operation card being built. They are written into its flex layout
        // when the card is closed, and a new map is created for the next card.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        View view = null;
        int car = 0;
        String sms_text = "";
        // Sort key of the row before the current one. It decides whether the closing card gets a
        // total line.
        int lastTypeOper = 0;
        // Number of operation cards started so far. Each new card's kind is set from it before the
        // increment, so the first card is kind 0 and the second kind 1.
        int catCount = 0;
        String par = logPrefix + strings.decodeEntry(65);
        items = new ArrayList<ItemView>();
        try  {
            sms_text = "1";

            if (active) {
                MaintenanceReminder maintenanceReminder;
                int refuel_name_nom = 0;
                String moto = resources.getString(R.string.moto_title);
                String distance = "";
                String valute = "";
                int enabled_moto = 0;
                boolean isGrup = false;

                //создание объектов карточек
                Cursor cursor;
                Cursor cursor1;

                LayoutInflater inflater = activity.getLayoutInflater();

                sms_text = "1.1";
                multiLine = data.isLandscapeMode();
                // Set before any card text is built, because every text join below and in the
                // helper methods uses it.
                separator = multiLine ? "; " : "\n";
                sms_text = "1.3";

                // When help entry 11 is due, a help card of view type 1 goes first, with text from
                // index 11 of the new_funcs array; that array must have at least 12 entries.
                if (data.isHelpShown(11)) {
                    sms_text = "1.4";
                    String[] options = getResources().getStringArray(R.array.new_funcs);
                    sms_text = "1.5";
                    ItemView infoView = new ItemView();
                    infoView.setViewType(1);
                    infoView.setHelpIndex(11);
                    infoView.setHelpText(options[11]);
                    items.add(infoView);
                }

                ItemView itemView = new ItemView();
                sms_text = "2";
                final SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();

                // Setting values: the car number filters every query. The distance and currency
                // units get a leading space, so they can be appended straight after a number.
                car = data.getSettingValue("Машина");
                distance = " " + data.getSettingText("Расстояние");
                valute = " " + data.getSettingText("Валюта");
                enabled_moto = data.getSettingNumber("enabled_moto");
                // Part grouping is on only when the setting equals 1; any other value gives one
                // block per part row.
                isGrup = data.getSettingNumber("Группировка запчастей") == 1;

                sms_text = "2.1";
                // The image store loads operation and part bitmaps by id from this database and
                // attaches the click handlers for them.
                final ImageStore imgStore = new ImageStore(context);
                imgStore.setDatabase(db);

                sms_text = "3";
                maintenanceReminder = new MaintenanceReminder(context, data, db);
                sms_text = "3.1";
                // Number of the refuel operation name. The subquery for the latest non-refuel
                // operation excludes it.
                refuel_name_nom = maintenanceReminder.findRefuelNom();
                sms_text = "4";
                view = inflater.inflate(R.layout.item_card_info_last, null);

                sms_text = "4.1";
                LinearLayout zapchBlock = view.findViewById(R.id.card_info_last_zapch_block);

                sms_text = "4.2";
                // Selects detail rows for at most two operations. The first is the
                // highest-numbered non-refuel operation on the latest date among non-refuel
                // operations. The second is the highest-numbered operation named refuelName.
                // Column 12 is 2 for the refuel and 1 otherwise, and ORDER BY 13 (the 13th column)
                // puts the non-refuel card first. Details are ordered by priority, with null
                // treated as 99, then by name. Because of the left join, one operation spans
                // several consecutive rows.
                String query = "select b.nom, b.oper, a.nom, a.date, a.kilometrazh, a.comment, det.param_name, det.value_text, det.value_number, det.value_date, det.value_nom, det.value_number2, case when b.oper = '" + refuelName + "' then 2 else 1 end sorted, a.img_id from StaticOpers a left outer join StaticNames b on a.name_nom = b.nom left outer join StaticDetails det on det.oper_nom = a.nom where a.auto_nom = " + car + " and b.type_oper = 1 and a.nom in (select max(c.nom) from StaticOpers c where c.auto_nom = " + car + " and c.name_nom != " + refuel_name_nom + " and date(c.date) = (select max(date(d.date)) from StaticOpers d where d.auto_nom = " + car + " and d.name_nom != " + refuel_name_nom + ") union all select max(c0.nom) from StaticOpers c0, StaticNames c1 where c0.auto_nom = " + car + " and c1.oper = '" + refuelName + "' and c1.type_oper = 1 and c0.name_nom = c1.nom ) order by 13, case when det.prioritet is null then 99 else det.prioritet end, det.param_name";

                cursor = db.rawQuery(query, null);
                sms_text = "5";

                // Accumulated over all rows and parts and never reset. The total line is written
                // only for cards whose sort key is 1.
                double sum = 0;
                if (cursor.moveToFirst()) {
                    int current = 0;
                    String zapchTextOld = "";
                    String zapch_attr_name = "";
                    int catId = -1;
                    int type_oper = 0;
                    do {
                        sms_text = "6";
                        String name = cursor.getString(1);
                        String date = cursor.getString(3);
                        int image_nom = cursor.getInt(13);
                        int diff_day = 0;
                        if (AppUtils.isNotNullOrEmpty(date)) {
                            date = AppUtils.formatDateDotted(date);
                        } else {
                            date = "";
                        }

                        sms_text = "6.1";
                        // Days since the operation: today and the operation date are parsed as
                        // dd.MM.yyyy. When the operation date cannot be parsed, for example when
                        // it is empty, date2 falls back to today and the difference is 0.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                        Date date1 = null;
                        Date date2 = null;
                        try {
                            date1 = dateFormat.parse(AppUtils.formatCurrentDate("dd.MM.yyyy"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        sms_text = "6.2";
                        try {
                            date2 = dateFormat.parse(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            date2 = date1;
                        }

                        sms_text = "6.3";
                        if (date1 != null && date2 != null) {
                            // The millisecond difference is divided down to whole days with long
                            // division, which truncates. For example, 5 × 86,400,000 ms gives 5.
                            diff_day = (int) ((date1.getTime() - date2.getTime()) / 60 / 60 / 24 / 1000);
                        }

                        // The "N days ago" suffix is always appended, so from here on date is
                        // never empty and the date view below is always shown.
                        date += " (" + resources.getQuantityString(R.plurals.count_day, diff_day, diff_day) + " " + resources.getString(R.string.nazad) + ")";
                        sms_text = "6.4";
                        int id = cursor.getInt(2);
                        int catNom = cursor.getInt(0);
                        String comment = cursor.getString(5);
                        // Holds column 12, the sort key (1 for a non-refuel operation, 2 for the
                        // refuel), not a type read from the tables. Every type_oper == 1 test
                        // below means "not the refuel card".
                        type_oper = cursor.getInt(12);
                        sms_text = "6.5";
                        // Shown only for a positive odometer reading; zero or NULL hides the
                        // distance view.
                        String distanceTxt = cursor.getInt(4) > 0 ? data.formatSum(cursor.getString(4)) + distance : "";

                        String zapchTxt = cursor.getString(6);
                        // Formats the current detail row's value from its number, text, date and
                        // second-number columns. It is stored under the detail name later if that
                        // name is present.
                        String txt = data.buildOperText(zapchTxt, cursor.getInt(10), cursor.getString(7), cursor.getDouble(8), cursor.getString(9), cursor.getString(11));

                        sms_text = "7";
                        // A new operation number means the rows of the previous one are finished.
                        // The previous card, if any, is completed first: its total (only if its
                        // sort key was 1), the comment saved from its last row and its attributes.
                        // The card is then added, and a fresh view, part block and params map are
                        // made for this operation.
                        if (current != id) {
                            sms_text = "8";
                            if (catCount > 0) {
                                sms_text = "8.1";
                                if (sum > 0 && lastTypeOper == 1) {
                                    params.put(resources.getString(R.string.amount_all), data.formatSum(AppUtils.formatTwoDecimals(sum)) + valute);
                                }
                                sms_text = "8.2";
                                if (AppUtils.isNotNullOrEmpty(zapchTextOld)) {
                                    params.put(resources.getString(R.string.StrComment), zapchTextOld);
                                }
                                sms_text = "8.3";
                                FlexboxLayout flexLayout = view.findViewById(R.id.card_info_last_attr_block);

                                if (params.size() > 0) {
                                    this.fillAttributes(flexLayout, params);
                                    flexLayout.setVisibility(View.VISIBLE);
                                } else {
                                    // With no attributes, both the text view and its flex
                                    // container are hidden, so no empty box is left.
                                    view.findViewById(R.id.card_info_last_attr).setVisibility(View.GONE);
                                    flexLayout.setVisibility(View.GONE);
                                }

                                sms_text = "8.4";
                                itemView.setView(view);
                                items.add(itemView);
                                sms_text = "8.5";
                                itemView = new ItemView();
                                view = inflater.inflate(R.layout.item_card_info_last, null);
                                zapchBlock = view.findViewById(R.id.card_info_last_zapch_block);
                                params = new LinkedHashMap<String, String>();
                            }
                            sms_text = "9";
                            // Tags the card with the operation's name number; the summary cards
                            // use 0 instead.
                            view.setTag(R.id.tag_categ_nom, catNom);

                            sms_text = "10";
                            // The non-refuel card and the refuel card get different heading
                            // strings.
                            if (type_oper == 1) {
                                ((TextView) view.findViewById(R.id.card_info_last_title)).setText(resources.getString(R.string.StrDateLast));
                            } else {
                                ((TextView) view.findViewById(R.id.card_info_last_title)).setText(resources.getString(R.string.StrCountDay));
                            }

                            sms_text = "11";
                            if (AppUtils.isNotNullOrEmpty(name)) {
                                ((TextView) view.findViewById(R.id.card_info_last_name)).setText(name);
                                view.findViewById(R.id.card_info_last_name).setVisibility(View.VISIBLE);
                            } else {
                                view.findViewById(R.id.card_info_last_name).setVisibility(View.GONE);
                            }

                            sms_text = "12";
                            if (AppUtils.isNotNullOrEmpty(date)) {
                                ((TextView) view.findViewById(R.id.card_info_last_date)).setText(date);
                                view.findViewById(R.id.card_info_last_date).setVisibility(View.VISIBLE);
                            } else {
                                view.findViewById(R.id.card_info_last_date).setVisibility(View.GONE);
                            }

                            sms_text = "13";
                            if (AppUtils.isNotNullOrEmpty(distanceTxt)) {
                                ((TextView) view.findViewById(R.id.card_info_last_km)).setText(distanceTxt);
                                view.findViewById(R.id.card_info_last_km).setVisibility(View.VISIBLE);
                            } else {
                                view.findViewById(R.id.card_info_last_km).setVisibility(View.GONE);
                            }

                            sms_text = "13.1";
                            ImageView imgView = view.findViewById(R.id.image_view);
                            LinearLayout imgBlock = view.findViewById(R.id.image_view_block);
                            Bitmap imgBitmap = null;
                            // Only the non-refuel card shows the operation's photo. getImageName
                            // is read right after the load and stored as a tag, where the click
                            // handler can find it.
                            if (type_oper == 1 && image_nom > 0) {
                                sms_text = "13.2";
                                imgBitmap = imgStore.loadBitmapById(image_nom);
                                String img_name = imgStore.getImageName();
                                sms_text = "13.3";
                                imgBlock.setVisibility(View.VISIBLE);
                                imgView.setImageBitmap(imgBitmap);
                                sms_text = "13.4";
                                imgView.setTag(R.id.tag_img_name, img_name);
                                sms_text = "13.5";
                                imgStore.bindImageClick(imgView);
                            } else {
                                imgBlock.setVisibility(View.GONE);
                            }

                            sms_text = "14";
                            StringBuilder textOpers = new StringBuilder();
                            // The grouped query gives one row per part name and detail name,
                            // joining texts with "; " and summing numbers, with the name number in
                            // column 4 as the block key. When grouping is off, the query returns
                            // raw rows, with the part row id in column 4.
                            query = "select b.oper, d.param_name, group_concat(ifnull(d.value_text, v.value_razdel), '; ') value_text, sum(d.value_number) value_number, b.nom, max(z.img_id), max(d.value_date) from StaticZapch z, StaticDetails d left outer join StaticNames b on z.zapch_nom = b.nom left outer join StaticValues v on v.nom = d.value_nom where z.oper_nom = " + id + " and b.type_oper = 2 and z._id = d.zapch_nom group by b.oper, d.param_name, b.nom order by b.oper, z._id, case when d.prioritet is null then 99 else d.prioritet end, d.param_name";

                            if (!isGrup) {
                                query = "select b.oper, d.param_name, ifnull(d.value_text, v.value_razdel), d.value_number, z._id, z.img_id, d.value_date from StaticZapch z, StaticDetails d left outer join StaticNames b on z.zapch_nom = b.nom left outer join StaticValues v on v.nom = d.value_nom where z.oper_nom = " + id + " and b.type_oper = 2 and z._id = d.zapch_nom order by b.oper, z._id, case when d.prioritet is null then 99 else d.prioritet end, d.param_name";
                            }

                            sms_text = "15";
                            cursor1 = db.rawQuery(query, null);

                            sms_text = "16";
                            if (cursor1.moveToFirst()) {
                                View zapch_view = null;
                                TextView oper_text = null;
                                do {
                                    sms_text = "17";
                                    String zapch_name_detail = cursor1.getString(0);
                                    zapch_attr_name = cursor1.getString(1);
                                    // The value is formatted from its text, number and date
                                    // columns, then passed through formatSum.
                                    String zapch_attr_text = data.formatValue(cursor1.getString(2), cursor1.getDouble(3), cursor1.getString(6));
                                    zapch_attr_text = data.formatSum(zapch_attr_text);

                                    int zapchNomNext = cursor1.getInt(4);
                                    int image_zapch = cursor1.getInt(5);
                                    sms_text = "18";
                                    // 'Сумма' details of parts get the currency unit appended and
                                    // add to the running sum. In grouped mode that number is
                                    // already the sum for the group.
                                    if ("Сумма".equals(zapch_attr_name)) {
                                        zapch_attr_text += valute;
                                        sum += cursor1.getDouble(3);
                                    }

                                    // A change in column 4 starts a new part block. The finished
                                    // block first gets its joined text and is added to the card.
                                    // catId lives outside the operation loop, so it also carries
                                    // over between operations.
                                    if (catId != zapchNomNext) {
                                        sms_text = "20";
                                        if (zapch_view != null && oper_text != null) {
                                            oper_text.setText(textOpers.toString());
                                            zapchBlock.addView(zapch_view);
                                        }

                                        String img_zapch_name = "";
                                        Bitmap img_zapch = null;

                                        sms_text = "20.1";
                                        // A part image is loaded only for an id above 0; without a
                                        // bitmap, the image block stays hidden.
                                        if (image_zapch > 0) {
                                            img_zapch = imgStore.loadBitmapById(image_zapch);
                                            img_zapch_name = imgStore.getImageName();
                                        }

                                        sms_text = "21";
                                        zapch_view = inflater.inflate(R.layout.item_card_history_zapch, null);
                                        textOpers = new StringBuilder();
                                        TextView text1 = zapch_view.findViewById(R.id.zapch_oper_name);
                                        oper_text = zapch_view.findViewById(R.id.zapch_oper_attr);
                                        ImageView imgZapch = zapch_view.findViewById(R.id.image_zapch_view);
                                        LinearLayout imgBlockZapch = zapch_view.findViewById(R.id.image_zapch_view_block);
                                        sms_text = "22";
                                        text1.setText(zapch_name_detail);
                                        sms_text = "22.1";
                                        if (img_zapch == null) {
                                            imgBlockZapch.setVisibility(View.GONE);
                                        } else {
                                            imgBlockZapch.setVisibility(View.VISIBLE);
                                            imgZapch.setImageBitmap(img_zapch);
                                            sms_text = "22.2";
                                            imgZapch.setTag(R.id.tag_img_name, img_zapch_name);
                                            sms_text = "22.3";
                                            imgStore.bindImageClick(imgZapch);
                                        }
                                    } else {
                                        sms_text = "19";
                                    }

                                    sms_text = "23";
                                    // Attributes within one block are joined with separator, in
                                    // the query's order.
                                    if (textOpers.length() > 0) {
                                        textOpers.append(separator);
                                    }
                                    textOpers.append(zapch_attr_name).append(": ").append(zapch_attr_text);
                                    catId = zapchNomNext;
                                } while (cursor1.moveToNext());

                                sms_text = "24";
                                // The last block is added after the loop, because only a key
                                // change would have flushed it inside.
                                if (zapch_view != null && oper_text != null) {
                                    oper_text.setText(textOpers.toString());
                                    zapchBlock.addView(zapch_view);
                                }
                            }
                            // Card kind comes from the count of cards before this one: 0 for the
                            // first operation card and 1 for the second.
                            itemView.setCardKind(catCount);
                            catCount++;
                            cursor1.close();
                        }

                        sms_text = "25";
                        // Every detail row adds a "name: value" attribute. The name equal to the
                        // moto title is left out unless enabled_moto is positive. A repeated name
                        // overwrites the earlier value in the map.
                        if (AppUtils.isNotNullOrEmpty(zapchTxt)) {
                            if (!moto.equals(zapchTxt) || moto.equals(zapchTxt) && enabled_moto > 0) {
                                params.put(zapchTxt, txt);
                            }
                            sms_text = "25.1";
                            // For the non-refuel card, its own 'Сумма' and 'Работа' detail values
                            // also add to the running sum.
                            if (type_oper == 1 && ("Сумма".equals(zapchTxt) || "Работа".equals(zapchTxt))) {
                                sum += cursor.getDouble(8);
                            }
                        }

                        // Saved for the next row: when the operation number changes there, these
                        // describe the card being closed.
                        zapchTextOld = comment;
                        lastTypeOper = type_oper;
                        current = id;
                    } while (cursor.moveToNext());

                    sms_text = "26";
                    sms_text = "26.1";
                    // Closes the last operation card, the same way a change in operation number
                    // does. type_oper still equals lastTypeOper here.
                    if (sum > 0 && type_oper == 1) {
                        params.put(resources.getString(R.string.amount_all), data.formatSum(AppUtils.formatTwoDecimals(sum)) + valute);
                    }
                    if (AppUtils.isNotNullOrEmpty(zapchTextOld)) {
                        sms_text = "26.2";
                        params.put(resources.getString(R.string.StrComment), zapchTextOld);
                    }
                    sms_text = "27";
                    FlexboxLayout flexLayout = view.findViewById(R.id.card_info_last_attr_block);

                    if (params.size() > 0) {
                        this.fillAttributes(flexLayout, params);
                        flexLayout.setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.card_info_last_attr).setVisibility(View.GONE);
                        flexLayout.setVisibility(View.GONE);
                    }
                } else {
                    // No matching operation: the single inflated card shows the no-data text and
                    // hides its date, distance, attribute and part views.
                    sms_text = "28";
                    ((TextView) view.findViewById(R.id.card_info_last_name)).setText(noDataText);
                    view.findViewById(R.id.card_info_last_date).setVisibility(View.GONE);
                    view.findViewById(R.id.card_info_last_km).setVisibility(View.GONE);
                    view.findViewById(R.id.card_info_last_attr).setVisibility(View.GONE);
                    view.findViewById(R.id.card_info_last_zapch_block).setVisibility(View.GONE);
                }

                sms_text = "29";
                itemView.setView(view);
                items.add(itemView);

                sms_text = "30";
                itemView = new ItemView();
                // The report card is kind 2 and the statistics card kind 3; both come after the
                // operation cards.
                view = buildCardInfo(car, valute, distance, db);
                sms_text = "31";
                itemView.setView(view);
                itemView.setCardKind(2);
                items.add(itemView);

                sms_text = "32";
                itemView = new ItemView();
                view = buildStatistics(car, valute, distance, db);
                sms_text = "33";
                itemView.setView(view);
                itemView.setCardKind(3);
                items.add(itemView);

                sms_text = "34";
                // The main cursor is closed only after all cards are built. The part cursor is
                // closed per operation above.
                cursor.close();
            }
        } catch (Exception ex) {
            data.reportError(par, sms_text, ex);
        }
        return items;
    }

    @Override
    public void onRefresh() {
        // The swipe gesture starts the same load as onResume.
        loadHistory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    /**
     * Inflates the fragment layout and sets up the helpers that every other method uses: the
     * context and activity from the root view, the string helper, data, resources, the log prefix,
     * the refuel name and the no-data text. It also registers this fragment as the refresh
     * listener. Errors here are reported under a fixed "010" label.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, null);
        context = view.getContext();
        activity = (Activity) context;

        String sms_text = "";

        try {
            sms_text = "1";
            // Reset to true, since the same fragment instance can get a new view after
            // onDestroyView.
            active = true;
            strings = new AppSignatureHelper(context);
            data = new AutoStaticData(context);
            resources = getResources();
            sms_text = "2";
            logPrefix = strings.decodeEntry(202);
            // Literal matched in SQL against operation names in buildItemList.
            refuelName = "Заправка";
            noDataText = resources.getString(R.string.Err_no_data);
            sms_text = "3";
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_history);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.frgm_history);
            sms_text = "4";
            refreshLayout.setOnRefreshListener(this);
        } catch (Exception ex) {
            data.reportError("010", sms_text, ex);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after the view is destroyed, so a running task neither builds cards nor touches
        // the old RecyclerView when it finishes.
        active = false;
    }

    @Override
    public void onResume() {
        String par = logPrefix + strings.decodeEntry(153);
        String sms_text = "";
        try {
            sms_text = "1";
            super.onResume();

            // Settings are reloaded before the load, so a change of car, units or grouping made
            // elsewhere shows up on return.
            data.reloadSettings();

            sms_text = "2";
            loadHistory();
        } catch (Exception ex) {
            data.reportError(par, sms_text, ex);
        }
    }

    @Override
    public void onStart() {
        String par = logPrefix + strings.decodeEntry(217);
        String sms_text = "";
        try {
            sms_text = "1";
            super.onStart();

        } catch (Exception ex) {
            data.reportError(par, sms_text, ex);
        }
    }

    /**
     * Runs in three steps: onPreExecute starts the refresh spinner on the main thread,
     * doInBackground builds the cards through buildItemList, and onPostExecute installs them and
     * stops the spinner, but only while the view is still active.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, List<ItemView>> {
        @Override
        protected List<ItemView> doInBackground(Void... voids) {
            return buildItemList();
        }

        @Override
        protected void onPostExecute(List<ItemView> items) {
            super.onPostExecute(items);
            // If the view was destroyed meanwhile, the built list is dropped and the spinner is
            // not touched.
            if (active) {
                showItems(items);
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner before work starts, whether the load came from onResume or from a
            // swipe.
            refreshLayout.setRefreshing(true);
        }
    }
}
