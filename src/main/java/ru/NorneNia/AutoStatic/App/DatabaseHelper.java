/*
 * Creates the app's SQLite database on first open and migrates older versions forward one version
 * at a time. It extends the platform's SQLiteOpenHelper. onCreate builds every table through
 * createTables(-1), seeds the default rows and builds every index through createIndexes(-1).
 * onUpgrade first copies the database file to external storage, then walks each version number
 * from oldVers + 1 to newVers and runs the block written for that number, if there is one. Each
 * method starts a trace under its own tag and marks each step through the tracer. Failures are
 * reported through errorReporter or written as rows into AllErrors by logError. createTables
 * writes through the shared database field, so that field must be set before it is called.
 */
package ru.NorneNia.AutoStatic.App;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.ImageStore;

/**
 * Implements BaseColumns only to inherit its column-name constants. All schema work goes through
 * the SQLiteDatabase passed in by the framework, or through the database field that onCreate and
 * onUpgrade copy it into.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements BaseColumns {

    /**
     * Passed to the SQLiteOpenHelper constructor. The framework calls onCreate for a new file, or
     * onUpgrade(old, 87) when the stored version is lower. Raising this number runs the loop in
     * onUpgrade up to the new value. A version with no matching block, such as 86 or 87, passes
     * through without changes.
     */
    private static final int DATABASE_VERSION = 87;

    /* Список операций по умолчанию */
    private static final String[] operNames = {
            "Заправка",
            "Замена масла в двигателе",
            "Замена фильтра салона",
            "Замена свечей",
            "Замена сцепления",
            "Замена передних колодок",
            "Замена задних колодок",
            "Замена ремня ГРМ",
            "Замена ремня ГУР",
            "Замена топливного фильтра",
            "Замена масляного фильтра",
            "Замена воздушного фильтра"
    };

    /**
     * Each method builds its trace tag from this prefix plus its own method number. For example,
     * createTables uses "0003-14", and onUpgrade from 86 to 87 uses "0003-3 (86 => 87)".
     */
    private String tagPrefix = "0003-";

    /**
     * Read from a string resource in the constructor and appended to every error code that
     * onUpgrade and backupDatabase pass to logError, so each AllErrors row carries the version
     * that wrote it.
     */
    private String version;

    /**
     * Taken from the application singleton when the field is initialised, so it already exists
     * when the constructor pushes its first state. pushStateDefault opens a method's trace,
     * pushScreen marks the step reached, and pushState(..., false) records a failure.
     */
    private AutoStaticApp tracer = AutoStaticApp.getInstance();
    /**
     * Built in the constructor with a write flag of false. It reports caught exceptions with a
     * code and step, and closes cursors. closeCursor is also called on cursors that are still
     * null, for example before the first query of an upgrade step.
     */
    private AutoStaticData errorReporter;

    private Context context;
    private Resources resources;

    /**
     * Scratch holder for the SQL text of the current step. Every use assigns it just before
     * passing it to execSQL or rawQuery, and the helper methods overwrite it too, so it never
     * carries a value from one step to the next.
     */
    private String query;

    /**
     * Set to the framework's database by onCreate and onUpgrade before any helper runs.
     * createTables has no database parameter and executes all its DDL through this field. The
     * error path of backupDatabase also logs through it.
     */
    private SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        // The file name "autostatic.db" is used again in backupDatabase through getDatabasePath,
        // so the backup copies the same file this helper opens. The two names must change
        // together.
        super(context, "autostatic.db", null, DATABASE_VERSION);
        boolean bWrite = false;
        String tag = tagPrefix + "1";

        this.tracer.pushStateDefault(tag);

        // Created before resources are read, so a failure later in construction can already be
        // reported through it.
        errorReporter = new AutoStaticData(context, bWrite);

        this.tracer.pushScreen(tag, "1");
        this.resources = context.getResources();
        this.tracer.pushScreen(tag, "2");
        this.context = context;
        this.tracer.pushScreen(tag, "3");
        // Caches the debug version string that onUpgrade and backupDatabase add to their logged
        // error codes.
        this.version = this.resources.getString(R.string.vers_dbg);
    }

    @Override
    /* Создание базы */
    public void onCreate(SQLiteDatabase db) {
        // Seeds a new database. The order of the steps is required. Tables must exist first. The
        // default car (nom 1) must exist before insertAutoAttrs walks StaticAuto. The operation
        // names must exist before insertOperSets reads type_oper 1 rows. The sections and values
        // must exist before insertSettings looks up the 'км' value's nom.
        String tag = tagPrefix + "2";

        this.tracer.pushStateDefault(tag);

        String step = null;
        // Every helper called below catches and reports its own exceptions, so a failing step does
        // not stop the later ones. This catch only sees exceptions raised directly in onCreate,
        // such as from the tracer.
        try {
            step = "0.1";
            this.tracer.pushScreen(tag, "0.1");
            // Must come before createTables, which has no database parameter and writes through
            // this field.
            this.database = db;
            /* Создание структуры базы данных
             * -1 - для создания всех таблиц */

            step = "1";
            this.tracer.pushScreen(tag, "1");
            // With -1, createTables runs every one of its blocks, giving the full current schema
            // in one pass.
            createTables(-1);

            step = "3";
            this.tracer.pushScreen(tag, "3");
            /* Запись заданной по умолчанию машины */
            insertDefaultAuto(db, -1);

            step = "4";
            this.tracer.pushScreen(tag, "4");
            /* Запись списка операций по умолчанию */
            insertOperNames(db);


            step = "5";
            this.tracer.pushScreen(tag, "5");
            /* Запись списка настраиваемых разделов */
            insertRazdels(db, -1);


            step = "6";
            this.tracer.pushScreen(tag, "6");
            /* Запись списка всех настроек */
            insertSettings(db);

            step = "7";
            this.tracer.pushScreen(tag, "7");
            /* Создание индексов */
            createIndexes(db, -1);

            step = "8";
            this.tracer.pushScreen(tag, "8");
            insertOperSets(db);

            step = "9";
            this.tracer.pushScreen(tag, "9");
            // insertRazdelValue appends a section 'Атрибуты авто' as nom 9 (the max 8, plus 1) and
            // its three values as noms 22, 23 and 24. Then three attribute rows are written for
            // car 1.
            insertAutoAttrs(db);
        } catch (Exception e) {
            // step holds the last marker reached, so the trace and the report show where onCreate
            // stopped.
            this.tracer.pushState(tag + " (" + step + " " + e.toString() + ")", false);
            errorReporter.reportError("018", step, e);
        }
    }

    @Override
    /* Изменение стурктры базы */
    public void onUpgrade(SQLiteDatabase db, int oldVers, int newVers) {
        // Migrates an existing database version by version. For each version number in the range
        // it runs the block written for that number, in ascending order. For example, going from
        // 36 to 40 runs the blocks for 37, 38, 39 and 40. Steps that may already be applied, such
        // as adding a column, sit in their own try and are logged to AllErrors instead of stopping
        // the upgrade.
        String tag = tagPrefix + "3 (" + oldVers + " => " + newVers + ")";

        this.tracer.pushStateDefault(tag);

        // Base error code that contains both version numbers. It is used both for logError rows
        // and for the final reportError when the upgrade aborts.
        String errBase = "019 " + oldVers + " => " + newVers;

        String s = "";
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            // Localised title put in front of every AllErrors code written during this upgrade.
            String errTitle = this.resources.getString(R.string.TextError_BDUpdate);
            s = "0.1";
            this.tracer.pushScreen(tag, "0.1");
            this.database = db;
            // An equal or lower target returns before the backup and before any change. Both
            // cursors are still null at this point, so nothing is left open.
            if (newVers <= oldVers) {
                return;
            }
            s = "1";
            this.tracer.pushScreen(tag, "1");
            // The file copy runs before any schema change. A failure to copy is written to
            // AllErrors and the upgrade goes on. If that insert into AllErrors itself throws, the
            // exception reaches the outer catch and no later version block runs.
            try {
                backupDatabase();
            } catch (Exception e) {
                logError(db, errTitle + " " + errBase + this.version + "1", e.toString());
            }

            s = "2";
            this.tracer.pushScreen(tag, "2");
            // i is the version being applied. Because each block tests i for equality, every
            // version between oldVers + 1 and newVers gets exactly one pass of its block, in
            // ascending order.
            int i = oldVers + 1;
            while (i <= newVers) {
                if (i == 30) {
                    s = "30";
                    this.tracer.pushScreen(tag, "30");
                    // Turns the 'enabled_oblaco' setting off by writing '0' into its
                    // setting_number.
                    this.query = "update StaticSetting set setting_number = '0' where name = 'enabled_oblaco'";
                    db.execSQL(this.query);
                }

                if (i == 32) {
                    s = "32";
                    this.tracer.pushScreen(tag, "32");
                    // insertRazdelValue creates the 'Сервис' section if no section of that name
                    // exists yet, then appends each value with the next free global nom.
                    insertRazdelValue(db, "Сервис", "Сервис 1");
                    insertRazdelValue(db, "Сервис", "Сервис 2");
                }

                if (i == 33) {
                    s = "33";
                    this.tracer.pushScreen(tag, "33");
                    // The show_balli setting, the new type_oper column and its back-fill are
                    // committed together. createTables and createIndexes run only after
                    // endTransaction.
                    db.beginTransaction();

                    db.execSQL( "insert into StaticSetting (name, setting_text, setting_number, value_nom) values ('show_balli', '', '1', '')");

                    /* Добавление столбца с типом операции */
                    s = "33.1";
                    this.tracer.pushScreen(tag, "33.1");
                    // Kept in its own try so that a column which already exists only logs an error
                    // and the back-fill below still runs.
                    try {
                        this.query = "alter table StaticNames add column type_oper number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "33.1", e.toString());
                    }

                    s = "33.2";
                    this.tracer.pushScreen(tag, "33.2");
                    this.query = "update StaticNames set type_oper = 1";
                    // Marks every existing operation name as type 1, the type that insertOperSets
                    // and migration 42 select on.
                    db.execSQL(this.query);

                    s = "33.3";
                    this.tracer.pushScreen(tag, "33.3");

                    s = "33.4";
                    this.tracer.pushScreen(tag, "33.4");
                    db.setTransactionSuccessful();

                    s = "33.5";
                    this.tracer.pushScreen(tag, "33.5");
                    db.endTransaction();

                    s = "33.6";
                    this.tracer.pushScreen(tag, "33.6");
                    // Creates only the StaticZapch table, then its two indexes plus the
                    // StaticNames type_oper index. That last index uses 'if not exists', so it is
                    // safe to create again later.
                    createTables(33);

                    s = "33.7";
                    this.tracer.pushScreen(tag, "33.7");
                    createIndexes(db, 33);

                    s = "33.8";
                    this.tracer.pushScreen(tag, "33.8");
                    // Replaces the stored currency code 'UAN' with 'UAH', the value insertRazdels
                    // writes on a fresh install.
                    db.execSQL("update StaticValues set value_razdel = 'UAH' where value_razdel = 'UAN'");
                }

                if (i == 34) {
                    s = "34.1";
                    this.tracer.pushScreen(tag, "34.1");

                    s = "34.2";
                    this.tracer.pushScreen(tag, "34.2");
                    try {
                        // Dropping may fail when the table is missing. That failure only changes
                        // the step marker, and the table is created fresh just below without its
                        // old rows.
                        db.execSQL("drop table AllErrors");
                    } catch (Exception e) {
                        s = "34.3";
                        this.tracer.pushScreen(tag, "34.3");
                    }

                    s = "34.4";
                    this.tracer.pushScreen(tag, "34.4");

                    createTables(34);
                    // Removes the 'is_new_oper' setting. Versions 36 and 37 repeat this delete,
                    // and a delete that matches no row is harmless.
                    db.execSQL("delete from StaticSetting where name = 'is_new_oper'");

                    s = "34.5";
                    this.tracer.pushScreen(tag, "34.5");

                    /* Добавление параметра Группировка запчастей */
                    db.execSQL("insert into StaticSetting (name, setting_text, setting_number, value_nom) values ('Группировка запчастей', '', '1', '')");
                }

                if (i == 36) {

                    s = "36.1";
                    this.tracer.pushScreen(tag, "36.1");
                    // Creates only StaticPlan, then its 'ment' index through createIndexes(36).
                    createTables(36);

                    s = "36.2";
                    this.tracer.pushScreen(tag, "36.2");
                    createIndexes(db, 36);

                    s = "36.4";
                    this.tracer.pushScreen(tag, "36.4");
                    db.execSQL("delete from StaticSetting where name = 'is_new_oper'");
                }

                if (i == 37) {
                    s = "37.1";
                    this.tracer.pushScreen(tag, "37.1");

                    // Creates only the AllSyncs table, then removes three obsolete settings by
                    // name.
                    createTables(37);

                    s = "37.2";
                    this.tracer.pushScreen(tag, "37.2");
                    db.execSQL("delete from StaticSetting where name = 'saved_is_work'");
                    db.execSQL("delete from StaticSetting where name = 'last_ment'");
                    db.execSQL("delete from StaticSetting where name = 'is_new_oper'");
                }

                if (i == 38) {
                    s = "38.1";
                    this.tracer.pushScreen(tag, "38.1");

                    // Creates StaticOperSet and its three indexes, then fills it with one type 1
                    // row per type 1 operation name. The table is new, so the noms that
                    // insertOperSets gives start cleanly at 1.
                    createTables(38);

                    s = "38.2";
                    this.tracer.pushScreen(tag, "38.2");
                    createIndexes(db, 38);

                    s = "38.3";
                    this.tracer.pushScreen(tag, "38.3");
                    insertOperSets(db);

                    /* Extract distance and currency */
                    int nomCurrency = 0, nomDistance = 0;

                    s = "38.4";
                    this.tracer.pushScreen(tag, "38.4");
                    // Reads the global distance and currency choices so that every car can get its
                    // own copy of them below. If a row is missing, its nom stays 0.
                    this.query = "select name, value_nom from StaticSetting where name in ('Расстояние', 'Валюта')";
                    this.errorReporter.closeCursor(cursor);
                    cursor = db.rawQuery(this.query, null);
                    // The two rows may come back in either order. Matching on the name column
                    // fills each variable no matter which comes first.
                    if (cursor.moveToFirst()) {
                        s = "38.5";
                        this.tracer.pushScreen(tag, "38.5");
                        do {
                            s = "38.6";
                            this.tracer.pushScreen(tag, "38.6");
                            if ("Расстояние".equals(cursor.getString(0))) {
                                nomDistance = cursor.getInt(1);
                            }

                            s = "38.7";
                            this.tracer.pushScreen(tag, "38.7");
                            if ("Валюта".equals(cursor.getString(0))) {
                                nomCurrency = cursor.getInt(1);
                            }
                        } while (cursor.moveToNext());
                    }

                    /* Setup default distance and currency for all auto */
                    s = "38.8";
                    this.tracer.pushScreen(tag, "38.8");
                    // From here on each car has its own settings rows, named by the setting plus
                    // the car's nom. For example, with cars 1 and 2 and a 'Валюта' value_nom of 3,
                    // the row is renamed to 'Валюта1' and a new row 'Валюта2' with value_nom 3 is
                    // added.
                    this.query = "select a.nom from StaticAuto a ";
                    this.errorReporter.closeCursor(cursor);
                    cursor = db.rawQuery(this.query, null);

                    s = "38.9";
                    this.tracer.pushScreen(tag, "38.9");
                    if (cursor.moveToFirst()) {
                        do {
                            s = "38.10";
                            this.tracer.pushScreen(tag, "38.10");
                            // Car 1 takes over the existing global rows by renaming them, so its
                            // values are kept without a second insert.
                            if (cursor.getInt(0) == 1) {
                                /* For 1st auto */
                                s = "38.11";
                                this.tracer.pushScreen(tag, "38.11");
                                this.query = "update StaticSetting set name = 'Расстояние" +
                                        cursor.getInt(0) + "' where " + "name" + " = '" + "Расстояние" + "'";

                                s = "38.12";
                                this.tracer.pushScreen(tag, "38.12");
                                db.execSQL(this.query);

                                s = "38.13";
                                this.tracer.pushScreen(tag, "38.13");
                                this.query = "update StaticSetting set name = 'Валюта" +
                                        cursor.getInt(0) + "' where " + "name" + " = '" + "Валюта" + "'";

                                s = "38.14";
                                this.tracer.pushScreen(tag, "38.14");
                                db.execSQL(this.query);
                            } else {
                                /* For other autos */
                                s = "38.15";
                                this.tracer.pushScreen(tag, "38.15");
                                // The other cars get new rows that copy the global value_nom read
                                // above, or 0 when that setting was absent.
                                db.execSQL("insert into StaticSetting (name, setting_text, setting_number, value_nom) values ('Расстояние" +
                                        cursor.getInt(0) + "', '', '', " + nomDistance + ")");

                                s = "38.15";
                                this.tracer.pushScreen(tag, "38.15");
                                db.execSQL("insert into StaticSetting (name, setting_text, setting_number, value_nom) values ('Валюта" +
                                        cursor.getInt(0) + "', '', '', " + nomCurrency + ")");
                            }
                        } while (cursor.moveToNext());
                    }
                }

                if (i == 39) {
                    s = "39.1";
                    this.tracer.pushScreen(tag, "39.1");
                    // Adds prioritet to StaticValues, StaticNames and StaticAuto in turn. Each
                    // ALTER sits in its own try, so a column that already exists is logged and the
                    // following update still sets every row to 1.
                    try {
                        this.query = "alter table StaticValues add column prioritet number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "39.1", e.toString());
                    }

                    s = "39.2";
                    this.tracer.pushScreen(tag, "39.2");
                    this.query = "update StaticValues set prioritet = 1";
                    db.execSQL(this.query);

                    s = "39.3";
                    this.tracer.pushScreen(tag, "39.3");
                    try {
                        this.query = "alter table StaticNames add column prioritet number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "39.3", e.toString());
                    }

                    s = "39.4";
                    this.tracer.pushScreen(tag, "39.4");
                    this.query = "update StaticNames set prioritet = 1";
                    db.execSQL(this.query);

                    s = "39.3";
                    this.tracer.pushScreen(tag, "39.3");
                    try {
                        this.query = "alter table StaticAuto add column prioritet number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "39.3", e.toString());
                    }

                    s = "39.4";
                    this.tracer.pushScreen(tag, "39.4");
                    this.query = "update StaticAuto set prioritet = 1";
                    db.execSQL(this.query);
                }

                if (i == 40) {
                    s = "40.1";
                    this.tracer.pushScreen(tag, "40.1");
                    // Creates only the AlarmAll table.
                    createTables(40);
                }

                if (i == 41) {
                    s = "41.1";
                    this.tracer.pushScreen(tag, "41.1");
                    // Upper-cases the stored 'dat' text of type 1 sync rows. Each row is read,
                    // then written back by its _id.
                    this.query = "select a._id, a.dat from AllSyncs a where a.type_sync = 1";
                    this.errorReporter.closeCursor(cursor);
                    cursor = db.rawQuery(this.query, null);

                    s = "41.2";
                    this.tracer.pushScreen(tag, "41.2");
                    if (cursor.moveToFirst()) {
                        do {
                            s = "41.3";
                            this.tracer.pushScreen(tag, "41.3");
                            db.execSQL("update AllSyncs set dat = '" + cursor.getString(1).toUpperCase() + "' where _id = " + cursor.getInt(0));
                        } while (cursor.moveToNext());
                    }
                }

                if (i == 42) {
                    s = "42.1";
                    this.tracer.pushScreen(tag, "42.1");
                    // Picks every type 1 'Заправка' row except the one with the lowest nom. Each
                    // of these is renamed with a counter suffix, in the order the cursor returns
                    // them. For example, with noms 1, 5 and 9, nom 1 keeps its name and the other
                    // two become 'Заправка_1' and 'Заправка_2'.
                    this.query = "select c.nom from StaticNames c where c.oper = 'Заправка' and c.type_oper = 1 and c.nom not in (select min(c0.nom) from StaticNames c0 where c0.oper = 'Заправка' and c0.type_oper = 1) ";
                    this.errorReporter.closeCursor(cursor);
                    cursor = db.rawQuery(this.query, null);

                    s = "42.2";
                    this.tracer.pushScreen(tag, "42.2");
                    if (cursor.moveToFirst()) {
                        int nom = 0;
                        do {
                            s = "42.3";
                            this.tracer.pushScreen(tag, "42.3");
                            nom++;
                            db.execSQL("update StaticNames set oper = 'Заправка_" + nom + "' where nom = " + cursor.getInt(0));
                        } while (cursor.moveToNext());
                    }
                }

                if (i == 43) {
                    s = "43.1";
                    this.tracer.pushScreen(tag, "43.1");
                    try {
                        // Adds mileage and car columns to StaticPlan, each ALTER in its own try.
                        // Every existing plan then gets auto_nom 0.
                        this.query = "alter table StaticPlan add column kilometrazh number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "43.1", e.toString());
                    }

                    s = "43.2";
                    this.tracer.pushScreen(tag, "43.2");
                    try {
                        this.query = "alter table StaticPlan add column auto_nom number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "43.2", e.toString());
                    }

                    s = "43.3";
                    this.tracer.pushScreen(tag, "43.3");
                    db.execSQL("update StaticPlan set auto_nom = 0");
                }

                if (i == 44) {
                    s = "44.1";
                    this.tracer.pushScreen(tag, "44.1");
                    try {
                        // Creates only AlarmMentDay. A failure, for example when the table already
                        // exists, is logged and the loop goes on.
                        createTables(44);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "44.1", e.toString());
                    }
                }

                if (i == 45) {
                    s = "45.1";
                    this.tracer.pushScreen(tag, "45.1");
                    try {
                        // Creates MotoAll and its two indexes, then adds value_number2 to
                        // StaticDetails. Each of the three steps is logged on its own if it fails.
                        createTables(45);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "45.1", e.toString());
                    }

                    s = "45.2";
                    this.tracer.pushScreen(tag, "45.2");
                    try {
                        createIndexes(db, 45);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "45.2", e.toString());
                    }

                    s = "45.3";
                    this.tracer.pushScreen(tag, "45.3");
                    try {
                        this.query = "alter table StaticDetails add column value_number2 number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "45.3", e.toString());
                    }
                }

                if (i == 47) {
                    s = "47.1";
                    this.tracer.pushScreen(tag, "47.1");

                    // Moves the per-operation replacement intervals from StaticZamena (type 4) and
                    // StaticZamenaMes (type 5) into StaticOperSet. New noms continue after the
                    // highest existing one. For example, a max nom of 12 gives the first copied
                    // row nom 13.
                    this.query = "select count(a.nom) from StaticOperSet a";
                    this.errorReporter.closeCursor(cursor);
                    cursor = db.rawQuery(this.query, null);

                    s = "47.2";
                    this.tracer.pushScreen(tag, "47.2");

                    int nom = 1;
                    // max is only read when the count shows rows exist. For an empty table, nom
                    // stays at 1.
                    if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                        s = "47.3";
                        this.tracer.pushScreen(tag, "47.3");

                        this.query = "select max(a.nom) from StaticOperSet a";
                        cursor2 = db.rawQuery(this.query, null);
                        s = "47.4";
                        this.tracer.pushScreen(tag, "47.4");
                        if (cursor2.moveToFirst()) {
                            s = "47.5";
                            this.tracer.pushScreen(tag, "47.5");
                            nom = cursor2.getInt(0) + 1;
                        }
                    }

                    s = "47.6";
                    this.tracer.pushScreen(tag, "47.6");
                    // The two ALTERs and every copied row are committed together. Each ALTER still
                    // has its own try, so a column that already exists does not end the
                    // transaction.
                    db.beginTransaction();
                    try {
                        this.query = "alter table StaticOperSet add column auto_nom number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "47.6", e.toString());
                    }

                    s = "47.7";
                    this.tracer.pushScreen(tag, "47.7");
                    try {
                        this.query = "alter table StaticOperSet add column enabled number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "47.7", e.toString());
                    }

                    s = "47.8";
                    this.tracer.pushScreen(tag, "47.8");
                    // Column mapping: name_nom becomes oper_nom, zamena becomes value_number, and
                    // enabled_zamena becomes enabled. auto_nom is copied as is, and type_oper is
                    // fixed at 4.
                    this.query = "select c.name_nom, c.zamena, c.auto_nom, c.enabled_zamena from StaticZamena c ";
                    this.errorReporter.closeCursor(cursor);
                    cursor = db.rawQuery(this.query, null);

                    s = "47.9";
                    this.tracer.pushScreen(tag, "47.9");

                    if (cursor.moveToFirst()) {
                        do {
                            s = "47.10";
                            this.tracer.pushScreen(tag, "47.10");
                            this.query = "insert into StaticOperSet (nom, oper_nom, type_oper, value_number, auto_nom, enabled) " +
                                    "values (" + nom + ", " + cursor.getInt(0) + ", 4, " + cursor.getInt(1) +
                                    ", " + cursor.getInt(2) + ", " + cursor.getInt(3) + ")";
                            db.execSQL(this.query);
                            // nom is shared by both copy loops, so the type 5 rows continue the
                            // numbering where the type 4 rows stopped.
                            nom++;
                        } while (cursor.moveToNext());
                    }

                    s = "47.11";
                    this.tracer.pushScreen(tag, "47.11");
                    this.query = "select c.name_nom, c.zamena_mes, c.auto_nom, c.enabled_zamena from StaticZamenaMes c ";
                    this.errorReporter.closeCursor(cursor);
                    cursor = db.rawQuery(this.query, null);

                    s = "47.12";
                    this.tracer.pushScreen(tag, "47.12");

                    if (cursor.moveToFirst()) {
                        do {
                            s = "47.13";
                            this.tracer.pushScreen(tag, "47.13");

                            this.query = "insert into StaticOperSet (nom, oper_nom, type_oper, value_number, auto_nom, enabled) " +
                                    "values (" + nom + ", " + cursor.getInt(0) + ", 5, " + cursor.getInt(1) +
                                    ", " + cursor.getInt(2) + ", " + cursor.getInt(3) + ")";
                            db.execSQL(this.query);
                            nom++;
                        } while (cursor.moveToNext());

                    }

                    s = "47.14";
                    this.tracer.pushScreen(tag, "47.14");
                    db.setTransactionSuccessful();

                    db.endTransaction();

                    s = "47.15";
                    this.tracer.pushScreen(tag, "47.15");
                    // Creates only the StaticOperSet auto_nom index, after the column exists.
                    createIndexes(db, 47);

                    s = "47.16";
                    this.tracer.pushScreen(tag, "47.16");

                    /* Delete Show ment-status from settings */
                    deleteShowMention(db);
                }

                if (i == 48) {
                    s = "48.1";
                    this.tracer.pushScreen(tag, "48.1");
                    // Removes every sync record of type 2.
                    this.query = "delete from AllSyncs where type_sync = 2";
                    db.execSQL(this.query);

                }

                if (i == 51) {
                    s = "51.1";
                    this.tracer.pushScreen(tag, "51.1");
                    try {
                        // Adds value_number and value_text to MotoAll, each ALTER in its own try.
                        this.query = "alter table MotoAll add column value_number number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "51.1", e.toString());
                    }

                    s = "51.2";
                    this.tracer.pushScreen(tag, "51.2");
                    try {
                        this.query = "alter table MotoAll add column value_text varchar(1000);";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "51.2", e.toString());
                    }
                }

                if (i == 57) {
                    s = "57.1";
                    this.tracer.pushScreen(tag, "57.1");
                    try {
                        // Drops the two old interval tables, whose rows were copied into
                        // StaticOperSet by version 47. Each drop is logged on its own if it fails.
                        this.query = "drop table StaticZamena";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "57.1", e.toString());
                    }

                    s = "57.2";
                    this.tracer.pushScreen(tag, "57.2");
                    try {
                        this.query = "drop table StaticZamenaMes";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "57.2", e.toString());
                    }
                }

                if (i == 59) {

                    s = "59.1";
                    this.tracer.pushScreen(tag, "59.1");
                    try {
                        // The car attribute table, its two indexes and the default attributes for
                        // every existing car are built in one try. s shows which of the three
                        // failed.
                        createTables(59);

                        s = "59.2";
                        this.tracer.pushScreen(tag, "59.2");
                        createIndexes(db, 59);

                        s = "59.3";
                        this.tracer.pushScreen(tag, "59.3");
                        insertAutoAttrs(db);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }
                }

                if (i == 60) {
                    /* Change checked to '0' for all mentions */
                    s = "60.1";
                    this.tracer.pushScreen(tag, "60.1");

                    ContentValues values = new ContentValues();
                    values.put("setting_number", 0);

                    s = "60.2";
                    this.tracer.pushScreen(tag, "60.2");
                    // In LIKE, '_' matches any single character and '%' any run of characters. So
                    // this resets setting_number to 0 for every setting whose name is 'galka',
                    // then one more character, then anything.
                    db.update("StaticSetting", values, "name like ?",
                            new String[]{ "galka_%" });
                }

                if (i == 61) {
                    s = "61.1";
                    this.tracer.pushScreen(tag, "61.1");
                    try {
                        // Adds a time column to AlarmMentDay.
                        this.query = "alter table AlarmMentDay add column tim varchar(20);";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + "61.1", e.toString());
                    }
                }

                if (i == 63) {
                    /* Update all operations set clear type */
                    s = "63.1";
                    this.tracer.pushScreen(tag, "63.1");

                    ContentValues values = new ContentValues();
                    values.put("type_oper", 2);

                    s = "63.2";
                    this.tracer.pushScreen(tag, "63.2");
                    // Sets type_oper to 2 on every operation name whose type_oper is NULL or
                    // equals the bound empty string.
                    db.update("StaticNames", values, "type_oper = ? or type_oper is null", new String[]{ "" });
                }

                if (i == 64) {
                    /* Delete all operset witn not exists oper_nom in StaticNames */
                    s = "64.1";
                    this.tracer.pushScreen(tag, "64.1");

                    // Deletes event settings whose oper_nom matches no nom in StaticNames.
                    this.query = "delete from StaticOperSet where not exists (" +
                            "select 1 from StaticNames n where oper_nom = n.nom )";
                    db.execSQL(this.query);
                }

                if (i == 66) {
                    /* Set install date in startups */
                    s = "66.1";
                    this.tracer.pushScreen(tag, "66.1");

                    try {
                        // Everything here is one try. If the no_del column already exists, the
                        // ALTER throws and no install_date row is added.
                        this.query = "alter table StaticSetting add column no_del number;";
                        db.execSQL(this.query);

                        s = "66.2";
                        this.tracer.pushScreen(tag, "66.2");
                        this.errorReporter.closeCursor(cursor);
                        // SQLite's date() returns NULL for text it cannot parse, so min covers
                        // only parseable dates. With no operation rows, or no parseable date, the
                        // result is NULL or empty and no row is inserted.
                        cursor = db.query("StaticOpers", new String[] {"min(date(date))"}, null, null, null, null, null);

                        String minDate = "";

                        s = "66.3";
                        this.tracer.pushScreen(tag, "66.3");
                        if (cursor.moveToFirst())
                            minDate = cursor.getString(0);

                        s = "66.4";
                        this.tracer.pushScreen(tag, "66.4");
                        if (AppUtils.isNotNullOrEmpty(minDate)) {
                            s = "66.5";
                            this.tracer.pushScreen(tag, "66.5");

                            /* Add min date from all opers */
                            ContentValues values = new ContentValues();
                            values.put("name", "install_date");
                            values.put("setting_text", AppUtils.formatDateDotted(minDate));
                            // no_del 1 matches the flag insertSettings puts on the install_date
                            // row it writes for a fresh database.
                            values.put("no_del", 1);
                            db.insert("StaticSetting", null, values);

                        }
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }
                }

                if (i == 67) {
                    s = "67.1";
                    this.tracer.pushScreen(tag, "67.1");

                    try {
                        // Creates only the StaticNotes table.
                        createTables(67);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }
                }

                if (i == 70) {
                    s = "70.1";
                    this.tracer.pushScreen(tag, "70.1");
                    try {
                        // Creates image_data with a blob column, then links operations to images
                        // through an img_id column. Each step is logged on its own if it fails.
                        db.execSQL("create table image_data (img_id integer primary key autoincrement, img blob);");
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }

                    s = "70.2";
                    this.tracer.pushScreen(tag, "70.2");
                    try {
                        this.query = "alter table StaticOpers add column img_id number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }

                }

                if (i == 71) {
                    s = "71.2";
                    this.tracer.pushScreen(tag, "71.2");
                    try {
                        // Adds the image link column to StaticZapch.
                        this.query = "alter table StaticZapch add column img_id number;";
                        db.execSQL(this.query);
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }
                }

                if (i == 73) {
                    s = "73.1";
                    this.tracer.pushScreen(tag, "73.1");
                    s = "73.2";
                    try {
                        ContentValues values = new ContentValues();
                        // Every image link above 0 in StaticZapch and StaticOpers is reset to 0,
                        // and every stored image row is deleted. s records which of the three
                        // statements failed.
                        values.put("img_id", 0);

                        s = "73.3";
                        db.update("StaticZapch", values, "img_id > ?", new String[] {String.valueOf(0)});

                        s = "73.4";
                        db.update("StaticOpers", values, "img_id > ?", new String[] {String.valueOf(0)});

                        s = "73.5";
                        db.delete("image_data", null, null);

                    } catch (Exception e) {

                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }
                }

                if (i == 74) {
                    s = "74.1";
                    this.tracer.pushScreen(tag, "74.1");
                    s = "74.2";
                    try {
                        // Creates StaticSetting and seeds it with insertSettings. If the table
                        // already exists, the create throws, the empty catch swallows it, and
                        // insertSettings is skipped, so existing settings are not seeded a second
                        // time.
                        db.execSQL("create table StaticSetting (_id integer primary key autoincrement, name varchar(300), " +
                                "setting_text varchar(300), setting_number number, value_nom number, no_del number);");

                        s = "74.3";
                        insertSettings(db);
                    } catch (Exception e) {
                    }
                }

                if (i == 75) {
                    s = "75.1";
                    this.tracer.pushScreen(tag, "75.1");
                    try {
                        // Adds img_name, then moves each stored image out of the table. The Base64
                        // text in img is decoded, turned into a Bitmap, saved as a JPEG file
                        // through ImageStore under a name based on the current time, and the
                        // returned file name is stored in img_name.
                        this.query = "alter table image_data add column img_name varchar(50);";
                        db.execSQL(this.query);

                        ImageStore imgStore = new ImageStore(this.context);

                        /* Move images from base to file */
                        s = "75.2";
                        this.errorReporter.closeCursor(cursor);
                        cursor = db.query("image_data", new String[]{"img_id", "img"}, null, null, null, null, null);

                        s = "75.3";
                        this.tracer.pushScreen(tag, "75.3");
                        if (cursor.moveToFirst()) {
                            s = "75.4";
                            do {
                                int imgId = cursor.getInt(0);
                                try {
                                    String imgStrBase64 = cursor.getString(1);
                                    // Rows with NULL or empty img are skipped. Any exception for a
                                    // single row is swallowed, so that row keeps no img_name and
                                    // the loop goes on with the next one.
                                    if (AppUtils.isNotNullOrEmpty(imgStrBase64)) {

                                        byte[] imgBytes = Base64.decode(imgStrBase64, Base64.DEFAULT);
                                        s = "75.5";
                                        Bitmap imgBm = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

                                        s = "75.6";
                                        String imgName = imgStore.saveBitmapAsJpeg(imgBm, String.valueOf(System.currentTimeMillis()));

                                        s = "75.7";
                                        /* Сохраняем имя файла изображения */
                                        ContentValues values = new ContentValues();
                                        values.put("img_name", imgName);
                                        db.update("image_data", values, "img_id = ?", new String[]{String.valueOf(imgId)});

                                    }
                                } catch (Exception e) {
                                }
                            } while (cursor.moveToNext());


                            s = "75.8";
                            /* Delete column img from table */
                            this.query = "create table image_data_tmp (img_id integer, img_name varchar(50));";
                            // Rebuilds image_data without the img column: copy the id and name
                            // into a temporary table, drop the original, create it again with
                            // img_id AUTOINCREMENT, copy back, and drop the temporary table. This
                            // runs only when image_data had at least one row.
                            db.execSQL(this.query);

                            s = "75.9";
                            this.query = "insert into image_data_tmp select img_id, img_name from image_data";
                            db.execSQL(this.query);

                            s = "75.10";
                            this.query = "drop table image_data";
                            db.execSQL(this.query);

                            db.execSQL("create table image_data (img_id integer primary key autoincrement, img_name varchar(50));");

                            s = "75.11";
                            this.query = "insert into image_data select img_id, img_name from image_data_tmp ";
                            db.execSQL(this.query);

                            s = "75.12";
                            this.query = "drop table image_data_tmp ";
                            db.execSQL(this.query);
                        }
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }
                }

                if (i == 76) {
                    s = "76.1";
                    this.tracer.pushScreen(tag, "76.1");

                    try {
                        // Passes 70 so that createTables runs only its image_data block, which
                        // creates the table with img_name when it is missing. Its inner try
                        // ignores a table that already exists.
                        createTables(70);
                    } catch (Exception e) {
                    }
                }

                if (i == 78) {
                    int maxId;
                    s = "78.1";
                    this.tracer.pushScreen(tag, "78.1");
                    s = "78.3";
                    try {
                        /* Allow autoincrement*/
                        this.query = "create table StaticPlan_tmp (_id integer primary key autoincrement, dat varchar(20), " +
                                "tim varchar(20), oper varchar(300), comment varchar(4000), " +
                                "color_oper varchar(100),ment number, is_show number, kilometrazh number, auto_nom number);";
                        db.execSQL(this.query);

                        s = "78.4";
                        this.query = "insert into StaticPlan_tmp select nom, dat, tim, oper, comment, " +
                                "color_oper, ment, is_show, kilometrazh, auto_nom from StaticPlan";
                        db.execSQL(this.query);

                        s = "78.5";
                        this.query = "drop table StaticPlan";
                        db.execSQL(this.query);

                        /* Allow autoincrement*/
                        db.execSQL("create table StaticPlan (_id integer primary key autoincrement, dat varchar(20), " +
                                "tim varchar(20), oper varchar(300), comment varchar(4000), " +
                                "color_oper varchar(100),ment number, is_show number, kilometrazh number, auto_nom number);");

                        s = "78.6";
                        this.query = "insert into StaticPlan select * from StaticPlan_tmp ";
                        db.execSQL(this.query);

                        s = "78.7";
                        this.query = "drop table StaticPlan_tmp ";
                        db.execSQL(this.query);

                        /* Get max id */
                        s = "78.8";
                        this.errorReporter.closeCursor(cursor);
                        // ifnull gives 1 on an empty table. The max _id is written into
                        // sqlite_sequence so the next insert continues after the copied ids. For
                        // example, a max of 57 gives a seq of 57, and the next plan row gets _id
                        // 58.
                        cursor = db.query("StaticPlan", new String[]{"ifnull(max(_id), 1)"}, null, null, null, null, null);

                        s = "78.9";
                        this.tracer.pushScreen(tag, "78.9");
                        maxId = 1;
                        if (cursor.moveToFirst())
                            maxId = cursor.getInt(0);

                        /* Update for autoincrement in StaticPlan */
                        s = "78.10";
                        ContentValues values = new ContentValues();
                        values.put("seq", String.valueOf(maxId));

                        s = "78.11";
                        db.update("sqlite_sequence", values, "name = ?", new String[]{"StaticPlan"});

                        // Dropping the old StaticPlan also dropped its indexes, so the 'ment'
                        // index is created again through the version 36 block.
                        createIndexes(db, 36);

                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }

                    s = "78.12";
                    this.tracer.pushScreen(tag, "78.12");
                    s = "78.14";
                    try {
                        // The StaticDetails and StaticZapch rebuild below runs in one transaction.
                        // The catch ends it without marking it successful.
                        db.beginTransaction();
                        /* Allow autoincrement*/
                        this.query = "create table StaticDetails_tmp (_id integer primary key autoincrement, " +
                                "zapch_nom number, oper_nom number, param_name varchar(255), value_text varchar(1000), " +
                                "value_number number, value_date varchar(255), prioritet number, " +
                                "value_nom number, auto_nom number, value_number2 number);";
                        db.execSQL(this.query);

                        s = "78.15";
                        // Existing details are copied with an empty zapch_nom. The rows for parts
                        // are added again below with their new links.
                        this.query = "insert into StaticDetails_tmp select _id, '', oper_nom, param_name, " +
                                "value_text, value_number, value_date, prioritet, value_nom, auto_nom, value_number2 " +
                                "from StaticDetails";
                        db.execSQL(this.query);

                        s = "78.16";
                        this.query = "drop table StaticDetails";
                        db.execSQL(this.query);

                        /* Allow autoincrement*/
                        db.execSQL("create table StaticDetails (_id integer primary key autoincrement, " +
                                "zapch_nom number, oper_nom number, param_name varchar(255), value_text varchar(1000), " +
                                "value_number number, value_date varchar(255), prioritet number, " +
                                "value_nom number, auto_nom number, value_number2 number);");

                        s = "78.17";
                        this.query = "insert into StaticDetails select * from StaticDetails_tmp ";
                        db.execSQL(this.query);

                        s = "78.18";
                        this.query = "drop table StaticDetails_tmp ";
                        db.execSQL(this.query);

                        s = "78.19";
                        /* Get max id */
                        this.errorReporter.closeCursor(cursor);
                        cursor = db.query("StaticDetails", new String[]{"ifnull(max(_id), 1)"}, null, null, null, null, null);

                        s = "78.20";
                        this.tracer.pushScreen(tag, "78.20");
                        maxId = 1;
                        if (cursor.moveToFirst())
                            maxId = cursor.getInt(0);

                        /* Update for autoincrement in StaticDetails */
                        s = "78.21";
                        ContentValues values = new ContentValues();
                        values.put("seq", String.valueOf(maxId));

                        s = "78.22";
                        db.update("sqlite_sequence", values, "name = ?", new String[]{"StaticDetails"});

                        // The version 79 block creates the four StaticDetails indexes on the
                        // rebuilt table.
                        createIndexes(db, 79);

                        s = "78.23";
                        /* Allow autoincrement*/
                        this.query = "create table StaticZapch_tmp (_id integer primary key autoincrement, " +
                                "oper_nom number, zapch_nom number, auto_nom number, img_id number);";
                        db.execSQL(this.query);

                        s = "78.24";
                        // Before this step, StaticZapch held one row per part parameter, and rows
                        // of the same part shared nom. Ordering by nom keeps each part's rows
                        // together, so the check below sees one group at a time.
                        this.query = "select _id, nom, oper_nom, zapch_nom, auto_nom, img_id, " +
                                "param_name, value_text, value_number, prioritet from StaticZapch z " +
                                "order by nom";
                        this.errorReporter.closeCursor(cursor);
                        cursor = db.rawQuery(this.query, null);

                        s = "78.25";
                        this.tracer.pushScreen(tag, "78.25");
                        if (cursor.moveToFirst()) {
                            int cur_nom = -1;
                            int nomLink = 0;
                            do {
                                int nom = 0;
                                int operNom = 0;
                                int zapchNom = 0;
                                int autoNom = 0;
                                int imgId = 0;
                                String paramName = "";
                                String valueText = "";
                                String valueNumber = "";
                                String prioritet = "";

                                s = "78.26";

                                nom = cursor.getInt(1);
                                operNom = cursor.getInt(2);
                                zapchNom = cursor.getInt(3);
                                autoNom = cursor.getInt(4);
                                imgId = cursor.getInt(5);
                                paramName = cursor.getString(6);
                                valueText = cursor.getString(7);
                                valueNumber = cursor.getString(8);
                                prioritet = cursor.getString(9);


                                s = "78.27";
                                // The first row of each nom group becomes the new StaticZapch row
                                // and keeps its own _id. Every row of the group then becomes a
                                // StaticDetails row pointing at that _id. For example, old rows
                                // (_id 10, nom 3), (_id 11, nom 3) and (_id 12, nom 4) give parts
                                // 10 and 12, with details linked 10, 10 and 12.
                                if (cur_nom != nom) {
                                    nomLink = cursor.getInt(0);
                                    cur_nom = nom;
                                    values = new ContentValues();
                                    values.put("_id", nomLink);
                                    values.put("oper_nom", operNom);
                                    values.put("zapch_nom", zapchNom);
                                    values.put("auto_nom", autoNom);
                                    values.put("img_id", imgId);

                                    s = "78.28";
                                    db.insert("StaticZapch_tmp ", null, values);
                                }

                                s = "78.29";
                                values = new ContentValues();
                                values.put("zapch_nom", nomLink);
                                values.put("param_name", paramName);
                                // Text, number and priority are set only when not empty, so an
                                // empty value is stored as NULL rather than ''.
                                if (AppUtils.isNotNullOrEmpty(valueText))
                                    values.put("value_text", valueText);
                                if (AppUtils.isNotNullOrEmpty(valueNumber))
                                    values.put("value_number", valueNumber);
                                if (AppUtils.isNotNullOrEmpty(prioritet))
                                    values.put("prioritet", prioritet);
                                values.put("auto_nom", autoNom);
                                s = "78.30";
                                db.insert("StaticDetails", null, values);
                            } while (cursor.moveToNext());
                        }

                        s = "78.31";
                        this.query = "drop table StaticZapch";
                        // Replaces StaticZapch with the per-part table built above: drop, create
                        // again with the same columns, copy from the temporary table, then drop
                        // the temporary table.
                        db.execSQL(this.query);

                        /* Allow autoincrement*/
                        db.execSQL("create table StaticZapch (_id integer primary key autoincrement, " +
                                "oper_nom number, zapch_nom number, auto_nom number, img_id number);");

                        s = "78.32";
                        this.query = "insert into StaticZapch select * from StaticZapch_tmp ";
                        db.execSQL(this.query);

                        s = "78.33";
                        this.query = "drop table StaticZapch_tmp ";
                        db.execSQL(this.query);

                        s = "78.34";
                        /* Get max id */
                        this.errorReporter.closeCursor(cursor);
                        cursor = db.query("StaticZapch", new String[]{"ifnull(max(_id), 1)"}, null, null, null, null, null);

                        s = "78.35";
                        this.tracer.pushScreen(tag, "78.35");
                        maxId = 1;
                        if (cursor.moveToFirst())
                            maxId = cursor.getInt(0);

                        /* Update for autoincrement in StaticZapch */
                        s = "78.36";
                        values = new ContentValues();
                        values.put("seq", String.valueOf(maxId));

                        s = "78.37";
                        db.update("sqlite_sequence", values, "name = ?", new String[]{"StaticZapch"});

                        // The version 33 block creates the two StaticZapch indexes again after the
                        // drop. The StaticNames type_oper index in that block uses 'if not
                        // exists', so it does not throw.
                        createIndexes(db, 33);

                        db.setTransactionSuccessful();

                        db.endTransaction();

                    } catch (Exception e) {
                        db.endTransaction();
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }
                }

                if (i == 81) {
                    /* Обрезка цвета операции до первого ';' */
                    try {
                        s = "81.1";
                        this.errorReporter.closeCursor(cursor);
                        // Only rows that contain ';' are selected, so indexOf below always finds
                        // one, and the stored colour keeps just the text before the first ';'. For
                        // example, "A;B;C" becomes "A".
                        cursor = db.query("StaticNames", new String[]{"color_oper", "_id"}, "color_oper like '%;%'", null, null, null, null);

                        s = "81.2";
                        this.tracer.pushScreen(tag, "81.2");
                        if (cursor.moveToFirst()) {
                            do {
                                String colorOper = cursor.getString(0);
                                int id = cursor.getInt(1);
                                ContentValues values = new ContentValues();
                                values.put("color_oper", colorOper.substring(0, colorOper.indexOf(";")));

                                s = "81.3";
                                db.update("StaticNames", values, "_id = ?", new String[]{String.valueOf(id)});
                            } while (cursor.moveToNext());
                        }

                        s = "81.4";
                        this.errorReporter.closeCursor(cursor);
                        cursor = db.query("StaticPlan", new String[]{"color_oper", "_id"}, "color_oper like '%;%'", null, null, null, null);

                        s = "81.5";
                        this.tracer.pushScreen(tag, "81.5");
                        if (cursor.moveToFirst()) {
                            do {
                                String colorOper = cursor.getString(0);
                                int id = cursor.getInt(1);
                                ContentValues values = new ContentValues();
                                values.put("color_oper", colorOper.substring(0, colorOper.indexOf(";")));

                                s = "81.6";
                                db.update("StaticPlan", values, "_id = ?", new String[]{String.valueOf(id)});
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception e) {
                        logError(db, errTitle + " " + errBase + this.version + s, e.toString());
                    }

                    s = "81.7";
                    // Recreates AlarmAll empty. This sits outside the try, so a failure here goes
                    // to the outer catch and stops the remaining versions.
                    db.execSQL("drop table AlarmAll");

                    s = "80.8";
                    db.execSQL("create table AlarmAll (_id integer primary key autoincrement, link_id integer, type integer, millis integer);");
                }

                if (i == 85) {
                    /* Замена названий месяцев в датах операций на номера */
                    s = "85.1";
                    this.errorReporter.closeCursor(cursor);
                    // Dates that begin with '201' are treated as already numeric and are left
                    // alone. Every other date is rewritten with month numbers.
                    cursor = db.query("StaticOpers", new String[]{"_id", "date"}, "date not like '201%'", null, null, null, null);

                    s = "85.2";
                    this.tracer.pushScreen(tag, "85.2");
                    if (cursor.moveToFirst()) {
                        do {
                            s = "85.3";
                            int id = cursor.getInt(0);
                            String date = cursor.getString(1);

                            s = "85.4";
                            // Month-name endings are removed first, each before a shorter ending
                            // inside it, the remaining two-letter starts are then replaced with
                            // month numbers, and finally the letters left of the month name and
                            // the outer spaces are removed. Each replaceAll works on the result of
                            // the one before, so the order of the chain matters.
                            String dateShort = date.replaceAll("тября2-09-24", "2019-09-24")
                                    .replaceAll("аря", "")
                                    .replaceAll("раля", "")
                                    .replaceAll("уста", "")
                                    .replaceAll("та", "")
                                    .replaceAll("еля", "")
                                    .replaceAll("тября", "")
                                    .replaceAll("ября", "")
                                    .replaceAll("абря", "")
                                    .replaceAll("бря", "");

                            s = "85.5";
                            // Worked example: "12 января 2015" becomes "12 янв 2015" when "аря" is
                            // removed above. Here "ян" becomes "01", giving "12 01в 2015". The
                            // final class removes the remaining lowercase Cyrillic "в", leaving
                            // "12 01 2015". The spaces inside the date are kept.
                            String dateFixed = dateShort.replaceAll("ян", "01")
                                    .replaceAll("фе", "02")
                                    .replaceAll("мая", "05")
                                    .replaceAll("ма", "03")
                                    .replaceAll("ап", "04")
                                    .replaceAll("июл", "07")
                                    .replaceAll("ию", "06")
                                    .replaceAll("ав", "08")
                                    .replaceAll("се", "09")
                                    .replaceAll("ок", "10")
                                    .replaceAll("но", "11")
                                    .replaceAll("де", "12")
                                    .replaceAll("[а-я]", "").trim();

                            s = "85.6";
                            ContentValues values = new ContentValues();
                            values.put("date", dateFixed);

                            s = "85.7";
                            db.update("StaticOpers", values, "_id = ?", new String[]{String.valueOf(id)});
                        } while (cursor.moveToNext());
                    }
                }

                // Advances to the next version. It is the last statement of the loop body, so each
                // block above sees its own value of i exactly once.
                i++;
            }
            s = "999";
            this.tracer.pushScreen(tag, "999");

            /* Закрыть открытые курсоры */
            this.errorReporter.closeCursor(cursor);
            this.errorReporter.closeCursor(cursor2);
        } catch (Exception e2) {
            /* Закрыть открытые курсоры */
            this.errorReporter.closeCursor(cursor);
            this.errorReporter.closeCursor(cursor2);

            this.tracer.pushState(tag + " (" + s + " " + e2.toString() + ")", false);
            errorReporter.reportError(errBase, s, e2);
        }
    }


    /* Создание таблиц */
    private void createTables(int vers) {
        // Creates tables for one schema version. -1 runs every block, and any other value runs
        // only the block for that version; for example, 44 creates only AlarmMentDay. A version
        // with no block, such as 76, creates nothing. An exception stops the remaining blocks and
        // is reported once.
        String tag = this.tagPrefix + "14";

        this.tracer.pushStateDefault(tag);

        String s = null;
        try {
            s = "0.1";
            this.tracer.pushScreen(tag, "0.1");

            // The base tables exist only in this -1 block. Tables added later each have their own
            // version number, so an upgrade can create just the new one.
            if (vers == -1) {
                // Таблица с названиями операций
                this.database.execSQL("create table StaticNames (_id integer primary key autoincrement, nom number, oper varchar(255), color_oper varchar(100), type_oper number, prioritet number);");

                // Таблица с совершенными операциями
                this.database.execSQL("create table StaticOpers (_id integer primary key autoincrement, nom number, name_nom number, date varchar(15), kilometrazh number, comment varchar(1000), auto_nom number, fix number, img_id number);");

                // Таблица с иными параметрами к операциям
                this.database.execSQL("create table StaticDetails (_id integer primary key autoincrement, zapch_nom number, oper_nom number, param_name varchar(255), value_text varchar(1000), value_number number, value_date varchar(255), prioritet number, value_nom number, auto_nom number, value_number2 number);");

                // Таблица с разделами настраиваемых параметров
                this.database.execSQL("create table StaticRazdels (_id integer primary key autoincrement, nom number, name_razdel varchar(1000));");

                // Таблица с настраиваемыми параметрами
                this.database.execSQL("create table StaticValues (_id integer primary key autoincrement, nom number, razdel_nom number, value_razdel varchar(1000), prioritet number);");

                // Таблица с автомобилями
                this.database.execSQL("create table StaticAuto (_id integer primary key autoincrement, nom number, name varchar(300), year number, prioritet number);");

                /* Создание таблицы для работы с параметрами приложения */
                this.database.execSQL("create table StaticSetting (_id integer primary key autoincrement, name varchar(300), setting_text varchar(300), setting_number number, value_nom number, no_del number);");
            }

            s = "1";
            this.tracer.pushScreen(tag, "1");
            if (vers == 33 || vers == -1) {
                /* Таблица для хранения запчастей привязанных к замене */
                this.database.execSQL("create table StaticZapch (_id integer primary key autoincrement, oper_nom number, zapch_nom number, auto_nom number, img_id number);");
            }

            s = "2";
            this.tracer.pushScreen(tag, "2");
            // AllErrors is the table that logError writes to. The version 34 upgrade drops it and
            // creates it again here.
            if (vers == 34 || vers == -1) {
                this.database.execSQL("create table AllErrors (_id integer primary key autoincrement, dat varchar(50), cod_error varchar(300), text_error varchar(4000));");
            }

            s = "3";
            this.tracer.pushScreen(tag, "3");
            if (vers == 36 || vers == -1) {
                /* Создание таблицы для хранения запланированных замен */
                this.database.execSQL("create table StaticPlan (_id integer primary key autoincrement, dat varchar(20), tim varchar(20), oper varchar(300), comment varchar(4000), color_oper varchar(100),ment number, is_show number, kilometrazh number, auto_nom number);");
            }

            s = "4";
            this.tracer.pushScreen(tag, "4");
            if (vers == 37 || vers == -1) {
                /* Создание таблицы для работы с синхронизациями */
                this.database.execSQL("create table AllSyncs (_id integer primary key autoincrement, type_sync number, dat varchar(20), tim varchar(20), param varchar(1000), prioritet number);");
            }
            s = "5";
            this.tracer.pushScreen(tag, "5");
            // StaticOperSet is the table that insertOperSets and migration 47 fill.
            if (vers == 38 || vers == -1) {
                /* Создание таблицы для работы с настройками событий */
                this.database.execSQL("create table StaticOperSet (_id integer primary key autoincrement, nom number, oper_nom number, type_oper number, value_text varchar(1000), value_number number, auto_nom numver, enabled nuber);");
            }

            s = "6";
            this.tracer.pushScreen(tag, "6");
            if (vers == 40 || vers == -1) {
                /* Создание таблицы для работы со всеми сообщениями */
                this.database.execSQL("create table AlarmAll (_id integer primary key autoincrement, link_id integer, type integer, millis integer);");
            }
            s = "7";
            this.tracer.pushScreen(tag, "7");
            if (vers == 44 || vers == -1) {
                /* Создание таблицы для работы с сообщениями по датам */
                this.database.execSQL("create table AlarmMentDay (_id integer primary key autoincrement, oper varchar(300), comment varchar(1000), tim varchar(20));");
            }

            s = "8";
            this.tracer.pushScreen(tag, "8");
            if (vers == 45 || vers == -1) {
                this.database.execSQL("create table MotoAll (_id integer primary key autoincrement, nom number, auto_nom number, date varchar(15), " +
                        "hh_val number, mm_val number, value_number number, value_text varchar(1000));");
            }

            s = "9";
            this.tracer.pushScreen(tag, "9");
            if (vers == 59 || vers == -1) {
                /* Создание таблицы для атрибутов машины */
                this.database.execSQL("create table StaticAutoAttr (_id integer primary key autoincrement, nom number, auto_nom number, value_nom number, value_text varchar(3000), prioritet number);");
            }

            s = "10";
            this.tracer.pushScreen(tag, "10");
            if (vers == 67 || vers == -1) {
                /* Создание таблицы для хранения заметок */
                this.database.execSQL("create table StaticNotes (_id integer primary key autoincrement, title varchar(300), text varchar(4000), dat varchar(30));");
            }

            s = "11";
            this.tracer.pushScreen(tag, "11");
            // The inner try lets versions 70 and 76 both ask for image_data without failing when
            // the table is already there.
            if (vers == 70 || vers == -1) {
                /* Создание таблицы для хранения изображений */
                try {
                    this.database.execSQL("create table image_data (img_id integer primary key autoincrement, img_name varchar(50));");
                } catch (Exception e) {
                }
            }

        } catch (Exception e2) {
            this.tracer.pushState(tag + " (" + s + " " + e2.toString() + ")", false);
            this.errorReporter.reportError("030", s, e2);
        }
    }

    /* Запись операций по умолчанию */
    private void insertOperNames(SQLiteDatabase db) {
        // Inserts the default operation names, one row per entry in operNames. nom runs from 1 to
        // the array length, each row gets type_oper 1 and prioritet 1, and i is advanced by
        // assigning it the nom just used.
        String tag = this.tagPrefix + "4";

        this.tracer.pushStateDefault(tag);

        String s = null;
        try {
            s = "1";
            this.tracer.pushScreen(tag, "1");
            int i = 0;
            while (i <= operNames.length - 1) {
                s = "2";
                this.tracer.pushScreen(tag, "2");
                int nom = i + 1;
                db.execSQL("insert into StaticNames(nom, oper, type_oper, prioritet) values(" + nom + ", '" + operNames[i] + "', '1', 1)");
                i = nom;
            }
        } catch (Exception e) {
            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            this.errorReporter.reportError("020", s, e);
        }
    }

    /* Запись значения настраиваемого раздела, возвращает номер значения */
    private int insertRazdelValue(SQLiteDatabase db, String razdelName, String val) {
        // Adds value val under the section named razdelName, creating the section when none of
        // that name exists. It returns the new value's nom, or 0 when val is empty or an exception
        // occurs. A new value row is inserted on every call, even if the same text is already
        // stored.
        Cursor razdelCur = null;
        Cursor razdelCur2 = null;
        String sql;
        String tag = this.tagPrefix + "11";

        this.tracer.pushStateDefault(tag);

        String s = "1";
        int nom = 0;

        try {
            this.tracer.pushScreen(tag, "1");
            s = "2";

            this.tracer.pushScreen(tag, "2");
            s = "4";

            this.tracer.pushScreen(tag, "4");
            int razdelNom = 0;
            String sql2 = "select count(a.nom) from StaticRazdels a where a.name_razdel = '" + razdelName + "'";
            razdelCur = db.rawQuery(sql2, null);
            boolean bRet = razdelCur.moveToFirst();

            // If the section exists, its nom is the highest nom among the sections with that name.
            // Otherwise razdelNom stays 0 and a new section is added below.
            if (bRet && razdelCur.getInt(0) > 0) {

                sql2 = "select max(a.nom) from StaticRazdels a where a.name_razdel = '" + razdelName + "'";
                razdelCur2 = db.rawQuery(sql2, null);
                bRet = razdelCur2.moveToFirst();
                if (bRet)
                    razdelNom = razdelCur2.getInt(0);

            }

            /* Добавление нового раздела */
            s = "5";
            this.tracer.pushScreen(tag, "5");
            // A new section gets the table-wide max nom plus 1, or 1 when the table is empty. For
            // example, after insertRazdels has written 8 sections, the new one gets 9.
            if (razdelNom == 0) {
                this.errorReporter.closeCursor(razdelCur);
                razdelCur = db.rawQuery("select count(a.nom) from StaticRazdels a", null);
                bRet = razdelCur.moveToFirst();
                if (bRet) {
                    if (razdelCur.getInt(0) > 0) {

                        this.errorReporter.closeCursor(razdelCur2);
                        razdelCur2 = db.rawQuery("select max(a.nom) from StaticRazdels a", null);
                        bRet = razdelCur2.moveToFirst();
                        if (bRet)
                            razdelNom = razdelCur2.getInt(0) + 1;

                    } else {
                        razdelNom = 1;
                    }
                }
                sql = "insert into StaticRazdels (nom, name_razdel) values (" + razdelNom + ", '" + razdelName + "')";
                db.execSQL(sql);
            }

            s = "6";
            this.tracer.pushScreen(tag, "6");
            // Value noms are global across StaticValues, not per section. After the 21 values
            // written by insertRazdels, the next value gets 22.
            if (AppUtils.isNotNullOrEmpty(val)) {


                this.errorReporter.closeCursor(razdelCur);
                razdelCur = db.rawQuery("select count(a.nom) from StaticValues a", null);
                bRet = razdelCur.moveToFirst();
                if (bRet) {

                    if (razdelCur.getInt(0) > 0) {

                        this.errorReporter.closeCursor(razdelCur2);
                        razdelCur2 = db.rawQuery("select max(a.nom) from StaticValues a", null);
                        bRet = razdelCur2.moveToFirst();
                        if (bRet)
                            nom = razdelCur2.getInt(0) + 1;

                    } else {
                        nom = 1;
                    }

                }

                s = "7";
                this.tracer.pushScreen(tag, "7");
                // The row is inserted without prioritet, so that column stays NULL.
                sql = "insert into StaticValues (nom, razdel_nom, value_razdel) values (" + nom + ", " + razdelNom + ", '" + val + "')";
                db.execSQL(sql);

            }

            s = "8";
            this.tracer.pushScreen(tag, "8");
            this.errorReporter.closeCursor(razdelCur);
            this.errorReporter.closeCursor(razdelCur2);

            // Both cursors are closed on this path and on the exception path, so the caller never
            // has to close them.
            return nom;

        } catch (Exception e) {
            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            this.errorReporter.reportError("027", s, e);
            this.errorReporter.closeCursor(razdelCur);
            this.errorReporter.closeCursor(razdelCur2);
            return nom;
        }
    }

    /* Запись списка настраиваемых параметров */
    private void insertRazdels(SQLiteDatabase db, int vers) {
        // Seeds eight sections with fixed noms 1 to 8, and their values with global noms 1 to 21.
        // insertSettings relies on value nom 1 ('руб.') for 'Валюта1', and on finding 'км' in
        // section 'Расстояние' by name. When vers is -1, every value row also gets prioritet 1;
        // otherwise that column is left out.
        String sql, firstValue;
        String tag = this.tagPrefix + "5";

        this.tracer.pushStateDefault(tag);

        String s = "1";
        try {
            this.tracer.pushScreen(tag, "1");

            // firstValue adds the ", 1" prioritet value only when sql also names that column, so
            // the column list and the value list always match.
            sql = "insert into StaticValues (nom, razdel_nom, value_razdel) values (";
            if (vers == -1) {
                sql = "insert into StaticValues (nom, razdel_nom, value_razdel, prioritet) values (";
                firstValue = ", 1";
            } else {
                firstValue = "";
            }


            s = "2";
            this.tracer.pushScreen(tag, "2");
            db.execSQL("insert into StaticRazdels (nom, name_razdel) values (" + 1 + ", '" + "Валюта" + "')");

            db.execSQL(sql + "1, 1, 'руб.'" + firstValue + ")");
            db.execSQL(sql + "2, 1, 'USD'" + firstValue + ")");
            db.execSQL(sql + "3, 1, 'EUR'" + firstValue + ")");
            db.execSQL(sql + "4, 1, 'UAH'" + firstValue + ")");

            s = "3";
            this.tracer.pushScreen(tag, "3");
            db.execSQL("insert into StaticRazdels (nom, name_razdel) values (" + 2 + ", '" + "Тип топлива" + "')");

            db.execSQL(sql + "5, 2, 'Бензин'" + firstValue + ")");
            db.execSQL(sql + "6, 2, 'Газ'" + firstValue + ")");
            db.execSQL(sql + "7, 2, 'ДТ'" + firstValue + ")");

            s = "4";
            this.tracer.pushScreen(tag, "4");
            db.execSQL("insert into StaticRazdels (nom, name_razdel) values (" + 3 + ", '" + "Бензин" + "')");

            db.execSQL(sql + "8, 3, 'АИ-80'" + firstValue + ")");
            db.execSQL(sql + "9, 3, 'АИ-92'" + firstValue + ")");
            db.execSQL(sql + "10, 3, 'АИ-95'" + firstValue + ")");
            db.execSQL(sql + "11, 3, 'АИ-98'" + firstValue + ")");


            s = "5";
            this.tracer.pushScreen(tag, "5");
            db.execSQL("insert into StaticRazdels (nom, name_razdel) values (" + 4 + ", '" + "Газ" + "')");

            db.execSQL(sql + "12, 4, 'Метан'" + firstValue + ")");
            db.execSQL(sql + "13, 4, 'Пропан'" + firstValue + ")");
            db.execSQL(sql + "14, 4, 'Бутан'" + firstValue + ")");


            s = "6";
            this.tracer.pushScreen(tag, "6");
            db.execSQL("insert into StaticRazdels (nom, name_razdel) values (" + 5 + ", '" + "ДТ" + "')");

            db.execSQL(sql + "15, 5, 'Летнее'" + firstValue + ")");
            db.execSQL(sql + "16, 5, 'Зимнее'" + firstValue + ")");


            s = "7";
            this.tracer.pushScreen(tag, "7");
            db.execSQL("insert into StaticRazdels (nom, name_razdel) values (" + 6 + ", '" + "Название АЗС" + "')");

            db.execSQL(sql + "17, 6, 'Лукойл'" + firstValue + ")");


            s = "8";
            this.tracer.pushScreen(tag, "8");
            db.execSQL("insert into StaticRazdels (nom, name_razdel) values (" + 7 + ", '" + "Расстояние" + "')");

            db.execSQL(sql + "18, 7, 'км'" + firstValue + ")");
            db.execSQL(sql + "19, 7, 'миль'" + firstValue + ")");


            s = "9";
            this.tracer.pushScreen(tag, "9");
            db.execSQL("insert into StaticRazdels (nom, name_razdel) values (" + 8 + ", '" + "Сервис" + "')");

            db.execSQL(sql + "20, 8, 'Сервис 1'" + firstValue + ")");
            db.execSQL(sql + "21, 8, 'Сервис 2'" + firstValue + ")");


        } catch (Exception e) {
            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            errorReporter.reportError("021", s, e);
        }
    }

    /* Запись настроечных параметров */
    private void insertSettings(SQLiteDatabase db) {
        // Seeds StaticSetting. The per-car rows use the suffix 1 of the default car, which is the
        // naming migration 38 brought in. This method is also used by the version 74 upgrade when
        // it creates StaticSetting.
        String tag = this.tagPrefix + "7";

        this.tracer.pushStateDefault(tag);

        String s = "7";

        try {
            s = "1";
            this.tracer.pushScreen(tag, "1");

            ContentValues values = new ContentValues();

            /* Валюта */
            s = "2";
            this.tracer.pushScreen(tag, "2");
            // value_nom 1 selects StaticValues nom 1. setting_number '' (not NULL), so that
            // AutoStaticData's count(setting_number) finds the row and a save updates it.
            values.put("name", "Валюта1");
            values.put("setting_number", "");
            values.put("value_nom", 1);
            db.insert("StaticSetting", null, values);

            /* Машина */
            s = "3";
            this.tracer.pushScreen(tag, "3");
            values = new ContentValues();
            values.put("name", "Машина");
            values.put("setting_number", "");
            values.put("value_nom", 1);
            db.insert("StaticSetting", null, values);

            /* Сумма заправки */
            s = "4";
            this.tracer.pushScreen(tag, "4");
            values = new ContentValues();
            values.put("name", "Сумма заправки");
            // These entry-form defaults store setting_number 0 and leave value_nom NULL.
            values.put("setting_number", 0);
            db.insert("StaticSetting", null, values);

            /* Цена за литр */
            s = "5";
            this.tracer.pushScreen(tag, "5");
            values = new ContentValues();
            values.put("name", "Цена за литр");
            values.put("setting_number", 0);
            db.insert("StaticSetting", null, values);

            /* Литры */
            s = "6";
            this.tracer.pushScreen(tag, "6");
            values = new ContentValues();
            values.put("name", "Литры");
            values.put("setting_number", 0);
            db.insert("StaticSetting", null, values);

            /* AZS */
            s = "7";
            this.tracer.pushScreen(tag, "7");
            values = new ContentValues();
            values.put("name", "АЗС");
            values.put("setting_number", 0);
            db.insert("StaticSetting", null, values);

            /* Топливо */
            s = "8";
            this.tracer.pushScreen(tag, "8");
            values = new ContentValues();
            values.put("name", "Топливо");
            values.put("setting_number", 0);
            db.insert("StaticSetting", null, values);

            /* Вид топлива */
            s = "9";
            this.tracer.pushScreen(tag, "9");
            values = new ContentValues();
            values.put("name", "Вид топлива");
            values.put("setting_number", 0);
            db.insert("StaticSetting", null, values);

            /* Показывать баллы */
            s = "10";
            this.tracer.pushScreen(tag, "10");
            values = new ContentValues();
            values.put("name", "show_balli");
            values.put("setting_number", 1);
            db.insert("StaticSetting", null, values);

            /* Группировка запчастей */
            s = "11";
            this.tracer.pushScreen(tag, "11");
            values = new ContentValues();
            values.put("name", "Группировка запчастей");
            values.put("setting_number", 1);
            db.insert("StaticSetting", null, values);

            /* Расстояние */
            s = "12";
            this.tracer.pushScreen(tag, "12");
            // Finds the nom of the 'км' value through a join on section name, which is 18 on a
            // fresh database.
            this.query = "select v.nom from StaticRazdels r, StaticValues v where v.razdel_nom = r.nom and r.name_razdel = 'Расстояние' and v.value_razdel = 'км'";
            Cursor cursor = db.rawQuery(this.query, null);

            s = "13";
            this.tracer.pushScreen(tag, "13");
            int nom = 0;
            if (cursor.moveToFirst())
                nom = cursor.getInt(0);

            s = "14";
            this.tracer.pushScreen(tag, "14");
            // If no 'км' value is found, nom stays 0 and no 'Расстояние1' row is written.
            if (nom > 0) {

                s = "15";
                this.tracer.pushScreen(tag, "15");

                values = new ContentValues();
                values.put("name", "Расстояние1");
                values.put("setting_number", "");
                values.put("value_nom", nom);
                db.insert("StaticSetting", null, values);

            }

            /* Установка даты начала работы программы */
            s = "16";
            this.tracer.pushScreen(tag, "16");

            values = new ContentValues();
            values.put("name", "install_date");
            // The current time, formatted as dd.MM.yyyy HH:mm, is stored as text. no_del 1 is the
            // flag that migration 66 also puts on this row.
            String currDate = AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm");
            values.put("setting_text", currDate);
            values.put("no_del", 1);
            db.insert("StaticSetting", null, values);

            /* Закрыть открытые курсоры */
            s = "17";

            this.tracer.pushScreen(tag, "17");

            errorReporter.closeCursor(cursor);

        } catch (Exception e) {
            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            errorReporter.reportError("023", s, e);
        }
    }

    /* Запись машины по умолчанию */
    private void insertDefaultAuto(SQLiteDatabase db, int vers) {
        // Inserts car nom 1 named "Моя машина" with an empty year. When vers is -1, prioritet 1 is
        // added in the same way as in insertRazdels.
        String tag = this.tagPrefix + "6";
        this.tracer.pushStateDefault(tag);

        String firstValue = "";
        String s = null;

        try {

            s = "1";
            this.tracer.pushScreen(tag, "1");

            String sql = "insert into StaticAuto (nom, name, year) values (";

            if (vers == -1) {
                sql = "insert into StaticAuto (nom, name, year, prioritet) values (";
                firstValue = ", 1";
            }

            sql += 1 + ", '" + "Моя машина" + "', ''" + firstValue + ")";

            s = "2";
            this.tracer.pushScreen(tag, "2");

            db.execSQL(sql);

        } catch (Exception e) {
            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            errorReporter.reportError("022", s, e);
        }
    }

    /* Запись настраиваемых параметров в замену */
    private void insertOperSets(SQLiteDatabase db) {
        // Gives every operation name of type_oper 1 one event-setting row of type 1, with an empty
        // value_text and value_number 0. noms count from 1 in cursor order, so a fresh database
        // gets rows 1 to 12, one for each entry of operNames.
        String tag = this.tagPrefix + "8";

        this.tracer.pushStateDefault(tag);

        String s = null;
        try {
            s = "1";
            this.tracer.pushScreen(tag, "1");

            s = "2";
            this.tracer.pushScreen(tag, "2");

            this.query = "select o.nom from StaticNames o where o.type_oper = 1";
            Cursor cursor = db.rawQuery(this.query, null);

            s = "3";
            this.tracer.pushScreen(tag, "3");

            if (cursor.moveToFirst()) {

                s = "3";

                int nom = 0;

                do {

                    s = "4";
                    this.tracer.pushScreen(tag, "4");

                    nom++;
                    db.execSQL("insert into StaticOperSet (nom, oper_nom, type_oper, value_text, value_number) values (" + nom + ", " + cursor.getInt(0) + ", 1, '', 0)");

                } while (cursor.moveToNext());

            }

            s = "5";
            this.tracer.pushScreen(tag, "5");

            /* Закрыть открытые курсоры */
            this.errorReporter.closeCursor(cursor);
        } catch (Exception e) {
            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            errorReporter.reportError("024", s, e);
        }
    }

    /* Запись настраиваемых атрибутов по умолчанию */
    private void insertAutoAttrs(SQLiteDatabase db) {
        // Registers three attribute names under the section 'Атрибуты авто', then writes three
        // attribute rows for each car: year, colour and VIN, in that order. The year is copied
        // from StaticAuto.year, and the other two start empty.
        String tag = this.tagPrefix + "9";
        this.tracer.pushStateDefault(tag);

        String s = null;
        try {
            s = "1";
            this.tracer.pushScreen(tag, "1");

            int defNomVIN, defNomColor, defNomYear;
            String autoName, valueText;

            s = "2";
            this.tracer.pushScreen(tag, "2");
            // Each call inserts a new value row and returns its nom. These three noms become the
            // value_nom of every car's attribute rows.
            defNomVIN = insertRazdelValue(db, "Атрибуты авто", "VIN машины");
            defNomYear = insertRazdelValue(db, "Атрибуты авто", "Год выпуска");
            defNomColor = insertRazdelValue(db, "Атрибуты авто", "Цвет машины");

            s = "2";
            this.tracer.pushScreen(tag, "2");
            this.query = "select a.nom, a.year from StaticAuto a ";
            Cursor cursor = db.rawQuery(this.query, null);

            s = "3";
            this.tracer.pushScreen(tag, "3");
            if (cursor.moveToFirst()) {

                // nom is not reset for each car, so the first car's rows get 1, 2 and 3, and the
                // second car's rows get 4, 5 and 6.
                int nom = 0;
                do {
                    int autoNom = cursor.getInt(0);

                    s = "4";
                    this.tracer.pushScreen(tag, "4");

                    ContentValues values;

                    nom++;

                    /* Год выпуска */
                    s = "5";
                    this.tracer.pushScreen(tag, "5");
                    values = new ContentValues();
                    values.put("nom", nom);
                    values.put("auto_nom", autoNom);
                    values.put("value_nom", defNomYear);
                    autoName = cursor.getString(1);
                    // A NULL year becomes "", so every year row has text.
                    autoName = AppUtils.defaultIfEmpty(autoName, "");
                    values.put("value_text", autoName);
                    values.put("prioritet", 1);

                    s = "6";
                    this.tracer.pushScreen(tag, "6");
                    db.insert("StaticAutoAttr", null, values);

                    nom++;

                    /* Цвет машины */
                    s = "7";
                    this.tracer.pushScreen(tag, "7");
                    values = new ContentValues();
                    s = "8";
                    this.tracer.pushScreen(tag, "8");
                    values.put("nom", nom);
                    values.put("auto_nom", autoNom);
                    values.put("value_nom", defNomColor);
                    valueText = "";
                    values.put("value_text", valueText);
                    values.put("prioritet", 1);

                    s = "9";
                    this.tracer.pushScreen(tag, "9");
                    db.insert("StaticAutoAttr", null, values);

                    nom++;

                    /* VIN машины */
                    s = "10";
                    this.tracer.pushScreen(tag, "10");
                    values = new ContentValues();
                    s = "11";
                    this.tracer.pushScreen(tag, "11");
                    values.put("nom", nom);
                    values.put("auto_nom", autoNom);
                    values.put("value_nom", defNomVIN);
                    values.put("value_text", "");
                    values.put("prioritet", 1);

                    s = "12";
                    this.tracer.pushScreen(tag, "12");
                    db.insert("StaticAutoAttr", null, values);

                } while (cursor.moveToNext());

            }

            s = "13";
            this.tracer.pushScreen(tag, "13");

            /* Закрыть открытые курсоры */
            this.errorReporter.closeCursor(cursor);

        } catch (Exception e) {
            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            errorReporter.reportError("025", s, e);
        }
    }

    private void deleteShowMention(SQLiteDatabase db) {
        // Deletes the 'showmention' setting. Only the version 47 upgrade calls it, once its data
        // has been moved.
        String tag = this.tagPrefix + "12";

        this.tracer.pushStateDefault(tag);

        String s = null;
        try {

            s = "1";
            this.tracer.pushScreen(tag, "1");
            this.query = "delete from StaticSetting where name in ('showmention')";

            s = "2";
            this.tracer.pushScreen(tag, "2");
            db.execSQL(this.query);
        } catch (Exception e) {
            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            errorReporter.reportError("028", s, e);
        }
    }

    /* Создание индексов */
    private void createIndexes(SQLiteDatabase db, int vers) {
        // Creates indexes for one version, in the same way as createTables. -1 runs every block,
        // and a number runs only its own block. Most statements have no 'if not exists', so an
        // index that already exists throws, stops the rest of the call and is reported once. A
        // version with no block creates nothing.
        String tag = this.tagPrefix + "10";

        this.tracer.pushStateDefault(tag);

        String s = null;
        try {

            s = "1";
            this.tracer.pushScreen(tag, "1");
            if (vers == 29 || vers == -1) {
                db.execSQL("create index i_StaticNames_nom on StaticNames(nom)");
                db.execSQL("create index i_StaticNames_oper on StaticNames(oper)");

                s = "9";
                this.tracer.pushScreen(tag, "9");
                db.execSQL("create index i_StaticOpers_nom on StaticOpers(nom)");

                s = "10";
                this.tracer.pushScreen(tag, "10");
                db.execSQL("create index i_StaticOpers_name_nom on StaticOpers(name_nom)");

                s = "11";
                this.tracer.pushScreen(tag, "11");
                db.execSQL("create index i_StaticOpers_auto_nom on StaticOpers(auto_nom)");

                s = "12";
                this.tracer.pushScreen(tag, "12");
                db.execSQL("create index i_StaticOpers_date on StaticOpers(date)");

                s = "17";
                this.tracer.pushScreen(tag, "17");
                db.execSQL("create index i_StaticRazdels_nom on StaticRazdels(nom)");

                s = "18";
                this.tracer.pushScreen(tag, "18");
                db.execSQL("create index i_StaticRazdels_name_razdel on StaticRazdels(name_razdel)");

                s = "19";
                this.tracer.pushScreen(tag, "19");
                db.execSQL("create index i_StaticValues_nom on StaticValues(nom)");

                s = "20";
                this.tracer.pushScreen(tag, "20");
                db.execSQL("create index i_StaticValues_razdel_nom on StaticValues(razdel_nom)");

                s = "21";
                this.tracer.pushScreen(tag, "21");
                db.execSQL("create index i_StaticAuto_nom on StaticAuto(nom)");

                s = "22";
                this.tracer.pushScreen(tag, "22");
                db.execSQL("create index i_StaticSetting_name on StaticSetting(name)");
            }

            if (vers == 33 || vers == -1) {
                /* Для более быстрой раборты по связям с заменами */
                s = "31";
                this.tracer.pushScreen(tag, "31");
                db.execSQL("create index i_StaticZapch_oper_nom on StaticZapch(oper_nom)");

                s = "32";
                this.tracer.pushScreen(tag, "32");
                db.execSQL("create index i_StaticZapch_zapch_nom on StaticZapch(zapch_nom)");

                s = "35";
                this.tracer.pushScreen(tag, "35");
                // The only index here created with 'if not exists'. This lets later calls to this
                // block, after StaticZapch is rebuilt in version 78, pass this index without
                // throwing.
                db.execSQL("create index if not exists i_StaticNames_type_oper on StaticNames(type_oper)");
            }

            /* Для более быстрой работы по сообщениям */
            if (vers == 36 || vers == -1) {
                s = "36";
                this.tracer.pushScreen(tag, "36");
                db.execSQL("create index i_StaticPlan_ment on StaticPlan(ment)");
            }

            /* Для более быстрой работы с настройками событий */
            if (vers == 38 || vers == -1) {
                s = "38";
                this.tracer.pushScreen(tag, "38");
                db.execSQL("create index i_StaticOperSet_nom on StaticOperSet(nom)");

                s = "39";
                this.tracer.pushScreen(tag, "39");
                db.execSQL("create index i_StaticOperSet_oper_nom on StaticOperSet(oper_nom)");

                s = "40";
                this.tracer.pushScreen(tag, "40");
                db.execSQL("create index i_StaticOperSet_type_oper on StaticOperSet(type_oper)");
            }

            /* Создание индексов */
            if (vers == 45 || vers == -1) {
                s = "41";
                this.tracer.pushScreen(tag, "41");
                db.execSQL("create index i_MotoAll_auto_nom on MotoAll(auto_nom)");

                s = "42";
                this.tracer.pushScreen(tag, "42");
                db.execSQL("create index i_MotoAll_nom on MotoAll(nom)");
            }

            /* Создание индексов */
            if (vers == 47 || vers == -1) {
                s = "43";
                this.tracer.pushScreen(tag, "43");
                db.execSQL("create index i_StaticOperSet_auto_nom on StaticOperSet(auto_nom)");
            }

            /* Создание индексов */
            if (vers == 59 || vers == -1) {
                s = "44";
                this.tracer.pushScreen(tag, "44");
                db.execSQL("create index i_StaticAutoAttr_auto_nom on StaticAutoAttr(auto_nom)");

                s = "45";
                this.tracer.pushScreen(tag, "45");
                db.execSQL("create index i_StaticAutoAttr_nom on StaticAutoAttr(nom)");
            }

            /* Создание индексов */
            if (vers == 79 || vers == -1) {
                // StaticDetails indexes are created first by the version 78 rebuild, and by
                // onCreate through -1.
                s = "46";
                this.tracer.pushScreen(tag, "46");
                db.execSQL("create index i_StaticDetails_oper_nom on StaticDetails(oper_nom)");

                s = "47";
                this.tracer.pushScreen(tag, "47");
                db.execSQL("create index i_StaticDetails_param_name on StaticDetails(param_name)");

                s = "48";
                this.tracer.pushScreen(tag, "48");
                db.execSQL("create index i_StaticDetails_auto_nom on StaticDetails(auto_nom)");

                s = "49";
                this.tracer.pushScreen(tag, "49");
                db.execSQL("create index i_StaticDetails_zapch_nom on StaticDetails(zapch_nom)");
            }

        } catch (Exception e) {

            this.tracer.pushState(tag + " (" + s + " " + e.toString() + ")", false);
            errorReporter.reportError("026", s, e);

        }
    }

    /* Запись в ошибочный журнал */
    private void logError(SQLiteDatabase db, String numError, String textError) {
        // Writes one row into AllErrors with the current time, the code and the text. Only the
        // text goes through AppUtils.escapeSql before it is placed in the statement. Nothing here
        // catches exceptions, so a failed insert reaches the caller.
        String date = AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm");

        this.tracer.pushState(" (" + numError + " " + textError + ")", false);

        db.execSQL("insert into AllErrors (dat, cod_error, text_error) values ('" + date + "', '" + numError + "', '" + AppUtils.escapeSql(textError) + "')");
    }

    /* Создание резервной копии базы данных */
    private void backupDatabase() {
        // Copies the open database file to a backup file in the app's folder on external storage.
        // The folder path comes from a resource format filled with the package name, and the file
        // name from another resource. The folder is created when missing, and the copy is skipped
        // if that fails or the storage root is not writable.
        String tag = this.tagPrefix + "13";

        this.tracer.pushStateDefault(tag);

        String s = null;
        try {

            s = "0.1";
            this.tracer.pushScreen(tag, "0.1");
            /* Создание папки */
            String pathApp = Environment.getExternalStorageDirectory().getAbsolutePath() + String.format(this.resources.getString(R.string.app_folder_data), this.context.getPackageName());
            File dirBase = new File(pathApp);
            boolean bMk = true;
            if (!dirBase.isDirectory()) {
                bMk = dirBase.mkdirs();
            }

            s = "1";
            this.tracer.pushScreen(tag, "1");
            if (bMk) {

                pathApp = Environment.getExternalStorageDirectory().getAbsolutePath() + String.format(this.resources.getString(R.string.app_folder_data), this.context.getPackageName());
                String exportDB = pathApp + this.resources.getString(R.string.app_backup);
                s = "3";
                this.tracer.pushScreen(tag, "3");

                if (Environment.getExternalStorageDirectory().canWrite()) {
                    s = "4";
                    this.tracer.pushScreen(tag, "4");
                    String importDB = context.getDatabasePath("autostatic.db").getAbsolutePath();
                    s = "5";
                    this.tracer.pushScreen(tag, "5");
                    // backupDB is the live database file (the source), and currentDB is the export
                    // target.
                    File backupDB = new File(importDB);
                    File currentDB = new File(exportDB);

                    s = "6";
                    this.tracer.pushScreen(tag, "6");
                    FileChannel src = new FileInputStream(backupDB).getChannel();

                    FileChannel dst = null;
                    try {
                        // The finally block closes the source channel even when opening the target
                        // throws. dst is closed only if it was opened.
                        dst = new FileOutputStream(currentDB).getChannel();

                        s = "7";
                        this.tracer.pushScreen(tag, "7");
                        // transferFrom copies src.size() bytes starting at position 0 of the
                        // target.
                        dst.transferFrom(src, 0, src.size());

                        s = "8";
                        this.tracer.pushScreen(tag, "8");
                    } finally {
                        src.close();
                        if (dst != null)
                            dst.close();
                    }
                }

            }

        } catch (Exception e) {

            // Any failure is logged through the database field, which onUpgrade sets before
            // calling this method. The code is "029", plus the version, plus the step reached.
            logError(this.database, "029" + this.version + s, e.toString());
        }
    }

}
