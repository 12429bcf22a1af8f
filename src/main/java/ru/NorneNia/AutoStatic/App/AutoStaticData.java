/*
 * Keeps the app's SQLite-backed settings, per-operation extras, sections and refuel statistics in
 * one place, along with a few UI and diagnostic helpers. The constructor runs init, which stores
 * the context, builds a StringDecoder and the shared resources and, when asked, copies
 * StaticSetting into the in-memory settingsTable. getSettingNumber, getSettingValue and
 * getSettingText read only that cache, so every saveSetting* method writes the database and then
 * calls reloadSettings. Nearly every method reports a method tag and a step id through
 * app.pushStateDefault and app.pushScreen. On an exception it logs and rethrows a RuntimeException
 * whose message ends with the last step id. buildStatsReport calls findOperNom and per-operation
 * detail queries to build a text report and leaves its totals in static fields read by getTotalSum
 * and getTotalBalls.
 */
package ru.NorneNia.AutoStatic.App;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.PowerManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.SyncScheduler;
import ru.NorneNia.AutoStatic.R;

public final class AutoStaticData {
    /**
     * Static and reassigned to the same literal by every init call; buildStatsReport puts it into
     * its refuel query, while findOperNom spells the literal out itself.
     */
    public static String refuelName;
    /**
     * Static, so each new instance replaces it with its own context's resources; the formatting,
     * report and permission methods read it without a null check and therefore need at least one
     * instance to have been constructed.
     */
    static Resources resources;
    /**
     * Static totals are written only by buildStatsReport. They are reset to 0 at its start and set
     * again only when at least one refuel row was found, so a report over an empty range leaves
     * both at 0.
     */
    private static double totalBalls;
    private static double totalSum;
    private AutoStaticApp app;
    private Context context;
    /**
     * Joined with a per-method number to form the tag given to pushStateDefault and used in error
     * messages, for example "0002-9" for findOperNom.
     */
    private String logPrefix = "0002-";
    private StringDecoder strings;
    /**
     * Cache of {name, value, value_nom} triples built by loadSettings. It stays null when the
     * instance is built with load=false, and the lookup methods then throw from their catch blocks
     * until reloadSettings or a save method fills it.
     */
    private String[][] settingsTable;

    /**
     * Loads the settings cache right away, so setting lookups work as soon as the constructor
     * returns.
     */
    public AutoStaticData(Context data) {
        init(data, true);
    }

    /**
     * Passing load=false skips the StaticSetting read; settingsTable stays null until
     * reloadSettings or any saveSetting* call.
     */
    public AutoStaticData(Context data, boolean load) {
        init(data, load);
    }

    /**
     * Returns the nom of one refuel operation for the car: StaticOpers rows joined to StaticNames
     * with oper 'Заправка' and type_oper 1, optionally within a date range and filtered by fuel
     * kind. type 1 means no 'ДТ', 'Бензин' or 'Газ' detail, 2 'ДТ', 3 'Бензин', 4 'Газ'; any other
     * type adds no filter. buildStatsReport uses the result to pick out the one refuel per kind
     * whose figures it treats differently.
     */
    private int findOperNom(String start, String finish, int auto_nom, int type) {
        String thisMethod = logPrefix + "9";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(107);
        Cursor c = null;
        String id = null;
        int nom = 0;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            id = "1.1";
            app.pushScreen(thisMethod, id);
            String func = "max";
            // With the "Новая формула" setting above 0 the earliest-numbered refuel is chosen,
            // otherwise the latest; buildStatsReport checks the same setting when it decides
            // whether that refuel's litres count.
            if (getSettingNumber("Новая формула") > 0) func = "min";
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            String query = "select "+func+"(c0.nom) " +
                    "from StaticOpers c0, StaticNames c1 " +
                    "where c0.auto_nom = "+auto_nom+" " +
                    "and c1.oper = 'Заправка' " +
                    "and c0.name_nom = c1.nom " +
                    "and c1.type_oper = 1 ";
            id = "3.1";
            app.pushScreen(thisMethod, id);
            String[] dateArgs = null;
            // Both bounds must be non-empty before the range is added; with either missing, all
            // dates are included. The bounds are bound as arguments and compared with SQLite's
            // date(), which yields YYYY-MM-DD text, so start and finish have to use that form.
            if(!TextUtils.isEmpty(start) & !TextUtils.isEmpty(finish)) {
                query = query + "and date(c0.date) between ? and ? ";
                dateArgs = new String[]{start, finish};
            }
            id = "4";
            app.pushScreen(thisMethod, id);
            // Each case adds an exists/not-exists test on StaticDetails for the fuel-kind detail
            // of that operation; case 1 excludes operations that carry any of the three fuel
            // details.
            switch (type) {
                case 1:
                    query = query + "and not exists(" +
                            "select 1 from StaticDetails d " +
                            "where d.oper_nom = c0.nom " +
                            "and d.param_name in ('ДТ', 'Бензин', 'Газ')) ";
                    break;
                case 2:
                    id = "4.2";
                    app.pushScreen(thisMethod, id);
                    query = query + "and exists(" +
                            "select 1 from StaticDetails d " +
                            "where d.oper_nom = c0.nom " +
                            "and d.param_name = 'ДТ') ";
                    break;
                case 3:
                    id = "4.3";
                    app.pushScreen(thisMethod, id);
                    query = query + "and exists(" +
                            "select 1 from StaticDetails d " +
                            "where d.oper_nom = c0.nom " +
                            "and d.param_name = 'Бензин') ";
                    break;
                case 4:
                    id = "4.4";
                    app.pushScreen(thisMethod, id);
                    query = query + "and exists(" +
                            "select 1 from StaticDetails d " +
                            "where d.oper_nom = c0.nom " +
                            "and d.param_name = 'Газ') ";
                    break;
            }
            // dateArgs stays null when no range was added, which matches a query that has no
            // placeholders.
            c = db.rawQuery(query, dateArgs);
            id = "5";
            app.pushScreen(thisMethod, id);
            // An aggregate always returns exactly one row; when nothing matches, the value is SQL
            // NULL and Cursor.getInt reads it as 0, so 0 means "no such refuel".
            if (c.moveToFirst()) {
                nom = c.getInt(0);
            }
            id = "6";
            app.pushScreen(thisMethod, id);
            // closeCursor skips a cursor that is already closed, so the second call after the try
            // does nothing on the normal path.
            closeCursor(c);
            id = "7";
            app.pushScreen(thisMethod, id);
        }
        catch (Exception e) {
            // Logs the failure, then rethrows with the decoded header and the last step id, so the
            // message shows how far the method got.
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
        closeCursor(c);
        return nom;
    }

