/*
 * Builds and shows the maintenance-schedule history for the currently selected car as a
 * swipe-to-refresh card list. Loading runs in an AsyncTask: `onPreExecute` shows the spinner,
 * `buildHistory` runs in the background, and `onPostExecute` passes the records to `showHistory`,
 * which installs a fresh adapter. `buildHistory` runs one union SQL query that ranks each enabled
 * scheduled operation by urgency across distance, month and engine-hour intervals. For each
 * operation that has been done, it then adds the details and parts of its most recent record. The
 * `attached` flag, set in `onCreateView` and cleared in `onDestroyView`, stops a running load from
 * building or showing anything once the view is gone.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MotoTimer;
import ru.NorneNia.AutoStatic.App.adapters.CardListAdapter;
import ru.NorneNia.AutoStatic.App.items.Record;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Listens for swipe refreshes and reloads the whole list on each one; `onResume` also triggers a
 * load, so the list is rebuilt every time the fragment returns to the foreground.
 */
public class HistoryFragment4 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private Context context;
    private AutoStaticData appHelper;
    private Resources resources;
    private AppSignatureHelper strings;
    /**
     * Base prefix for error reports, set in `onCreateView`; each method appends its own decoded
     * entry to it so a report names the method that failed.
     */
    private String logPrefix = "";
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private CardListAdapter adapter;
    /**
     * Replaced with a new list at the start of every `buildHistory` call, so a refresh never
     * appends to the previous result.
     */
    private List<Record> items = new ArrayList<>();
    /**
     * Starts true and is set true again in `onCreateView`, so a recreated view lets loading resume
     * after `onDestroyView` cleared it.
     */
    private boolean attached = true;

    /**
     * Runs on the main thread from `onPostExecute`; the numbered `errorMessage` values mark how
     * far it got, so the report shows which step threw.
     */
    private void showHistory(List<Record> records) {
        String logPrefix = this.logPrefix + strings.decodeEntry(247);
        String errorMessage = null;
        try {
            errorMessage = "1";

            // A new adapter is built on every load instead of updating the old one, so the list is
            // fully replaced by the records just computed.
            this.adapter = new CardListAdapter(records, appHelper, strings);


            LinearLayoutManager llm = new LinearLayoutManager(context);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();

            errorMessage = "2";

            this.recyclerView.setAdapter(this.adapter);

            errorMessage = "3";

            this.recyclerView.setLayoutManager(llm);

            errorMessage = "4";

            this.recyclerView.setItemAnimator(itemAnimator);

        } catch (Exception e){
            appHelper.reportError(logPrefix, errorMessage, e);
        }

    }

    /**
     * Each call starts a new task; nothing cancels a task already running, so rapid refreshes can
     * run several loads, and each finished one replaces the adapter in turn.
     */
    private void loadHistory(){
        String logPrefix = this.logPrefix + strings.decodeEntry(246);
        String errorMessage = null;
        try {
            errorMessage = "1";
            errorMessage = "2";
            HistoryLoadTask task = new HistoryLoadTask();
            task.execute();
        } catch (Exception e){
            appHelper.reportError(logPrefix, errorMessage, e);
        }
    }

    /**
     * Runs on the background thread. Any exception is reported and the list built so far is still
     * returned, so a failure part-way yields a partial list, not an empty one. The returned list
     * is the same object held in `items`.
     */
    private List<Record> buildHistory(){
        String logPrefix = this.logPrefix + strings.decodeEntry(65);
        String errorMessage = null;
        items = new ArrayList<>();
        try {
            // If the view was already destroyed, returns the new empty list without touching
            // resources or the database.
            if (!attached) {
                return items;
            }
            errorMessage = "1";
            // The prefix strings for "remaining" and "overdue" each get a trailing space, so a
            // number can follow them directly in the interval text.
            String cherez = resources.getString(R.string.cherez) + " ";
            String prosr = resources.getString(R.string.prosrok) + " ";
            String mot_title = resources.getString(R.string.moto_title);
            // These open and close tags wrap each part name in the parts text, which is later
            // parsed with `Html.fromHtml`.
            String start_txt = AppUtils.getTextColorOpenTag(context);
            String end_txt = AppUtils.closeTextColorTag();
            String total_txt = resources.getString(R.string.total_br);

            errorMessage = "1.3";
            // When help 6 is active, a help card with view type 1 is placed first, ahead of every
            // operation card.
            if (appHelper.isHelpShown(6)) {
                errorMessage = "1.4";
                String[] funcs = getResources().getStringArray(R.array.new_funcs);

                errorMessage = "1.5";
                Record rec = new Record();
                rec.setViewType(1);
                rec.setHelpIndex(6);
                rec.setHelpText(funcs[6]);

                items.add(rec);
            }

            Record firstr = new Record();
            errorMessage = "2";

            SQLiteDatabase mDb = AutoStaticApp.getInstance().getDatabase();
            errorMessage = "3";

            errorMessage = "3";

            // The car number selects rows in every query below; the distance unit and currency
            // texts get a leading space so they can be appended straight after a number.
            int auto_nom = appHelper.getSettingValue("\u041c\u0430\u0448\u0438\u043d\u0430");
            String len = " " + appHelper.getSettingText("\u0420\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u0435");
            String curr = " " + appHelper.getSettingText("\u0412\u0430\u043b\u044e\u0442\u0430");
            int enabled_moto = appHelper.getSettingNumber("enabled_moto");

            int max_sum = 0;

            // Today's date, converted with `toSqlDate` below, is the reference point for the
            // month-based intervals.
            String now = AppUtils.formatCurrentDate("dd.MM.yyyy");

            errorMessage = "4";

            // Finds the highest non-zero mileage ever logged for this car. An aggregate query
            // returns one row even when no rows match, so `moveToFirst` succeeds; `max_sum` stays
            // 0 only if that call fails.
            Cursor sumCursor = mDb.query("StaticOpers", new String[]{"max(kilometrazh)"},
                    "kilometrazh != ? and kilometrazh is not null and auto_nom = ? ",
                    new String[]{Integer.toString(0), Integer.toString(auto_nom)}, null, null, null);
            if(sumCursor.moveToFirst()){
                max_sum = sumCursor.getInt(0);
            }
            sumCursor.close();

            errorMessage = "5";

            String motoUnionSql = "";
            String oper_dist = "";
            String dist = "";

            // The inner select gives each distance-based setting (type 4) a remaining distance:
            // interval plus last mileage at which the operation was logged, minus the current
            // maximum. For example, interval 10000, last done at 50000, current 57000 gives 3000.
            // When the operation was never logged, `ifnull` substitutes `max_sum`, so km equals
            // the interval and `is_null_km` is 1. The outer bands use km below 0, below 1000, 2000
            // and 3000; months below 10, 20 and 30 days; hours below 10, 30 and 50.
            errorMessage = "5.1";

            // Urgency group per scheduled operation: 100 never done, 1 overdue, 2..5 by what is left
            oper_dist = "select case when ((cast(max(is_null_km) as integer) = 1 and max(is_null_km) is not null) or max(is_null_km) is null) "
                            + "and ((cast(max(is_null_mes) as integer) = 1 and max(is_null_mes) is not null) or max(is_null_mes) is null) "
                            + "and ((cast(max(is_null_mch) as integer) = 1 and max(is_null_mch) is not null) or max(is_null_mch) is null) then 100 "
                            + "when (cast(max(km) as integer) < 0 and max(km) is not null) "
                            + "or (cast(max(mes) as integer) < 0 and max(mes) is not null) "
                            + "or (cast(max(mch) as integer) < 0 and max(mch) is not null) then 1 "
                            + "when (cast(max(km) as integer) >= 0 and cast(max(km) as integer) < 1000 and max(km) is not null) "
                            + "or (cast(max(mes) as integer) >= 0 and cast(max(mes) as integer) < 10 and max(mes) is not null) "
                            + "or (cast(max(mch) as integer) >= 0 and cast(max(mch) as integer) < 10 and max(mch) is not null) then 2 "
                            + "when (cast(max(km) as integer) >= 1000 and cast(max(km) as integer) < 2000 and max(km) is not null) "
                            + "or (cast(max(mes) as integer) >= 10 and cast(max(mes) as integer) < 20 and max(mes) is not null) "
                            + "or (cast(max(mch) as integer) >= 10 and cast(max(mch) as integer) < 30 and max(mch) is not null) then 3 "
                            + "when (cast(max(km) as integer) >= 2000 and cast(max(km) as integer) < 3000 and max(km) is not null) "
                            + "or (cast(max(mes) as integer) >= 20 and cast(max(mes) as integer) < 30 and max(mes) is not null) "
                            + "or (cast(max(mch) as integer) >= 30 and cast(max(mch) as integer) < 50 and max(mch) is not null) then 4 "
                            + "else 5 end sorted, nom, oper, max(km), max(mes), max(mch) from ( select op.oper oper, (op.value_number "
                            + "+ ifnull(zam.posl_km, "
                            + max_sum
                            + ") - "
                            + max_sum
                            + ") km, null mes, null mch, op.nom nom, "
                            + "case when zam.posl_km is null then 1 else 0 end is_null_km, null is_null_mes, null is_null_mch "
                            + "from (select a.nom, a.oper, z.value_number from StaticNames a, StaticOperSet z where a.nom = z.oper_nom and a.type_oper = 1 and z.auto_nom = "
                            + auto_nom
                            + " and z.enabled = 1 and z.type_oper = 4 ) op left outer join (select c.name_nom, max(c.kilometrazh) posl_km from StaticOpers c where c.auto_nom = "
                            + auto_nom
                            + " group by c.name_nom ) zam on op.nom = zam.name_nom ";

            errorMessage = "5.2";

            // Adds a row per month-based setting (type 5): the days from today to last date plus N
            // months. For example, 6 months after a date two months ago gives roughly 120 days,
            // which falls in group 5. The missing-date case counts from today and sets
            // `is_null_mes`.
            oper_dist = oper_dist
                            + "union all select op.oper oper, null km, julianday(ifnull(zam.posl_date, '"
                            + AppUtils.toSqlDate(now)
                            + "'), '+'||op.value_number||' months') - julianday('"
                            + AppUtils.toSqlDate(now)
                            + "') mes, null mch, op.nom nom, null is_null_km, "
                            + "case when zam.posl_date is null then 1 else 0 end is_null_mes, null is_null_mch "
                            + "from (select a.nom, a.oper, z.value_number from StaticNames a, StaticOperSet z where a.nom = z.oper_nom and a.type_oper = 1 and z.auto_nom = "
                            + auto_nom
                            + " and z.enabled = 1 and z.type_oper = 5 ) op left outer join (select c.name_nom, max(date(c.date)) posl_date from StaticOpers c where c.auto_nom = "
                            + auto_nom
                            + " group by c.name_nom ) zam on op.nom = zam.name_nom ";
            errorMessage = "5.3";
            // Hour-based settings (type 6) are included only when the moto setting is enabled. The
            // current hours from `MotoTimer` play the role that `max_sum` plays for distance, and
            // the last hours come from the detail parameter named by the `moto_title` string.
            if (enabled_moto > 0) {
                errorMessage = "5.4";
                MotoTimer moTime = new MotoTimer(context, appHelper, mDb);
                errorMessage = "5.5";
                moTime.setCarNom(auto_nom);
                errorMessage = "5.6";
                moTime.loadMotoTime();
                int po_okon = moTime.getHours();
                errorMessage = "5.7";
                motoUnionSql = "union all select op.oper oper, null km, null mes, (op.value_number "
                        + "+ ifnull(zam.posl_mch, "
                        + po_okon
                        + ") - "
                        + po_okon
                        + ") mch, op.nom nom, "
                        + "null is_null_km, null is_null_mes, case when zam.posl_mch is null then 1 else 0 end is_null_mch "
                        + "from (select a.nom, a.oper, z.value_number from StaticNames a, StaticOperSet z where a.nom = z.oper_nom and a.type_oper = 1 and z.auto_nom = "
                        + auto_nom
                        + " and z.enabled = 1 and z.type_oper = 6 ) op left outer "
                        + "join (select c.name_nom, max(d.value_number) posl_mch from StaticOpers c, StaticDetails d where "
                        + "c.auto_nom = "
                        + auto_nom
                        + " and c.nom = d.oper_nom and d.param_name = '"
                        + resources.getString(R.string.moto_title)
                        + "' group by c.name_nom ) zam on op.nom = zam.name_nom ";
            }
            // Every part of the union has the same eight columns, so the rows can be grouped
            // together; each row fills only its own interval column, and the others are null.
            dist = oper_dist + motoUnionSql;

            errorMessage = "5.8";

            // The closing parenthesis ends the subquery opened in `oper_dist`. Grouping by
            // operation merges its km, month and hour rows, so each `max()` picks that kind's
            // single value and ignores the nulls. The list is sorted by urgency group, then by
            // days, km and hours, with null placed last via 999999.
            Cursor headerRecords = mDb.rawQuery(
                    dist
                    + ") group by oper, nom order by 1, ifnull(max(mes), 999999), ifnull(max(km), 999999), ifnull(max(mch), 999999)",
                    null);

            errorMessage = "6";

            // With no scheduled operations, one default record is added, so the list still has a
            // card to show.
            if (!headerRecords.moveToFirst()){
                firstr = new Record();
                items.add(firstr);
                errorMessage = "6";
            }
            else {
                do{
                    errorMessage = "7";
                    // Column 0 is the urgency group, despite the variable name; a value of 0 is
                    // shown as group 5.
                    int nom = headerRecords.getInt(0);
                    if (nom == 0) {
                        errorMessage = "7";
                        nom = 5;
                    } else {
                        errorMessage = "7";
                    }
                    // Column 1 is the operation's id and column 2 its display name, in the order
                    // the outer select lists them.
                    int oper = headerRecords.getInt(1);
                    String oper_n = headerRecords.getString(2);
                    String km = headerRecords.getString(3);
                    String mes = headerRecords.getString(4);
                    String mch = headerRecords.getString(5);

                    errorMessage = "8";
                    Record record = new Record();

                    record.setName(oper_n);
                    record.setCategNom(oper);
                    record.setUrgency(nom);

                    errorMessage = "8.1";
                    // Group 100 marks operations never performed; every other group counts as
                    // performed and gets the history lookup below.
                    if (nom == 100){
                        record.setPerformed(0);
                    } else {
                        record.setPerformed(1);
                    }

                    errorMessage = "9";
                    StringBuilder txt = new StringBuilder();

                    errorMessage = "9.1";
                    if (AppUtils.isNotNullOrEmpty(mes)){

                        int cnt_t = 0;

                        errorMessage = "9.2";
                        // If the day count is not parseable as a number, the user is told via
                        // snackbar and 99999 is used, so the line reads as that many days still
                        // left.
                        try {
                            cnt_t = (int) Math.round(Double.parseDouble(mes));
                        }
                        catch (Exception e){
                            String message = String.format(resources.getString(R.string.count_day_err), oper_n);
                            appHelper.showSnackbar(rootView, message, 0);

                            cnt_t = 99999;
                        }

                        errorMessage = "9.2.1";
                        // Zero days takes the overdue branch, because only a positive count reads
                        // as still remaining.
                        if (cnt_t > 0){
                            txt.append(cherez);
                        } else {
                            txt.append(prosr);
                        }

                        errorMessage = "9.3";
                        // The sign is carried only by the prefix chosen above; the plural form and
                        // number use the absolute value, so -5 becomes "overdue" plus the five-day
                        // form.
                        cnt_t = Math.abs(cnt_t);

                        txt.append(resources.getQuantityString(R.plurals.count_day, cnt_t, cnt_t));
                    }

                    errorMessage = "9.4";
                    // Each interval kind that has a value goes on its own line, so an operation
                    // with both a month and a distance rule shows two lines.
                    if (AppUtils.isNotNullOrEmpty(km)) {
                        if (txt.length() > 0){
                            txt.append("\n");
                        }

                        errorMessage = "9.5";
                        // `Integer.valueOf` needs a whole-number string; a fractional value would
                        // throw, stop the whole build and leave the list partial.
                        int km_v = Integer.valueOf(km);

                        if (km_v > 0) {
                            txt.append(cherez);
                        } else {
                            txt.append(prosr);
                        }

                        errorMessage = "9.6";
                        km_v = Math.abs(km_v);

                        txt.append(appHelper.formatInt(km_v));
                        txt.append(len);


                    }

                    errorMessage = "9.7";
                    // Hour lines appear only while moto is enabled, even if hour values came back
                    // from the database.
                    if (enabled_moto > 0 && AppUtils.isNotNullOrEmpty(mch)) {
                        if (txt.length() > 0){
                            txt.append("\n");
                        }

                        errorMessage = "9.8";
                        int mch_v = Integer.valueOf(mch);

                        if (mch_v > 0) {
                            txt.append(cherez);
                        } else {
                            txt.append(prosr);
                        }

                        errorMessage = "9.9";
                        mch_v = Math.abs(mch_v);

                        txt.append(appHelper.formatInt(mch_v));

                        txt.append(" ");
                        txt.append(resources.getString(R.string.StrZamenaMch_hint));

                    }

                    errorMessage = "9.10";
                    record.setIntervalText(txt.toString());

                    String record_date = "";
                    int oper_nom = 0;
                    String rab_ot = "";
                    String oper_comment = "";

                    errorMessage = "10";
                    // Never-performed operations skip both the last-operation details and the
                    // parts lookup.
                    if (nom != 100) {

                        errorMessage = "11";
                        // Rows are sorted newest date first, then highest record number, so the
                        // first rows belong to the most recent logged operation. Each detail row
                        // repeats that operation's columns, and details are ordered by priority
                        // with null priority last.
                        Cursor operationsCursor = mDb.rawQuery(
                                "select a.nom, a.date, a.kilometrazh, a.comment, d.param_name, d.value_text, d.value_number, d.value_date, d.value_nom, d.value_number2 "
                                        + "from StaticOpers a left outer join StaticDetails d on d.oper_nom = a.nom and d.auto_nom = "
                                        + auto_nom
                                        + " where a.auto_nom = "
                                        + auto_nom
                                        + " and a.name_nom = "
                                        + oper
                                        + "  order by date(a.date) desc, a.nom desc, case when d.prioritet is null then 99 else d.prioritet end, d.param_name",
                                null);

                        errorMessage = "12";
                        if (!operationsCursor.moveToFirst()){

                        } else {
                            do {
                                errorMessage = "12.1";

                                int oper_nom_t = operationsCursor.getInt(0);

                                // Once the record number changes, all rows of the newest operation
                                // have been read, so the loop stops and older operations are
                                // ignored.
                                if (oper_nom > 0 && oper_nom != oper_nom_t){
                                    //только первый раз, если будет несколько операций.
                                    operationsCursor.moveToLast();
                                    break;
                                }
                                oper_nom = oper_nom_t;
                                record_date = operationsCursor.getString(1);

                                rab_ot = "";

                                errorMessage = "12.2";
                                // Mileage is shown only when positive; it is reassigned on every
                                // detail row, but all those rows belong to the same operation.
                                if (operationsCursor.getInt(2) > 0) {
                                    rab_ot = appHelper.formatSum(operationsCursor.getString(2)) + len;
                                }

                                errorMessage = "12.3";

                                oper_comment = operationsCursor.getString(3);

                                String paramName = operationsCursor.getString(4);
                                String paramTxt = "";

                                errorMessage = "12.4";

                                if (AppUtils.isNotNullOrEmpty(paramName)) {
                                    // A positive value reference column means the parameter is a
                                    // choice from a list, resolved by name and number; otherwise
                                    // the text, number and date columns are formatted.
                                    if (operationsCursor.getInt(8) > 0) {
                                        paramTxt = appHelper.getRazdelValue(paramName, operationsCursor.getInt(8));
                                    } else {
                                        errorMessage = "12.5";
                                        paramTxt = appHelper.formatValue(operationsCursor.getString(5),
                                                operationsCursor.getDouble(6), operationsCursor.getString(7));
                                        String izm = operationsCursor.getString(9);

                                        errorMessage = "12.6";

                                        // For the parameter named by the `moto_title` string, the
                                        // raw number column is used in place of the formatted
                                        // value.
                                        if (mot_title.equals(paramName)) {
                                            paramTxt = operationsCursor.getString(6);
                                        }

                                        errorMessage = "12.7";
                                        // The named parameters in this list always go through
                                        // `formatSum`; any other parameter with a number column
                                        // does too, except the moto one.
                                        if ("\u0421\u0443\u043c\u043c\u0430".equals(paramName)
                                                || "\u0426\u0435\u043d\u0430 \u0437\u0430 \u043b\u0438\u0442\u0440".equals(paramName)
                                                || "\u041b\u0438\u0442\u0440\u044b".equals(paramName)
                                                || "\u0411\u0430\u043b\u043b\u044b".equals(paramName)
                                                || "\u0420\u0430\u0431\u043e\u0442\u0430".equals(paramName)) {
                                            paramTxt = appHelper.formatSum(paramTxt);
                                        } else if (AppUtils.isNotNullOrEmpty(operationsCursor.getString(6))
                                                && !mot_title.equals(paramName)) {
                                            paramTxt = appHelper.formatSum(paramTxt);
                                        }

                                        errorMessage = "12.8";
                                        // Only the first parameter name and the two in the `else`
                                        // branch get the currency suffix.
                                        if ("\u0421\u0443\u043c\u043c\u0430".equals(paramName)) {
                                            paramTxt = paramTxt + curr;
                                        } else if ("\u0426\u0435\u043d\u0430 \u0437\u0430 \u043b\u0438\u0442\u0440".equals(paramName)
                                                || "\u0411\u0430\u043b\u043b\u044b".equals(paramName)) {
                                            paramTxt = paramTxt + curr;
                                        }

                                        errorMessage = "12.9";
                                        // With moto enabled, the moto parameter is shown as the
                                        // number column followed by the hour label, the second
                                        // number column and the minute label.
                                        if (mot_title.equals(paramName)) {
                                            if (enabled_moto > 0) {
                                                paramTxt = paramTxt + " " + resources.getString(R.string.moto_h)
                                                        + " " + izm + " " + resources.getString(R.string.moto_m);
                                            }
                                        }
                                    }
                                }
                                errorMessage = "12.10";
                                // The moto parameter is stored only while moto is enabled; every
                                // other named parameter is always stored.
                                if (AppUtils.isNotNullOrEmpty(paramName)) {
                                    if (!mot_title.equals(paramName)
                                            || mot_title.equals(paramName) && enabled_moto > 0) {
                                        record.putParam(paramName, paramTxt);
                                    }
                                }
                                errorMessage = "12.12";
                            } while (operationsCursor.moveToNext());
                            errorMessage = "12.13";
                            // The comment is stored after all parameters, so it follows them in
                            // the record's parameter list.
                            if (AppUtils.isNotNullOrEmpty(oper_comment)){
                                record.putParam(resources.getString(R.string.StrComment), oper_comment);
                            }

                            errorMessage = "12.14";
                            // When the date cannot be formatted into a non-empty string, the
                            // `DateNull` text is shown instead.
                            record.setDate(AppUtils.defaultIfEmpty(AppUtils.formatDateDotted(record_date), resources.getString(R.string.DateNull)));
                            record.setMileage(rab_ot);
                            operationsCursor.close();
                        }

                        errorMessage = "26";
                        // Lists the parts (names of type 2) linked to the most recent operation
                        // found above, one row per part parameter, grouped by part name. If no
                        // operation row was read, `oper_nom` is still 0 here.
                        String partsSql = "select b.oper, d.param_name, ifnull(d.value_text, v.value_razdel), d.value_number, d.value_nom "
                                + "from StaticZapch z, StaticDetails d left outer join StaticNames b on z.zapch_nom = b.nom "
                                + "left outer join StaticValues v on v.nom = d.value_nom "
                                + "where z.oper_nom = "
                                + oper_nom
                                + " and b.type_oper = 2 "
                                + "and z._id = d.zapch_nom "
                                + "order by b.oper, z._id, case when d.prioritet is null then 99 else d.prioritet end, d.param_name";

                        errorMessage = "27";
                        Cursor zapch = mDb.rawQuery(partsSql, null);

                        errorMessage = "28";
                        String zapch_n = "";
                        StringBuilder zapch_txt = new StringBuilder();

                        if (!zapch.moveToFirst()){
                        } else {
                            do{

                                errorMessage = "29";

                                String zapch_tmp = zapch.getString(0);
                                String param_name = zapch.getString(1);
                                String param_text = appHelper.formatValue(zapch.getString(2),
                                        zapch.getDouble(3), zapch.getString(4));

                                param_text = appHelper.formatSum(param_text);

                                errorMessage = "30";

                                if ("\u0421\u0443\u043c\u043c\u0430".equals(param_name)) {
                                    param_text = param_text + curr;
                                }

                                errorMessage = "31";

                                // A header with the part name is written only when the name
                                // changes. Because the rows are sorted by part name, each part
                                // gets exactly one header.
                                if (!zapch_n.equals(zapch_tmp)) {
                                    errorMessage = "32";
                                    if (zapch_txt.length() > 0) {
                                        zapch_txt.append(total_txt);
                                    }
                                    zapch_txt.append(start_txt);
                                    zapch_txt.append(zapch_tmp);
                                    zapch_txt.append(end_txt);
                                    zapch_n = zapch_tmp;
                                }

                                errorMessage = "36";
                                // The separator is added before every parameter line, including
                                // the first one after a header. For example, part A with Price 10
                                // gives: tagged A, separator, "Price: 10".
                                if (zapch_txt.length() > 0){
                                    zapch_txt.append(total_txt);
                                }

                                zapch_txt.append(param_name);
                                zapch_txt.append(": ");
                                zapch_txt.append(param_text);

                                // The loop advances inside the body, so the HTML is converted only
                                // once, after the last row.
                                if (!zapch.moveToNext()) {
                                    errorMessage = "37";
                                    if (zapch_txt.length() > 0) {
                                        Spanned htmlAsSpanned;

                                        // On Nougat and later, the overload with a mode flag is
                                        // used; older releases use the single-argument form.
                                        if (AppUtils.isNougatOrLater() ) {
                                            errorMessage = "38";
                                            htmlAsSpanned = Html.fromHtml(zapch_txt.toString(), Html.FROM_HTML_MODE_LEGACY);
                                        } else {
                                            errorMessage = "39";
                                            htmlAsSpanned = Html.fromHtml(zapch_txt.toString());
                                        }
                                        errorMessage = "40";
                                        record.setPartsText(htmlAsSpanned);
                                    }
                                    break;
                                }

                            } while (true);
                        }
                        errorMessage = "41";
                        zapch.close();
                    }

                    errorMessage = "13";
                    items.add(record);

                    // The loop continues until the header cursor runs out; an exception before
                    // this point leaves that cursor unclosed.
                    if (!headerRecords.moveToNext()){
                        errorMessage = "13";
                        break;
                    }
                    errorMessage = "13";
                } while (true);
            }
            errorMessage = "26";
            headerRecords.close();
        }
        catch (Exception e){
            appHelper.reportError(logPrefix, errorMessage, e);
        }
        return items;
    }



    /**
     * An inner non-static class, so the background work reads and writes the fragment's fields
     * directly, including `items` and `attached`.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, List<Record>> {

        @Override
        protected List<Record> doInBackground(Void... voids) {
            return buildHistory();
        }

        @Override
        protected void onPostExecute(List<Record> records) {
            super.onPostExecute(records);
            // If the view was destroyed while the task ran, the result is dropped and the spinner
            // left alone, because its view is gone.
            if (!attached) {
                return;
            }
            showHistory(records);
            refreshLayout.setRefreshing(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the refresh spinner before loading starts, even when the load was triggered by
            // `onResume` and not by a swipe.
            refreshLayout.setRefreshing(true);
        }

    }

    @Override
    public void onRefresh() {
        loadHistory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root view's layout parameters come from the
        // container when the view is attached, not from this inflate call.
        rootView = inflater.inflate(R.layout.fragment_main_data_refresh, null);
        context = rootView.getContext();
        String message = "1";
        try {
            // Re-arms loading for a view recreated after `onDestroyView` cleared the flag.
            attached = true;
            strings = new AppSignatureHelper(context);
            appHelper = new AutoStaticData(context);
            resources = getResources();
            message = "1.1";
            // `strings` must exist before this call; if it throws, `logPrefix` keeps its empty
            // default.
            logPrefix = strings.decodeEntry(254);

            message = "2";
            strings = new AppSignatureHelper(context);
            appHelper = new AutoStaticData(context);
            resources = getResources();

            message = "3";
            refreshLayout = rootView.findViewById(R.id.frgm_history);
            recyclerView = rootView.findViewById(R.id.recycler_history);

            message = "4";
            // Swipe gestures now call `onRefresh`, which runs the same load as `onResume`.
            refreshLayout.setOnRefreshListener(this);
        } catch (Exception e){
            appHelper.reportError("008", message, e);
        }
        return  rootView;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Checked by the running task both before building and before showing, so a late result
        // never touches the old views.
        attached = false;
    }



    @Override
    public void onResume(){
        String logPrefix = this.logPrefix + strings.decodeEntry(153);
        String errorMessage = null;
        try {
            errorMessage = "1";
            super.onResume();

            // Settings are reloaded before each load, so car, unit, currency and moto changes made
            // elsewhere show up on return.
            appHelper.reloadSettings();

            errorMessage = "2";
            loadHistory();

        } catch (Exception e){
            appHelper.reportError(logPrefix, errorMessage, e);
        }
    }

    @Override
    public void onStart(){
        String logPrefix = this.logPrefix + strings.decodeEntry(217);
        String errorMessage = null;
        try {
            errorMessage = "1";
            super.onStart();

        } catch (Exception e){
            appHelper.reportError(logPrefix, errorMessage, e);
        }
    }
}
