/*
 * Exports the app's SQLite data to a file in external storage, then passes the result to companion
 * activities and reports progress in a notification. A caller builds the exporter and passes an
 * XML settings string to applySettings, which also splits the target path through parseSettings.
 * The caller may register a foreground service and then calls startExport, which runs exportAsc or
 * exportCsv on a new thread. exportAsc dumps fifteen tables into one JSON object, while exportCsv
 * writes a filtered, separator-delimited report with one row per operation built from several
 * lookups. Both write a temporary file, copy it to the target path when one is set, call
 * sendToServices and report progress through showNotification, whose non-ongoing calls stop the
 * registered service. The remaining public methods read and maintain AllSyncs rows through the
 * shared cursor and sqlQuery fields.
 */
package ru.NorneNia.AutoStatic.App;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.CryptoHelper;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.App.support.SyncScheduler;

/**
 * Export options live in mutable fields that applySettings fills and the worker thread started by
 * startExport reads, so every option must be set before startExport is called. The same instance
 * also keeps the last sync-record query text and cursor between calls to the AllSyncs methods.
 */
public class SyncExporter {

    private Context context;
    private AutoStaticData settings;
    private SQLiteDatabase database;
    /**
     * Shared by updateSyncRecord and loadLastSync; each closes the previous cursor through
     * settings.closeCursor before assigning a new one, so the last cursor stays open until the
     * next such call.
     */
    private Cursor cursor;
    /**
     * Holds the text of the last statement run by the AllSyncs methods; exportCsv declares a local
     * variable with the same name that shadows this field.
     */
    private String sqlQuery;
    /**
     * Supplies, by numeric index, the tag that each method passes to error reports and puts into
     * exception messages.
     */
    private StringDecoder stringTable;
    private Resources resources;

    private String fileName;
    private String folderPath;
    /**
     * Set by applySettings. The value 3 selects the asc-resource extension there, and any other
     * value selects the csv resource. startExport runs exportCsv only for 2 and exportAsc for
     * every other value, including the constructor's default of 0.
     */
    private int fileFormat;
    private String fileExtension;
    /**
     * When true, the file name and folder go into the payload built by sendToOblaco; the matching
     * flag field below adds only the "v9" entry.
     */
    private boolean sendOblacoData;
    private boolean sendYandexData;
    /**
     * Replaces both '.' and ',' in numeric CSV values; applySettings falls back to "." when the
     * tag is empty.
     */
    private String decimalSeparator;
    /**
     * One entry of separators, appended after every selected column including the last one, so
     * each CSV line ends with a separator.
     */
    private String fieldSeparator;
    /**
     * dateFrom and dateTo filter the CSV only when both are non-empty; when either one is empty,
     * neither bound is applied.
     */
    private String dateFrom;
    private String dateTo;
    /**
     * operFilter and valueFilter are comma-separated lists that bindListItems turns into bound
     * placeholders of an IN clause.
     */
    private String operFilter;
    private String valueFilter;
    /**
     * When 1, the final notification text becomes the export_cloud_saved format filled with just
     * the file name instead of the full saved path.
     */
    private int cloudMode;
    /**
     * Comma-separated column indexes. The same indexes select header names from columnNames and
     * values from each built CSV record, so the two must stay in the same order.
     */
    private String columnsSelection;
    private String[] columnNames;
    private String[] separators;
    /**
     * Written by the worker thread when an export ends: itogMsg once the file is written, or ""
     * after an exception in the main export body.
     */
    private String exportResult;
    /**
     * Computed once in the constructor; when false, startExport does nothing at all.
     */
    private boolean storagePermitted;
    private boolean sendOblacoFlag;
    private boolean sendYandexFlag;
    /**
     * syncParam and syncId are filled only by loadLastSync and read through their getters.
     */
    private String syncParam;
    private int syncId;
    /**
     * Title used for every notification, set by parseSettings according to whether a target path
     * was given.
     */
    private String notificationTitle;
    /**
     * When set, any non-ongoing notification stops this service; when null, an info report is sent
     * in its place.
     */
    private Service foregroundService;

    /**
     * Encrypts the payloads sent by sendToOblaco and sendToYandex and hashes the resulting
     * ciphertext.
     */
    private CryptoHelper cipher;

