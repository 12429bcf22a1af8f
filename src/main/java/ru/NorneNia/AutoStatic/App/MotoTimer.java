/*
 * Decides whether to start the moto timing service for the current car and records a start row for
 * it. Settings read at construction (enabled_moto, autostart_moto, autostart_moto0), together with
 * the mode set through setMode, decide whether startMotoTimer acts. When it does, it reads the
 * car's latest MotoAll hours and minutes, inserts a new MotoAll row carrying them, saves the row
 * id and start time to shared preferences, and asks SyncScheduler to start the service.
 * notifyCarChanged tracks the selected car and opens a dialog when the car changes while the
 * service runs. Errors are rethrown as RuntimeException tagged with the step reached.
 */
package ru.NorneNia.AutoStatic.App;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.services.AutoStaticMoto;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.SyncScheduler;
import ru.NorneNia.AutoStatic.R;

public final class MotoTimer {
 private Context context;
 private Resources resources;
 private SQLiteDatabase database;
 private AppSignatureHelper textLookup;
 private AutoStaticData dbHelper;
 private String versionTag;

 /**
  * Copied from StaticSetting by loadSettings; a missing row leaves 0, which counts as off.
  */
 private int enabledMoto = 0;
 private int autostartMoto = 0;
 private int autostartMotoAlt = 0;
 /**
  * Set by markNoEnabled; makes startMotoTimer show a toast when moto is disabled.
  */
 private boolean noEnabledPending = false;
 /**
  * Ranges from 0 to 3 after setMode and selects which autostart setting startMotoTimer consults.
  */
 private int mode = 0;
 /**
  * Car whose MotoAll rows are read; startMotoTimer overwrites it from the Машина setting before
  * reading.
  */
 private int carNom = 0;
 /**
  * Filled by loadMotoTime from the latest MotoAll row of carNom; 0 when there is none.
  */
 private int hours = 0;
 private int minutes = 0;

