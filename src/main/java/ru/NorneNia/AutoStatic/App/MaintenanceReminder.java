/*
 * Raises Android notifications for a car's maintenance from the SQLite tables, and looks up one
 * operation's nom in StaticNames. scheduleReminders runs two queries in turn over one shared
 * cursor field. The first finds planned StaticPlan entries that have come due, and each is marked
 * shown after it notifies. The second finds interval operations from StaticOperSet that are
 * overdue or within 200 of the current mileage. Every method wraps any failure in a
 * RuntimeException whose message holds a prefix and the step reached.
 */
package ru.NorneNia.AutoStatic.App;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.NorneNia.AutoStatic.R;

public final class MaintenanceReminder {
 private Context context;
 private Resources resources;
 private SQLiteDatabase database;
 private AutoStaticData dbHelper;
 private AppSignatureHelper textLookup;
 /**
  * Shared by both query methods and closed through dbHelper.closeCursor before it is replaced; it
  * is null until the first query runs.
  */
 private Cursor cursor = null;
 /**
  * Holds the last SQL text built; mileage and car numbers are concatenated straight into it.
  */
 private String sqlQuery = "";

 public MaintenanceReminder(Context context, AutoStaticData dbHelper, SQLiteDatabase database) {
  // step marks how far the code got; it is put into the exception message
  String step = "";

  try {
   step = "1";
   this.context = context;
   this.dbHelper = dbHelper;

   step = "2";
   this.textLookup = new AppSignatureHelper(this.context);
   step = "3";
   this.resources = this.context.getResources();
   step = "4";
   this.database = database;
  } catch (Exception e) {
   // Only the original exception's toString goes into the message, so its type and text survive
   // but not its stack trace or cause.
   throw new RuntimeException(new StringBuilder()
     .append("\n[33.33. =")
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]")
     .toString());
  }
 }

 /**
  * Returns the nom of the StaticNames row with the fixed operation name and type_oper 1, or 0 when
  * no such row exists; if several rows match, the first one the query returns wins.
  */
 public int findRefuelNom() {
  String prefix = new StringBuilder().append("\n[")
    .append(textLookup.decodeEntry(24)).toString();

  String step = null;

  try {
   step = "1";
   step = "2";
   sqlQuery = new StringBuilder()
     .append("select nom from StaticNames where oper = '")
     .append("Заправка")
     .append("' and ")
     .append("type_oper")
     .append(" = ")
     .append(1)
     .toString();

   // Closes whatever cursor an earlier call left in the shared field before the field is
   // overwritten.
   dbHelper.closeCursor(cursor);

   step = "3";
   cursor = database.rawQuery(sqlQuery, null);
   int refuelNom = 0;

   step = "4";
   if (cursor.moveToFirst()) {
    refuelNom = cursor.getInt(0);
   }

   dbHelper.closeCursor(cursor);
   return refuelNom;
  } catch (Exception e) {
   throw new RuntimeException(new StringBuilder()
     .append(prefix)
     .append(step)
     .append("\n")
     .append(e.toString())
     .append("]").toString());
  }
 }

 public void scheduleReminders(int carNom, int currentMileage) {
  String prefix = new StringBuilder().append("\n[")
    .append(textLookup.decodeEntry(100)).toString();

  String step = "1";

  try {
   step = "1";
   // First pass selects plan rows with ment 1 that are not yet shown (a null is_show counts as not
   // shown), whose kilometrazh is at or below currentMileage and whose car matches. A null
   // auto_nom reads as 0, so such rows match only carNom 0. Ordering by kilometrazh and then _id
   // makes the earliest due entry notify first.
   sqlQuery = new StringBuilder()
     .append("select p._id, p.oper, p.comment from StaticPlan p ")
     .append("where p.ment = 1 and ifnull(p.is_show, 0) = 0 ")
     .append("and ifnull(p.kilometrazh, 0) <= ")
     .append(currentMileage)
     .append(" and ifnull(p.")
     .append("auto_nom")
     .append(", 0) = ")
     .append(carNom)
     .append(" order by p.")
     .append("kilometrazh")
     .append(", p.")
     .append("_id")
     .toString();

   cursor = database.rawQuery(sqlQuery, null);

   step = "2";
   if (cursor.moveToFirst()) {
    step = "3";
    do {
     step = "4";
     NotificationHelper notificationHelper =
       new NotificationHelper(context);

     step = "4.1";
     notificationHelper.setText(cursor.getString(1),
       cursor.getString(2),
       resources.getString(R.string.app_name));

     // planned reminders use ids offset by 30000
     notificationHelper.setNotificationId(cursor.getInt(0) + 30000);
     step = "4.2";
     notificationHelper.showNotification();

     step = "5";
     // Setting is_show to 1 keeps this row out of the first query on later calls, so each plan
     // entry notifies only once.
     sqlQuery = new StringBuilder()
       .append("update StaticPlan set is_show = '1' where _id = ")
       .append(cursor.getInt(0))
       .toString();

     database.execSQL(sqlQuery);
    } while (cursor.moveToNext());
   }

   step = "6";
   // Second pass: for each enabled StaticOperSet row of type_oper 4 on this car, the due mileage
   // is value_number plus the largest kilometrazh recorded for that operation in StaticOpers, and
   // km is due minus current. Example: interval 10000, last done at 50000 and current 59850 give
   // km 150, inside the 200 window; current 60300 gives -300, overdue. An operation never recorded
   // for the car has no subquery row and is skipped.
   sqlQuery = new StringBuilder()
     .append("select n.oper oper, ")
     .append("(z.value_number + oo.posl_oper - ")
     .append(currentMileage)
     .append(") km, n.nom from ")
     .append("StaticNames n, StaticOperSet z, ")
     .append("(select c.name_nom, MAX(c.kilometrazh) posl_oper from StaticOpers c where c.auto_nom = ")
     .append(carNom)
     .append(" group by c.name_nom ) oo ")
     .append("where n.nom = z.oper_nom and n.type_oper = 1 and z.auto_nom = ")
     .append(carNom)
     .append(" and n.nom = oo.name_nom and z.enabled = 1 ")
     .append("and z.type_oper = 4 and ")
     .append("(z.value_number + oo.posl_oper <= ")
     .append(currentMileage)
     .append(" or (z.value_number + oo.posl_oper - ")
     .append(currentMileage)
     .append(") <= 200) ")
     .toString();

   dbHelper.closeCursor(cursor);
   cursor = database.rawQuery(sqlQuery, null);

   step = "7";
   if (cursor.moveToFirst()) {
    step = "8";
    // The unit text is read from settings once, before the loop, together with both format
    // strings.
    String unit = new StringBuilder()
      .append(" ")
      .append(dbHelper.getSettingText("Расстояние"))
      .toString();

    String fmt1 = resources.getString(R.string.zamena_cherez);
    String fmt2 = resources.getString(R.string.zamena_prosrok);

    do {
     step = "9";
     int delta = cursor.getInt(1);
     // A non-negative delta uses the zamena_cherez text with the distance left; a negative one
     // uses zamena_prosrok with its absolute value, so -300 prints 300.
     String text = (delta >= 0 ?
       new StringBuilder()
         .append(fmt1)
         .append(" ")
         .append(delta)
         .append(unit)
         .append(")")
         .toString() :
       new StringBuilder()
         .append(fmt2)
         .append(" ")
         .append(delta * -1)
         .append(unit)
         .append(")")
         .toString());

     step = "10";
     NotificationHelper notificationHelper =
       new NotificationHelper(context);
     step = "10.1";
     notificationHelper.setText(cursor.getString(0),
       text,
       resources.getString(R.string.app_name));

     // mileage-based reminders use ids offset by 45000
     notificationHelper.setNotificationId(cursor.getInt(2) + 45000);
     step = "10.2";
     // Nothing marks these rows as shown, so they notify again on each call while the condition
     // holds.
     notificationHelper.showNotification();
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
}