    // --- Экспорт в ASC (JSON) ---
    private String exportAsc(String backupDirName, String backupFileName) {

        // Builds one JSONObject whose keys "1" to "15" each hold one table's rows, writes it to a
        // timestamped file in the reserve folder, optionally copies that file to
        // backupDirName/backupFileName, and then notifies. It returns itogMsg on success. On an
        // exception in the main body it reports the error, shows an error notification ending with
        // the last exportTag and returns "".
        String tag = this.stringTable.decodeEntry(143);
        String errMsg = resources.getString(R.string.Err_file_no_write);
        String tempErrMsg = resources.getString(R.string.Err_file_temp);
        String itogMsg = resources.getString(R.string.Err_file_saved);
        // Updated before each risky step so the catch blocks and the final error notification can
        // say where the failure happened. Some values repeat, for example "1.2" on all three name
        // branches.
        String exportTag = "1";
        // Every stream and cursor goes into this list so the finally block closes it even when an
        // exception skips the explicit close. Items already closed explicitly are closed again
        // there, and closeAll ignores any errors this causes.
        List<Closeable> opened = new ArrayList<>();

        try {
            // The reserve folder is built as a subfolder of the external storage root, named by
            // the StrReserve_folder resource.
            File sdPath = Environment.getExternalStorageDirectory();
            exportTag = "1.1";
            String reserveDirPath = sdPath.getAbsolutePath() + "/" + resources.getString(R.string.StrReserve_folder);
            exportTag = "1.1.1";
            // Uses getDateFormat(false), whereas parseSettings generates target names with
            // getDateFormat(true), so temporary and generated target names can differ in format.
            String dateFormat = settings.getDateFormat(false);
            exportTag = "1.2";
            SimpleDateFormat dateFmt = new SimpleDateFormat(dateFormat, Locale.getDefault());

            String tempFileName;
            // The StrReserve_tmp prefix is used only when both a target name and a target folder
            // are given, which is the case where this file is later copied and deleted. Otherwise
            // the timestamped file is the final output. For a formatted time T, extension E and
            // prefix P, the result is "PT.E" or "T.E".
            if (AppUtils.isNotNullOrEmpty(backupFileName)) {
                exportTag = "1.2";
                if (AppUtils.isNotNullOrEmpty(backupDirName)) {
                    tempFileName = resources.getString(R.string.StrReserve_tmp)
                            + dateFmt.format(new Date(System.currentTimeMillis()))
                            + "." + fileExtension;
                } else {
                    tempFileName = dateFmt.format(new Date(System.currentTimeMillis()))
                            + "." + fileExtension;
                }
            } else {
                exportTag = "1.2";
                tempFileName = dateFmt.format(new Date(System.currentTimeMillis()))
                        + "." + fileExtension;
            }

            // Later replaced by the target path after a successful copy, so the success message
            // names the file that actually remains.
            String tempFilePath = reserveDirPath + "/" + tempFileName;
            exportTag = "1.3";

            File dir = new File(reserveDirPath);
            exportTag = "1.4";
            // The boolean result of mkdirs is ignored; if the folder cannot be created, the
            // FileWriter below throws and the outer catch reports step "1.6".
            dir.mkdirs();
            exportTag = "1.5";
            File file = new File(dir, tempFileName);
            exportTag = "1.6";

            // FileWriter encodes with the platform default charset, unlike exportCsv, which
            // encodes explicitly as Cp1251.
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            opened.add(out);

            exportTag = "1.7";
            resources.getString(R.string.import_proc_run);
            resources.getString(R.string.import_proc_ok);

            exportTag = "1.8";
            ImageStore imagesStore = new ImageStore(context);
            imagesStore.setDatabase(database);

            exportTag = "2";
            // Key names come from string resources. The same keys v1 to v11 are reused in every
            // section, so a key means a different column depending on the table; v0 is used only
            // once, at the top level.
            String v0 = resources.getString(R.string.json_v0);
            String v1 = resources.getString(R.string.json_v);
            String v2 = resources.getString(R.string.json_v2);
            String v3 = resources.getString(R.string.json_v3);
            String v4 = resources.getString(R.string.json_v4);
            String v5 = resources.getString(R.string.json_v5);
            String v6 = resources.getString(R.string.json_v6);
            String v7 = resources.getString(R.string.json_v7);
            String v8 = resources.getString(R.string.json_v8);
            String v9 = resources.getString(R.string.json_v9);
            String v10 = resources.getString(R.string.json_v10);
            String v11 = resources.getString(R.string.json_v11);
            resources.getStringArray(R.array.import_statuses);

            exportTag = "3";

            // Top-level object holding the section keys "1" to "15" plus the v0 entry added after
            // all sections.
            JSONObject jsonData = new JSONObject();

            exportTag = "4";
            // First progress update, at 1 percent with ongoing true, so the foreground service
            // keeps running during the export.
            showNotification("", 1, true);

            JSONArray namesList = new JSONArray();
            exportTag = "4.1";
            // Every section follows this pattern: query all rows of one table without ordering,
            // map each row to an object keyed v1 and up in the order of the selected columns, and
            // store the array only if the table had at least one row. An empty table therefore
            // leaves its section key out of the file instead of writing an empty array.
            Cursor oCursor = database.query("StaticNames",
                    new String[]{"nom", "oper", "color_oper", "type_oper", "prioritet"},
                    null, null, null, null, null);
            exportTag = "4.2";
            opened.add(oCursor);
            if (oCursor.moveToFirst()) {
                do {
                    exportTag = "4.3";
                    JSONObject oItem = new JSONObject();
                    // Text columns pass through defaultIfEmpty with "" as the fallback, and
                    // integer columns such as type_oper and prioritet pass through defaultIfZero
                    // with 1 as the fallback.
                    oItem.put(v1, oCursor.getInt(0));
                    oItem.put(v2, AppUtils.defaultIfEmpty(oCursor.getString(1), ""));
                    oItem.put(v3, AppUtils.defaultIfEmpty(oCursor.getString(2), ""));
                    oItem.put(v4, AppUtils.defaultIfZero(oCursor.getInt(3), 1));
                    oItem.put(v5, AppUtils.defaultIfZero(oCursor.getInt(4), 1));
                    exportTag = "4.4";
                    namesList.put(oItem);

                } while (oCursor.moveToNext());
                exportTag = "4.6";
                jsonData.put("1", namesList);
            }

            exportTag = "5";
            JSONArray setPerList = new JSONArray();
            exportTag = "5.1";
            // Numeric-looking columns such as value_number, auto_nom and enabled are read with
            // getString here, so their values are exported as strings.
            Cursor oSetPerCursor = database.query("StaticOperSet",
                    new String[]{"nom", "oper_nom", "type_oper", "value_text", "value_number", "auto_nom", "enabled"},
                    null, null, null, null, null);
            exportTag = "5.2";
            opened.add(oSetPerCursor);
            if (oSetPerCursor.moveToFirst()) {
                do {
                    exportTag = "5.3";
                    JSONObject oSetItem = new JSONObject();

                    oSetItem.put(v1, oSetPerCursor.getInt(0));
                    oSetItem.put(v2, oSetPerCursor.getInt(1));
                    oSetItem.put(v3, oSetPerCursor.getInt(2));
                    oSetItem.put(v4, AppUtils.defaultIfEmpty(oSetPerCursor.getString(3), ""));
                    oSetItem.put(v5, AppUtils.defaultIfEmpty(oSetPerCursor.getString(4), ""));
                    oSetItem.put(v6, AppUtils.defaultIfEmpty(oSetPerCursor.getString(5), ""));
                    oSetItem.put(v7, AppUtils.defaultIfEmpty(oSetPerCursor.getString(6), ""));
                    exportTag = "5.4";
                    setPerList.put(oSetItem);

                } while (oSetPerCursor.moveToNext());
                exportTag = "5.6";
                jsonData.put("2", setPerList);
            }

            exportTag = "6";
            JSONArray opersList = new JSONArray();
            exportTag = "6.1";
            // Operation rows keep their integer keys (name_nom, auto_nom, fix, img_id) as numbers,
            // while date, mileage and comment are exported as text.
            Cursor opCursor = database.query("StaticOpers",
                    new String[]{"nom", "name_nom", "date", "kilometrazh", "comment", "auto_nom", "fix", "img_id"},
                    null, null, null, null, null);
            exportTag = "6.2";
            opened.add(opCursor);
            if (opCursor.moveToFirst()) {
                do {
                    exportTag = "6.3";
                    JSONObject opItem = new JSONObject();
                    opItem.put(v1, opCursor.getInt(0));
                    opItem.put(v2, opCursor.getInt(1));
                    opItem.put(v3, AppUtils.defaultIfEmpty(opCursor.getString(2), ""));
                    opItem.put(v4, AppUtils.defaultIfEmpty(opCursor.getString(3), ""));
                    opItem.put(v5, AppUtils.defaultIfEmpty(opCursor.getString(4), ""));
                    opItem.put(v6, opCursor.getInt(5));
                    opItem.put(v7, opCursor.getInt(6));
                    opItem.put(v8, opCursor.getInt(7));
                    exportTag = "6.4";
                    opersList.put(opItem);

                } while (opCursor.moveToNext());
                exportTag = "6.6";
                jsonData.put("3", opersList);
            }

            exportTag = "7";
            JSONArray detailsList = new JSONArray();
            exportTag = "7.1";
            // StaticDetails is the widest section and uses all eleven keys from v1 to v11 in the
            // order of the selected columns.
            Cursor dCursor = database.query("StaticDetails",
                    new String[]{"_id", "oper_nom", "param_name", "value_text", "value_number", "value_date", "prioritet", "value_nom", "auto_nom", "value_number2", "zapch_nom"},
                    null, null, null, null, null);
            exportTag = "7.2";
            opened.add(dCursor);
            if (dCursor.moveToFirst()) {
                do {
                    exportTag = "7.3";
                    JSONObject dItem = new JSONObject();
                    dItem.put(v1, dCursor.getInt(0));
                    dItem.put(v2, AppUtils.defaultIfEmpty(dCursor.getString(1), ""));
                    dItem.put(v3, AppUtils.defaultIfEmpty(dCursor.getString(2), ""));
                    dItem.put(v4, AppUtils.defaultIfEmpty(dCursor.getString(3), ""));
                    dItem.put(v5, AppUtils.defaultIfEmpty(dCursor.getString(4), ""));
                    dItem.put(v6, AppUtils.defaultIfEmpty(dCursor.getString(5), ""));
                    dItem.put(v7, AppUtils.defaultIfZero(dCursor.getInt(6), 1));
                    dItem.put(v8, AppUtils.defaultIfEmpty(dCursor.getString(7), ""));
                    dItem.put(v9, dCursor.getInt(8));
                    dItem.put(v10, AppUtils.defaultIfEmpty(dCursor.getString(9), ""));
                    dItem.put(v11, AppUtils.defaultIfEmpty(dCursor.getString(10), ""));
                    exportTag = "7.4";
                    detailsList.put(dItem);

                } while (dCursor.moveToNext());
                exportTag = "7.6";
                jsonData.put("4", detailsList);
            }

            exportTag = "8";
            JSONArray operSetsList = new JSONArray();
            exportTag = "8.1";
            Cursor osCursor = database.query("StaticRazdels",
                    new String[]{"nom", "name_razdel"},
                    null, null, null, null, null);
            exportTag = "8.2";
            opened.add(osCursor);
            if (osCursor.moveToFirst()) {
                do {
                    exportTag = "8.3";
                    JSONObject osItem = new JSONObject();
                    osItem.put(v1, osCursor.getInt(0));
                    osItem.put(v2, AppUtils.defaultIfEmpty(osCursor.getString(1), ""));
                    exportTag = "8.4";
                    operSetsList.put(osItem);

                } while (osCursor.moveToNext());
                exportTag = "8.6";
                jsonData.put("5", operSetsList);
            }

            exportTag = "9";
            JSONArray statAttrsList = new JSONArray();
            exportTag = "9.1";
            Cursor saCursor = database.query("StaticValues",
                    new String[]{"nom", "razdel_nom", "value_razdel", "prioritet"},
                    null, null, null, null, null);
            exportTag = "9.2";
            opened.add(saCursor);
            if (saCursor.moveToFirst()) {
                do {
                    exportTag = "9.3";
                    JSONObject saItem = new JSONObject();
                    saItem.put(v1, saCursor.getInt(0));
                    saItem.put(v2, saCursor.getInt(1));
                    saItem.put(v3, AppUtils.defaultIfEmpty(saCursor.getString(2), ""));
                    saItem.put(v4, AppUtils.defaultIfZero(saCursor.getInt(3), 1));
                    exportTag = "9.4";
                    statAttrsList.put(saItem);

                } while (saCursor.moveToNext());
                exportTag = "9.6";
                jsonData.put("6", statAttrsList);
            }

            exportTag = "10";
            JSONArray statAutosList = new JSONArray();
            exportTag = "10.1";
            Cursor autoCursor = database.query("StaticAuto",
                    new String[]{"nom", "name", "year", "prioritet"},
                    null, null, null, null, null);
            exportTag = "10.2";
            opened.add(autoCursor);
            if (autoCursor.moveToFirst()) {
                do {
                    exportTag = "10.3";
                    JSONObject autoItem = new JSONObject();
                    autoItem.put(v1, autoCursor.getInt(0));
                    autoItem.put(v2, AppUtils.defaultIfEmpty(autoCursor.getString(1), ""));
                    autoItem.put(v3, AppUtils.defaultIfEmpty(autoCursor.getString(2), ""));
                    autoItem.put(v4, AppUtils.defaultIfZero(autoCursor.getInt(3), 1));
                    exportTag = "10.4";
                    statAutosList.put(autoItem);

                } while (autoCursor.moveToNext());
                exportTag = "10.6";
                jsonData.put("7", statAutosList);
            }

            exportTag = "11";
            JSONArray autoAttrsList = new JSONArray();
            exportTag = "11.1";
            Cursor soCursor = database.query("StaticAutoAttr",
                    new String[]{"nom", "auto_nom", "value_nom", "value_text", "prioritet"},
                    null, null, null, null, null);
            exportTag = "11.2";
            opened.add(soCursor);
            if (soCursor.moveToFirst()) {
                do {
                    exportTag = "11.3";
                    JSONObject soItem = new JSONObject();
                    soItem.put(v1, soCursor.getInt(0));
                    soItem.put(v2, soCursor.getInt(1));
                    soItem.put(v3, AppUtils.defaultIfEmpty(soCursor.getString(2), ""));
                    soItem.put(v4, AppUtils.defaultIfEmpty(soCursor.getString(3), ""));
                    soItem.put(v5, AppUtils.defaultIfZero(soCursor.getInt(4), 1));
                    exportTag = "11.4";
                    autoAttrsList.put(soItem);

                } while (soCursor.moveToNext());
                exportTag = "11.6";
                jsonData.put("8", autoAttrsList);
            }

            exportTag = "12";
            JSONArray settingsList = new JSONArray();
            exportTag = "12.1";
            // Excludes rows whose no_del is 1. The explicit "is null" is needed because in SQL the
            // test NULL != 1 is not true, so rows with a NULL no_del would otherwise be dropped as
            // well.
            Cursor sCursor = database.query("StaticSetting",
                    new String[]{"name", "setting_text", "setting_number", "value_nom"},
                    "no_del != 1 or no_del is null",
                    null, null, null, null);
            exportTag = "12.2";
            opened.add(sCursor);
            if (sCursor.moveToFirst()) {
                do {
                    exportTag = "12.3";
                    JSONObject sItem = new JSONObject();
                    sItem.put(v1, AppUtils.defaultIfEmpty(sCursor.getString(0), ""));
                    sItem.put(v2, AppUtils.defaultIfEmpty(sCursor.getString(1), ""));
                    sItem.put(v3, AppUtils.defaultIfEmpty(sCursor.getString(2), ""));
                    sItem.put(v4, AppUtils.defaultIfEmpty(sCursor.getString(3), ""));
                    exportTag = "12.4";
                    settingsList.put(sItem);

                } while (sCursor.moveToNext());
                exportTag = "12.6";
                jsonData.put("9", settingsList);
            }

            exportTag = "13";
            JSONArray syncsList = new JSONArray();
            exportTag = "13.1";
            // Sync records are exported without their _id, so a row's identity in AllSyncs is not
            // part of the file.
            Cursor aCursor = database.query("AllSyncs",
                    new String[]{"type_sync", "dat", "tim", "param", "prioritet"},
                    null, null, null, null, null);
            exportTag = "13.2";
            opened.add(aCursor);
            if (aCursor.moveToFirst()) {
                do {
                    exportTag = "13.3";
                    JSONObject aItem = new JSONObject();
                    aItem.put(v1, AppUtils.defaultIfEmpty(aCursor.getString(0), ""));
                    aItem.put(v2, AppUtils.defaultIfEmpty(aCursor.getString(1), ""));
                    aItem.put(v3, AppUtils.defaultIfEmpty(aCursor.getString(2), ""));
                    aItem.put(v4, AppUtils.defaultIfEmpty(aCursor.getString(3), ""));
                    aItem.put(v5, AppUtils.defaultIfEmpty(aCursor.getString(4), ""));
                    exportTag = "13.4";
                    syncsList.put(aItem);

                } while (aCursor.moveToNext());
                exportTag = "13.6";
                jsonData.put("10", syncsList);
            }

            exportTag = "14";
            JSONArray spcList = new JSONArray();
            exportTag = "14.1";
            // Uses keys v1, v2, v3, v7 and v9 rather than v1 to v5, so readers of this section
            // must use those keys.
            Cursor spcCursor = database.query("StaticZapch",
                    new String[]{"_id", "oper_nom", "zapch_nom", "auto_nom", "img_id"},
                    null, null, null, null, null);
            exportTag = "14.2";
            opened.add(spcCursor);
            if (spcCursor.moveToFirst()) {
                do {
                    exportTag = "14.3";
                    JSONObject spcItem = new JSONObject();
                    spcItem.put(v1, spcCursor.getInt(0));
                    spcItem.put(v2, spcCursor.getInt(1));
                    spcItem.put(v3, spcCursor.getInt(2));
                    spcItem.put(v7, spcCursor.getInt(3));
                    spcItem.put(v9, spcCursor.getInt(4));
                    exportTag = "14.4";
                    spcList.put(spcItem);

                } while (spcCursor.moveToNext());
                exportTag = "14.6";
                jsonData.put("11", spcList);
            }

            exportTag = "15";
            JSONArray planList = new JSONArray();
            exportTag = "15.1";
            Cursor pCursor = database.query("StaticPlan",
                    new String[]{"_id", "dat", "tim", "oper", "comment", "color_oper", "ment", "is_show", "kilometrazh", "auto_nom"},
                    null, null, null, null, null);
            exportTag = "15.2";
            opened.add(pCursor);
            if (pCursor.moveToFirst()) {
                do {
                    exportTag = "15.3";
                    JSONObject pItem = new JSONObject();
                    pItem.put(v1, pCursor.getInt(0));
                    pItem.put(v2, AppUtils.defaultIfEmpty(pCursor.getString(1), ""));
                    pItem.put(v3, AppUtils.defaultIfEmpty(pCursor.getString(2), ""));
                    pItem.put(v4, AppUtils.defaultIfEmpty(pCursor.getString(3), ""));
                    pItem.put(v5, AppUtils.defaultIfEmpty(pCursor.getString(4), ""));
                    pItem.put(v6, AppUtils.defaultIfEmpty(pCursor.getString(5), ""));
                    pItem.put(v7, pCursor.getInt(6));
                    pItem.put(v8, pCursor.getInt(7));
                    pItem.put(v9, AppUtils.defaultIfEmpty(pCursor.getString(8), ""));
                    pItem.put(v10, AppUtils.defaultIfEmpty(pCursor.getString(9), ""));
                    exportTag = "15.4";
                    planList.put(pItem);

                } while (pCursor.moveToNext());
                exportTag = "15.6";
                jsonData.put("12", planList);
            }

            exportTag = "16";
            JSONArray fuelList = new JSONArray();
            exportTag = "16.1";
            Cursor fCursor = database.query("MotoAll",
                    new String[]{"nom", "auto_nom", "date", "hh_val", "mm_val", "value_number", "value_text"},
                    null, null, null, null, null);
            exportTag = "16.2";
            opened.add(fCursor);
            if (fCursor.moveToFirst()) {
                do {
                    exportTag = "16.3";
                    JSONObject fItem = new JSONObject();
                    fItem.put(v1, fCursor.getInt(0));
                    fItem.put(v2, fCursor.getInt(1));
                    fItem.put(v3, AppUtils.defaultIfEmpty(fCursor.getString(2), ""));
                    fItem.put(v4, AppUtils.defaultIfEmpty(fCursor.getString(3), ""));
                    fItem.put(v5, AppUtils.defaultIfEmpty(fCursor.getString(4), ""));
                    fItem.put(v6, AppUtils.defaultIfEmpty(fCursor.getString(5), ""));
                    fItem.put(v7, AppUtils.defaultIfEmpty(fCursor.getString(6), ""));
                    exportTag = "16.4";
                    fuelList.put(fItem);

                } while (fCursor.moveToNext());
                exportTag = "16.6";
                jsonData.put("13", fuelList);
            }

            exportTag = "17";
            JSONArray notesList = new JSONArray();
            exportTag = "17.1";
            Cursor nCursor = database.query("StaticNotes",
                    new String[]{"_id", "title", "text", "dat"},
                    null, null, null, null, null);
            exportTag = "17.2";
            opened.add(nCursor);
            if (nCursor.moveToFirst()) {
                do {
                    exportTag = "17.3";
                    JSONObject nItem = new JSONObject();
                    nItem.put(v1, nCursor.getInt(0));
                    nItem.put(v2, AppUtils.defaultIfEmpty(nCursor.getString(1), ""));
                    nItem.put(v3, AppUtils.defaultIfEmpty(nCursor.getString(2), ""));
                    nItem.put(v4, AppUtils.defaultIfEmpty(nCursor.getString(3), ""));
                    exportTag = "17.4";
                    notesList.put(nItem);

                } while (nCursor.moveToNext());
                exportTag = "17.6";
                jsonData.put("14", notesList);
            }

            exportTag = "18";
            JSONArray operimgList = new JSONArray();
            exportTag = "18.1";
            // Only each image's id and name go into the file; the image contents are not read
            // here.
            Cursor oiCursor = database.query("image_data",
                    new String[]{"img_id", "img_name"},
                    null, null, null, null, null);
            exportTag = "18.2";
            opened.add(oiCursor);
            if (oiCursor.moveToFirst()) {
                do {
                    exportTag = "18.3";
                    String imgName = oiCursor.getString(1);
                    exportTag = "18.4";
                    exportTag = "18.5";
                    JSONObject image = new JSONObject();
                    image.put(v1, oiCursor.getInt(0));
                    image.put(v2, imgName);
                    exportTag = "18.6";
                    operimgList.put(image);

                } while (oiCursor.moveToNext());
                exportTag = "18.7";
                jsonData.put("15", operimgList);
            }

            exportTag = "30";
            // Written after every section, as the integer 4 under the v0 key.
            jsonData.put(v0, 4);
            oiCursor.close();

            // The whole document is serialised into one string in memory before any of it is
            // written.
            String jsonStr = jsonData.toString();

            exportTag = "31.1";
            int jsonLength = jsonStr.length();
            exportTag = "32.2";
            int textLength = 0;
            int prevPercentCompl = 0;

            // JSON пишется строками по 100 символов
            while (jsonStr.length() > 0) {

                exportTag = "32.3";
                // Each pass writes up to 100 characters followed by CRLF, splitting only by
                // position. For a 250-character string the lines hold 100, 100 and 50 characters;
                // the 50-character piece is shorter than 100, so the loop ends. Because a split
                // can fall inside a JSON string value, a reader must remove the line breaks before
                // parsing.
                int stringLength = Math.min(jsonStr.length(), 100);
                String currentStr = jsonStr.substring(0, stringLength);
                exportTag = "32.4";
                out.write(currentStr + "\r\n");
                exportTag = "32.5";
                if (stringLength < 100) {
                    jsonStr = "";
                } else {
                    jsonStr = jsonStr.substring(stringLength);
                }

                textLength += stringLength;
                // Integer percent of characters written so far. For 250 characters the values are
                // 40, 80 and 100, and all three are multiples of 5, so each one is shown.
                int percentCompl = textLength * 100 / jsonLength;

                // Only multiples of 5 are shown, and prevPercentCompl stops the same value from
                // being posted twice in a row.
                if (percentCompl % 5 == 0 && prevPercentCompl != percentCompl) {
                    showNotification("", percentCompl, true);
                    prevPercentCompl = percentCompl;
                }

            }


            exportTag = "33";
            // The writer is flushed and closed before the copy so that the copy reads the complete
            // file.
            out.flush();
            out.close();

            exportTag = "34";
            if (AppUtils.isNotNullOrEmpty(backupFileName)
                    && AppUtils.isNotNullOrEmpty(backupDirName)) {

                exportTag = "34.1";
                try {
                    // Copies in 1024-byte chunks until read returns a non-positive count, then
                    // deletes the temporary file only after the whole copy has succeeded.
                    FileInputStream fis = new FileInputStream(reserveDirPath + "/" + tempFileName);
                    opened.add(fis);
                    exportTag = "34.2";
                    FileOutputStream fos = new FileOutputStream(backupDirName + "/" + backupFileName);
                    opened.add(fos);

                    exportTag = "34.3";
                    {
                        byte[] buffer = new byte[1024];
                        exportTag = "34.4";
                        int len;
                        while ((len = fis.read(buffer)) > 0) {
                            exportTag = "34.5";
                            fos.write(buffer, 0, len);
                        }
                        exportTag = "34.6";
                        fis.close();
                        fos.close();
                        exportTag = "34.7";
                        // The boolean result of delete is not checked; a failed delete leaves the
                        // temporary file in the reserve folder.
                        file.delete();

                        exportTag = "34.8";
                        tempFilePath = backupDirName + "/" + backupFileName;
                    }

                    exportTag = "34.9";
                    // Services receive the target folder and name here, or the reserve folder and
                    // temporary name in the else branch.
                    sendToServices(backupDirName, backupFileName);

                } catch (FileNotFoundException e) {
                    settings.sendErrorReport(tag, exportTag, e);
                    showNotification(errMsg + backupDirName + "/" + backupFileName + ")!" + "\n\n" + tempErrMsg + reserveDirPath + "/" + tempFileName, 0, false);
                } catch (IOException e) {
                    settings.sendErrorReport(tag, exportTag, e);
                    showNotification(errMsg + backupDirName + "/" + backupFileName + ")!" + "\n\n" + tempErrMsg + reserveDirPath + "/" + tempFileName, 0, false);
                }
            } else {
                exportTag = "40";
                sendToServices(reserveDirPath, tempFileName);
                exportTag = "40";
            }


            String resultMessage = itogMsg + " " + tempFilePath;
            // With cloudMode 1, only a file name is shown: the target name when both target parts
            // are set, otherwise the temporary name.
            resultMessage = cloudMode == 1 ? String.format(resources.getString(R.string.export_cloud_saved), (AppUtils.isNotNullOrEmpty(backupFileName) && AppUtils.isNotNullOrEmpty(backupDirName) ? backupFileName : tempFileName)) : resultMessage;
            // Progress -1 with ongoing false; because ongoing is false, this also stops the
            // registered foreground service.
            showNotification(resultMessage, -1, false);

            return itogMsg;

        } catch (FileNotFoundException e) {
            settings.sendErrorReport(tag, exportTag, e);
        } catch (Exception e) {
            settings.sendErrorReport(tag, exportTag, e);
        } finally {
            // Runs on both the success and failure paths, closing every stream and cursor recorded
            // in opened.
            closeAll(opened);
        }

        // Reached only when an exception escaped the main try block. For example, a failure while
        // reading StaticPlan rows ends the message with "15.3".
        showNotification(resources.getString(R.string.OperSave_err) + " " + resources.getString(R.string.Err_code) + " " + exportTag, 0, false);
        return "";
    }

