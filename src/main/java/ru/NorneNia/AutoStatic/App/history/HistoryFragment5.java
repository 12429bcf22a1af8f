/*
 * Builds a list of cards, one per tracked operation of the current car, each showing the days,
 * distance and, when enabled, motor hours since its latest record, plus that record's details and
 * spare parts. onCreateView must run first: it creates the string table, settings object,
 * resources and views that the later callbacks and the load read. onResume reloads settings and,
 * like a swipe through onRefresh, calls loadHistory, which starts a LoadHistoryTask. The task runs
 * buildItems off the main thread against the app's SQLite database, then hands the list to
 * displayItems on the main thread. The active flag, cleared in onDestroyView, stops both steps
 * once the views are gone.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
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

public class HistoryFragment5 extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Put before each decoded context string passed to reportError; stays empty until onCreateView
     * sets it, so earlier reports carry no prefix.
     */
    private String logPrefix;
    private AutoStaticData prefs;
    /**
     * True while the view exists; once onDestroyView clears it, buildItems returns an empty list
     * and onPostExecute leaves the views alone.
     */
    private boolean active;
    CardListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Cards of the latest build; buildItems assigns a new list on each run, so a list already
     * given to an adapter is not modified by later loads.
     */
    private List<Record> items;
    private View rootView;
    private AppSignatureHelper stringTable;
    private Context context;
    private Resources resources;
    /**
     * Text placed between parameters of one spare part: "; " in landscape mode, a newline
     * otherwise, chosen anew on each build from useSemicolon.
     */
    private String separator;
    private boolean useSemicolon;

    public HistoryFragment5() {
        logPrefix = "";
        items = new ArrayList();
        active = true;
        useSemicolon = false;
    }

    /**
     * Binds a built list to the RecyclerView with a new CardListAdapter, a LinearLayoutManager and
     * the default item animator, replacing any earlier adapter. Runs on the main thread through
     * onPostExecute. As in the other methods, tStr holds the last step reached, so reportError can
     * tell which call failed.
     */
    private void displayItems(List<Record> paramList) {
        String outStr = this.logPrefix + stringTable.decodeEntry(247);
        String tStr = null;
        try {
            tStr = "1";
            this.adapter = new CardListAdapter(paramList, prefs, stringTable);
            RecyclerView.LayoutManager localLayoutManager = new LinearLayoutManager(this.context);
            DefaultItemAnimator localItemAnimator = new DefaultItemAnimator();
            tStr = "2";
            this.recyclerView.setAdapter(this.adapter);
            tStr = "3";
            this.recyclerView.setLayoutManager(localLayoutManager);
            tStr = "4";
            this.recyclerView.setItemAnimator(localItemAnimator);
        } catch (Exception outException) {
            this.prefs.reportError(outStr, tStr, outException);
        }
    }

    /**
     * Starts a new LoadHistoryTask on each call; only the start is guarded here, because failures
     * inside the build are reported by buildItems itself.
     */
    private void loadHistory() {
        String outStr = this.logPrefix + stringTable.decodeEntry(246);
        String tStr = null;
        try {
            tStr = "1";
            tStr = "2";
            new LoadHistoryTask().execute();
        } catch (Exception outException) {
            this.prefs.reportError(outStr, tStr, outException);
        }
    }

    /**
     * Runs on the task's worker thread. Reads settings and resources, finds the car's highest
     * recorded distance and current motor hours, then runs one union query giving a row per
     * operation, or per operation and spare part, with the interval since its latest record. Each
     * row becomes a Record with an interval label, the latest record's details and its parts. On
     * any exception the error is reported and the cards built so far are returned, so the screen
     * shows a partial list.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private List<Record> buildItems() {
        String outStr = this.logPrefix + stringTable.decodeEntry(65);
        items = new ArrayList<Record>();
        String tStr = "1";
        try {
            // Once the view is destroyed no query runs and an empty list comes back.
            if (!active) {
                return items;
            }
            String strProshlo =  resources.getString(R.string.proshlo) + " ";
            String strForZapch = resources.getString(R.string.for_zapch);
            String tag_open = AppUtils.getTextColorOpenTag(context);
            String tag_close = AppUtils.closeTextColorTag();
            String strTotalBr =  resources.getString(R.string.total_br);
            String strMoto =  resources.getString(R.string.moto_title);

            tStr = "1.2";
            // Refreshed on every build, so a change of the landscape setting takes effect on the
            // next load.
            useSemicolon = this.prefs.isLandscapeMode();
            separator = (useSemicolon ? "; " : "\n");
            tStr = "1.3";
            // While isHelpShown(12) is true, a help card (view type 1, help index 12, text at
            // index 12 of new_funcs) goes at the top of the list.
            boolean showHelpNewFuncs = this.prefs.isHelpShown(12);
            if (showHelpNewFuncs) {
                tStr = "1.4";
                String[] newFuncNames =  getResources().getStringArray(R.array.new_funcs);
                tStr = "1.5";
                Record localRecord = new Record();
                localRecord.setViewType(1);
                localRecord.setHelpIndex(12);
                localRecord.setHelpText(newFuncNames[12]);
                items.add(localRecord);
            }

            new Record();
            tStr = "2";
            SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();
            tStr = "3";
            // Current car number and display units; each unit gets a leading space so it can be
            // appended straight after a formatted number.
            int carNom = this.prefs.getSettingValue("Машина");
            String strLenUnit = " " + this.prefs.getSettingText("Расстояние");
            String strMoneyUnit = " " + this.prefs.getSettingText("Валюта");
            int motoEnabled = this.prefs.getSettingNumber("enabled_moto");
            // Today's date, passed through toSqlDate before it is put into the SQL text so
            // julianday can read it.
            String morphDateCurrent = AppUtils.formatCurrentDate("dd.MM.yyyy");
            tStr = "4";
            // Highest non-zero recorded distance for this car; every distance interval below is
            // this value minus a record's distance.
            Cursor localCursor2 = database.query("StaticOpers", new String[] { "max(kilometrazh)" },
                    "kilometrazh != ? and kilometrazh is not null and auto_nom = ? ", new String[] { Integer.toString(0),
                            Integer.toString(carNom) },
                    null, null, null);
            int maxKm;
            // When the cursor has no row, maxKm is set to 0.
            if (localCursor2.moveToFirst()) {
                maxKm = localCursor2.getInt(0);
            } else {
                maxKm = 0;
            }
            localCursor2.close();
            int motoHours = 0;
            // Motor hours are read only with the moto feature enabled; otherwise motoHours stays 0
            // and the mch column is minus the recorded hours, which the label skips because it
            // also checks motoEnabled.
            if (motoEnabled > 0) {
                tStr = "5.1";
                MotoTimer mt = new MotoTimer(context, prefs, database);
                tStr = "5.2";
                mt.setCarNom(carNom);
                tStr = "5.3";
                mt.loadMotoTime();
                motoHours = mt.getHours();
            }

            tStr = "5";
            tStr = "5.1";
            // First branch: StaticNames operations of type_oper 1 with an enabled StaticOperSet
            // entry of type_oper 7, joined to zam, the car's records on each operation's latest
            // date. posl_km is their highest distance, or -1 when that is null or 0, and km is
            // maxKm minus it, null for -1. mes is the days from the latest date to today; mch is
            // motoHours minus the strMoto value kept in StaticDetails. Example: maxKm 52000,
            // posl_km 48500, latest date 40 days ago gives km 3500 and mes 40.
            String sql = "select nom, oper, max(km), max(mes), case when max(oper_nom) is null then 100 else 5 end sorted, max(mch), max(type_proshlo), zapchmom from (" +
                    " select op.oper oper, case when zam.posl_km = -1 then null else (" + maxKm + " - ifnull(zam.posl_km, " + maxKm + ")) end km," +
                    " (julianday('" + AppUtils.toSqlDate(morphDateCurrent) + "') -  julianday(ifnull(zam.posl_date, '" + AppUtils.toSqlDate(morphDateCurrent) + "'))) mes, op.nom nom, zam.nom oper_nom, (" + motoHours + " - zam.posl_mch) mch, 0 type_proshlo, 0 zapchmom from (select a.nom, a.oper, z.value_number from StaticNames a, StaticOperSet z where a.nom = z.oper_nom and a.type_oper = " + 1 + " and z.enabled = 1 and z.type_oper = " + 7 + " ) op, (select c.name_nom, c.nom, case when max(c.kilometrazh) is null or max(c.kilometrazh) = 0 then -1 else max(c.kilometrazh) end posl_km, max(date(c.date)) posl_date, (select max(det.value_number) from StaticDetails det where det.oper_nom = c.nom and det.param_name = '" + strMoto + "' ) posl_mch from StaticOpers c, (select max(date(od.date)) dat,od.name_nom from StaticOpers od where od.auto_nom = " + carNom + " group by od.name_nom ) o2 where c.auto_nom = " + carNom + " and c.name_nom = o2.name_nom and date(c.date) = o2.dat group by c.name_nom, c.nom ) zam where op.nom = zam.name_nom ";
            tStr = "5.2";
            // Second branch: the same columns for operations whose records include a spare part
            // enabled in StaticOperSet, with the latest date taken per operation and part, so each
            // part gets its own interval, its number in zapchmom and type_proshlo 1.
            sql += "union all select op.oper oper, case when zam.posl_km = -1 then null else (" + maxKm + " - ifnull(zam.posl_km, " + maxKm + ")) end km, (julianday('" + AppUtils.toSqlDate(morphDateCurrent) + "') -  julianday(ifnull(zam.posl_date, '" + AppUtils.toSqlDate(morphDateCurrent) + "'))) mes, op.nom nom, zam.nom oper_nom, (" + motoHours + " - zam.posl_mch) mch, 1 type_proshlo, zam.zapchmom from (select a.nom, a.oper from StaticNames a, StaticOpers o where a.nom = o.name_nom and a.type_oper = " + 1 + " and exists (select 1 from StaticZapch zz, StaticOperSet oz where zz.oper_nom = o.nom and zz.zapch_nom = oz.oper_nom and oz.enabled = 1 and oz.type_oper = " + 7 + " ) ) op, (select c.name_nom, c.nom, case when max(c.kilometrazh) is null or max(c.kilometrazh) = 0 then -1 else max(c.kilometrazh) end posl_km, max(date(c.date)) posl_date, (select max(det.value_number) from StaticDetails det where det.oper_nom = c.nom and det.param_name = '" + strMoto +  "' ) posl_mch, o2.zapchmom from StaticOpers c, (select max(date(od.date)) dat,od.name_nom, zz.zapch_nom  zapchmom from StaticOpers od, StaticZapch zz, StaticOperSet oz where od.auto_nom = " + carNom + " and zz.oper_nom = od.nom and zz.zapch_nom = oz.oper_nom and oz.enabled = 1 and oz.type_oper = " + 7 + " group by od.name_nom, zz.zapch_nom ) o2 where c.auto_nom = " + carNom + " and c.name_nom = o2.name_nom and date(c.date) = o2.dat group by c.name_nom, c.nom, o2.zapchmom ) zam where op.nom = zam.name_nom ";
            tStr = "5.8";
            // Merges both branches per operation, name and part. Column 5 is 100 when
            // max(oper_nom) is null, else 5, and is the first sort key; rows then go ascending by
            // days, distance and motor hours, NULL counting as 0, and last by name.
            sql += ") group by oper, nom, zapchmom order by 5, ifnull(max(mes), 0), ifnull(max(km), 0), ifnull(max(mch), 0), 2";
            Cursor localCursor3;
            localCursor3 = database.rawQuery(sql, null);
            try {
            tStr = "6";
            if (localCursor3.moveToFirst()) {
                // name of the last spare part written, kept from card to card
                String lastOper = "";

                do {
                    tStr = "7";
                    // Columns follow the select list; km, mes and mch are read as strings so a
                    // NULL interval comes back as null rather than 0 and is left out of the label.
                    int operNom = localCursor3.getInt(0);
                    String operName = localCursor3.getString(1);
                    String intervalKm = localCursor3.getString(2);
                    String intervalDays = localCursor3.getString(3);
                    int flagsSortOrder = localCursor3.getInt(4);
                    tStr = "7";
                    String milageSum = localCursor3.getString(5);
                    int manyProshlo = localCursor3.getInt(6);
                    int zapchmom = localCursor3.getInt(7);
                    // A zero in the sort column is treated as the ordinary value 5.
                    if (flagsSortOrder == 0) {
                        flagsSortOrder = 5;
                    }
                    tStr = "8";
                    Record record = new Record();
                    record.setName(operName);
                    record.setCategNom(operNom);
                    record.setUrgency(flagsSortOrder);

                    tStr = "9";
                    // Sort value 100 marks the card as not performed (0); any other value marks it
                    // performed (1).
                    if (flagsSortOrder == 100) {
                        record.setPerformed(0);
                    } else {
                        record.setPerformed(1);
                    }

                    tStr = "10";
                    StringBuilder labelBuilder = new StringBuilder();
                    // Rows from the part branch start the label with the strForZapch text on its
                    // own line.
                    if (manyProshlo == 1) {
                        labelBuilder.append(strForZapch);
                        labelBuilder.append("\n");
                    }
                    tStr = "10.1";
                    if (AppUtils.isNotNullOrEmpty(intervalDays)) {
                        tStr = "10.2";
                        // mes is a fractional julianday difference; the cast truncates it, so 40.7
                        // becomes 40 days, and that count also picks the plural form.
                        int days = (int) Double.parseDouble(intervalDays);
                        labelBuilder.append(strProshlo);
                        tStr = "10.3";
                        labelBuilder.append(this.resources.getQuantityString(R.plurals.count_day, days, days));
                    }
                    tStr = "10.4";
                    // Pieces are joined with "; " only when text precedes them. Example: 40 days
                    // and distance 3500 give strProshlo, the 40-day plural text, "; ", formatSum
                    // of 3500, then the length unit.
                    if (AppUtils.isNotNullOrEmpty(intervalKm)) {
                        if (labelBuilder.length() > 0) {
                            labelBuilder.append("; ");
                        }
                        tStr = "10.6";
                        labelBuilder.append(this.prefs.formatSum(intervalKm));
                        labelBuilder.append(strLenUnit);
                    }

                    tStr = "10.7";
                    // Motor hours appear only with the moto feature enabled, followed by the
                    // StrZamenaMch_hint text.
                    if (motoEnabled > 0 && AppUtils.isNotNullOrEmpty(milageSum)) {
                        if (labelBuilder.length() > 0) {
                            labelBuilder.append("; ");
                        }
                        tStr = "10.9";
                        labelBuilder.append(this.prefs.formatSum(milageSum));
                        labelBuilder.append(" ");
                        labelBuilder.append(this.resources.getString(R.string.StrZamenaMch_hint));
                    }

                    tStr = "10.10";
                    record.setIntervalText(labelBuilder.toString());

                    tStr = "22";
                    if (flagsSortOrder != 100) {
                        tStr = "23";
                        // Records of this operation for the car, one row per StaticDetails
                        // parameter through the left join, newest date and highest record number
                        // first, so the first rows belong to the record to show. For a part-branch
                        // row, only records containing part zapchmom qualify.
                        String sqlHistOperText = "select a.nom, a.date, a.kilometrazh, a.comment, d.param_name, d.value_text, d.value_number, d.value_date, d.value_nom, d.value_number2 from StaticOpers a left outer join StaticDetails d on d.oper_nom = a.nom and d.auto_nom = " + carNom + " where a.auto_nom = " + carNom + " and a.name_nom = " + operNom + " ";
                        tStr = "23.1";
                        if (zapchmom > 0) {
                            sqlHistOperText += "and exists (select 1 from StaticZapch zz where zz.oper_nom = a.nom and zz.zapch_nom = " + zapchmom + " ) ";
                        }
                        sqlHistOperText += "order by date(a.date) desc, a.nom desc, case when d.prioritet is null then 99 else d.prioritet end, d.param_name";
                        Cursor histCursor = database.rawQuery(sqlHistOperText, null);
                        tStr = "24";
                        int lastNom = 0;
                        if (histCursor.moveToFirst()) {
                            String histOperText = "";
                            String histOperComment = "";
                            String histValsSum = "";
                            do {
                                tStr = "24.1";
                                int rdz = histCursor.getInt(0);
                                // On the first row of an older record the cursor jumps to the last
                                // row, so the following moveToNext returns false and only the
                                // first record's rows are read.
                                if (lastNom > 0 && lastNom != rdz) {
                                    // only the most recent operation is shown
                                    histCursor.moveToLast();
                                } else {
                                    // Date, distance and comment repeat on each row of one record,
                                    // so rewriting them per row keeps the same values; distance is
                                    // shown only when positive.
                                    histOperText = histCursor.getString(1);
                                    tStr = "24.2";
                                    String intS = histCursor.getInt(2) > 0 ? this.prefs.formatSum(histCursor.getString(2)) + strLenUnit : "";
                                    histValsSum = intS;
                                    tStr = "24.3";
                                    histOperComment = histCursor.getString(3);
                                    String strField1 = histCursor.getString(4);
                                    tStr = "24.4";
                                    String strField2 = "";
                                    // A detail linked to a StaticValues entry (column 8 above 0)
                                    // is shown through getRazdelValue; other details are formatted
                                    // from their text, number and date columns.
                                    if (AppUtils.isNotNullOrEmpty(strField1)) {
                                        if (histCursor.getInt(8) > 0) {
                                            strField2 = this.prefs.getRazdelValue(strField1, histCursor.getInt(8));
                                        } else {
                                            tStr = "24.5";
                                            strField2 = this.prefs.formatValue(histCursor.getString(5), histCursor.getDouble(6), histCursor.getString(7));
                                            String strField2_2 = histCursor.getString(9);
                                            tStr = "24.6";
                                            // The strMoto detail keeps its raw number from column
                                            // 6 instead of the formatValue result.
                                            if (strMoto.equals(strField1)) {
                                                strField2 = histCursor.getString(6);
                                            }
                                            tStr = "24.7";
                                            // Fields with a number (column 6 set), other than
                                            // strMoto, go through formatSum here.
                                            if ("Сумма".equals(strField1) || "Цена за литр".equals(strField1) || "Литры".equals(strField1) || "Баллы".equals(strField1) || "Работа".equals(strField1) || AppUtils.isNotNullOrEmpty(histCursor.getString(6)) && !strMoto.equals(strField1)) {
                                                strField2 = this.prefs.formatSum(strField2);
                                            }
                                            tStr = "24.8";
                                            // Money-type parameters get the currency unit after
                                            // formatting.
                                            if ("Сумма".equals(strField1) || "Цена за литр".equals(strField1) || "Баллы".equals(strField1)) {
                                                strField2 = strField2 + strMoneyUnit;
                                            }
                                            tStr = "24.9";
                                            // With moto enabled, the strMoto value is shown as
                                            // hours and minutes, the minutes coming from
                                            // value_number2 (column 9).
                                            if (strMoto.equals(strField1) && motoEnabled > 0) {
                                                strField2 = strField2 + " " + this.resources.getString(R.string.moto_h) + " " + strField2_2 + " " + this.resources.getString(R.string.moto_m);
                                            }
                                        }
                                    }
                                    tStr = "25.10";
                                    // A row with no parameter name comes from a record without
                                    // details and adds nothing; the strMoto parameter is hidden
                                    // while moto is disabled.
                                    if (AppUtils.isNotNullOrEmpty(strField1) && (!strMoto.equals(strField1) || motoEnabled > 0)) {
                                        record.putParam(strField1, strField2);
                                    }
                                    // lastNom ends as the number of the record shown, which the
                                    // parts query uses; it stays 0 when the history query returns
                                    // no rows.
                                    lastNom = rdz;
                                }
                            } while (histCursor.moveToNext());
                            tStr = "25.13";
                            if (AppUtils.isNotNullOrEmpty(histOperComment)) {
                                record.putParam(resources.getString(R.string.StrComment), histOperComment);
                            }
                            tStr = "25.14";
                            // The record's date is formatted with formatDateDotted, falling back
                            // to the DateNull text when that result is empty.
                            record.setDate(AppUtils.defaultIfEmpty(AppUtils.formatDateDotted(histOperText), resources.getString(R.string.DateNull)));
                            record.setMileage(histValsSum);
                            histCursor.close();
                        } else {
                            histCursor.close();
                        }

                        // spare parts of the operation with their parameters
                        tStr = "26";
                        StringBuilder partsBuilder = new StringBuilder();
                        // Parameters of each spare part (type_oper 2) attached to record lastNom,
                        // the text value falling back to the linked StaticValues entry, ordered by
                        // part name so each part's rows are contiguous for the header logic below.
                        String sqlParts = "select b.oper, d.param_name, ifnull(d.value_text, v.value_razdel), d.value_number, d.value_nom from StaticZapch z, StaticDetails d left outer join StaticNames b on z.zapch_nom = b.nom left outer join StaticValues v on v.nom = d.value_nom where z.oper_nom = " + lastNom + " and b.type_oper = 2 and z._id = d.zapch_nom order by b.oper, z._id, case when d.prioritet is null then 99 else d.prioritet end, d.param_name";
                        tStr = "27";
                        Cursor partsCursor = database.rawQuery(sqlParts, null);
                        tStr = "28";
                        if (partsCursor.moveToFirst()) {
                            // A part header is written only when the name differs from prevPart.
                            // prevPart starts empty for each card, so its first part always gets
                            // a header.
                            String prevPart = "";
                            boolean newPart = true;
                            do {
                                tStr = "29";
                                lastOper = partsCursor.getString(0);
                                String paramName = partsCursor.getString(1);
                                // Each part value goes through formatValue and then formatSum;
                                // only the money parameter gets the currency unit.
                                String paramValue = this.prefs.formatSum(this.prefs.formatValue(partsCursor.getString(2), partsCursor.getDouble(3), partsCursor.getString(4)));
                                tStr = "30";
                                if ("Сумма".equals(paramName)) {
                                    paramValue = paramValue + strMoneyUnit;
                                }
                                tStr = "31";
                                // Trace for part A with p1, p2 then part B with p3: header A,
                                // break, p1, separator, p2, break, header B, break, p3. A break
                                // precedes a header only when text already exists, and follows
                                // every header, since the header makes the builder non-empty.
                                if (!prevPart.equals(lastOper)) {
                                    tStr = "32";
                                    if (partsBuilder.length() > 0) {
                                        partsBuilder.append(strTotalBr);
                                    }
                                    partsBuilder.append(tag_open);
                                    partsBuilder.append(lastOper);
                                    partsBuilder.append(tag_close);
                                    newPart = true;
                                }
                                tStr = "36";
                                if (newPart && partsBuilder.length() > 0) {
                                    partsBuilder.append(strTotalBr);
                                }
                                // Within one part, parameters after the first are joined with
                                // separator.
                                if (partsBuilder.length() > 0 && !newPart) {
                                    partsBuilder.append(separator);
                                }
                                partsBuilder.append(paramName);
                                partsBuilder.append(": ");
                                partsBuilder.append(paramValue);
                                newPart = false;
                                prevPart = lastOper;
                            } while (partsCursor.moveToNext());
                            tStr = "37";
                            if (partsBuilder.length() > 0) {
                                Spanned spanned;
                                // FROM_HTML_MODE_LEGACY exists only from Nougat on; older versions
                                // use the one-argument fromHtml, and the TargetApi annotation
                                // covers this call.
                                if (AppUtils.isNougatOrLater()) {
                                    tStr = "38";
                                    spanned = Html.fromHtml(partsBuilder.toString(), Html.FROM_HTML_MODE_LEGACY);
                                } else {
                                    tStr = "39";
                                    spanned = Html.fromHtml(partsBuilder.toString());
                                }
                                tStr = "40";
                                record.setPartsText(spanned);
                            }
                        }
                        tStr = "41";
                        partsCursor.close();
                    }

                    items.add(record);
                } while (localCursor3.moveToNext());
            } else {
                // With no rows a single empty Record is added, so the adapter still gets one item.
                items.add(new Record());
            }
            tStr = "42";
            } finally {
                // The main cursor is closed whether the loop finishes or throws.
                localCursor3.close();
            }
            return items;
        } catch (Exception outException) {
            this.prefs.reportError(outStr, tStr, outException);
            return items;
        }
    }

    @Override
    public void onRefresh() {
        loadHistory();
    }

    /**
     * doInBackground runs the build off the main thread; onPreExecute and onPostExecute run on the
     * main thread and drive the refresh spinner.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, List<Record>> {

        protected List<Record> doInBackground(Void... paramVarArgs) {
            return buildItems();
        }

        /**
         * If the view was destroyed during the build, the list is dropped and no view is touched.
         */
        protected void onPostExecute(List<Record> paramList) {
            super.onPostExecute(paramList);
            if (active) {
                displayItems(paramList);
                refreshLayout.setRefreshing(false);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle paramBundle) {
        String outStr = this.logPrefix + stringTable.decodeEntry(218);
        String tStr = null;
        try {
            tStr = "1";
            super.onActivityCreated(paramBundle);
        } catch (Exception outException) {
            this.prefs.reportError(outStr, tStr, outException);
        }
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        String tStr = "1";
        rootView =  paramLayoutInflater.inflate(R.layout.fragment_main_data_refresh, null);
        context = rootView.getContext();
        try {
            active = true;
            stringTable = new AppSignatureHelper(context);
            prefs = new AutoStaticData(context);
            resources = getResources();
            tStr = "1.1";
            logPrefix = stringTable.decodeEntry(267);
            tStr = "2";
            stringTable = new AppSignatureHelper(this.context);
            prefs = new AutoStaticData(this.context);
            resources = getResources();
            tStr = "3";
            recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_history);
            refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.frgm_history);
            tStr = "4";
            refreshLayout.setOnRefreshListener(this);
        } catch (Exception outException) {
            this.prefs.reportError("009", tStr, outException);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing active lets a running LoadHistoryTask finish without touching views.
        this.active = false;
    }

    @Override
    public void onResume() {
        String outStr = this.logPrefix + stringTable.decodeEntry(153);
        String tStr = null;
        try {
            tStr = "1";
            super.onResume();
            this.prefs.reloadSettings();
            tStr = "2";
            loadHistory();
        } catch (Exception outException) {
            this.prefs.reportError(outStr, tStr, outException);
        }
    }

    @Override
    public void onStart() {
        String outStr = this.logPrefix + stringTable.decodeEntry(217);
        String tStr = null;
        try {
            tStr = "1";
            super.onStart();
        } catch (Exception outException) {
            this.prefs.reportError(outStr, tStr, outException);
        }
    }

}
