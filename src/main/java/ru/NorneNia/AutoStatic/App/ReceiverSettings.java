/*
 * On each broadcast, reads the rows of AlarmAll whose millis is at or before now and acts on each
 * by type: it posts plan and day reminder notifications, posts a fixed mileage notification, or
 * records a backup time and sends the settings export. Nothing is processed while importProc holds
 * a positive importValue. The database comes from the AutoStaticApp singleton. After at least one
 * due row, d.rescheduleAll() runs; failures go to sendErrorReport with kod_raz, the last step
 * reached.
 */
package ru.NorneNia.AutoStatic.App;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

public class ReceiverSettings extends BroadcastReceiver {

	private Context con;
	private AppSignatureHelper f;
	private Resources res;
	private AutoStaticData d;
	private String str_error = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String kod_raz = null;
		try {
			kod_raz = "1";
			con = context;
			d = new AutoStaticData(con);
			f = new AppSignatureHelper(con);
			res = con.getResources();
			} catch (Exception ex) {
				d.sendErrorReport("005", kod_raz, ex);
				// Returning here keeps processAlarms from running with f or res unset.
				return;
			}
		try {
			kod_raz = "2";
			str_error = f.decodeEntry(380);			
			processAlarms(intent);
			} catch (Exception ex) {
				d.sendErrorReport("005", kod_raz, ex);
				}
		}
	
	private void processAlarms(Intent intent) {
		// Built outside the try, so a decoding failure reaches onReceive's catch under "005".
		final String prefixError = str_error + f.decodeEntry(269);
		String kod_raz = null;
		long alarmTime;
		try {
			kod_raz = "1";
			alarmTime = System.currentTimeMillis();
			kod_raz = "2";
			SharedPreferences preferences = con.getSharedPreferences("importProc", Context.MODE_PRIVATE);
			int importAlarm = preferences.getInt("importValue", 0);
			// A positive importValue stops processing entirely: no notifications are posted and
			// rescheduleAll is not called.
			if (importAlarm > 0) return;
		} catch (Exception ex) {
			d.sendErrorReport(prefixError, kod_raz, ex);
			return;
		}
		SQLiteDatabase database; 
		try {
			kod_raz = "3";
			database = AutoStaticApp.getInstance().getDatabase();
			} catch (Exception ex) {
					// Returns without any error report when the database can't be obtained.
					return;
				}
		Cursor cur_alarm = null, cur_plan = null, cur_daymention = null;
		try {
			kod_raz = "4";
			String millis_name = "millis";
			String temp_comm = "_id";
			String id_link = "link_id";
			String type_comm = "type";
			String plan_tbl = "StaticPlan";
			// The current time in milliseconds is concatenated into the selection, so every alarm
			// due now or earlier matches; this method removes no AlarmAll rows.
			cur_alarm = database.query("AlarmAll", new String[] {id_link, type_comm}, millis_name + " <= " + alarmTime, null, null, null, null);
			if (cur_alarm.moveToFirst()) {
			do {
				kod_raz = "5";
				int id_mention = cur_alarm.getInt(0);
				int typeMent = cur_alarm.getInt(1);
				kod_raz = "6";
				// Rows with link id 0 or a non-positive type are skipped, yet they still lead to
				// rescheduleAll because the cursor was not empty.
				if (id_mention != 0 && typeMent > 0) {
				kod_raz = "7";
				// 1 - plan reminder, 2 - backup, 3 - mileage reminder, 5 - day reminder
				switch (typeMent) {
				case 1:
					kod_raz = "8";
					String comm_me = "comment";
					String is_show = "is_show";
					// Only plans with ment = 1 and is_show null or 0 match; setting is_show to 1
					// below keeps the same plan from being notified again.
					cur_plan = database.query(plan_tbl, new String[] {temp_comm, "oper", comm_me}, "ment = 1 and ifnull(" + is_show + ", 0) = 0 and "+ temp_comm + " = ?", 
							new String[] {String.valueOf(id_mention)}, null, null, null);
					
					kod_raz = "8.1";
					if (cur_plan.moveToFirst()) {
						kod_raz = "8.2";
						do {
						kod_raz = "8.3";
						int id_mentplan = cur_plan.getInt(0);
						String title_mentplan = cur_plan.getString(1);
						String comm_mentplan = cur_plan.getString(2);
						
						kod_raz = "8.4";
						// This local d shadows the AutoStaticData field inside the loop, so here d
						// means the notification helper.
						NotificationHelper d = new NotificationHelper(con);
						kod_raz = "8.5";
						d.setText(title_mentplan, comm_mentplan, res.getString(R.string.app_name));
						// Offsetting by 30000 keeps plan IDs apart from the day reminder range at
						// 40000 and the mileage ID 20001; plan 7 becomes 30007.
						d.setNotificationId(id_mentplan + 30000);
						kod_raz = "8.6";
						d.showNotification();
						
						kod_raz = "8.7";
						ContentValues cv = new ContentValues();
						cv.put(is_show, 1);
						kod_raz = "8.8";
						database.update(plan_tbl, cv, temp_comm + " = ?", new String[] {String.valueOf(id_mentplan)});
						} while (cur_plan.moveToNext());
					}
					// Closed per alarm row because each row runs a fresh query into the same
					// variable.
					cur_plan.close();					
					break;
				case 5:
					String day_plan = "AlarmMentDay";
					kod_raz = "11.1";
					cur_daymention = database.query(day_plan, new String[] {temp_comm, "oper", "comment", "tim"}, 
							temp_comm + " = ?", new String[] {String.valueOf(id_mention)}, null, null, null);
					kod_raz = "11.2";
					if (cur_daymention.moveToFirst()) {
						kod_raz = "11.3";
						do {
							kod_raz = "11.4";
							int id_daymentplan = cur_daymention.getInt(0);
							String title_daymentplan = cur_daymention.getString(1);
							String comm_daymentplan = cur_daymention.getString(2);
							String recind_daymentplan = cur_daymention.getString(3);
							
							kod_raz = "11.5";
							NotificationHelper nd = new NotificationHelper(con);
							kod_raz = "11.6";
							nd.setText(title_daymentplan, comm_daymentplan, res.getString(R.string.app_name));
							nd.setNotificationId(id_daymentplan + 40000);						
							kod_raz = "11.7";
							nd.showNotification();
							
							kod_raz = "11.8";
							// A day reminder with a null or empty tim is deleted after its
							// notification, while one with a value stays; id_mention equals the
							// matched _id, so only that row goes.
							if (!AppUtils.isNotNullOrEmpty(recind_daymentplan))
									database.delete(day_plan, temp_comm + " = ?", new String[] {String.valueOf(id_mention)});
						} while (cur_daymention.moveToNext());
					}
					cur_daymention.close();
					break;
				case 3:
					kod_raz = "10.1";
					
					NotificationHelper kilometers = new NotificationHelper(con);
					kod_raz = "10.2";
					kilometers.setText(res.getString(R.string.Setting_o_probeg), 
							res.getString(R.string.StrKm_click_men),
							res.getString(R.string.app_name));
					// Fixed ID, so a repeated mileage alarm replaces the shown notification
					// instead of adding another.
					kilometers.setNotificationId(20001);
					kod_raz = "10.3";
					kilometers.showNotification();
					break;
				case 2:
					kod_raz = "9";
					SharedPreferences backup = con.getSharedPreferences("backupName", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = backup.edit();
					kod_raz = "9.1";
					// Stores the current time minus 1 ms under backupTime before the export; apply
					// writes asynchronously.
					editor.putLong("backupTime", System.currentTimeMillis() - 1);
					editor.apply();
					
					kod_raz = "9.2";
					SyncExporter syncExp = new SyncExporter(con);
					kod_raz = "9.3";
					syncExp.sendSettingsXml();
					break;
				default:;
				}
				}
				kod_raz = "20";
			} while (cur_alarm.moveToNext());
			cur_alarm.close();
			// Runs only when the query returned at least one row; with no due alarms the cursor is
			// just closed.
			d.rescheduleAll();
			} else cur_alarm.close();
			} catch (Exception ex) {
				// Closes whichever cursors were opened before the failure, then reports the step
				// reached.
				if (cur_plan != null) cur_plan.close();
				if (cur_daymention != null) cur_daymention.close();
				if (cur_alarm != null) cur_alarm.close();
				d.sendErrorReport(prefixError, kod_raz, ex);
			}
		}
	
	}