    // --- Конструктор ---
    public SyncExporter(Context context) {

        // Sets every text field to "" so that later isNotNullOrEmpty checks and string
        // concatenations see empty text rather than null. fileFormat keeps its default of 0, so
        // startExport would run exportAsc before applySettings is called. Any failure is rethrown
        // as a RuntimeException whose message carries the last step reached.
        String exportTag = "";
        fileName = "";
        folderPath = "";
        sendOblacoData = false;
        sendYandexData = false;
        sendOblacoFlag = false;
        sendYandexFlag = false;
        decimalSeparator = "";
        fieldSeparator = "";
        dateFrom = "";
        dateTo = "";
        operFilter = "";
        valueFilter = "";
        columnsSelection = "";
        notificationTitle = "";
        cloudMode = 0;
        sqlQuery = "";
        cursor = null;
        syncId = 0;
        syncParam = "";
        // Index 0 to 3 chosen by the separator tag in applySettings; the default tag value "1"
        // selects ";".
        separators = new String[]{":", ";", "|", "^"};
        foregroundService = null;

        try {
            exportTag = "1";
            this.context = context;
            exportTag = "2";
            this.stringTable = new StringDecoder(this.context);
            this.settings = new AutoStaticData(this.context);
            this.resources = this.context.getResources();
            this.resources.getString(R.string.vers_dbg);
            exportTag = "3";
            // Default extension until applySettings sets one; parseSettings relies on it to
            // recognise a file name in a path.
            this.fileExtension = this.resources.getString(R.string.StrReserve_asc);
            exportTag = "4";
            AutoStaticApp appContext = AutoStaticApp.getInstance();
            // The database comes from the application singleton and is neither opened nor closed
            // by this class.
            this.database = appContext.getDatabase();
            exportTag = "5";
            this.columnNames = this.resources.getStringArray(R.array.columns_csv);
            exportTag = "5.1";
            this.cipher = new CryptoHelper(this.context);
            exportTag = "6";
            String[] permissionsGroup = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            exportTag = "6.1";
            // Checked only once here; if the permission is granted later, this instance still will
            // not export.
            this.storagePermitted = this.settings.checkPermissions(permissionsGroup, true);
        } catch (Exception e) {
            throw new RuntimeException("\n[15.15. =" + exportTag + "\n" + e.toString() + "]");
        }
    }