 /**
  * Takes the database from the AutoStaticApp singleton. loadSettings runs last because its prefix
  * and query need textLookup, versionTag and database already set.
  */
 public MotoTimer(Context context, AutoStaticData dbHelper) {
  // step marks how far the code got; it is put into the exception message
  String step = "20";

  try {
   this.context = context;
   this.dbHelper = dbHelper;

   step = "21";
   this.textLookup = new AppSignatureHelper(this.context);

   step = "22";
   this.resources = this.context.getResources();
   this.versionTag = this.resources.getString(R.string.vers_dbg);

   step = "23";
   this.database = AutoStaticApp.getInstance().getDatabase();

   step = "24";
   loadSettings();
  } catch (Exception e) {
   throw new RuntimeException(new StringBuilder()
     .append("\n[40.40. =")
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]")
     .toString());
  }
 }

 /**
  * Same steps as the other constructor, but uses the caller-supplied database.
  */
 public MotoTimer(Context context, AutoStaticData dbHelper, SQLiteDatabase database) {
  String step = "1";

  try {
   this.context = context;
   this.dbHelper = dbHelper;

   step = "2";
   this.textLookup = new AppSignatureHelper(this.context);

   step = "3";
   this.resources = this.context.getResources();
   this.versionTag = this.resources.getString(R.string.vers_dbg);

   step = "4";
   this.database = database;

   step = "5";
   loadSettings();
  } catch (Exception e) {
   throw new RuntimeException(new StringBuilder()
     .append("\n[40.40. =")
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]")
     .toString());
  }
 }

 private boolean isAutostartMoto() {
  return autostartMoto > 0;
 }

 private boolean isAutostartMotoAlt() {
  return autostartMotoAlt > 0;
 }

 /**
  * Returns the largest MotoAll nom for carNom, the latest row by that ordering, or 0 when the car
  * has none.
  */
 private int findMotoNom() {
  String prefix = new StringBuilder()
    .append("\n[")
    .append(textLookup.decodeEntry(167))
    .append(versionTag)
    .toString();

  String step = null;

  try {
   step = "1";
   String query = new StringBuilder()
     .append("select m.nom from MotoAll m where m.auto_nom = ")
     .append(carNom)
     .append(" order by m.nom desc")
     .toString();

   step = "2";
   Cursor cursor = database.rawQuery(query, null);
   int motoNom = 0;

   step = "3";
   if (cursor.moveToFirst()) {
    motoNom = cursor.getInt(0);
   }

   dbHelper.closeCursor(cursor);
   return motoNom;
  } catch (Exception e) {
   throw new RuntimeException(new StringBuilder()
     .append(prefix)
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]")
     .toString());
  }
 }

 /**
  * Reads the three moto settings in one query; a setting absent from the table keeps its current
  * field value.
  */
 private void loadSettings() {
  String prefix = new StringBuilder()
    .append("\n[")
    .append(textLookup.decodeEntry(113))
    .append(versionTag)
    .toString();

  String step = null;

  try {
   step = "1";
   step = "2";

   Cursor cursor = database.rawQuery(
     "select s.name, s.setting_number from StaticSetting s where name in ('enabled_moto', 'autostart_moto', 'autostart_moto0')",
     null);

   step = "3";
   if (cursor.moveToFirst()) {
    do {
     step = "4";
     String name = cursor.getString(0);
     int value = cursor.getInt(1);

     step = "5";
     if ("enabled_moto".equals(name)) {
      enabledMoto = value;
     }
     if ("autostart_moto".equals(name)) {
      autostartMoto = value;
     }
     if ("autostart_moto0".equals(name)) {
      autostartMotoAlt = value;
     }
    } while (cursor.moveToNext());
   }

   dbHelper.closeCursor(cursor);
  } catch (Exception e) {
   throw new RuntimeException(new StringBuilder()
     .append(prefix)
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]")
     .toString());
  }
 }

 /**
  * Ignores a non-positive car or the car already held. When the moto service is running, it first
  * opens ActivityDialogs with extras whose keys come from textLookup, then records the new car
  * either way.
  */
 public void notifyCarChanged(int carNom) {
  String prefix = new StringBuilder()
    .append("\n[")
    .append(textLookup.decodeEntry(212))
    .append(versionTag)
    .toString();

  String step = null;

  try {
   step = "1";
   if ((carNom > 0) && (carNom != this.carNom)) {
    step = "2";
    if (dbHelper.isServiceRunning(AutoStaticMoto.class)) {
     step = "2.1";
     String dialogKey = textLookup.decodeEntry(270);
     String modeKey = textLookup.decodeEntry(9);
     String flagKey = textLookup.decodeEntry(23);

     step = "2.2";
     Intent intent = new Intent(context, ActivityDialogs.class);
     intent.putExtra(dialogKey, 225);
     intent.putExtra(flagKey, 0);
     // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is
     // not an Activity.
     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
     intent.putExtra(modeKey, 1);

     step = "2.3";
     context.startActivity(intent);
    }

    step = "4";
    this.carNom = carNom;
   }
  } catch (Exception e) {
   throw new RuntimeException(new StringBuilder()
     .append(prefix)
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]")
     .toString());
  }
 }

 public boolean isEnabled() {
  return enabledMoto > 0;
 }

 /**
  * Always returns 0; the result is left in hours and minutes. These are reset first, so a car with
  * no MotoAll row reads as 0 and 0. carNom must be set before calling.
  */
 public int loadMotoTime() {
  String prefix = new StringBuilder()
    .append("\n[")
    .append(textLookup.decodeEntry(169))
    .append(versionTag)
    .toString();

  String step = null;

  try {
   step = "1";
   step = "2";

   int motoNom = findMotoNom();
   hours = 0;
   minutes = 0;

   step = "3";
   if (motoNom > 0) {
    String query = new StringBuilder()
      .append("select m.hh_val, m.mm_val from MotoAll m where m.nom = ")
      .append(motoNom)
      .append(" and m.auto_nom = ")
      .append(carNom)
      .toString();

    step = "4";
    Cursor cursor = database.rawQuery(query, null);

    step = "5";
    if (cursor.moveToFirst()) {
     hours = cursor.getInt(0);
     minutes = cursor.getInt(1);
    }

    dbHelper.closeCursor(cursor);
   }

   return 0;
  } catch (Exception e) {
   throw new RuntimeException(new StringBuilder()
     .append(prefix)
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]")
     .toString());
  }
 }

 public void setCarNom(int value) {
  carNom = value;
 }

 public int getHours() {
  return hours;
 }

 /**
  * Any value other than 1, 2 or 3 becomes 0, which matches no case in startMotoTimer's switch, so
  * the timer never starts.
  */
 public void setMode(int mode) {
  this.mode = mode;
  if ((mode != 1) && (mode != 2) && (mode != 3)) {
   this.mode = 0;
  }
 }

 public int getMinutes() {
  return minutes;
 }

 void markNoEnabled() {
  noEnabledPending = true;
 }

 /**
  * Acts only when isEnabled; mode 1 follows autostart_moto, mode 2 follows autostart_moto0, and
  * mode 3 starts unconditionally.
  */
 public void startMotoTimer() {
  String prefix = new StringBuilder()
    .append("\n[")
    .append(textLookup.decodeEntry(114))
    .append(versionTag)
    .toString();

  String step = null;

  try {
   step = "1";
   step = "2";

   if (isEnabled()) {
    step = "3";

    boolean shouldStart = false;
    switch (mode) {
     case 1:
      step = "5";
      shouldStart = isAutostartMoto();
      break;
     case 2:
      step = "6";
      shouldStart = isAutostartMotoAlt();
      break;
     case 3:
      step = "7";
      shouldStart = true;
      break;
    }

    step = "8";
    if (shouldStart) {
     // A new MotoAll row and preference entry are written only when the service is not already
     // running, so repeated calls while it runs add no rows; startMotoService is still called
     // either way.
     boolean serviceRunning = dbHelper.isServiceRunning(AutoStaticMoto.class);

     if (!serviceRunning) {
      step = "9";
      carNom = dbHelper.getSettingValue("Машина");
      loadMotoTime();

      step = "10";
      // The new row is dated today and carries on from the last stored time, so a previous row of
      // 12 h 30 min gives a new row with 12 and 30.
      String date = AppUtils.formatCurrentDate("yyyy-MM-dd");
      // The new nom is the next free nom of MotoAll, e.g. a largest nom of 11 gives 12.
      int motoNom = dbHelper.getNextNom("MotoAll");

      step = "11";
      ContentValues values = new ContentValues();
      values.put("nom", motoNom);
      values.put("auto_nom", carNom);
      values.put("date", date);
      values.put("hh_val", hours);
      values.put("mm_val", minutes);

      step = "12";
      // insert returns the new row id, or -1 on failure; that value is stored as time_moto_id
      // unchanged.
      long recordId = database.insert("MotoAll", null, values);

      SharedPreferences prefs = context.getSharedPreferences(
        "curreent_time_moto",
        Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();

      step = "14";
      editor.putLong("time_moto_id", recordId);
      editor.putInt("time_moto_hh", hours);
      editor.putInt("time_moto_mm", minutes);
      // Start time in epoch milliseconds, saved alongside the starting hours and minutes.
      editor.putLong("time_moto_start", System.currentTimeMillis());
      editor.apply();
     }

     step = "16";
     SyncScheduler scheduler = new SyncScheduler(context);

     step = "16.1";
     scheduler.startMotoService();
    }
   } else if (noEnabledPending) {
    // Shown only after markNoEnabled; a duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(
      context,
      resources.getString(R.string.moto_no_enabled),
      1).show();
   }
  } catch (Exception e) {
   throw new RuntimeException(new StringBuilder()
     .append(prefix)
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]")
     .toString());
  }
 }
}
