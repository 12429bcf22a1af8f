/*
 * Handles a scheduled alarm broadcast. The alarm id in the intent extras is looked up in the
 * AlarmAll table, and its type column chooses between showing plan reminders, starting a data
 * backup, showing a fixed reminder, or showing and then deleting a one-off day reminder. onReceive
 * must fill the context, logger, string helper, resources and tag fields before handleAlarm runs,
 * because it reads them all. Each stage sets a step marker that is passed to the error logger, so
 * a failure report shows where it stopped.
 */
package ru.NorneNia.AutoStatic;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

public class ReceiverSettings extends BroadcastReceiver {

    private AppHelper strings;    
    private Context             context;
    private Resources           myResources;
    private ErrorLogger         errorLogger;
    private String tag = ""; 

    private void handleAlarm(Intent _intent) {

        String step = "";
        String _s = tag + strings.getString(269);
        step = "1"; 
        Bundle b;
        try {

            Long runStart = System.currentTimeMillis();
            step = "1.1"; 
            SharedPreferences mSettings = context.getSharedPreferences("importProc", 0);
            int imprt = mSettings.getInt("importValue", 0);

            // A positive importValue in the importProc preferences makes the alarm do nothing, and
            // so does an intent without extras.
            if (imprt > 0) return; 
            step = "2"; 
            if (_intent == null) return; 
            step = "3"; 
            b = _intent.getExtras();
            if (b == null) return;
            step = "4"; 
        } catch (Exception e) {
            errorLogger.logError(_s, step, e);
            return;
        }
        DatabaseHelper databaseHelper;
        SQLiteDatabase db;
        try {
            databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getWritableDatabase();
            step = "5"; 
        } catch (Exception e) {
            // no database available: the alarm is silently skipped
            return;
        }
        Cursor c = null;
        try {
            boolean cycle = true;
            int id_alarm = 0, id = 0;
            String oper, comm, _name; 
            _name = strings.getString(52);
            // The extra name comes from AppHelper; a missing extra reads as 0.
            id_alarm = b.getInt(_name);
            step = "6"; 
            c = db.query("AlarmAll", new String[] { "link_id", "type" },
                    "_id = ?", new String[] { String.valueOf(id_alarm) }, null, null, null);
            if (c.moveToFirst()) {
                step = "6.2"; 
                // From here id_alarm holds link_id, the row in the type-specific table, and id
                // holds the type; id is later reused for row ids.
                id_alarm = c.getInt(0);
                id = c.getInt(1);
            }
            else {
                
                step = "6"; 
                id_alarm = 0;
                id = 0;
            }
            step = "7"; 
            // A missing row, a zero link or a non-positive type skips all work. Otherwise the loop
            // runs once, because cycle is cleared at its start.
            if ((id_alarm == 0) || (id <= 0)) cycle = false;

            while (cycle) {

                cycle = false;

                // Types other than 1, 2, 3 and 5 match no case and do nothing.
                switch (id) {
                    case 1:
                        step = "8"; 
                        // The AlarmAll cursor is closed before the variable is reused, so only the
                        // latest cursor needs closing at the end.
                        c.close();
                        c = db.query("StaticPlan", new String[] { "_id", "oper", "comment" },
                                "ment = 1 and ifnull(is_show, 0) = 0 and _id = ?", new String[] { String.valueOf(id_alarm) }, null, null, null);
                        step = "8.1"; 
                        if (c.moveToFirst()) {
                            step = "8.2"; 

                            do {

                                step = "8.3"; 
                                id = c.getInt(0);
                                oper = c.getString(1);
                                comm = c.getString(2);
                                step = "8.4"; 
                                NotificationHelper nH = new NotificationHelper(context);
                                step = "8.5"; 
                                nH.setContent(oper, comm, myResources.getString(R.string.app_name));
                                // Notification ids are offset by 30000, e.g. plan row 7 shows as
                                // 30007, which keeps them apart from the 40000 range of day
                                // reminders and the fixed 20001.
                                nH.setId(id + 30000);
                                step = "8.6"; 
                                nH.show();
                                step = "8.7"; 
                                // Setting is_show to 1 makes the query filter exclude this row
                                // next time, so a repeated alarm does not notify again.
                                ContentValues _args = new ContentValues();
                                _args.put("is_show", 1);
                                step = "8.8"; 
                                db.update("StaticPlan", _args, "_id = ?", new String[] { String.valueOf(id) });
                            }
                            while (c.moveToNext());
                        }
                        break;
                    case 2:
                        step = "9"; 
                        SharedPreferences _sPref = context.getSharedPreferences("backupName", 0);
                        SharedPreferences.Editor ed = _sPref.edit();
                        step = "9.1"; 
                        // Records the current time less one millisecond under backupTime in the
                        // backupName preferences, then starts DataBackup.
                        ed.putLong("backupTime", System.currentTimeMillis() - 1);
                        ed.apply();
                        step = "9.2"; 
                        DataBackup myDataBackup = new DataBackup(context);
                        step = "9.3"; 
                        myDataBackup.execute();
                        break;

                    case 3: {
                        step = "10.1"; 
                        NotificationHelper nH = new NotificationHelper(context);
                        step = "10.2"; 
                        nH.setContent(myResources.getString(R.string.Setting_o_probeg), myResources.getString(R.string.StrKm_click_men), myResources
                                .getString(R.string.app_name));
                        // This reminder always uses the fixed id 20001, unlike the per-row ids of
                        // the other types.
                        nH.setId(20001);
                        step = "10.3"; 
                        nH.show();

                        break;
                    }
                    case 5: 
                        step = "11.1"; 
                        c.close();
                        c = db.query("AlarmMentDay", new String[] { "_id", "oper", "comment" },
                                "_id = ?", new String[] { String.valueOf(id_alarm) }, null, null, null);
                        step = "11.2"; 
                        if (c.moveToFirst()) {
                            step = "11.3"; 

                            do {
                                step = "11.4"; 
                                id = c.getInt(0);
                                oper = c.getString(1);
                                comm = c.getString(2);
                                step = "11.5"; 
                                NotificationHelper nH = new NotificationHelper(context);
                                step = "11.6"; 
                                nH.setContent(oper, comm, myResources.getString(R.string.app_name));
                                step = "11.6"; 
                                nH.setId(id + 40000);
                                step = "11.7"; 
                                nH.show();

                                step = "11.8"; 
                                // Deleting the row after showing it makes the day reminder
                                // one-shot; the delete matches id_alarm, the link taken from
                                // AlarmAll.
                                db.delete("AlarmMentDay", "_id = ?", new String[] { String.valueOf(id_alarm) });

                            }
                            while (c.moveToNext());
                        }
                        break;
                }
            }
            step = "20"; 
            // The cursor closed here belongs to whichever query ran last.
            c.close();
            errorLogger.flush();
            step = "21"; 
            db.close();
            databaseHelper.close();
        } catch (Exception e) {
            errorLogger.logError(_s, step, e);
            // On failure the cursor is closed only if a query was made, and then the database and
            // helper are released as on success.
            if (c != null) c.close();
            db.close();
            databaseHelper.close();
        }
    }

    @Override
    public void onReceive(Context _context, Intent _intent) {
        String step = "";
        try {
        step = "1"; 
        context = _context; 
        errorLogger = new ErrorLogger(context);
        this.strings = new AppHelper(context);
        this.myResources = context.getResources();
        step = "2"; 
        this.tag = strings.getString(380);

                        this.handleAlarm(_intent);
        } catch (Exception e) {
            errorLogger.logError("005", step, e);
        }
    }

}