    // --- Export to CSV ---
    private String exportCsv(String backupDirName, String backupFileName) {

        // Writes a header row of the selected column names, then one row per operation of type 1
        // that passes the optional date, operation and value filters. Each row combines the main
        // query columns, detail values picked by parameter name, and part data from a second join.
        // Output is encoded as Cp1251, written to a prefixed temporary file and copied to the
        // target when both target parts are given.
        String exportTag = "";
        String tag = this.stringTable.decodeEntry(141);
        String errMsg = this.resources.getString(R.string.Err_file_no_write);
        String tempErrMsg = this.resources.getString(R.string.Err_file_temp);
        String itogMsg = this.resources.getString(R.string.Err_file_saved);
        List<Closeable> opened = new ArrayList<>();
        // Declared outside the try block so that finally can close the last detail cursor, which
        // is never added to opened.
        Cursor dCursor = null;

        try {
            exportTag = "1";
            File sdPath = Environment.getExternalStorageDirectory();
            exportTag = "1.1";
            String reserveDirPath = sdPath.getAbsolutePath() + "/" + this.resources.getString(R.string.StrReserve_folder);
            exportTag = "1.2";
            SimpleDateFormat dateFmt = new SimpleDateFormat(this.settings.getDateFormat(false), Locale.getDefault());

            exportTag = "1.3";
            // Unlike exportAsc, the temporary name always carries the StrReserve_tmp prefix, even
            // when no copy will follow.
            String tempFileName = this.resources.getString(R.string.StrReserve_tmp) + dateFmt.format(new Date(System.currentTimeMillis())) + "." + this.fileExtension;
            exportTag = "1.4";

            File f = new File(reserveDirPath);
            exportTag = "1.5";
            f.mkdirs();
            exportTag = "1.6";
            File file = new File(f, tempFileName);
            exportTag = "1.7";

            OutputStream stream = new FileOutputStream(file);
            opened.add(stream);
            exportTag = "1.8";
            Cursor oCursor = null;
            StringBuilder sb = new StringBuilder();
            // Index i is included when columnsSelection contains "i" as a list item. For the
            // selection "0,2" with ";" as separator, the header is "name0;name2;" followed by a
            // newline.
            for (int i = 0; i < this.columnNames.length; i++) {
                exportTag = "1.8.1";
                if (AppUtils.containsListItem(this.columnsSelection, "" + i)) {
                    sb.append(this.columnNames[i]);
                    sb.append(this.fieldSeparator);
                }
            }
            exportTag = "1.9";
            stream.write((sb.append("\n").toString()).getBytes("Cp1251"));
            exportTag = "2";
            // Starts the filter chain with "where 1 = 1" so each later filter can simply be
            // appended beginning with "and". The condition n.type_oper = 1 in the WHERE clause
            // also drops operations that have no matching StaticNames row, despite the outer join.
            String sqlQuery = "select o.nom, a.name, o.date, n.oper, o.kilometrazh, o.comment, a.nom from StaticOpers o left outer join StaticNames n on o.name_nom = n.nom left outer join StaticAuto a on a.nom = o.auto_nom where 1 = 1 and n.type_oper = 1 ";
            String[] queryArgs = null;
            exportTag = "2.1";
            // The date range is applied only when both bounds are set; they are compared as text
            // against SQLite's date() output, which has the form YYYY-MM-DD, and BETWEEN includes
            // both ends.
            if (AppUtils.isNotNullOrEmpty(this.dateFrom)) {
                if (AppUtils.isNotNullOrEmpty(this.dateTo)) {
                    exportTag = "2.2";
                    // Replaces the whole query rather than appending to it, so the two date
                    // placeholders always come before any filter placeholders.
                    sqlQuery = "select o.nom, a.name, o.date, n.oper, o.kilometrazh, o.comment, a.nom from StaticOpers o left outer join StaticNames n on o.name_nom = n.nom left outer join StaticAuto a on a.nom = o.auto_nom where 1 = 1 and n.type_oper = 1 and date(o.date) between ? and ? ";
                    queryArgs = new String[]{this.dateFrom, this.dateTo};
                }
            }

            exportTag = "2.3";
            // Collects the values for the placeholders created by bindListItems, in the same order
            // those placeholders appear in the SQL.
            List<String> filterArgs = new ArrayList<>();
            if (AppUtils.isNotNullOrEmpty(this.operFilter)) {
                // For example, operFilter "3, 7" appends "and n.nom in (?, ?) " and adds "3" and
                // "7" to filterArgs.
                sqlQuery = sqlQuery + "and n.nom in (" + bindListItems(this.operFilter, filterArgs) + ") ";
            }

            exportTag = "2.4";
            if (AppUtils.isNotNullOrEmpty(this.valueFilter)) {
                // Keeps an operation only if at least one of its detail rows for the same car has
                // a value_nom in the list.
                sqlQuery = sqlQuery + "and exists(select 1 from StaticDetails d0 where d0.auto_nom = a.nom and d0.oper_nom = o.nom and d0.value_nom in (" + bindListItems(this.valueFilter, filterArgs) + ")) ";
            }

            // Merges arguments as date bounds first, then operation values, then value ids,
            // matching placeholder order. With no list filters, queryArgs stays null or holds just
            // the two dates.
            if (!filterArgs.isEmpty()) {
                List<String> allArgs = new ArrayList<>();
                if (queryArgs != null) {
                    for (String arg : queryArgs) {
                        allArgs.add(arg);
                    }
                }
                allArgs.addAll(filterArgs);
                queryArgs = allArgs.toArray(new String[0]);
            }

            dCursor = null;
            // Rows come out grouped by car name, then by calendar day, then by mileage.
            sqlQuery = sqlQuery + "order by a.name, date(o.date), o.kilometrazh";
            exportTag = "3";
            settings.closeCursor(oCursor);
            oCursor = this.database.rawQuery(sqlQuery, queryArgs);
            opened.add(oCursor);
            exportTag = "4";
            if (oCursor.moveToFirst()) {
                // Row count used as the denominator of the progress percentage.
                int count = oCursor.getCount();
                int rowIndex = 0;
                int percentCompl = 0;
                String string = "", valueText = "";
                int autoNom = 0, operNom = 0;
                List<String> currentRecord = null;
                do {
                    exportTag = "5";
                    currentRecord = new ArrayList<>();
                    exportTag = "5.1";
                    // Record positions are fixed: 0 car, 1 dotted date, 2 operation, 3 mileage, 4
                    // to 12 detail values, 13 comment, and 14 to 16 part name, sum and note. Any
                    // selected index in columnNames must therefore be below 17, or
                    // currentRecord.get fails.
                    currentRecord.add(oCursor.getString(1));
                    currentRecord.add(AppUtils.formatDateDotted(oCursor.getString(2)));
                    currentRecord.add(oCursor.getString(3));
                    currentRecord.add(oCursor.getString(4));
                    exportTag = "5.2";
                    // Semicolons in the comment become commas. A null comment stays null and is
                    // appended as the text "null" by StringBuilder.
                    string = oCursor.getString(5);
                    if (AppUtils.isNotNullOrEmpty(string)) {
                        string = string.replace(";", ",");
                    }

                    exportTag = "5.3";
                    autoNom = oCursor.getInt(6);
                    operNom = oCursor.getInt(0);
                    // The car and operation ids are integers read from the cursor and concatenated
                    // straight into the SQL text.
                    String detailsQuery = "select d.param_name, d.value_text, d.value_number, d.value_date, d.value_nom from StaticDetails d where d.auto_nom = " + autoNom + " and d.oper_nom = " + operNom;

                    // dCursor is reused for two queries per row, so the previous cursor is closed
                    // before each reassignment.
                    settings.closeCursor(dCursor);
                    dCursor = this.database.rawQuery(detailsQuery, null);

                    // Reset for every operation, so a parameter that is absent leaves its column
                    // empty instead of carrying over the previous row's value.
                    String pointsVal = "", costLiterVal = "", stationVal = "", fuelVal = "", litresVal = "",
                            workVal = "", serviceVal = "", sumVal = "", fuelAmountVal = "";
                    exportTag = "6";
                    if (dCursor.moveToFirst())
                        do {
                            exportTag = "7";

                            // A positive value_nom means the value is a list entry, looked up by
                            // loadStaticValue using the parameter name as the section name.
                            // Otherwise settings.formatValue builds the text from the text, number
                            // and date columns.
                            if (dCursor.getInt(4) > 0) {
                                valueText = loadStaticValue(dCursor.getString(0), dCursor.getInt(4));
                            } else {
                                valueText = settings.formatValue(dCursor.getString(1), dCursor.getDouble(2), dCursor.getString(3));
                            }


                            exportTag = "8";
                            // Each check below compares the parameter name with a fixed literal
                            // and fills one column; when several detail rows share a name, the
                            // last row read wins. Numeric columns map both '.' and ',' to
                            // decimalSeparator and then ';' to ','. For example, "12,50" with "."
                            // becomes "12.50".
                            if ("\u0421\u0443\u043c\u043c\u0430".equals(dCursor.getString(0)))
                                sumVal = valueText.replace(".", this.decimalSeparator).replace(",", this.decimalSeparator).replace(";", ",");
                            exportTag = "9";
                            if ("\u0426\u0435\u043d\u0430 \u0437\u0430 \u043b\u0438\u0442\u0440".equals(dCursor.getString(0)))
                                costLiterVal = valueText.replace(".", this.decimalSeparator).replace(",", this.decimalSeparator).replace(";", ",");
                            exportTag = "10";
                            if ("\u041b\u0438\u0442\u0440\u044b".equals(dCursor.getString(0)))
                                litresVal = valueText.replace(".", this.decimalSeparator).replace(",", this.decimalSeparator).replace(";", ",");
                            exportTag = "11";
                            // For these three names, the parameter name itself fills the fuel
                            // column and the value goes to fuelAmountVal.
                            if ("\u0413\u0430\u0437".equals(dCursor.getString(0)) | "\u0411\u0435\u043d\u0437\u0438\u043d".equals(dCursor.getString(0)) | "\u0414\u0422".equals(dCursor.getString(0))) {
                                fuelVal = dCursor.getString(0);
                                fuelAmountVal = valueText.replace(";", ",");
                            }

                            exportTag = "12";
                            if ("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0410\u0417\u0421".equals(dCursor.getString(0)))
                                stationVal = valueText.replace(";", ",");
                            exportTag = "13";
                            if ("\u0411\u0430\u043b\u043b\u044b".equals(dCursor.getString(0)))
                                pointsVal = valueText.replace(".", this.decimalSeparator).replace(",", this.decimalSeparator).replace(";", ",");
                            exportTag = "14";
                            if ("\u0420\u0430\u0431\u043e\u0442\u0430".equals(dCursor.getString(0)))
                                workVal = valueText.replace(".", this.decimalSeparator).replace(",", this.decimalSeparator).replace(";", ",");
                            exportTag = "15";
                            if ("\u0421\u0435\u0440\u0432\u0438\u0441".equals(dCursor.getString(0)))
                                serviceVal = valueText.replace(";", ",");
                        } while (dCursor.moveToNext());
                    // These appends must follow the column order of the columns_csv array, since
                    // the same index selects both header and value.
                    exportTag = "16";
                    currentRecord.add(sumVal);
                    currentRecord.add(pointsVal);
                    currentRecord.add(workVal);
                    currentRecord.add(costLiterVal);
                    currentRecord.add(litresVal);
                    currentRecord.add(fuelVal);
                    currentRecord.add(fuelAmountVal);
                    currentRecord.add(stationVal);
                    currentRecord.add(serviceVal);
                    currentRecord.add(string);
                    exportTag = "17";
                    exportTag = "18";
                    // Reads every detail row tied to a part of this operation and car. The part
                    // name comes from StaticNames, and a list value from StaticValues is used when
                    // value_text is null.
                    String zapchQuery = "select n.oper, ifnull(d.value_text, v.value_razdel), d.value_number, d.param_name, d.value_date from StaticZapch z, StaticDetails d left outer join StaticNames n \ton z.zapch_nom = n.nom left outer join StaticValues v \ton v.nom = d.value_nom where z.auto_nom = " + oCursor.getInt(6) + " and z._id = d.zapch_nom and z.oper_nom = " + oCursor.getInt(0);
                    settings.closeCursor(dCursor);
                    dCursor = this.database.rawQuery(zapchQuery, null);
                    exportTag = "19";
                    // Part columns hold the first non-empty part name seen and the last matching
                    // sum and note across all parts of the operation.
                    String zapchName = "", zapchSum = "", zapchNote = "";
                    if (dCursor.moveToFirst()) {
                        do {
                            exportTag = "20";
                            String zapchValue = this.settings.formatValue(dCursor.getString(1), dCursor.getDouble(2), dCursor.getString(4));
                            exportTag = "21";
                            if (!AppUtils.isNotNullOrEmpty(zapchName)) {
                                zapchName = dCursor.getString(0);
                            }
                            String zName = dCursor.getString(3);
                            if ("\u0421\u0443\u043c\u043c\u0430".equals(zName))
                                zapchSum = zapchValue.replace(".", this.decimalSeparator).replace(",", this.decimalSeparator).replace(";", ",");
                            exportTag = "22";
                            // The note row is matched against the StrPrim resource rather than a
                            // literal in the code.
                            if (this.resources.getString(R.string.StrPrim).equals(dCursor.getString(3)))
                                zapchNote = zapchValue.replace(";", ",");
                        } while (dCursor.moveToNext());
                    }
                    exportTag = "23";
                    currentRecord.add(zapchName);
                    currentRecord.add(zapchSum);
                    currentRecord.add(zapchNote);
                    exportTag = "24";
                    // Each row is built the same way as the header, so it also ends with a
                    // trailing separator.
                    sb = new StringBuilder();
                    for (int i = 0; i < this.columnNames.length; i++) {
                        exportTag = "25";
                        if (AppUtils.containsListItem(this.columnsSelection, i + "")) {
                            sb.append(currentRecord.get(i));
                            sb.append(this.fieldSeparator);
                        }
                    }
                    exportTag = "26";
                    // Each row goes straight to the unbuffered FileOutputStream as one write call
                    // per operation.
                    stream.write((sb.append("\n").toString()).getBytes("Cp1251"));
                    rowIndex++;
                    // Unlike exportAsc, repeats are not suppressed. With 200 rows, rows 10 and 11
                    // both give 5 and post twice, and rows 1 to 9 each post 0.
                    percentCompl = rowIndex * 100 / count;
                    if (percentCompl % 5 == 0)
                        showNotification("", percentCompl, true);
                } while (oCursor.moveToNext());

            }

            exportTag = "30";
            // Posting 100 with ongoing false stops the foreground service before the optional copy
            // runs.
            showNotification("", 100, false);
            stream.close();

            exportTag = "31";
            if (AppUtils.isNotNullOrEmpty(backupFileName)
                    && AppUtils.isNotNullOrEmpty(backupDirName)) {

                // Starts as the temporary path and becomes the target path only after a successful
                // copy.
                String savedPath = reserveDirPath + "/" + tempFileName;
                try {
                    exportTag = "32";
                    FileInputStream fis = new FileInputStream(reserveDirPath + "/" + tempFileName);
                    opened.add(fis);
                    exportTag = "33";
                    FileOutputStream fos = new FileOutputStream(backupDirName + "/" + backupFileName);
                    opened.add(fos);

                    exportTag = "34";
                    byte[] buffer = new byte[1024];
                    exportTag = "35";
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        exportTag = "36";
                        fos.write(buffer, 0, len);
                    }
                    exportTag = "37";
                    fis.close();
                    fos.close();
                    exportTag = "38";
                    // The temporary file is removed only after the copy loop has finished.
                    file.delete();

                    savedPath = backupDirName + "/" + backupFileName;

                    exportTag = "39";
                    sendToServices(backupDirName, backupFileName);
                } catch (FileNotFoundException e) {
                    settings.sendErrorReport(tag, exportTag, e);
                    showNotification(errMsg + backupDirName + "/" + backupFileName + ")!" + "\n\n" + tempErrMsg + reserveDirPath + "/" + tempFileName, 0, false);
                } catch (IOException e) {
                    settings.sendErrorReport(tag, exportTag, e);
                    showNotification(errMsg + backupDirName + "/" + backupFileName + ")!" + "\n\n" + tempErrMsg + reserveDirPath + "/" + tempFileName, 0, false);
                }

                String final_command = itogMsg + " " + savedPath;
                // With cloudMode 1, the message names only backupFileName.
                final_command = this.cloudMode == 1 ? String.format(this.resources.getString(R.string.export_cloud_saved), backupFileName) : final_command;
                showNotification(final_command, -1, false);

                return itogMsg;
            } else {
                // Without a target, no final text message follows the 100 percent notification,
                // and the temporary file is the output passed on.
                exportTag = "40";
                sendToServices(reserveDirPath, tempFileName);
                return itogMsg;
            }
        } catch (FileNotFoundException e) {
            settings.sendErrorReport(tag, exportTag, e);
        } catch (Exception e) {
            settings.sendErrorReport(tag, exportTag, e);
        } finally {
            closeAll(opened);
            // The detail cursor is closed separately here because it is not recorded in opened.
            settings.closeCursor(dCursor);
        }