    /**
     * Order matters: app is set first because every pushScreen below uses it; strings must exist
     * before loadSettings, which decodes its error header; resources is set before the load so
     * later lookups and formatting can use it.
     */
    private void init(Context data, boolean load) {
        app = AutoStaticApp.getInstance();
        String thisMethod = logPrefix + "1";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + "14.14. =";
        String id = "1";
        try {
            app.pushScreen(thisMethod, id);
            this.context = data;
            id = "2";
            app.pushScreen(thisMethod, id);
            this.strings = new StringDecoder(this.context);
            id = "3";
            app.pushScreen(thisMethod, id);
            resources = this.context.getResources();
            refuelName = "Заправка";
            id = "4";
            app.pushScreen(thisMethod, id+"("+load+")");
            // Skipped when load is false, leaving settingsTable null.
            if (load) {
                this.settingsTable = loadSettings();
            }
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Appends one row to AllErrors stamped with the current time as dd.MM.yyyy HH:mm. The header
     * is bound as an argument and the body passes through AppUtils.escapeSql before being spliced
     * in; null or empty values are stored as "". sendErrorReport and sendInfoReport both route
     * through here.
     */
    private void logError(String header, String body) {
        String thisMethod = logPrefix + "20";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(132);
        String id = "";
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "4";
            app.pushScreen(thisMethod, id);
            if (TextUtils.isEmpty(header)) header = "";
            if (TextUtils.isEmpty(body)) body = "";
            id = "5";
            app.pushScreen(thisMethod, id);
            // The timestamp comes from AppUtils.formatCurrentDate, so the stored text depends on
            // the device clock at the moment of the call.
            db.execSQL("insert into AllErrors" +
                    " (dat, cod_error, text_error)" +
                    " values " +
                    "('"+ AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm")+"', ?, '"+ AppUtils.escapeSql(body)+"')",
                    new Object[]{header});
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Reads every StaticSetting row with left joins to StaticAuto and StaticValues on value_nom
     * and flattens it into cache entries. A name containing "Валюта" or "Расстояние" yields {name,
     * value_razdel, value_nom}; "Машина" yields {name, car name, value_nom}; a non-empty
     * setting_number and a non-empty setting_text each yield {name, value, ""}. The lookups stop
     * at the first entry with a matching name, so that order decides what they see.
     */
    private String[][] loadSettings() {
        String thisMethod = logPrefix + "10";
        app.pushStateDefault(thisMethod);
        
        String id = "";
        String[][] ext = new String[0][0];
        String s = "\n[" + this.strings.decodeEntry(106);
        Cursor cursor = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            id = "4.01";
            app.pushScreen(thisMethod, id);
            // Left outer joins keep settings whose value_nom matches no car or value; the joined
            // columns are then null and become "" through defaultIfEmpty.
            cursor = db.rawQuery("select s.name, a.name, v.value_razdel" +
                    ", s.value_nom" +
                    ", s.setting_text" +
                    ", s.setting_number" +
                    " from StaticSetting s " +
                    "left outer join StaticAuto a on s.value_nom = a.nom " +
                    "left outer join StaticValues v on s.value_nom = v.nom ", null);
            id = "4.02";
            app.pushScreen(thisMethod, id);
            // An empty StaticSetting gives a zero-length table, so every lookup finds nothing and
            // returns its default.
            if (cursor.moveToFirst()) {
                id = "4.1";
                app.pushScreen(thisMethod, id);
                // Three slots are reserved per database row, the most one row can fill. Unused
                // slots keep a null name; lookups compare with setting.equals(...), so such slots
                // never match.
                ext = new String[cursor.getCount() * 3][3];
                id = "4.1";
                int i = 0;
                do {
                    id = "4.2";
                    app.pushScreen(thisMethod, id);
                    String a = cursor.getString(0);
                    String auto_name = cursor.getString(1);
                    String v_razdel = cursor.getString(2);
                    String vn = cursor.getString(3);
                    String txt = cursor.getString(4);
                    String num = cursor.getString(5);
                    id = "4.3";
                    app.pushScreen(thisMethod, id);
                    // contains, not equals, so per-car names such as "Валюта2" or "Расстояние2"
                    // written by saveSettingNom land in this branch too.
                    if (a.contains("Валюта") || a.contains("Расстояние")) {
                        ext[i][0] = a;
                        ext[i][1] = AppUtils.defaultIfEmpty(v_razdel, "");
                        ext[i][2] = vn;
                        i += 1;
                    }

                    id = "4.4";
                    app.pushScreen(thisMethod, id);
                    // Example: a row ("Машина", value_nom 2) joined to a car named A yields
                    // {"Машина", "A", "2"}, and getSettingValue("Машина") then returns 2.
                    if ("Машина".equals(a)) {
                        ext[i][0] = a;
                        ext[i][1] = AppUtils.defaultIfEmpty(auto_name, "");
                        ext[i][2] = vn;
                        i += 1;
                    }
                    id = "4.5";
                    app.pushScreen(thisMethod, id);
                    // The save methods write '' into setting_number or setting_text when they set
                    // the other column, and this check skips those placeholders, so only set
                    // values become entries.
                    if (AppUtils.isNotNullOrEmpty(num)) {
                        ext[i][0] = a;
                        ext[i][1] = AppUtils.defaultIfEmpty(num, "");
                        ext[i][2] = "";
                        i += 1;
                    }
                    id = "4.6";
                    app.pushScreen(thisMethod, id);
                    if (AppUtils.isNotNullOrEmpty(txt)) {
                        ext[i][0] = a;
                        ext[i][1] = AppUtils.defaultIfEmpty(txt, "");
                        ext[i][2] = "";
                        i += 1;
                    }
                } while (cursor.moveToNext());
                id = "4.6";
            } else {
                ext = new String[0][0];
                id = "4.02";
            }
            id = "5";
            app.pushScreen(thisMethod, id);
            closeCursor(cursor);
            return ext;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(s + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Returns value_number from the first StaticOperSet row for operation nom and kind type, or 0
     * when there is none or the value is NULL. Both arguments are ints, so only numbers reach the
     * SQL text.
     */
    public int getOperSetNumber(int type, int nom) {
        String thisMethod = logPrefix + "22";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(222);
        String id = null;
        Cursor c = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            c = db.rawQuery("select a.value_number" +
                    " from StaticOperSet a" +
                    " where a.oper_nom = " + nom +
                    " and a.type_oper = " + type, null);
            int i = 0;
            id = "4";
            app.pushScreen(thisMethod, id);
            if (c.moveToFirst()) {
                i = c.getInt(0);
            }
            id = "5";
            app.pushScreen(thisMethod, id);
            closeCursor(c);
            return i;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * String.valueOf on a float can give exponent form such as "1.0E7"; that contains a letter, so
     * formatSum returns it unchanged. A plain value like 1234.5 comes back as "1 234.5".
     */
    public String formatFloat(float value) {
        String thisMethod = logPrefix + "6";
        app.pushStateDefault(thisMethod);
        return formatSum(String.valueOf(value));
    }

    /**
     * An int turns into plain digits with an optional leading minus sign.
     */
    public String formatInt(int value) {
        String thisMethod = logPrefix + "7";
        app.pushStateDefault(thisMethod);
        return formatSum(String.valueOf(value));
    }

    /**
     * Splits off everything from the first ',' or '.' as the fraction, groups the remaining digits
     * by threes with spaces, and appends the fraction again. Null or empty input gives "". Any
     * character other than digits, ',' and '.' makes it return the input untouched; that includes
     * a leading '-', so negative numbers are not grouped.
     */
    public String formatSum(String value) {
        String thisMethod = logPrefix + "5";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(171);
        String s = "1";
        try {
            app.pushScreen(thisMethod, s);
            if (!AppUtils.isNotNullOrEmpty(value)) {
                return "";
            }
            s = "1.1";
            app.pushScreen(thisMethod, s);
            // This guard also lets buildOperText pass names and other text through formatSum
            // unchanged.
            if (value.replaceAll("[\\d,.]", "").length() > 0) {
                return value;
            }
            String fract = "";
            s = "2";
            app.pushScreen(thisMethod, s);
            // The dot check runs after the comma check, so whichever separator occurs last in the
            // remaining text ends up defining the fraction. Example: "1234567.89" gives fract
            // ".89" and integer part "1234567".
            if (value.contains(",")) {
                s = "2.1";
                app.pushScreen(thisMethod, s);
                fract = value.substring(value.indexOf(","));
                s = "2.2";
                app.pushScreen(thisMethod, s);
                value = value.substring(0, value.indexOf(","));
            }
            if (value.contains(".")) {
                s = "2.3";
                app.pushScreen(thisMethod, s);
                fract = value.substring(value.indexOf("."));
                s = "2.4";
                app.pushScreen(thisMethod, s);
                value = value.substring(0, value.indexOf("."));
            }
            app.pushScreen(thisMethod, "3");
            s = "3";
            // digits are collected in reverse order with a space after every third one
            String result = "";
            int i = 1;
            do {
                // The i != length test stops a trailing space before the leading digit. Example:
                // "123456" adds a space only at i=3, giving "654 321", which reverses to "123
                // 456". For "1234567", spaces come at i=3 and i=6, giving "1 234 567".
                if (i % 3 == 0 & i != value.length()) {
                    s = "3.1";
                    app.pushScreen(thisMethod, s);
                    if ("-".equals(value.substring(value.length() - i - 1, value.length() - i))) {
                        s = "3.2";
                        app.pushScreen(thisMethod, s);
                        result = result + value.charAt(value.length() - i);
                    } else {
                        s = "3.3";
                        app.pushScreen(thisMethod, s);
                        result = result + value.charAt(value.length() - i) + " ";
                    }
                } else {
                    s = "3.4";
                    app.pushScreen(thisMethod, s);
                    result = result + value.charAt(value.length() - i);
                }
                i++;
            } while (i <= value.length());
            app.pushScreen(thisMethod, "4");
            s = "4";
            value = "";
            // Reverses the collected characters so digits and spaces return to reading order
            // before the fraction is appended.
            for (i = result.length() - 1; i >= 0; i--) {
                value = value + result.charAt(i);
            }
            return value + fract;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + s + "\n" + e.toString() + "]");
        }
    }

    /**
     * Returns value_razdel of the StaticValues row numbered nomZapisi, or "" when there is none.
     * With a non-empty razdel the row must also belong to the section of that name; without one,
     * the join only requires the row to belong to some section.
     */
    public String getRazdelValue(String razdel, int nomZapisi) {
        String thisMethod = logPrefix + "18";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(120);
        String id = "1";
        String razdelValue = "";
        String sql = null;
        String[] sqlArgs = null;
        Cursor cursor = null;
        try {
            app.pushScreen(thisMethod, id);
            id = "2";
            app.pushScreen(thisMethod, "2");
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            app.pushScreen(thisMethod, "2");
            id = "2.1";
            app.pushScreen(thisMethod, id);
            // Both SQL variants end with a space, which lets the nom condition be appended
            // directly below.
            if (AppUtils.isNotNullOrEmpty(razdel)) {
                sql = "select v.value_razdel" +
                        " from StaticValues v, StaticRazdels r" +
                        " where r.nom = v.razdel_nom" +
                        " and name_razdel = ? ";
                sqlArgs = new String[]{razdel};
            } else {
                sql = "select v.value_razdel" +
                        " from StaticValues v, StaticRazdels r " +
                        "where r.nom = v.razdel_nom ";
            }
            id = "2.2";
            app.pushScreen(thisMethod, id);
            cursor = db.rawQuery(sql + "and v.nom = " + nomZapisi, sqlArgs);
            id = "3";
            app.pushScreen(thisMethod, id);
            if (cursor.moveToFirst()) {
                id = "3.1";
                app.pushScreen(thisMethod, id);
                razdelValue = cursor.getString(0);
            } else {
                id = "3.2";
                app.pushScreen(thisMethod, id);
            }
            id = "4";
            app.pushScreen(thisMethod, id);
            closeCursor(cursor);
            return razdelValue;
        }
        catch (Exception e) {
            app.pushState("[err " + thisMethod + ": " + e.toString() + "]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Builds the display text for one detail of an operation. An empty razdel gives "". A positive
     * nomZapisi returns the stored value from getRazdelValue with no formatting. Otherwise the
     * text comes from formatValue, is digit-grouped, and gets a currency or hours/minutes suffix
     * depending on the section. Example: "Сумма", 0, null, 1500.0, null gives "1500.0", then "1
     * 500.0", then " " plus the currency text.
     */
    public String buildOperText(String razdel, int nomZapisi, String name, Double summaDet, String valuta, String time) {
        String thisMethod = logPrefix + "33";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(264);
        String id = "";
        String txt = "";
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            // getSettingText adds the current car number to these two names, so the units follow
            // the car chosen in the "Машина" setting.
            String probeg_name = " " + getSettingText("Расстояние");
            String default_name = " " + getSettingText("Валюта");
            int moto = getSettingNumber("enabled_moto");
            String moto_title = resources.getString(R.string.moto_title);

            id = "2";
            app.pushScreen(thisMethod, id);
            if (!AppUtils.isNotNullOrEmpty(razdel)) {
                return txt;
            }
            if (nomZapisi > 0) {
                return getRazdelValue(razdel, nomZapisi);
            }
            id = "3";
            app.pushScreen(thisMethod, id);
            txt = formatValue(name, summaDet, valuta);
            id = "4";
            app.pushScreen(thisMethod, id);
            // The moto section always shows the raw amount; this produces "null" when summaDet is
            // null.
            if (moto_title.equals(razdel)) {
                txt = String.valueOf(summaDet);
            }

            id = "5";
            app.pushScreen(thisMethod, id);
            // String.valueOf never returns an empty string, so the last clause holds for every
            // section except the moto one. formatSum therefore runs for all other sections, and it
            // leaves names and dates that contain letters unchanged.
            if ("Сумма".equals(razdel) ||
                    "Цена за литр".equals(razdel) ||
                    "Литры".equals(razdel) ||
                    "Баллы".equals(razdel) ||
                    "Работа".equals(razdel) ||
                    AppUtils.isNotNullOrEmpty(String.valueOf(summaDet)) && !moto_title.equals(razdel)) {
                txt = formatSum(txt);
            }

            id = "6";
            app.pushScreen(thisMethod, id);
            // "Литры" is grouped above but gets no currency suffix; only these four sections do.
            if ("Сумма".equals(razdel) ||
                    "Цена за литр".equals(razdel) ||
                    "Баллы".equals(razdel) ||
                    "Работа".equals(razdel)) {
                txt = txt + default_name;
            }
            id = "7";
            app.pushScreen(thisMethod, id);
            // The hours label, time and minutes label are appended only when the "enabled_moto"
            // setting is above 0.
            if (moto_title.equals(razdel) && moto > 0) {
                txt = txt + " " + resources.getString(R.string.moto_h) + " " + time + " " + resources.getString(R.string.moto_m);
            }
            return txt;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Returns name when set, else the stored date (valuta = value_date) in dd.MM.yyyy form, else the amount as text, else "".
     */
    public String formatValue(String name, Double summaDet, String valuta) {
        String thisMethod = logPrefix + "8";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(105);
        String id = "1";
        try {
            app.pushScreen(thisMethod, id);
            if (AppUtils.isNotNullOrEmpty(name)) {
                return name;
            }
            id = "2";
            app.pushScreen(thisMethod, "2");
            // A non-empty valuta wins over the amount, so summaDet is used only when both name and
            // valuta are empty.
            if (AppUtils.isNotNullOrEmpty(valuta)) {
                return AppUtils.formatDateDotted(valuta);
            } else {
                app.pushScreen(thisMethod, "2");
                id = "2";
                if (summaDet != null) {
                    return String.valueOf(summaDet);
                }
            }
            return "";
        }
        catch (Exception e) {
            app.pushState("[err " + thisMethod + ": " + e.toString() + "]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Builds the refuel statistics text for one car and fills the static totals. It lists matching
     * refuels by mileage and reads each one's fuel kind, sum, litres and points from
     * StaticDetails. These are folded into up to four per-kind rows that track distance from
     * mileage differences. Each row then becomes a text block, and the blocks are joined in the
     * order 'Бензин', 'Газ', 'ДТ', no kind. full adds sum and points, capa adds cost per distance
     * unit, and all decides whether the picked refuel's money counts once distance exists.
     */
    public String buildStatsReport(String start, String finish, int nomer_auto, String value,
                                   String value_probeg, boolean all,
                                   boolean full, boolean capa, String opers){

        String logp = logPrefix + "17";
        app.pushStateDefault(logp);
        
        String title = "\n[" + strings.decodeEntry(119);
        String a = "1";
        String ret = "";
        try {
            app.pushScreen(logp, a);
            a = "1.1";
            // isLandscapeMode reflects the "data_horizontal" setting, so the report is laid out as
            // "; "-separated items or one item per line.
            String raz = isLandscapeMode() ? "; " : "\n";
            a = "2";
            app.pushScreen(logp, a);
            // Reset before any query so a failed or empty report never leaves totals from an
            // earlier call.
            totalSum = 0.0;
            totalBalls = 0.0;
            a = "3";
            app.pushScreen(logp, a);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            a = "4";
            app.pushScreen(logp, a);
            // One refuel per kind, chosen by findOperNom, gets special handling in the
            // accumulation below; these noms are compared with each listed operation.
            int nnull196 = findOperNom(start, finish, nomer_auto, 1);
            a = "4.1";
            app.pushScreen(logp, a);
            int nbenz196 = findOperNom(start, finish, nomer_auto, 3);
            a = "4.2";
            app.pushScreen(logp, a);
            int ngas = findOperNom(start, finish, nomer_auto, 4);
            a = "4.3";
            app.pushScreen(logp, a);
            int ndt = findOperNom(start, finish, nomer_auto, 2);
            a = "5";
            app.pushScreen(logp, a);
            String query = "select o.nom, o.kilometrazh "+
                    "from StaticOpers o, StaticNames n "+
                    "where o.auto_nom = "+nomer_auto+" " +
                    "and n.oper = '"+refuelName+"' "+
                    "and o.name_nom = n.nom " +
                    "and n.type_oper = 1 ";
            a = "6.1";
            app.pushScreen(logp, a);
            String[] dateArgs = null;
            if(!TextUtils.isEmpty(start) & !TextUtils.isEmpty(finish)) {
                query = query + "and date(o.date) between ? and ? ";
                dateArgs = new String[]{start, finish};
            }
            a = "6.2";
            app.pushScreen(logp, a);
            // opers is spliced straight into an IN list of StaticDetails.value_nom, so callers
            // must pass a comma-separated list of numbers; only refuels with at least one such
            // detail are kept.
            if (AppUtils.isNotNullOrEmpty(opers)) {
                query = query + "and exists(" +
                        "select 1 from StaticDetails d0 " +
                        "where d0.oper_nom = o.nom " +
                        "and d0.value_nom in ("+opers+")) ";
            }
            a = "6.3";
            app.pushScreen(logp, a);
            // Mileage order is required: distance is summed as the difference between each refuel
            // and the previous one of the same kind.
            query = query + "order by o.kilometrazh";
            Cursor rs = null;
            Cursor rs0 = null;
            closeCursor(rs);
            rs = db.rawQuery(query, dateArgs);
            a = "7";
            app.pushScreen(logp, a);
            if (rs.moveToFirst()) {
                a = "7.0";
                app.pushScreen(logp, a);
                // per fuel type: 0 type, 1 sum, 2 litres, 3 last mileage, 4 distance, 5 points
                double[][] godovoy = new double[4][6];
                for (int i = 0; i < 4; i++) {
                    for (int g = 0; g < 6; g++) {
                        godovoy[i][g] = 0.0;
                    }
                }
                do {
                    int nom_param = rs.getInt(0);
                    double propusk = rs.getDouble(1);
                    a = "7.1";
                    app.pushScreen(logp, a);
                    // The CASE gives 1 to the 'Сумма', 'Литры' and 'Баллы' details and 2, 3 or 4
                    // to the fuel-kind details, so max(type) is the operation's fuel kind when it
                    // has one and 1 otherwise. The other three sums each pick up only their own
                    // detail.
                    query = "select max(t.type), " +
                            "sum(t.summa), " +
                            "sum(t.litr), sum(t.balli) " +
                            "from (select "+
                            " case when d.param_name = 'ДТ' then 2"+
                            " when d.param_name = 'Бензин' then 3"+
                            " when d.param_name = 'Газ' then 4"+
                            " else 1 end type," +
                            " case when d.param_name = 'Сумма' then d.value_number"+
                            " else 0 end summa," +
                            " case when d.param_name = 'Литры' then d.value_number"+
                            " else 0 end litr," +
                            " case when d.param_name = 'Баллы' then d.value_number"+
                            " else 0 end balli " +
                            "from StaticDetails d " +
                            "where d.oper_nom = "+rs.getInt(0)+" " +
                            "and d.param_name " +
                            "in ('ДТ', 'Бензин', 'Газ', 'Сумма', 'Баллы', 'Литры')) t";
                    closeCursor(rs0);
                    rs0 = db.rawQuery(query, null);
                    a = "7.2";
                    app.pushScreen(logp, a);
                    if (rs0.moveToFirst()) {
                        do {
                            double type_param = rs0.getDouble(0);
                            a = "7.3";
                            app.pushScreen(logp, a);
                            int j = -1;
                            int i;
                            // Finds either the row already holding this kind or, failing that, the
                            // first free row recorded in j; when the loop ends without a match, i
                            // is 4 and the free row is claimed.
                            for (i = 0; i < 4; i++) {
                                a = "7.3.1";
                                app.pushScreen(logp, a);
                                if (godovoy[i][0] == 0.0 & j < 0) j = i;
                                a = "7.3.2";
                                app.pushScreen(logp, a);
                                if (godovoy[i][0] == type_param) break;
                            }
                            a = "7.3.3";
                            app.pushScreen(logp, a);
                            if (i >= 4) {
                                godovoy[j][0] = type_param;
                            } else {
                                j = i;
                            }
                            a = "7.4";
                            app.pushScreen(logp, a);
                            // Column 3 holds the last mileage seen for this kind. Example:
                            // 'Бензин' refuels at 1000, 1400 and 1900 set distance to 0, then 400,
                            // then 900. A mileage of 0 counts as "no previous refuel".
                            if (godovoy[j][3] > 0.0) {
                                a = "7.4.1";
                                app.pushScreen(logp, a);
                                godovoy[j][4] = godovoy[j][4] + Math.abs(propusk - godovoy[j][3]);
                            } else {
                                a = "7.4.2";
                                app.pushScreen(logp, a);
                                godovoy[j][4] = 0.0;
                            }
                            a = "7.4.3";
                            app.pushScreen(logp, a);
                            godovoy[j][3] = propusk;
                            a = "7.5";
                            app.pushScreen(logp, a);
                            // All refuels except the one findOperNom picked add their sum, litres
                            // and points in full.
                            if (((int)godovoy[j][0] == 1 && nnull196 != nom_param) |
                                    ((int)godovoy[j][0] == 3 && nbenz196 != nom_param) |
                                    ((int)godovoy[j][0] == 4 && ngas != nom_param) |
                                    ((int)godovoy[j][0] == 2 && ndt != nom_param)) {
                                godovoy[j][1] = godovoy[j][1] + rs0.getDouble(1);
                                godovoy[j][2] = godovoy[j][2] + rs0.getDouble(2);
                                godovoy[j][5] = godovoy[j][5] + rs0.getDouble(3);
                            } else {
                                a = "7.6";
                                app.pushScreen(logp, a);
                                // For the picked refuel: while distance is still 0 it adds sum and
                                // points, and adds litres only when "Новая формула" is 0. Once
                                // distance exists, its litres are never added, and its sum and
                                // points only when all is true.
                                if (godovoy[j][4] == 0.0) {
                                    godovoy[j][1] = godovoy[j][1] + rs0.getDouble(1);
                                    if (getSettingNumber("Новая формула") == 0)
                                        godovoy[j][2] = godovoy[j][2] + rs0.getDouble(2);
                                    godovoy[j][5] = godovoy[j][5] + rs0.getDouble(3);
                                } else {
                                    a = "7.7";
                                    app.pushScreen(logp, a);
                                    if (all) {
                                        godovoy[j][1] = godovoy[j][1] + rs0.getDouble(1);
                                        godovoy[j][5] = godovoy[j][5] + rs0.getDouble(3);
                                    }
                                }
                            }
                        } while (rs0.moveToNext());
                    }
                } while (rs.moveToNext());
                a = "8";
                app.pushScreen(logp, a);
                double sum = 0.0;
                double balls = 0.0;
                String gaz = "";
                String zBenz = "";
                String zNull = "";
                String zDT = "";
                // Totals add every row's sum but only positive points; each pass rebuilds ret as
                // the text block for that row.
                for (int i = 0; i < 4; i++) {
                    a = "8.1";
                    app.pushScreen(logp, a);
                    sum += godovoy[i][1];
                    if (godovoy[i][5] > 0.0) balls += godovoy[i][5];
                    a = "8.2";
                    app.pushScreen(logp, a);
                    ret = "";
                    if (full) {
                        // String.format("%.2f") uses the default locale and may print a comma as
                        // the decimal mark; formatSum splits the fraction on either ',' or '.', so
                        // grouping works both ways.
                        if (godovoy[i][1] > 0.0)
                            ret = ret + resources.getString(R.string.summa) + " " +
                                    formatSum(String.format("%.2f", godovoy[i][1])) + value + raz;
                        if (godovoy[i][5] > 0.0)
                            ret = ret + resources.getString(R.string.balli) + " " +
                                    formatSum(String.format("%.2f", godovoy[i][5])) + value + raz;
                    }
                    a = "8.3";
                    app.pushScreen(logp, a);
                    if (godovoy[i][2] > 0.0)
                        ret = ret + resources.getString(R.string.litri) + " " +
                                formatSum(String.format("%.2f", godovoy[i][2])) + "; ";
                    a = "8.4";
                    app.pushScreen(logp, a);
                    // Consumption is litres per 100 distance units. Example: 60 litres over 900
                    // gives 60*100/900 = 6.67.
                    if (godovoy[i][4] > 0.0) {
                        ret = ret + raz + resources.getString(R.string.rasstoyan) +
                                " " + formatSum(String.format("%.2f", godovoy[i][4])) +
                                value_probeg + raz + resources.getString(R.string.rashod) + " " +
                                formatSum(String.format("%.2f", (godovoy[i][2] * 100.0) / godovoy[i][4])) +
                                " л/100"+value_probeg;
                    }
                    a = "8.5";
                    app.pushScreen(logp, a);
                    // Cost per distance unit needs both a distance and a sum. Example: a sum of
                    // 4500 over 900 gives 5.00.
                    if (capa && godovoy[i][4] > 0.0 && godovoy[i][1] > 0.0) {
                        ret = ret + raz + resources.getString(R.string.ZatrAll) + " " +
                                formatSum(String.format("%.2f", godovoy[i][1] / godovoy[i][4])) +
                                " "+value+"/1"+value_probeg;
                    }
                    a = "8.6";
                    app.pushScreen(logp, a);
                    // Each row's block goes into the variable for its kind with the matching type
                    // label; a row still marked 0 matches no case and is dropped.
                    switch ((int) godovoy[i][0]) {
                        case 1:
                            zNull = AppUtils.ifNotEmpty(ret, resources.getString(R.string.Type_ToplNull) + " " + ret);
                            break;
                        case 2:
                            zDT = AppUtils.ifNotEmpty(ret, resources.getString(R.string.Type_ToplDT) + " " + ret);
                            break;
                        case 3:
                            zBenz = AppUtils.ifNotEmpty(ret, resources.getString(R.string.Type_ToplBenz) + " " + ret);
                            break;
                        case 4:
                            gaz = AppUtils.ifNotEmpty(ret, resources.getString(R.string.Type_ToplGaz) + " " + ret);
                            break;
                    }
                    a = "8.7";
                    app.pushScreen(logp, a);
                }

                ret = "";
                a = "8.8";
                app.pushScreen(logp, a);
                // Blocks are separated by a blank line, and the separator is added only once
                // something is already in ret, so the result never starts with one.
                if (!TextUtils.isEmpty(zBenz)) {
                    ret = ret + zBenz;
                }
                if (!TextUtils.isEmpty(gaz)) {
                    if (!TextUtils.isEmpty(ret)) ret = ret + "\n\n";
                    ret = ret + gaz;
                }
                a = "8.9";
                app.pushScreen(logp, a);
                if (!TextUtils.isEmpty(zDT)) {
                    if (!TextUtils.isEmpty(ret)) ret = ret + "\n\n";
                    ret = ret + zDT;
                }
                a = "8.10";
                app.pushScreen(logp, a);
                if (!TextUtils.isEmpty(zNull)) {
                    if (!TextUtils.isEmpty(ret)) ret = ret + "\n\n";
                    ret = ret + zNull;
                }
                totalSum = sum;
                totalBalls = balls;
            }
            // When no refuel matched, ret is still "" and the totals stay 0.
            a = "20";
            app.pushScreen(logp, a);
            closeCursor(rs);
            closeCursor(rs0);
            return ret;
        }
        catch (Exception e) {
            app.pushState("[err "+logp+": "+e.toString()+"]", false);
            throw new RuntimeException(title + a + "\n" + e.toString() + "]");
        }
    }

    /**
     * Returns a date pattern chosen by the "ФорматД" setting: 0 "dd_MM_yyyy", 1 "yyyy-MM-dd", 2
     * "ddMMyyyy", 3 "yyyyMMdd", with "_HHmm" added when fb is true. Example: setting 1 and fb true
     * give "yyyy-MM-dd_HHmm". Any other setting value returns "dd_MM_yyyy_HHmm" whatever fb is.
     */
    public String getDateFormat(boolean fb) {
        String thisMethod = logPrefix + "29";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(233);
        String errr = null;
        String d = "";
        try {
            errr = "1";
            app.pushScreen(thisMethod, errr);
            if (fb) {
                d = "_HHmm";
            }

            int formatD = getSettingNumber("ФорматД");
            errr = "2";
            app.pushScreen(thisMethod, errr);
            switch (formatD) {
                case 0:
                    return "dd_MM_yyyy" + d;
                case 1:
                    return "yyyy-MM-dd" + d;
                case 2:
                    return "ddMMyyyy" + d;
                case 3:
                    return "yyyyMMdd" + d;
            }
            return "dd_MM_yyyy_HHmm";
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + errr + "\n" + e.toString() + "]");
        }
    }

    /**
     * Hands the work to SyncScheduler in mode 3, which reschedules all reminders and backups.
     */
    public void rescheduleAll() {
        String thisMethod = logPrefix + "21";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(151);
        String next = null;
        try {
            next = "1";
            app.pushScreen(thisMethod, next);
            // A new scheduler is built on this instance's context on each call; nothing is kept
            // between calls.
            SyncScheduler schedule = new SyncScheduler(this.context);
            next = "2";
            app.pushScreen(thisMethod, next);
            schedule.startSettingsService(3);

        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + next + "\n" + e.toString() + "]");
        }
    }

    /**
     * Creates or updates the StaticOperSet row for operation nom_oper and kind type, storing nom
     * as value_number and txt as value_text. An existing row is found only if its value_number is
     * not NULL. For kind 3, an empty txt or a zero nom deletes that existing row instead of
     * updating it; when no row exists, the insert runs with whatever was passed.
     */
    public void saveOperSet(int type, int nom_oper, int nom, String txt) {
        String thisMethod = logPrefix + "24";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(49);
        String id = null;
        Cursor cursor = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            // The next free nom is computed before the existence check and is used only by the
            // insert branch.
            int nomber = getNextNom("StaticOperSet");
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            boolean noinsert = true;
            String sql = "select a.nom" +
                    " from StaticOperSet a" +
                    " where a.oper_nom = " + nom_oper +
                    " and a.type_oper = " + type +
                    " and a.value_number is not null";
            cursor = db.rawQuery(sql, null);
            id = "4";
            app.pushScreen(thisMethod, id);
            if (cursor.moveToFirst()) {
                noinsert = false;
                int setNom = cursor.getInt(0);
                id = "5";
                app.pushScreen(thisMethod, id);
                // nom is an int and txt passes through escapeSql, so the statement is built as
                // text rather than bound.
                sql = "update StaticOperSet set value_number = " + nom +
                        ", value_text = '" + AppUtils.escapeSql(txt) +
                        "' where nom = " + setNom;
                id = "5.1";
                app.pushScreen(thisMethod, id);
                if (type == 3 && (!AppUtils.isNotNullOrEmpty(txt) || nom == 0)) {
                    sql = "delete from StaticOperSet where nom = " + setNom;
                }
            }
            if (noinsert) {
                id = "6";
                app.pushScreen(thisMethod, id);
                sql = "insert into StaticOperSet" +
                        " (nom, oper_nom, type_oper, value_text, value_number)" +
                        " values" +
                        " (" + nomber + ", " + nom_oper + ", " + type + ", '" + AppUtils.escapeSql(txt) + "', " + nom + ")";
            }
            id = "7";
            app.pushScreen(thisMethod, id);
            db.execSQL(sql);
            id = "8";
            app.pushScreen(thisMethod, id);
            closeCursor(cursor);
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Null-safe and idempotent, which lets methods call it on cursors that may never have been
     * opened or were already closed.
     */
    void closeCursor(Cursor c) {
        if (c != null) {
            if (!c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * error 0 picks the error colours; any other value keeps the ok colours. The message text view
     * is looked up by the Material snackbar_text id so its colour can be set.
     */
    public void showSnackbar(View view, String message, int error) {
        int backColor = ContextCompat.getColor(context, R.color.snackbar_ok_bgcolor);
        int textColor = ContextCompat.getColor(context, R.color.snackbar_ok_text_color);
        if (error == 0) {
            backColor = ContextCompat.getColor(context, R.color.snackbar_error_bgcolor);
            textColor = ContextCompat.getColor(context, R.color.snackbar_error_txt_color);
        }
        Snackbar snack = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        View snackBarView = snack.getView();
        snackBarView.setBackgroundColor(backColor);
        TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
        tv.setTextColor(textColor);
        snack.show();
    }


    /**
     * Rebuilds the oper_additional_block inside addBlock with one inflated input per StaticOperSet
     * row of kind 2 for the refuel zapravkaNom, sorted by value_text. Each row's value_text
     * becomes the hint and its value_number chooses the input kind. The visible count then decides
     * whether the card (when isAdditionalBlock) or only the inner block is shown.
     */
    public void showAdditionalOpers(CardView addBlock, int zapravkaNom, String titleFragment,
                              Boolean isAdditionalBlock){
        String thisMethod = logPrefix + "28";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(228);
        String id = "";
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            int visible = 0;
            LinearLayout block = addBlock.findViewById(R.id.oper_additional_block);
            // With no inner block nothing is queried and visible stays 0, so a card shown as an
            // additional block is then hidden.
            if (block != null) {
            
            id = "2";
            app.pushScreen(thisMethod, id);
            // Clearing first keeps repeated calls from piling up copies of the same inputs.
            block.removeAllViews();

            id = "3";
            app.pushScreen(thisMethod, id);

            id = "4";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "5";
            app.pushScreen(thisMethod, id);
            Cursor cursor = db.query("StaticOperSet",
                    new String[]{"value_text", "value_number"},
                    "type_oper = ? and oper_nom = ? ",
                    new String[]{String.valueOf(2),
                            String.valueOf(zapravkaNom)},
                    null, null, "value_text");

            id = "6";
            app.pushScreen(thisMethod, id);
            if (cursor.moveToFirst()) {
                id = "7";
                app.pushScreen(thisMethod, id);
                // context must be an Activity here; the cast throws otherwise and the method
                // rethrows.
                LayoutInflater ltf = ((Activity) context).getLayoutInflater();
                id = "8";
                app.pushScreen(thisMethod, id);
                id = "8";
                do {
                    id = "9";
                    app.pushScreen(thisMethod, id);
                    String value_txt = cursor.getString(0);
                    int value_type = cursor.getInt(1);
                    String type = "";
                    visible += 1;
                    id = "10";
                    app.pushScreen(thisMethod, id);
                    View additionalOper = ltf.inflate(R.layout.setting_add_dop_oper, block, false);
                    EditText denga = (EditText) additionalOper.findViewById(R.id.oper_edit_additional);
                    TextInputLayout additionalInput = (TextInputLayout) additionalOper.findViewById(R.id.oper_input_additional);
                    id = "11";
                    app.pushScreen(thisMethod, id);
                    additionalInput.setHint(value_txt);
                    id = "12";
                    app.pushScreen(thisMethod, id);
                    // 0 is multi-line text with sentence caps, 1 numeric, 2 a date field that
                    // cannot gain focus by touch so it cannot be typed into. Any other value
                    // leaves the default input type and an empty tag.
                    switch (value_type) {
                        case 0:
                            type = resources.getString(R.string.is_type_str);
                            denga.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                            break;
                        case 1:
                            type = resources.getString(R.string.is_type_num);
                            denga.setInputType(InputType.TYPE_CLASS_NUMBER);
                            break;
                        case 2:
                            type = resources.getString(R.string.is_type_date);
                            denga.setInputType(InputType.TYPE_CLASS_TEXT);
                            denga.setFocusableInTouchMode(false);
                            break;
                    }
                    id = "13";
                    app.pushScreen(thisMethod, id);
                    // The tag carries the localized kind label so code reading these fields can
                    // tell which kind each one is.
                    denga.setTag(type);
                    id = "14";
                    app.pushScreen(thisMethod, id);
                    block.addView(additionalOper);
                    id = "14";
                } while (cursor.moveToNext());
            }
            id = "15";
            app.pushScreen(thisMethod, id);
            closeCursor(cursor);
            }
            id = "16";
            app.pushScreen(thisMethod, id);
            if (isAdditionalBlock) {
                TextView t = addBlock.findViewById(R.id.card_oper_additional_text);
                String add_title = resources.getString(R.string.add_oper_additional);
                String not_add_title = resources.getString(R.string.add_oper_additional_for);
                // With a non-empty titleFragment the title is add_oper_additional_for formatted
                // with it; otherwise add_oper_additional.
                t.setText(AppUtils.isNotNullOrEmpty(titleFragment)? String.format(not_add_title, titleFragment) : add_title);
                id = "17";
                app.pushScreen(thisMethod, id);
                if (visible == 0) {
                    addBlock.setVisibility(View.GONE);
                } else {
                    addBlock.setVisibility(View.VISIBLE);
                }
            } else {
                id = "18";
                if (block != null) {
                    if (visible == 0) {
                        block.setVisibility(View.GONE);
                    } else {
                        block.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        catch (Exception c) {
            app.pushState("[err "+thisMethod+": "+c.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + c.toString() + "]");
        }
    }


    /**
     * Stores values as setting_text for name, updating when a row exists and inserting otherwise,
     * then reloads the cache. The count uses setting_number, and count skips NULLs; rows written
     * by these save methods hold '' there, which is counted.
     */
    public void saveSetting(String name, String values) {
        String thisMethod = logPrefix + "15";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(170);
        String id = null;
        Cursor cursor = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            String sql = "select count(s.setting_number) from StaticSetting s where name = ?";
            boolean update = false;
            cursor = db.rawQuery(sql, new String[]{name});
            id = "3.1";
            app.pushScreen(thisMethod, id);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    id = "3.2";
                    app.pushScreen(thisMethod, id);
                    update = true;
                } else {
                    id = "3.3";
                    app.pushScreen(thisMethod, id);
                }
            } else {
                id = "3.4";
                app.pushScreen(thisMethod, id);
            }
            id = "4";
            app.pushScreen(thisMethod, id);
            if (update) {
                sql = "update StaticSetting set setting_text = '" + AppUtils.escapeSql(values) + "' where name = ?";
                id = "4.1";
                app.pushScreen(thisMethod, id);
            } else {
                // '' is written into the unused columns, and loadSettings skips it, so this row
                // makes only a text entry in the cache.
                sql = "insert into StaticSetting" +
                        " (name, setting_text, setting_number, value_nom)" +
                        " values" +
                        " (?, '" + AppUtils.escapeSql(values) + "', '', '')";
                id = "4.2";
                app.pushScreen(thisMethod, id);
            }
            db.execSQL(sql, new Object[]{name});
            id = "5";
            app.pushScreen(thisMethod, id);
            closeCursor(cursor);
            id = "6";
            app.pushScreen(thisMethod, id);
            // Without this reload, getSettingText would keep returning the old value.
            reloadSettings();
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Stores a local error record: debug info from buildDebugInfo, the caller's version and OS
     * text around the vers_dbg label, then the stack label and AppUtils.stackTraceToString of e.
     */
    public void sendErrorReport(String strVers, String strOsInfo, Exception e) {
        String thisMethod = logPrefix + "4";
        app.pushStateDefault(thisMethod);
        String strV = resources.getString(R.string.vers_dbg);
        String strS = resources.getString(R.string.stack);
        logError(resources.getString(R.string.save_err), buildDebugInfo() + "\n" + strVers + strV + strOsInfo + "\n\n" + strS + "\n" + AppUtils.stackTraceToString(e));
    }

    /**
     * Matches by fully qualified class name against the services ActivityManager reports; it
     * returns false when the manager is unavailable.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the requested permissions on Marshmallow and later; earlier versions or an empty
     * array return true without checking. Only keys listed in the perm_list array are checked, and
     * perm_text_list is read with the same index. Index 0 is treated as battery-optimisation
     * exemption. With onlyCheck false and anything missing, it opens ActivityDialogs listing them.
     * The return value is true only when every checked entry is granted.
     */
    public boolean checkPermissions(String[] permissions, boolean onlyCheck) {
        String thisMethod = logPrefix + "31";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(40);
        String a = "";
        boolean ret = true;
        try {
            a = "1";
            app.pushScreen(thisMethod, a);
            if(AppUtils.isMarshmallowOrLater() && permissions.length > 0) {
                a = "2";
                app.pushScreen(thisMethod, a);
                String[] perms_manifest = resources.getStringArray(R.array.perm_list);
                String[] perms_text = resources.getStringArray(R.array.perm_text_list);

                //Проверка запрещенных пермишенов
                String mess = "";
                int grantedResult;
                boolean gran, battery = false;
                List<String> ungran = new ArrayList<String>();
                a = "3";
                app.pushScreen(thisMethod, a);
                ret = true;
                for (int x = 0; x < perms_manifest.length; x++) {
                    a = "4";
                    app.pushScreen(thisMethod, a);
                    for (String key : permissions) {
                        if (perms_manifest[x].equals(key)) {
                            a = "5";
                            app.pushScreen(thisMethod, a);
                            // Entry 0 of perm_list is tested with
                            // PowerManager.isIgnoringBatteryOptimizations, not
                            // checkSelfPermission; battery is set whenever it was requested,
                            // granted or not.
                            if (x == 0) {
                                a = "5.1";
                                app.pushScreen(thisMethod, a);
                                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                a = "5.2";
                                app.pushScreen(thisMethod, a);
                                gran = pm.isIgnoringBatteryOptimizations(context.getPackageName());
                                battery = true;
                                a = "5.2";
                            } else {
                                grantedResult = ContextCompat.checkSelfPermission(context, key);
                                gran = grantedResult == PackageManager.PERMISSION_GRANTED;
                                a = "5";
                            }
                            ret &= gran;
                            a = "6";
                            app.pushScreen(thisMethod, a);
                            if (!gran) {
                                ungran.add(key);
                                // Descriptions are joined with "<br/><br/>", so the dialog
                                // receives HTML-style line breaks.
                                mess += perms_text[x] + "<br/><br/>";
                            }
                        }
                    }
                }
                a = "6.1";
                app.pushScreen(thisMethod, a);
                if (onlyCheck) {
                    return ret;
                }
                a = "7";
                app.pushScreen(thisMethod, a);
                int s = ungran.size();
                if (s > 0) {
                    a = "8";
                    app.pushScreen(thisMethod, a);
                    String strCOUNT = this.strings.decodeEntry(42);
                    String strKEY = this.strings.decodeEntry(43);
                    String strMESS = this.strings.decodeEntry(57);
                    String strBAT = this.strings.decodeEntry(68);
                    String strT = this.strings.decodeEntry(270);
                    a = "9";
                    app.pushScreen(thisMethod, a);
                    Intent in = new Intent(context, ActivityDialogs.class);
                    // Extra keys come from decoded strings; each missing permission is stored
                    // under the key prefix plus its index 0..s-1, and the count tells the dialog
                    // how many to read.
                    in.putExtra(strT, 221);
                    in.putExtra(strCOUNT, s);
                    in.putExtra(strMESS, mess);
                    in.putExtra(strBAT, (battery ? 1 : 0));

                    a = "10";
                    app.pushScreen(thisMethod, a);
                    for (int i = 0; i < s; i++) {
                        in.putExtra(strKEY + i, ungran.get(i));
                    }
                    a = "11";
                    app.pushScreen(thisMethod, a);
                    context.startActivity(in);
                }
            }
            return ret;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + a + "\n" + e.toString() + "]");
        }
    }

    /**
     * Returns the next free nom: max(nom)+1, or 1 for an empty table.
     */
    public int getNextNom(String table) {
        String thisMethod = logPrefix + "19";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(156);
        String id = null;
        Cursor c = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            // table is spliced into the SQL, so callers pass a fixed table name. The count check
            // comes first so an empty table yields 1 without reading max. Example: noms 1, 2 and 5
            // give 6.
            c = db.rawQuery("select count(a.nom) from " + table + " a", null);
            int count = 1;
            id = "4";
            app.pushScreen(thisMethod, id);
            if (c.moveToFirst() && c.getInt(0) > 0) {
                id = "5";
                app.pushScreen(thisMethod, id);
                String sql = "select max(a.nom) from " + table + " a";
                closeCursor(c);
                c = db.rawQuery(sql, null);
                id = "6";
                app.pushScreen(thisMethod, id);
                if (c.moveToFirst()) {
                    id = "7";
                    app.pushScreen(thisMethod, id);
                    count = count + c.getInt(0);
                }
            }
            closeCursor(c);
            id = "8";
            app.pushScreen(thisMethod, id);
            return count;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Returns the nom of the StaticRazdels section named razdel, creating it with max(nom)+1 (or 1
     * in an empty table) when absent. When insertValue is non-empty it also adds a StaticValues
     * row with the next nom, that section and prioritet 100, whether or not the section existed.
     * Example: sections 1 to 4 and a new name give section 5.
     */
    public int getOrInsertRazdel(String razdel, String insertValue) {
        String thisMethod = logPrefix + "27";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(181);
        String id = null;
        Cursor crazd = null;
        Cursor cvalue = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            int current_razdel = 0;
            int current_name = 0;
            id = "2";
            app.pushScreen(thisMethod, id);
            id = "3";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "4";
            app.pushScreen(thisMethod, id);
            crazd = db.rawQuery("select count(a.nom)" +
                    " from StaticRazdels a" +
                    " where a.name_razdel = ?", new String[]{razdel});
            if (crazd.moveToFirst() && crazd.getInt(0) > 0) {
                closeCursor(crazd);
                // With duplicate names the highest nom is used.
                crazd = db.rawQuery("select max(a.nom)" +
                        " from StaticRazdels a" +
                        " where a.name_razdel = ?", new String[]{razdel});
                if (crazd.moveToFirst())
                    current_razdel = crazd.getInt(0);
            }
            id = "5";
            app.pushScreen(thisMethod, id);
            if (current_razdel == 0) {
                closeCursor(crazd);
                crazd = db.rawQuery("select count(a.nom) from StaticRazdels a", null);
                if (crazd.moveToFirst()) {
                    if (crazd.getInt(0) > 0) {
                        closeCursor(crazd);
                        crazd = db.rawQuery("select max(a.nom) from StaticRazdels a", null);
                        if (crazd.moveToFirst()) {
                            current_razdel = 1 + crazd.getInt(0);
                        }
                    } else {
                        current_razdel = 1;
                    }
                }
                // The name is bound as an argument, while the computed nom is spliced in as a
                // number.
                db.execSQL("insert into StaticRazdels" +
                        " (nom, name_razdel)" +
                        " values" +
                        " (" + current_razdel + ", ?)", new Object[]{razdel});
            }
            id = "6";
            app.pushScreen(thisMethod, id);
            // getRazdelNom passes "", so its lookups create at most the section, never a value
            // row.
            if (AppUtils.isNotNullOrEmpty(insertValue)) {
                cvalue = db.rawQuery("select count(a.nom) from StaticValues a", null);
                if (cvalue.moveToFirst()) {
                    if (cvalue.getInt(0) <= 0) {
                        current_name = 1;
                    } else {
                        closeCursor(cvalue);
                        cvalue = db.rawQuery("select max(a.nom) from StaticValues a", null);
                        if (cvalue.moveToFirst()) {
                            current_name = 1 + cvalue.getInt(0);
                        }
                    }
                }
                id = "7";
                app.pushScreen(thisMethod, id);
                db.execSQL("insert into StaticValues" +
                        " (nom, razdel_nom, value_razdel, prioritet)" +
                        " values" +
                        " (" + current_name + ", " + current_razdel + ", ?, 100)", new Object[]{insertValue});
                id = "8";
                app.pushScreen(thisMethod, id);
            }
            closeCursor(crazd);
            closeCursor(cvalue);
            return current_razdel;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            // Cursors are closed before rethrowing so a failure does not leave them open.
            closeCursor(crazd);
            closeCursor(cvalue);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Builds a multi-line diagnostic text: a decoded header, the current time, the app version
     * name and code when PackageManager can provide them, a fixed database version, the Android
     * release and SDK level, "Да" or "Нет" for the "Дополнения" setting, and the theme id with its
     * name.
     */
    String buildDebugInfo() {
        String thisMethod = logPrefix + "25";
        app.pushStateDefault(thisMethod);
        
        String describeOSVersion = this.strings.decodeEntry(133) + "\n";
        String cur = "\n[" + this.strings.decodeEntry(134);
        String id = "";
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            PackageInfo m = null;
            Date dateNow = new Date(System.currentTimeMillis());
            id = "2";
            app.pushScreen(thisMethod, id);
            // SimpleDateFormat without a locale formats with the device's default locale and time
            // zone.
            describeOSVersion = describeOSVersion + resources.getString(R.string.InfoText_Date) + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(dateNow) + "\n";
            id = "3";
            app.pushScreen(thisMethod, id);
            // A failed package lookup is swallowed, which leaves m null so the version lines are
            // simply left out.
            try {
                m = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            } catch (Exception ignored) {
            }
            id = "4";
            app.pushScreen(thisMethod, id);
            if (m != null) {
                describeOSVersion = describeOSVersion + resources.getString(R.string.vers_pril) + " " + m.versionName + " (" + resources.getString(R.string.app_update) + ")\n";
                describeOSVersion = describeOSVersion + resources.getString(R.string.vers_cod) + " " + m.versionCode + "\n";
            }
            describeOSVersion = describeOSVersion + resources.getString(R.string.vers_bd) + " 87\n";
            id = "5";
            app.pushScreen(thisMethod, id);
            describeOSVersion = describeOSVersion + resources.getString(R.string.vers_andr) + " " + Build.VERSION.RELEASE
                    + " (" + resources.getString(R.string.vers_sdk) + " " + Build.VERSION.SDK_INT + ")\n";
            id = "6";
            app.pushScreen(thisMethod, id);
            describeOSVersion = describeOSVersion + resources.getString(R.string.vers_dop);
            
            if (getSettingNumber("Дополнения") == 1) {
                describeOSVersion = describeOSVersion + " Да\n";
            } else {
                describeOSVersion = describeOSVersion + " Нет\n";
            }
            
            id = "7";
            app.pushScreen(thisMethod, id);
            describeOSVersion = describeOSVersion + resources.getString(R.string.vers_theme);
            
            id = "7.1";
            app.pushScreen(thisMethod, id);
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("AutoStaticTheme", Context.MODE_PRIVATE);
            id = "7.2";
            app.pushScreen(thisMethod, id);
            // The id indexes theme_list directly, so the stored value must be a valid index into
            // that array.
            int theme_id = sharedPreferences.getInt("currentTheme", 0);
            describeOSVersion = describeOSVersion + " " + theme_id + " (" + getContext().getResources().getStringArray(R.array.theme_list)[theme_id] + ")\n";

            return describeOSVersion;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Returns "01.MM.yyyy" when type is 1 and otherwise the last day of the current month in the
     * same form. The month is zero-padded; the day needs no padding because the last day is always
     * at least 28. Example: in the fourth month the non-1 form starts "30.04.".
     */
    public String getMonthBoundary(int type) {
        String thisMethod = logPrefix + "26";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(137);
        String y = null;
        try {
            y = "1";
            app.pushScreen(thisMethod, y);
            Calendar now = Calendar.getInstance();
            int lastDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
            String day = lastDay + ".";
            if (type == 1) {
                day = "01.";
            }
            y = "2";
            app.pushScreen(thisMethod, y);
            int month = now.get(Calendar.MONTH) + 1;
            if (month < 10) {
                day = day + "0" + month + ".";
            } else {
                day = day + month + ".";
            }
            y = "3";
            app.pushScreen(thisMethod, y);
            return day + String.valueOf(now.get(Calendar.YEAR));

        }
        catch (Exception e) {
            app.pushState("[err " + thisMethod + ": " + e.toString() + "]", false);
            throw new RuntimeException(cur + y + "\n" + e.toString() + "]");
        }
    }

    /**
     * Writes saveFix into the StaticOpers row numbered nomer_zapravki; any fix other than 0 or 1
     * is stored as 0. The nom is bound as an argument through update.
     */
    void updateFix(int nomer_zapravki, int fix) {
        String thisMethod = logPrefix + "32";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(249);
        String id = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            int saveFix = (fix == 0 || fix == 1) ? fix : 0;

            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            ContentValues cv = new ContentValues();
            cv.put("fix", saveFix);
            String sql = "nom = ?";
            db.update("StaticOpers", cv, sql, new String[]{String.valueOf(nomer_zapravki)});
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Stores value_nom for name. "Валюта" and "Расстояние" get the current car's number added
     * first, so car 3 writes "Валюта3". Nothing is written when value_nom is 0 or less, but the
     * cache is still reloaded.
     */
    public void saveSettingNom(String name, int value_nom) {
        String thisMethod = logPrefix + "16";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(118);
        String id = null;
        Cursor cursor = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            // The car number comes from the cache as it is before this write, so switching the car
            // has to be saved before a per-car unit.
            int auto = getSettingValue("Машина");
            id = "2";
            app.pushScreen(thisMethod, id);
            if ("Валюта".equals(name) || "Расстояние".equals(name))
                name = name + auto;
            id = "3";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "4";
            app.pushScreen(thisMethod, id);
            if (value_nom > 0) {
                String sql = "select count(s.setting_number) from StaticSetting s where name = ?";
                boolean update = false;
                cursor = db.rawQuery(sql, new String[]{name});
                id = "4.1";
                app.pushScreen(thisMethod, id);
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) > 0) {
                        id = "4.2";
                        app.pushScreen(thisMethod, id);
                        update = true;
                    } else {
                        id = "4.3";
                        app.pushScreen(thisMethod, id);
                    }
                } else {
                    id = "4.4";
                    app.pushScreen(thisMethod, id);
                }
                id = "5";
                app.pushScreen(thisMethod, id);
                if (update) {
                    sql = "update StaticSetting set value_nom = " + value_nom + " where name = ?";
                    id = "6";
                    app.pushScreen(thisMethod, id);
                } else {
                    sql = "insert into StaticSetting" +
                            " (name, setting_text, setting_number, value_nom)" +
                            " values" +
                            " (?, '', '', " + value_nom + ")";
                    id = "7";
                    app.pushScreen(thisMethod, id);
                }
                db.execSQL(sql, new Object[]{name});
            }
            id = "8";
            app.pushScreen(thisMethod, id);
            closeCursor(cursor);
            id = "9";
            app.pushScreen(thisMethod, id);
            reloadSettings();
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Builds an error text with the stack trace. With a network and the send_email flag set, it
     * passes a subject (SDK level and release in Err_title_email) and the body to SyncScheduler
     * mode 2. With a network and the flag off, nothing is sent or stored. Without a network, it
     * stores the text locally through sendInfoReport, headed by Err_inet_not.
     */
    public void reportError(String strVers, String strOsInfo, Exception e) {
        String thisMethod = logPrefix + "2";
        app.pushStateDefault(thisMethod);
        String str = resources.getString(R.string.stack);
        String strErrInfo = strVers + resources.getString(R.string.vers_dbg) + strOsInfo + "\n\n" + str + "\n" + AppUtils.stackTraceToString(e);
        if (AppUtils.isNetworkAvailable(context)) {
            boolean is = resources.getBoolean(R.bool.send_email);
            String str_now = String.format(resources.getString(R.string.Err_title_email), String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.RELEASE);
            String strToEmail_dbg = resources.getString(R.string.Err_text) + "\n" + strErrInfo;
            if (is) {
                SyncScheduler sy = new SyncScheduler(context);
                sy.setParams(str_now, strToEmail_dbg);
                sy.startSettingsService(2);
            }

        } else {
            sendInfoReport(resources.getString(R.string.Err_inet_not), strErrInfo);
        }
    }

    /**
     * Returns the value_nom column of the first cache entry named setting, parsed as an int. It
     * returns 0 when setting is empty, no entry matches, or the column is empty; number and text
     * entries have "" there. A non-numeric value makes Integer.valueOf throw, which is rethrown.
     */
    public int getSettingValue(String setting) {
        String thisMethod = logPrefix + "13";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(117);
        String id = null;
        int value_nom = 0;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            if (AppUtils.isNotNullOrEmpty(setting)) {
                id = "4";
                app.pushScreen(thisMethod, id);
                int length = this.settingsTable.length;
                id = "4";
                for (int i = 0; i < length; i++) {
                    id = "5";
                    app.pushScreen(thisMethod, id);
                    if (setting.equals(this.settingsTable[i][0])) {
                        id = "6";
                        app.pushScreen(thisMethod, id);
                        if (AppUtils.isNotNullOrEmpty(this.settingsTable[i][2]))
                            value_nom = Integer.valueOf(this.settingsTable[i][2]);
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
        return value_nom;
    }

    /**
     * number is 1-based: 1 gives the first entry of month_list_r, and values outside the array's
     * range throw.
     */
    public String getMonthNameR(int number) {
        String[] months = resources.getStringArray(R.array.month_list_r);
        return months[number - 1];
    }

    /**
     * Returns value_text from the first StaticOperSet row for operation nom and kind type, or ""
     * when there is none; a NULL value_text comes back as null from Cursor.getString.
     */
    public String getOperText(int type, int nom) {
        String thisMethod = logPrefix + "23";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(58);
        String id = null;
        Cursor c = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            String txt = "";
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            c = db.rawQuery("select a.value_text" +
                    " from StaticOperSet a" +
                    " where a.oper_nom = " + nom +
                    " and a.type_oper = " + type, null);
            id = "4";
            app.pushScreen(thisMethod, id);
            if (c.moveToFirst()) {
                txt = c.getString(0);
            }
            id = "5";
            app.pushScreen(thisMethod, id);
            closeCursor(c);
            return txt;
        }
        catch (Exception e) {
            app.pushState("[err " + thisMethod + ": " + e.toString() + "]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Replaces the whole cache with a fresh read; each save method calls it so lookups see the new
     * value at once.
     */
    public void reloadSettings() {
        this.settingsTable = loadSettings();
    }

    /**
     * Stores value as setting_number for name, updating when a row exists and inserting otherwise,
     * then reloads the cache. Example: ("ФорматД", 1) gives a cache entry {"ФорматД", "1", ""}, so
     * getDateFormat then returns "yyyy-MM-dd".
     */
    public void saveSettingNumber(String name, int value) {
        String thisMethod = logPrefix + "14";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(122);
        String id = null;
        Cursor cursor = null;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            String sql = "select count(s.setting_number) from StaticSetting s where name = ?";
            boolean update = false;
            cursor = db.rawQuery(sql, new String[]{name});
            id = "3.1";
            app.pushScreen(thisMethod, id);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    id = "3.2";
                    app.pushScreen(thisMethod, id);
                    update = true;
                } else {
                    id = "3.3";
                    app.pushScreen(thisMethod, id);
                }
            } else {
                id = "3.4";
                app.pushScreen(thisMethod, id);
            }
            id = "4";
            app.pushScreen(thisMethod, id);
            if (update) {
                sql = "update StaticSetting set setting_number = " + value + " where name = ?";
                id = "4.1";
                app.pushScreen(thisMethod, id);
            } else {
                sql = "insert into StaticSetting" +
                        " (name, setting_text, setting_number, value_nom)" +
                        " values" +
                        " (?, '', " + value + ", '')";
                id = "4.2";
                app.pushScreen(thisMethod, id);
            }
            db.execSQL(sql, new Object[]{name});
            id = "5";
            app.pushScreen(thisMethod, id);
            closeCursor(cursor);
            id = "6";
            app.pushScreen(thisMethod, id);
            reloadSettings();
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * Like sendErrorReport without a stack trace: debug info, the caller's two strings around the
     * vers_dbg label, stored through logError.
     */
    public void sendInfoReport(String strVers, String strOsInfo) {
        String thisMethod = logPrefix + "3";
        app.pushStateDefault(thisMethod);
        String strV = resources.getString(R.string.vers_dbg);
        logError(resources.getString(R.string.save_err), buildDebugInfo() + "\n" + strVers + strV + strOsInfo);
    }

    /**
     * Returns the value column of the first cache entry named setting, parsed as an int, or 0 when
     * setting is empty, nothing matches or the value is empty. Example: a StaticSetting row
     * ("Новая формула", setting_number 1) gives 1, which makes findOperNom use min.
     */
    public int getSettingNumber(String setting) {
        String thisMethod = logPrefix + "12";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(121);
        String id = null;
        int value_nom = 0;
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            if (AppUtils.isNotNullOrEmpty(setting)) {
                id = "4";
                app.pushScreen(thisMethod, id);
                int length = this.settingsTable.length;
                id = "4";
                for (int i = 0; i < length; i++) {
                    id = "5";
                    app.pushScreen(thisMethod, id);
                    if (setting.equals(this.settingsTable[i][0])) {
                        id = "6";
                        app.pushScreen(thisMethod, id);
                        if (AppUtils.isNotNullOrEmpty(this.settingsTable[i][1]))
                            value_nom = Integer.valueOf(this.settingsTable[i][1]);
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
        return value_nom;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Help ids 1 and 55 ignore the global "no_show_all_help" flag; every other id is shown only
     * while that flag is 0. In both cases the per-id "galka_" + id setting must also be 0.
     * Example: id 7 with the global flag 1 gives false; id 55 with "galka_55" at 0 gives true.
     */
    public Boolean isHelpShown(int id) {
        String thisMethod = logPrefix + "34";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(82);
        String g = null;
        boolean help_block = false;
        try {
            g = "1";
            app.pushScreen(thisMethod, g);
            help_block = id == 1 || id == 55 ||
                    getSettingNumber("no_show_all_help") == 0;
            g = "2";
            app.pushScreen(thisMethod, g);
            if (help_block) {
                g = "3";
                help_block = getSettingNumber("galka_" + id) == 0;
            }
            return help_block;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + g + "\n" + e.toString() + "]");
        }
    }

    public double getTotalBalls() {
        return totalBalls;
    }

    /**
     * Returns the value column of the first cache entry named name, or "" when there is none.
     * "Валюта" and "Расстояние" get the current car number added first, so with car 2 the lookup
     * is "Расстояние2", whose value is the joined value_razdel from loadSettings.
     */
    public String getSettingText(String name) {
        String thisMethod = logPrefix + "11";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(108);
        String id = null;
        String name_setting = "";
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            int auto = getSettingValue("Машина");
            id = "2";
            app.pushScreen(thisMethod, id);
            if ("Валюта".equals(name) || "Расстояние".equals(name)) {
                name = name + auto;
            }
            id = "3";
            app.pushScreen(thisMethod, id);
            if (AppUtils.isNotNullOrEmpty(name)) {
                id = "4";
                app.pushScreen(thisMethod, id);
                for (int i = 0; i < this.settingsTable.length; i++) {
                    id = "5";
                    app.pushScreen(thisMethod, id);
                    if (name.equals(this.settingsTable[i][0])) {
                        id = "6";
                        app.pushScreen(thisMethod, id);
                        name_setting = this.settingsTable[i][1];
                        break;
                    }
                }
            }
        } catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
        return name_setting;
    }

    public double getTotalSum() {
        return totalSum;
    }

    /**
     * context must be an Activity for the cast. The text is stored as plain-text clip data
     * labelled "text", and a short toast confirms the copy.
     */
    void copyToClipboard(String tt) {
        String thisMethod = logPrefix + "30";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(0);
        String s = null;
        try {
            s = "1";
            app.pushScreen(thisMethod, s);
            Activity activity = (Activity) this.context;
            s = "2";
            app.pushScreen(thisMethod, s);
            s = "3";
            app.pushScreen(thisMethod, s);
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            s = "4";
            app.pushScreen(thisMethod, s);
            ClipData clip = ClipData.newPlainText("text", tt);
            s = "5";
            app.pushScreen(thisMethod, s);
            clipboard.setPrimaryClip(clip);
            s = "6";
            app.pushScreen(thisMethod, s);
            Toast.makeText(this.context.getApplicationContext(), resources.getString(R.string.TextCopy_ok), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + s + "\n" + e.toString() + "]");
        }
    }

    /**
     * Returns the nom of the section whose name is exactly share, taking the first row the query
     * returns. When there is none it creates the section through getOrInsertRazdel with an empty
     * value, so no StaticValues row is added.
     */
    public int getRazdelNom(String share) {
        String id = "";
        String thisMethod = logPrefix + "35";
        app.pushStateDefault(thisMethod);
        
        String cur = "\n[" + this.strings.decodeEntry(296);
        try {
            id = "1";
            app.pushScreen(thisMethod, id);
            id = "2";
            app.pushScreen(thisMethod, id);
            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
            id = "3";
            app.pushScreen(thisMethod, id);
            Cursor c = db.query("StaticRazdels",
                    new String[]{"nom"},
                    "name_razdel = ? ",
                    new String[]{share},
                    null, null, null);
            int nom_razdel = 0;
            id = "4";
            app.pushScreen(thisMethod, id);
            if (c.moveToFirst()) {
                id = "5";
                app.pushScreen(thisMethod, id);
                nom_razdel = c.getInt(0);
            } else {
                id = "6";
                app.pushScreen(thisMethod, id);
                nom_razdel = getOrInsertRazdel(share, "");
            }
            id = "7";
            app.pushScreen(thisMethod, id);
            c.close();
            return nom_razdel;
        }
        catch (Exception e) {
            app.pushState("[err "+thisMethod+": "+e.toString()+"]", false);
            throw new RuntimeException(cur + id + "\n" + e.toString() + "]");
        }
    }

    /**
     * "data_horizontal" 1 always gives true, 2 gives true only while the device is in landscape,
     * and any other value gives false; buildStatsReport uses this to choose its separator.
     */
    public boolean isLandscapeMode() {
        boolean land_orientation = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int show = getSettingNumber("data_horizontal");
        return (show == 1) || (show == 2 && land_orientation);
    }
}