        // Reached only after an exception in the main body, with the last step appended to the
        // message.
        showNotification(resources.getString(R.string.OperSave_err) + " " + resources.getString(R.string.Err_code) + " " + exportTag, 0, false);
        return "";
    }

    // --- Плейсхолдеры для списка значений через запятую ---
    private static String bindListItems(String list, List<String> args) {
        // Emits one "?" per comma-separated item and adds each trimmed item to args. "5, 9" yields
        // "?, ?" with "5" and "9". String.split drops trailing empty items, so "5,9," also gives
        // two placeholders, while "5,,9" gives three, one bound to "". The list must be non-null.
        StringBuilder placeholders = new StringBuilder();
        for (String item : list.split(",")) {
            if (placeholders.length() > 0)
                placeholders.append(", ");
            placeholders.append("?");
            args.add(item.trim());
        }
        return placeholders.toString();
    }

    // --- Закрытие потоков и курсоров ---
    private static void closeAll(List<Closeable> items) {
        // Closes items in list order and ignores each failure so that one bad close does not leave
        // the rest open.
        for (Closeable item : items) {
            try {
                item.close();
            } catch (Exception e) {
            }
        }
    }

    // --- Разбор пути к файлу резервной копии ---
    private void parseSettings(String filePath) {

        // Splits a target path into fileName and folderPath. An empty path clears both and sets
        // the Reserve_title notification title. A path containing "." plus the extension after
        // position 0 keeps its own file name; any other path gets a generated name built from the
        // current time and the extension, and the folder is everything before the last "/".
        String tag2 = this.stringTable.decodeEntry(150);
        this.resources.getString(R.string.Err_bg);
        String step = null;

        try {
            // Only this emptiness check is guarded by the first try block; an empty result is the
            // mode in which startExport later calls rescheduleAll.
            if (!AppUtils.isNotNullOrEmpty(filePath)) {
                this.fileName = "";
                this.folderPath = "";
                this.notificationTitle = this.resources.getString(R.string.Reserve_title);
                return;
            }
        } catch (Exception e) {
            step = "1";
            this.settings.sendErrorReport(tag2, step, e);
            return;
        }

        try {

            step = "3";
            // The extension is matched anywhere after position 0, not only at the end. "/x/b.E"
            // with extension E gives the name "b.E" and the folder "/x".
            int lastExtIndex = filePath.lastIndexOf("." + this.fileExtension);
            step = "4";
            if (lastExtIndex > 0) {
                step = "5";
                this.fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                step = "6";
                // A path without "/" makes this substring throw. The error is reported with step
                // "6" or "10", and notificationTitle is left unchanged.
                this.folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
            } else {
                step = "7";
                Date date = new Date(System.currentTimeMillis());
                step = "8";
                String dateFormat = this.settings.getDateFormat(true);
                step = "9";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
                this.fileName = sdf.format(date) + "." + this.fileExtension;
                step = "10";
                this.folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
            }
            this.notificationTitle = this.resources.getString(R.string.ProcSaveFile);

        } catch (Exception e) {
            this.settings.sendErrorReport(tag2, step, e);
        }
    }

    // --- Сохранение ссылки на foreground-сервис ---
    public void setForegroundService(Service service) {
        // Needed for showNotification to stop the service when an export ends; without it only an
        // info report is sent.
        this.foregroundService = service;
    }

    // --- Публичный API: загрузка настроек экспорта из XML ---
    public void applySettings(String settingsXml) {

        // Reads each option from its tag through extractTagContent with index 1, using these
        // defaults: format 3, flags "0", decimal ".", cloudMode "0" and separator index "1". A
        // non-numeric value or a bad separator index throws and stops at that step. Fields set
        // earlier keep their new values, and later ones keep their old values.
        String step = "1";
        String tag = this.stringTable.decodeEntry(149);
        this.resources.getString(R.string.Err_bg);

        try {
            XmlTagParser xmlParser = new XmlTagParser();

            String tagName = this.resources.getString(R.string.xml_01);
            step = "2";
            this.fileFormat = Integer.valueOf(AppUtils.defaultIfEmpty(xmlParser.extractTagContent(settingsXml, tagName, 1), String.valueOf(3)));

            step = "3";
            // The extension must be set before parseSettings runs, because parseSettings uses it
            // to decide whether the path already ends in a file name.
            if (this.fileFormat == 3)
                this.fileExtension = this.resources.getString(R.string.StrReserve_asc);
            else
                this.fileExtension = this.resources.getString(R.string.StrReserve_csv);
            step = "5";
            tagName = this.resources.getString(R.string.xml_02);
            String backupFileName = xmlParser.extractTagContent(settingsXml, tagName, 1);

            step = "6";
            this.parseSettings(backupFileName);

            step = "7";
            tagName = this.resources.getString(R.string.xml_03);
            tagName = AppUtils.defaultIfEmpty(xmlParser.extractTagContent(settingsXml, tagName, 1), "0");
            step = "8";
            this.sendOblacoData = AppUtils.isFlagOne(Integer.valueOf(tagName));
            step = "9";
            tagName = this.resources.getString(R.string.xml_04);
            this.decimalSeparator = AppUtils.defaultIfEmpty(xmlParser.extractTagContent(settingsXml, tagName, 1), ".");
            step = "10";
            tagName = this.resources.getString(R.string.xml_05);
            this.dateFrom = xmlParser.extractTagContent(settingsXml, tagName, 1);
            step = "11";
            tagName = this.resources.getString(R.string.xml_06);
            this.dateTo = xmlParser.extractTagContent(settingsXml, tagName, 1);
            step = "12";
            tagName = this.resources.getString(R.string.xml_07);
            this.operFilter = xmlParser.extractTagContent(settingsXml, tagName, 1);
            step = "13";
            tagName = this.resources.getString(R.string.xml_08);
            this.valueFilter = xmlParser.extractTagContent(settingsXml, tagName, 1);
            step = "14";
            tagName = this.resources.getString(R.string.xml_09);
            this.cloudMode = Integer.valueOf(AppUtils.defaultIfEmpty(xmlParser.extractTagContent(settingsXml, tagName, 1), "0"));
            step = "15";
            tagName = this.resources.getString(R.string.xml_10);
            tagName = AppUtils.defaultIfEmpty(xmlParser.extractTagContent(settingsXml, tagName, 1), "1");
            // A tag value outside 0 to 3 throws an index exception here; it is caught and reported
            // as step "15", and the following fields are not updated.
            this.fieldSeparator = this.separators[Integer.valueOf(tagName)];
            step = "16";
            tagName = this.resources.getString(R.string.xml_11);
            this.columnsSelection = xmlParser.extractTagContent(settingsXml, tagName, 1);
            // без явного списка выгружаются все колонки
            if (!AppUtils.isNotNullOrEmpty(this.columnsSelection)) {
                // Produces "0,1,...,n-1" for n column names; with 4 names the list becomes
                // "0,1,2,3".
                for (int i = 0; i < this.columnNames.length; i++) {
                    step = "17";
                    // A comma goes before every index except the first.
                    if (AppUtils.isNotNullOrEmpty(this.columnsSelection))
                        this.columnsSelection = this.columnsSelection + ",";
                    this.columnsSelection = this.columnsSelection + String.valueOf(i);
                }
            }
            step = "18";
            tagName = this.resources.getString(R.string.xml_12);
            tagName = AppUtils.defaultIfEmpty(xmlParser.extractTagContent(settingsXml, tagName, 1), "0");
            step = "19";
            this.sendYandexData = AppUtils.isFlagOne(Integer.valueOf(tagName));
            step = "20";
            tagName = this.resources.getString(R.string.xml_13);
            tagName = AppUtils.defaultIfEmpty(xmlParser.extractTagContent(settingsXml, tagName, 1), "0");
            step = "21";
            this.sendOblacoFlag = AppUtils.isFlagOne(Integer.valueOf(tagName));
            step = "22";
            tagName = this.resources.getString(R.string.xml_14);
            tagName = AppUtils.defaultIfEmpty(xmlParser.extractTagContent(settingsXml, tagName, 1), "0");
            step = "23";
            this.sendYandexFlag = AppUtils.isFlagOne(Integer.valueOf(tagName));

        } catch (Exception e) {
            this.settings.sendErrorReport(tag, step, e);
        }
    }

    /**
     * Builds a settings XML string with the format fixed at 3 and five stored numbers (bugoogle,
     * buyandex, enabled_proc, buimggoogle, buimgyandex), then enqueues it through SyncScheduler
     * with the argument 1. It uses the same tag resources that applySettings reads. If the string
     * is passed to applySettings, the absent file tag leads to the empty-path branch and the
     * absent separator tag to ";". Failures are rethrown rather than reported.
     */
    public void sendSettingsXml() {
        String step = null;
        String tag = "\n[" + this.stringTable.decodeEntry(211);

        try {
            step = "1";
            String rootTag = this.resources.getString(R.string.xml_sf_start);

            step = "2";
            String strAdd = this.resources.getString(R.string.xml_01);
            String xmlStr = "<" + rootTag + ">";
            xmlStr = xmlStr + "<" + strAdd + ">" + 3 + "</" + strAdd + ">";

            step = "3";
            int settingNumber = this.settings.getSettingNumber("bugoogle");

            step = "4";
            strAdd = this.resources.getString(R.string.xml_03);
            xmlStr = xmlStr + "<" + strAdd + ">" + settingNumber + "</" + strAdd + ">";

            step = "5";
            settingNumber = this.settings.getSettingNumber("buyandex");

            step = "6";
            strAdd = this.resources.getString(R.string.xml_12);
            xmlStr = xmlStr + "<" + strAdd + ">" + settingNumber + "</" + strAdd + ">";

            step = "7";
            settingNumber = this.settings.getSettingNumber("enabled_proc");
            strAdd = this.resources.getString(R.string.xml_09);
            xmlStr = xmlStr + "<" + strAdd + ">" + settingNumber + "</" + strAdd + ">";

            step = "8";
            settingNumber = this.settings.getSettingNumber("buimggoogle");
            strAdd = this.resources.getString(R.string.xml_13);
            xmlStr = xmlStr + "<" + strAdd + ">" + settingNumber + "</" + strAdd + ">";

            step = "9";
            settingNumber = this.settings.getSettingNumber("buimgyandex");
            strAdd = this.resources.getString(R.string.xml_14);
            xmlStr = xmlStr + "<" + strAdd + ">" + settingNumber + "</" + strAdd + ">";

            step = "10";
            xmlStr = xmlStr + "</" + rootTag + ">";


            step = "11";
            SyncScheduler syncScheduler = new SyncScheduler(this.context);

            step = "12";
            syncScheduler.enqueueSync(xmlStr, 1);
        } catch (Exception e) {
            throw new RuntimeException(tag + step + "\n" + e.toString() + "]");
        }
    }

    // --- Работа с таблицей AllSyncs ---
    public void deleteSyncRecord(int syncId) {

        String step = null;
        String tag2 = "\n[" + this.stringTable.decodeEntry(207);
        try {
            step = "1";
            // The id is an int concatenated into the SQL; a missing id deletes nothing.
            this.sqlQuery = "delete from AllSyncs where _id = " + syncId;
            this.database.execSQL(this.sqlQuery);
        } catch (Exception e) {
            throw new RuntimeException(tag2 + step + "\n" + e.toString() + "]");
        }
    }

    /**
     * Updates the first type_sync 1 row found, or inserts one with prioritet 1 when none exists,
     * so repeated calls keep a single row. String.valueOf turns a null date or time into the text
     * "null".
     */
    public void updateSyncRecord(String dateStr, String timeStr) {

        String step = null;
        String tag2 = "\n[" + this.stringTable.decodeEntry(45);
        try {
            step = "1";
            this.sqlQuery = "select a._id from AllSyncs a where a.type_sync = 1";
            this.settings.closeCursor(this.cursor);
            this.cursor = this.database.rawQuery(this.sqlQuery, null);
            step = "2";
            if (this.cursor.moveToFirst()) {
                step = "3";
                int recordId = this.cursor.getInt(0);
                step = "4";
                this.sqlQuery = "update AllSyncs set dat = ?, tim = ? where _id = " + recordId;
                this.database.execSQL(this.sqlQuery, new Object[]{String.valueOf(dateStr), String.valueOf(timeStr)});
            } else {
                step = "5";
                this.sqlQuery = "insert into AllSyncs (type_sync, dat, tim, prioritet) values (1, ?, ?, 1)";
                this.database.execSQL(this.sqlQuery, new Object[]{String.valueOf(dateStr), String.valueOf(timeStr)});
            }
        } catch (Exception e) {
            throw new RuntimeException(tag2 + step + "\n" + e.toString() + "]");
        }
    }

    public void clearSyncRecords() {

        String step = null;
        String tag2 = "\n[" + this.stringTable.decodeEntry(210);
        try {
            step = "1";
            // Removes every type_sync 1 row, including the one kept by updateSyncRecord.
            this.sqlQuery = "delete from AllSyncs where type_sync = 1";
            this.database.execSQL(this.sqlQuery);
        } catch (Exception e) {
            throw new RuntimeException(tag2 + step + "\n" + e.toString() + "]");
        }
    }

    public void loadLastSync() {

        // Picks the type_sync 2 row with the highest _id. With no such row, syncId becomes 0 and
        // syncParam becomes "", so call this before getSyncId and getSyncParam.
        String step = "";
        String tag2 = "\n[" + this.stringTable.decodeEntry(208);
        try {
            step = "1";
            this.sqlQuery = "select a._id, a.param from AllSyncs a where a.type_sync = 2 order by a._id desc";
            this.settings.closeCursor(this.cursor);
            this.cursor = this.database.rawQuery(this.sqlQuery, null);
            step = "2";
            if (this.cursor.moveToFirst()) {
                step = "3";
                syncId = this.cursor.getInt(0);
                step = "4";
                this.syncParam = this.cursor.getString(1);
            } else {
                step = "5";
                syncId = 0;
                this.syncParam = "";
            }
        } catch (Exception e) {
            throw new RuntimeException(tag2 + step + "\n" + e.toString() + "]");
        }
    }

    /**
     * Stays 0 until loadLastSync finds a row.
     */
    public int getSyncId() {
        return syncId;
    }

    public String getSyncParam() {
        return syncParam;
    }

    public void startExport() {

        // Does nothing unless storage permission was granted at construction. The export runs on a
        // new thread and this method returns at once, so exportResult is set only later and no
        // caller is told when it is done.
        String tag2 = this.stringTable.decodeEntry(140);
        this.resources.getString(R.string.Err_bg);
        String step = null;

        try {

            step = "1";
            if (this.storagePermitted) {
                step = "2";
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        // Format 2 selects the CSV export; every other value, including the
                        // default 0, selects the JSON export.
                        if (SyncExporter.this.fileFormat == 2) {
                            SyncExporter.this.exportResult = SyncExporter.this.exportCsv(SyncExporter.this.folderPath, SyncExporter.this.fileName);
                        } else {
                            SyncExporter.this.exportResult = SyncExporter.this.exportAsc(SyncExporter.this.folderPath, SyncExporter.this.fileName);
                        }
                    }
                };
                step = "3";
                Thread t = new Thread(run);
                t.start();
                step = "4";
                // When parseSettings found no target path, rescheduleAll runs on the calling
                // thread right after the worker starts, without waiting for the export to finish.
                if (!AppUtils.isNotNullOrEmpty(this.fileName) && !AppUtils.isNotNullOrEmpty(this.folderPath))
                    this.settings.rescheduleAll();
            }

        } catch (Exception e) {
            this.settings.sendErrorReport(tag2, step, e);
        }
    }

    private String loadStaticValue(String razdelName, int id) {
        // Returns the list text for value id within the section named razdelName, or "" when there
        // is no match or on error. On error it also posts a non-ongoing notification, which stops
        // the foreground service while the calling CSV export keeps running.
        String operName = "";
        String tag2 = this.stringTable.decodeEntry(142);
        Cursor cursor = null;
        String curStep = null;

        try {
            curStep = "1";
            String sqlQuery = "select v.value_razdel from StaticValues v, StaticRazdels r where r.name_razdel = ? and r.nom = v.razdel_nom and v.nom = " + id;

            curStep = "2";
            cursor = this.database.rawQuery(sqlQuery, new String[]{String.valueOf(razdelName)});
            curStep = "3";
            if (cursor.moveToFirst()) {
                curStep = "3.1";
                operName = cursor.getString(0);
            } else {
                curStep = "3.2";
                operName = "";
            }
            curStep = "5";
            // The cursor is closed here and again below; a second close of an already closed
            // cursor is tolerated.
            this.settings.closeCursor(cursor);

        } catch (Exception e) {
            this.settings.closeCursor(cursor);
            this.settings.sendErrorReport(tag2, curStep, e);
            showNotification(resources.getString(R.string.OperSave_err) + " " + resources.getString(R.string.Err_code) + " " + curStep, 0, false);
        }

        if (cursor != null)
            cursor.close();

        return operName;
    }

    // --- Показ уведомлений ---


    /**
     * Показывает уведомление о ходе сохранения
     *
     * @param message  Текст сообщения
     * @param progress Прогресс
     * @param ongoing  false — foreground-сервис останавливается
     */
    private void showNotification(String message, int progress, boolean ongoing) {

        // Every call uses the same id 20000 and channel, so each notification replaces the one
        // before it. When ongoing is false, the registered service is stopped before the new
        // notification is posted; without a service, an info report is sent in its place.
        String tag = this.stringTable.decodeEntry(209);
        String step = null;
        try {
            step = "1";
            if (!ongoing) {
                if (this.foregroundService != null) {
                    step = "1.1";
                    // With true, the service's own foreground notification is removed before
                    // stopSelf is called.
                    this.foregroundService.stopForeground(true);
                    step = "1.2";
                    this.foregroundService.stopSelf();
                } else {
                    step = "1.3";
                    this.settings.sendInfoReport(tag, "1.3");
                }
            }

            step = "4";
            NotificationHelper notificationHelper = new NotificationHelper(this.context);

            step = "4.1";
            notificationHelper.setText(this.notificationTitle, message, this.resources.getString(R.string.app_name));
            step = "4.2";
            notificationHelper.setChannel("channel_file_save", this.resources.getString(R.string.channel_name_saved), this.resources.getString(R.string.channel_description_saved));
            step = "4.3";
            notificationHelper.setNotificationId(20000);
            notificationHelper.setProgress(progress);
            step = "4.4";
            notificationHelper.setOngoing2(ongoing);
            step = "4.5";
            notificationHelper.showNotification();

        } catch (Exception e) {
            this.settings.sendErrorReport(tag, step, e);
        }
    }

    private void sendToServices(String wayName, String fileName) {

        // Calls sendToOblaco and then sendToYandex with the same folder and name. Each catches its
        // own exceptions, so a failure in the first does not prevent the second.
        String tag2 = this.stringTable.decodeEntry(98);
        String step = null;

        try {

            step = "1";
            sendToOblaco(wayName, fileName);
            step = "2";
            sendToYandex(wayName, fileName);

        } catch (Exception e) {
            settings.sendErrorReport(tag2, step, e);
        }

    }

    private void sendToOblaco(String wayName, String fileName) {

        // Returns early unless at least one of the two flags is set, enabled_oblaco is positive
        // and account_oblaco is non-empty. The payload always holds v0 5005, adds the name and
        // folder for the data flag and v9 1 for the other flag, and is sent encrypted with its
        // hash to an explicit activity component.
        String tag2 = this.stringTable.decodeEntry(163);
        String step = null;
        Intent intent;

        try {
            step = "1";
            if (!(this.sendOblacoData) && !(this.sendOblacoFlag))
                return;

            if (this.settings.getSettingNumber("enabled_oblaco") <= 0)
                return;

            step = "2";
            if (!AppUtils.isNotNullOrEmpty(this.settings.getSettingText("account_oblaco")))
                return;

            step = "3";
            JSONObject jsonData = new JSONObject();
            jsonData.put("v0", 5005);
            step = "3.1";
            // For example, with only the data flag set, file "b.E" in "/x" gives
            // {"v0":5005,"v3":"b.E","v4":"/x"} before encryption.
            if (this.sendOblacoData) {
                jsonData.put("v3", fileName);
                jsonData.put("v4", wayName);
            }

            step = "3.2";
            if (this.sendOblacoFlag) {
                jsonData.put("v9", 1);
            }

            step = "4";
            String enc_data = this.cipher.encrypt(jsonData.toString());
            step = "5";
            // The hash covers the encrypted text rather than the plain JSON, and both are sent as
            // the extras v1 and v2.
            String h_data = this.cipher.hash(enc_data);

            step = "6";
            intent = new Intent();
            ComponentName name = new ComponentName("ru.NorneNia.AutoStaticFull", "ru.NorneNia.AutoStaticFull.gd");
            intent.setComponent(name);
            step = "7";
            intent.putExtra("v1", enc_data);
            intent.putExtra("v2", h_data);
            step = "8";
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
            // context such as a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } catch (Exception e) {
            this.settings.sendErrorReport(tag2, step, e);
            return;
        }
        try {
            // A failed start, such as ActivityNotFoundException when the target package is absent,
            // is ignored without any report.
            this.context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void sendToYandex(String wayName, String fileName) {

        // Works like sendToOblaco but checks cloud_yandex and yatok, uses the code 5011 and
        // targets the activityYandex component.
        String tag2 = this.stringTable.decodeEntry(109);
        String step = null;
        Intent intent;

        try {

            step = "1";
            if (!(this.sendYandexData) && !(this.sendYandexFlag))
                return;

            if (this.settings.getSettingNumber("cloud_yandex") <= 0)
                return;

            step = "2";
            if (!AppUtils.isNotNullOrEmpty(this.settings.getSettingText("yatok")))
                return;

            step = "3";
            JSONObject jsonData = new JSONObject();
            jsonData.put("v0", 5011);

            step = "3.1";
            if (this.sendYandexData) {
                jsonData.put("v3", fileName);
                jsonData.put("v4", wayName);
            }

            step = "3.2";
            if (this.sendYandexFlag) {
                jsonData.put("v9", 1);
            }

            step = "4";
            String enc_data = this.cipher.encrypt(jsonData.toString());
            step = "5";
            String h_data = this.cipher.hash(enc_data);

            step = "6";
            intent = new Intent();
            ComponentName name = new ComponentName("ru.NorneNia.AutoStaticFull", "ru.NorneNia.AutoStaticFull.activityYandex");
            intent.setComponent(name);
            step = "7";
            intent.putExtra("v1", enc_data);
            intent.putExtra("v2", h_data);
            step = "8";
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } catch (Exception exception) {
            settings.sendErrorReport(tag2, step, exception);
            return;
        }
        try {
            // As in sendToOblaco, a failure to start the activity is ignored without any report.
            this.context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
