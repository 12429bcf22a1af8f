/*
 * Runs in the background as an Android service that performs one of three jobs, picked by an
 * integer in the start intent: mailing stored error reports, sending one email, or rebuilding
 * every scheduled alarm from database tables. onCreate opens one writable database that all jobs
 * share. onStartCommand passes the intent to handleCommand, which starts an AsyncTask unless a job
 * with the same code is still pending, and then shows a notification. Each task adds to
 * startedTasks in onPreExecute and to finishedTasks in onPostExecute, then calls stopIfDone, which
 * closes the database and stops the service once the two counts meet. Alarms are set through
 * scheduleAlarm, which fires broadcasts to ReceiverSettings keyed by an AlarmAll row id.
 */
package ru.NorneNia.AutoStatic.services;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.NorneNia.AutoStatic.AutoStaticApp;
import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.ReceiverSettings;
import ru.NorneNia.AutoStatic.NotificationHelper;
import ru.NorneNia.AutoStatic.listeners.MessageListener;
import ru.NorneNia.AutoStatic.DatabaseHelper;
import ru.NorneNia.AutoStatic.EmailSender;
import ru.NorneNia.AutoStatic.ErrorLogger;
import ru.NorneNia.AutoStatic.AppHelper;
import ru.NorneNia.AutoStatic.support.AppUtils;
import ru.NorneNia.AutoStatic.support.DbBackup;

public class ServiceSettings extends Service implements MessageListener {

    /**
     * Prepended to every method label passed to the logger; it stays empty until onCreate loads it
     * from settingsStore.
     */
    private String logPrefix = "";

    /**
     * The two counters are zeroed in onCreate and compared only in stopIfDone. Each task's
     * onPreExecute adds to startedTasks and its onPostExecute adds to finishedTasks, so the
     * service stays alive while they differ.
     */
    private int startedTasks;
    private int finishedTasks;

    /**
     * Holds the job codes 1, 2 or 3 of tasks that have started but not finished. handleCommand
     * refuses a code already present, and each task removes its own code when it finishes.
     */
    private List<Integer> pendingDays;

    private Context context;
    private Resources resources;

    private ErrorLogger logger;
    private AppHelper settingsStore;
    /**
     * One writable connection, opened in onCreate and used by sendErrorReport and rescheduleAlarms
     * from worker threads. stopIfDone closes it only when no task is running.
     */
    private SQLiteDatabase database = null;
    private DatabaseHelper dbHelper = null;

    private void stopIfDone() {
        // Like every method here, it builds its log label from logPrefix and a settings text and
        // updates whatToDo before each step, so a caught exception records the last step reached.
        String whatToDo = "", method = logPrefix + settingsStore.getText(376);

        try {
            whatToDo = "1";
            // With one task, the call at the end of handleCommand sees 1 started and 0 finished
            // and does nothing; the task's onPostExecute makes it 1 and 1 and stops the service.
            // An intent that starts no task, while nothing else runs, sees 0 and 0 and stops at
            // once.
            if (finishedTasks >= startedTasks) {
                if (database != null)
                    database.close();

                if (dbHelper != null)
                    dbHelper.close();

                whatToDo = "2";
                stopForeground(true);
                whatToDo = "3";
                stopSelf();
            }
        } catch (Exception ex) {
            logger.logError(method, whatToDo, ex);
        }
    }

    /**
     * Sets a one-shot wake-up alarm at timeMill, in wall-clock milliseconds, that broadcasts to
     * ReceiverSettings with allId in an extra. allId is also the PendingIntent request code, and
     * intent matching ignores extras, so scheduling the same id again replaces the earlier alarm
     * for it.
     */
    @TargetApi(23)
    private void scheduleAlarm(int allId, Long timeMill) {
        String whatToDo = "", method = logPrefix + settingsStore.getText(37);

        try {
            whatToDo = "1";
            String sAlarmID = settingsStore.getText(52);

            PendingIntent pendingIntent = null;
            Intent intent = new Intent("ru.NorneNia.AutoStatic.AutoStaticAllSettings");
            intent.putExtra(sAlarmID, allId);
            intent.setClass(context, ReceiverSettings.class);
            pendingIntent = PendingIntent.getBroadcast(context, allId, intent, 0);

            whatToDo = "2";
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // Without an alarm service the method returns quietly and no alarm is set.
            if (alarmManager == null)
                return;

            whatToDo = "3";
            // Picks the most exact call available: setExactAndAllowWhileIdle when AppUtils allows
            // it, so the alarm can fire in idle mode; setExact from KitKat on; otherwise plain
            // set.
            if (AppUtils.canAllowWhileIdle()) {
                whatToDo = "4";
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMill, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                whatToDo = "5";
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMill, pendingIntent);
            } else {
                whatToDo = "6";
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeMill, pendingIntent);
            }
        } catch (Exception ex) {
            logger.logError(method, whatToDo, ex);
        }
    }

    /**
     * Reads the job code and two string extras from the intent, starts the matching task on the
     * shared thread pool, records the code, and shows a notification. The extra keys come from
     * settingsStore texts. Without extras the code stays 0, which matches no case, so no task
     * starts.
     */
    private void handleCommand(Intent intent) {
        String whatToDo = "", method = logPrefix + settingsStore.getText(269);

        try {
            whatToDo = "1";
            int iDayOfWeek = 0;
            String sType = settingsStore.getText(9), sEmail = "", sBody = "", sDayOfWeek = settingsStore.getText(148);
            String sEmail_Body = settingsStore.getText(378);

            ErrorReportTask errorTask = null;
            ServiceSettings.EmailTask emailTask = null;
            ServiceSettings.RescheduleTask rescheduleTask = null;
            boolean boExecuted = false;
            /*
            * 1 - Отсылка отчета об ошибках
            * 2 - Отсылка email
            * 3 - Перепланирование напоминалок
            * */
            whatToDo = "3";
            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                iDayOfWeek = bundle.getInt(sType);
                sEmail = bundle.getString(sDayOfWeek);
                sBody = bundle.getString(sEmail_Body);
            }

            //Задача уже выполняется, повторно не запускаем
            if (pendingDays.indexOf(iDayOfWeek) >= 0) {
                whatToDo = "3";
            } else {
                whatToDo = "4";
                switch (iDayOfWeek) {
                    case 1://Отсылка отчета об ошибках
                        whatToDo = "5.1";
                        errorTask = new ErrorReportTask();
                        whatToDo = "5.2";
                        // executeOnExecutor runs onPreExecute on this thread before returning, so
                        // startedTasks already counts the task when stopIfDone is called below.
                        errorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        boExecuted = true;
                        break;
                    case 2://Отсылка email
                        whatToDo = "6.1";
                        // The two extras read above go to EmailTask and then to sendEmail as its
                        // address and body.
                        emailTask = this.new EmailTask(sEmail, sBody);
                        whatToDo = "6.2";
                        emailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        boExecuted = true;
                        break;
                    case 3://Перепланирование напоминалок
                        whatToDo = "7.1";
                        rescheduleTask = this.new RescheduleTask();
                        whatToDo = "7.2";
                        rescheduleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        boExecuted = true;
                        break;
                }
            }

            whatToDo = "20";
            // Only a started task is recorded, so an unknown code never blocks later intents. The
            // code is removed again in that task's onPostExecute.
            if (boExecuted) {
                //Запоминаем, что если для iDayOfWeek уже выполняется задача, то ее делать не надо
                whatToDo = "20.1";
                pendingDays.add(iDayOfWeek);

                NotificationHelper notificationHelper = new NotificationHelper(context);
                // The service registers itself as the helper's listener, so callbacks arrive in
                // showError.
                notificationHelper.setListener(this);
                notificationHelper.setEnabled(true);

                whatToDo = "20.2";
                notificationHelper.show(3);
            }

            whatToDo = "21";
            // This call stops the service only when no task was started and none is running;
            // otherwise the finishing task's onPostExecute triggers the stop.
            stopIfDone();
        } catch (Exception ex) {
            logger.logError(method, whatToDo, ex);
        }
    }

    /**
     * Runs on the EmailTask worker thread. It proceeds when either the address or the body is
     * non-empty. When the device is offline, it shows the no-internet message together with the
     * body instead of sending.
     */
    private void sendEmail(String email, String body) {
        String whatToDo = "", method = logPrefix + settingsStore.getText(379);

        try {
            whatToDo = "1";
            if (AppUtils.isNotEmpty(email) || AppUtils.isNotEmpty(body)) {
                if (AppUtils.isOnline(context)) {
                    whatToDo = "2";
                    EmailSender sender = new EmailSender(this);
                    sender.send(context, email, body);
                } else {
                    whatToDo = "3";
                    logger.showMessage(resources.getString(R.string.Err_inet_not), body);
                }
            }
        } catch (Exception ex) {
            logger.logError(method, whatToDo, ex);
        }
    }

    /**
     * Sets at most one alarm for allId, at the next allowed weekday at time "HH:mm". days is a
     * comma-separated list of names from R.array.list_dni. A day's number is its index in that
     * array, and todayDay is today's index in the same array. second becomes the seconds field of
     * the alarm time. Allowed days from today to the end of the week are tried first, then the
     * search wraps to the earliest allowed day of the next week.
     */
    private void scheduleWeekdays(String days, String time, int allId, int todayDay, int second, boolean isStopMent) {
        String whatToDo = "", method = logPrefix + settingsStore.getText(38);

        try {
            whatToDo = "1";
            String arDaysMa[] = getResources().getStringArray(R.array.list_dni);

            whatToDo = "2";
            if (AppUtils.isNotEmpty(days) && AppUtils.isNotEmpty(time)) {
                whatToDo = "3";
                // The array is sized by the number of commas plus one, so a list of three names
                // holds three slots. Names are matched by substring containment in array order,
                // and j counts the matches.
                int arAllowedDays[] = new int[AppUtils.countOf(days, ",") + 1];

                whatToDo = "4";
                int j = 0;

                for (int i = 0; i < arDaysMa.length; i++) {
                    if (days.contains(arDaysMa[i])) {
                        //Записываем числовое представление дня
                        arAllowedDays[j] = i;
                        j++;
                    }
                }

                whatToDo = "5";
                // Sorting puts the earliest allowed index in arAllowedDays[0], which the
                // wrap-around search below uses as its target.
                Arrays.sort(arAllowedDays);

                whatToDo = "6";
                Calendar today = Calendar.getInstance();
                //Определяем день, месяц и год
                int dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
                int mont = today.get(Calendar.MONTH);
                int year = today.get(Calendar.YEAR);
                // Now is captured once, so every past-or-future test in this call compares against
                // the same instant.
                Long currMomment = System.currentTimeMillis();

                whatToDo = "7";
                boolean boALarmSet = false;
                // The first allowed day at or after today whose moment is still ahead gets the
                // alarm, and the loop then breaks. Example: todayDay 2, allowed {1,3,5}, time
                // "08:30": day 1 is skipped, and day 3 gives dayOfMonth+1 at 08:30, which is set.
                for (int iDay:arAllowedDays) {
                    //Если разрешенный день меньше сегодняшнего, напоминалки не будет
                    if (iDay < todayDay) {
                        whatToDo = "7.1";
                        continue;
                    }

                    // The hour comes from the first two characters of time and the minute from
                    // everything after the third, so "08:30" gives 8 and 30. GregorianCalendar is
                    // lenient by default, so a day past the month's end, or seconds above 59, roll
                    // forward into the next unit.
                    whatToDo = "7.2";
                    //Вычисляем момент времени, в который должен сработать будильник
                    Long alarmTime = new GregorianCalendar(year,
                            mont,
                            dayOfMonth + (iDay - todayDay),
                            Integer.valueOf(time.substring(0, 2)),
                            Integer.valueOf(time.substring(3)),
                            second).getTimeInMillis();

                    whatToDo = "7.3";
                    // Only the daily reminder passes true, and its list holds every day name, so
                    // moving a passed time to tomorrow still lands on an allowed day. Example:
                    // allowed day today, time 08:00, now 10:00 gives tomorrow at 08:00.
                    if (isStopMent) {
                        whatToDo = "7.4";
                        //Если время срабатывания уже прошло, ставим на следующий день
                        if (alarmTime <= currMomment) {
                            alarmTime = new GregorianCalendar(year,
                                        mont,
                                        dayOfMonth + (iDay - todayDay + 1),
                                        Integer.valueOf(time.substring(0, 2)),
                                        Integer.valueOf(time.substring(3)),
                                        second).getTimeInMillis();
                        }
                    }

                    // If the moment is still not ahead, the loop moves on to the next allowed day
                    // instead of setting an alarm.
                    whatToDo = "7.5";
                    //Момент уже прошел, будильник не ставим
                    if (alarmTime <= currMomment)
                        continue;

                    boALarmSet = true;
                    scheduleAlarm(allId, alarmTime);
                    break;
                }

                whatToDo = "7.6";
                // This runs only when no alarm was set this week and at least one name matched.
                // With no matches, j is 0 and the method sets nothing.
                if (!boALarmSet && j > 0) {
                    whatToDo = "7.7";
                    int iDaysToNext = 0;

                    // Walk day by day, wrapping 6 to 0, until the earliest allowed day; the cap of
                    // 7 ends the walk if that day is never reached. Example: todayDay 5 and
                    // earliest day 1 give 6, 0, 1, so three days. If today is itself the earliest
                    // day the walk goes a full week, giving 7.
                    while ((iDaysToNext == 0 || todayDay != arAllowedDays[0]) && iDaysToNext < 7) {
                        iDaysToNext++;
                        todayDay++;

                        if (todayDay == 7)
                            todayDay = 0;
                    }

                    whatToDo = "7.8";
                    Long alarmTime;
                    // The counted offset is added to today's day of month with the same lenient
                    // rollover. Example: three days ahead of dayOfMonth 30 in a 31-day month lands
                    // on the 2nd of the next month.
                    if (iDaysToNext > 0) {
                        //Вычисляем момент времени, в который должен сработать будильник
                        alarmTime = new GregorianCalendar(year,
                                mont,
                                dayOfMonth + iDaysToNext,
                                Integer.valueOf(time.substring(0, 2)),
                                Integer.valueOf(time.substring(3)),
                                second).getTimeInMillis();

                        //На следующий разрешенный день будильник ставим
                        whatToDo = "7.9";
                        if (alarmTime > currMomment)
                            scheduleAlarm(allId, alarmTime);
                    }
                }
            }
        } catch (Exception ex) {
            logger.logError(method, whatToDo, ex);
        }
    }

    /**
     * Stores one reminder and arms it. It inserts an AlarmMentDay row with oper, comment and tim,
     * then an AlarmAll row of type 5 linked to that row's id. The alarm is scheduled under the
     * AlarmAll id only when the calendar moment is after currMomment. A positive iHour stamps tim
     * with an AppUtils date, and zero leaves tim empty.
     */
    private void insertAlarm(String oper, String nameOper, GregorianCalendar gregorianCalendar,
                                    SQLiteDatabase db, Long currMomment, int iHour) {
        String whatToDo = "", method = logPrefix + settingsStore.getText(145);

        try {
            whatToDo = "1";
            int mentId, allId;
            Long timeMill;

            whatToDo = "2";
            ContentValues cv = new ContentValues();
            whatToDo = "3";
            cv.put("oper", oper);
            cv.put("comment", nameOper);

            if (iHour > 0)
                cv.put("tim", AppUtils.toSqlDate(AppUtils.getDateString(2)));
            else
                cv.put("tim", "");

            whatToDo = "4";
            // insert returns the new row id, or -1 if the insert fails. The id is narrowed to int
            // and becomes link_id below.
            mentId = (int) db.insert("AlarmMentDay", null, cv);

            whatToDo = "5";
            cv = new ContentValues();
            whatToDo = "6";
            cv.put("link_id", mentId);
            cv.put("type", 5);

            whatToDo = "7";
            allId = (int) db.insert("AlarmAll", null, cv);

            whatToDo = "8";
            timeMill = gregorianCalendar.getTimeInMillis();

            whatToDo = "9";
            if (timeMill > currMomment) {
                scheduleAlarm(allId, timeMill);
            }
        } catch (Exception ex) {
            logger.logError(method, whatToDo, ex);
        }
    }

    /**
     * Runs on the ErrorReportTask thread. It backs up the database first, whatever the
     * connectivity. Then, only when online and R.bool.send_email is true, it mails all AllErrors
     * rows as one message and empties the table. After that it mails the contents of every file
     * whose name contains "err" in the app's external data folder, as a second message, and
     * deletes those files.
     */
    private void sendErrorReport() {
        String whatToDo = "", method = logPrefix + settingsStore.getText(215);

        try {
            whatToDo = "0.1";
            DbBackup backupDb = new DbBackup(context);
            backupDb.setDatabase(database);
            backupDb.backup();

            whatToDo = "1";
            boolean send_email = resources.getBoolean(R.bool.send_email);

            if (AppUtils.isOnline(context) && (send_email)) {
                whatToDo = "2";
                String sBody = "";
                String sTitle = resources.getString(R.string.Err_saved);
                String sFileNam = resources.getString(R.string.Err_file_n) + " ";
                String sLine = resources.getString(R.string.Err_file_l) + "\n";
                String sCode = resources.getString(R.string.Err_code) + " ";
                String sText = resources.getString(R.string.Err_text) + "\n";

                // The subject is filled with the SDK level and the release string of the device.
                String sTheme = String.format(resources.getString(R.string.Errs_title_email),
                        Build.VERSION.SDK_INT + "", Build.VERSION.RELEASE);

                whatToDo = "3";
                Cursor cursor = database.query("AllErrors",
                        new String[]{"cod_error", "text_error"}, null,
                        null, null, null, null);

                whatToDo = "4";
                // Each row is written as "[" + code label + cod_error + newline + text label +
                // text_error + "]" followed by a blank line. sBody starts empty, so the message is
                // a newline and then these blocks.
                if (cursor.moveToFirst()) {
                    StringBuilder stringBuilder = new StringBuilder();

                    do {
                        whatToDo = "5";
                        stringBuilder.append("[");
                        stringBuilder.append(sCode).append(cursor.getString(0));
                        stringBuilder.append("\n");
                        stringBuilder.append(sText).append(cursor.getString(1));
                        stringBuilder.append("]");
                        stringBuilder.append("\n");
                        stringBuilder.append("\n");

                    } while (cursor.moveToNext());

                    whatToDo = "6";
                    if (stringBuilder.length() > 0) {
                        // The table is cleared only after send returns. If send throws, the catch
                        // skips the delete and the same rows are sent on the next run.
                        sBody += "\n" + stringBuilder.toString();

                        EmailSender sender = new EmailSender(this);
                        sender.send(context, sTheme, sBody);
                        //Удаляем запись из лога ошибок
                        database.delete("AllErrors", null, null);
                    }
                }

                //Закрываем курсор
                whatToDo = "7";
                // A failure earlier in this block jumps to the catch, so this close is reached
                // only on the normal path.
                cursor.close();

                whatToDo = "8";
                // The folder is the external storage root plus the data folder from AutoStaticApp.
                // It is created if missing, and if creation fails the file step is skipped.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                path += ((AutoStaticApp) this.getApplication()).getDataFolder();
                File file = new File(path);

               boolean ready = true;
                if (!file.isDirectory()) {
                    ready = file.mkdirs();
                }

                whatToDo = "9";
                if (ready) {
                    whatToDo = "10";
                    File[] array = file.listFiles();
                    // listFiles returns null when the path cannot be listed, so an empty array
                    // keeps the loops below valid.
                    if (array == null)
                        array = new File[0];
                    StringBuilder stringBuilder = new StringBuilder();

                    int iFileCount = 0;
                    whatToDo = "11";
                    for (File fi:array) {
                        whatToDo = "12";
                        if (fi.isFile()) {
                            String sFileNam2 = fi.getName();
                            // iFileCount counts every regular file, not only matching ones, so a
                            // file's number in the message is its position among all files.
                            // Example: files "a.txt" then "err1.log" label the log as file 2.
                            iFileCount++;

                            if (sFileNam2.contains("err")) {
                                whatToDo = "13";
                                stringBuilder.append("\n");
                                stringBuilder.append(sLine);

                                stringBuilder.append(sFileNam).append(iFileCount).append(" ").append(sFileNam2).append(": ");
                                stringBuilder.append("\n");

                                whatToDo = "14";
                                File sampleFile = new File(path, sFileNam2);
                                BufferedReader reader = new BufferedReader(new FileReader(sampleFile));

                                whatToDo = "15";
                                // Lines are appended while the reader reports buffered data, each
                                // followed by a newline.
                                while (reader.ready()) {
                                    whatToDo = "16";
                                    String line = reader.readLine();

                                    whatToDo = "17";
                                    stringBuilder.append(line);
                                    stringBuilder.append("\n");
                                }

                                whatToDo = "18";
                                reader.close();
                            }
                        }
                    }

                    whatToDo = "19";
                    if (stringBuilder.length() > 0) {
                        // The body is rebuilt from the title and the collected file text; the
                        // error-row message was already sent separately above.
                        sBody = sTitle + stringBuilder.toString();

                        EmailSender emailSender = new EmailSender(this);
                        emailSender.send(context, sTheme, sBody);

                        whatToDo = "20";
                        // This deletes the same selection that was read: regular files whose name
                        // contains "err", and only after the send returned.
                        for (File fi:array) {
                            if (fi.getName().contains("err")) {
                                if (fi.isFile())
                                    fi.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.logError(method, whatToDo, ex);
        }
    }

    /**
     * Rebuilds every alarm. It cancels and deletes each AlarmAll row and drops stale AlarmMentDay
     * rows. It then creates new AlarmAll rows and alarms from StaticPlan dates (type 1), AllSyncs
     * weekday schedules (type 2), the daily reminder from settings (type 3), and due replacements
     * computed from StaticOpers (type 5, through insertAlarm). iDayOfWeek is a running counter
     * used as the seconds field of most alarm times, so successive alarms in the same minute get
     * distinct seconds.
     */
    private void rescheduleAlarms() {
        String whatToDo = "", method = logPrefix + settingsStore.getText(145);

        whatToDo = "1";
        whatToDo = "2";
        try {
            //Во время импорта данных напоминалки не перепланируем
            if (getSharedPreferences("importProc", MODE_PRIVATE).getInt("importValue", 0) > 0)
                return;

            int iDayOfWeek = 0;
            //Даты
            String sToday = "", sEndoftime = "", sPosleTo = "";
            ContentValues cv;

            whatToDo = "2.1";
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            //Текущий момент времени
            Long currMomment = System.currentTimeMillis();

            whatToDo = "3";
            sToday = AppUtils.formatNow("dd.MM.yyyy");
            sEndoftime = AppUtils.formatNow("yyyy-MM-dd HH:mm:ss");
            // sPosleTo is today's short weekday name in the default locale, uppercased, and it is
            // matched against R.array.list_dni below. If no entry matches, iDaysTo stays -1.
            sPosleTo = AppUtils.formatNow("E").toUpperCase();

            whatToDo = "3.1";
            SharedPreferences pref = getSharedPreferences("backupName", MODE_PRIVATE);
            Long mBackupDate = pref.getLong("backupTime", 0);

            whatToDo = "3.2";
            boolean boReserve = logger.getIntSetting("enabled_reserve") > 0;

            whatToDo = "3.3";
            // 5 * 60 * 1000 is 300000 ms. Math.abs also accepts a stored backup time in the
            // future, and a missing time (0) always passes. The AllSyncs step runs only when this
            // is true and the reserve setting is positive.
            boolean boReserveAllow = Math.abs(currMomment - mBackupDate) >= 5 * 60 * 1000 && boReserve;

            whatToDo = "3.4";
            String arDaysMa[] = resources.getStringArray(R.array.list_dni), sDayMA = "";
            int iDaysTo = -1;
            // The loop also joins every day name with ", " into sDayMA, the full-week list used
            // for the daily reminder.
            for (int i = 0; i < arDaysMa.length; i++) {
                whatToDo = "3.5";
                if (sPosleTo.equals(arDaysMa[i]))
                    iDaysTo = i;
                whatToDo = "3.6";
                if (AppUtils.isNotEmpty(sDayMA))
                    sDayMA += ", ";

                sDayMA += arDaysMa[i];
            }

            whatToDo = "4";
            Cursor allId_cursor = database.query("AlarmAll",
                    new String[]{"_id"}, null,null, null, null, null);

            whatToDo = "4.1";
            if (allId_cursor.moveToFirst()) {
                do {
                    whatToDo = "4.2";
                    int allId = allId_cursor.getInt(0);
                    PendingIntent pendingIntent = null;

                    Intent intent = new Intent("ru.NorneNia.AutoStatic.AutoStaticAllSettings");
                    intent.setClass(context, ReceiverSettings.class);
                    // The action, class and request code match those in scheduleAlarm, and extras
                    // are ignored in matching, so this cancels the alarm set for that id before
                    // its row is deleted.
                    pendingIntent = PendingIntent.getBroadcast(context, allId, intent, 0);

                    whatToDo = "4.3";
                    if (alarmManager != null)
                       alarmManager.cancel(pendingIntent);

                    whatToDo = "4.4";
                    database.delete("AlarmAll", "_id = ?", new String[]{String.valueOf(allId)});
                } while (allId_cursor.moveToNext());
            }
            allId_cursor.close();

            // The cleanup runs before the rebuild, so reminders whose date has arrived are not
            // re-armed, and the overdue check further down counts only the rows that survive.
            whatToDo = "5";
            //Удаляем напоминания без времени и с датой не позже сегодняшней
            database.delete("AlarmMentDay", "tim = '' or date(tim) <= date(?)", new String[]{AppUtils.toSqlDate(sToday)});

            whatToDo = "6";
            //Только активные и еще не показанные, прошлые моменты не рассматриваем
            Cursor static_cursor = database.query("StaticPlan",
                    new String[]{"_id", "dat", "tim"},
                    "ment = 1 and ifnull(is_show, 0) = 0 and datetime(dat || tim) >= datetime(?)",
                    new String[]{sEndoftime},
                    null, null, "date(dat), _id");

            whatToDo = "6.1";
            //Напоминалки по дате в плане на сегодня и позже
            if (static_cursor.moveToFirst()) {
                do {
                    whatToDo = "6.2";
                    int id = static_cursor.getInt(0);
                    String sMentDat = static_cursor.getString(1);
                    String sMentTim = static_cursor.getString(2);
                    Long dtStatPlan;

                    whatToDo = "6.3";
                    cv = new ContentValues();
                    cv.put("link_id", id);
                    cv.put("type", 1);

                    whatToDo = "6.4";
                    // The AlarmAll row is inserted before the date and time check, so an entry
                    // missing either still gets a row but no alarm.
                    int allId = (int) database.insert("AlarmAll", null, cv);

                    whatToDo = "6.5";
                    if (!(AppUtils.isNotEmpty(sMentDat) && AppUtils.isNotEmpty(sMentTim)))
                        continue;

                    iDayOfWeek++;

                    // dat is read as year from characters 0–3, month from 5–6 and day from 8 on;
                    // tim is read as hour and minute around a colon. The counter becomes the
                    // seconds field.
                    dtStatPlan = new GregorianCalendar(//При разделении на кусочки надо помнить, что месяца в GregorianCalendar на единицу меньше,
                            //чем мы обычно привыкли (по счету). То есть 6 - это июль
                            Integer.valueOf(sMentDat.substring(0, 4)),
                            Integer.valueOf(sMentDat.substring(5, 7)) - 1,
                            Integer.valueOf(sMentDat.substring(8)),
                            Integer.valueOf(sMentTim.substring(0, 2)),
                            Integer.valueOf(sMentTim.substring(3)),
                            iDayOfWeek).getTimeInMillis();

                    whatToDo = "6.6";
                    // Moments not after now are skipped, even though their AlarmAll row remains.
                    if (dtStatPlan > currMomment)
                        scheduleAlarm(allId, dtStatPlan);
                } while (static_cursor.moveToNext());
            }
            static_cursor.close();

            whatToDo = "7";
            if (boReserveAllow) {
                // Each AllSyncs row with type_sync 1 supplies a day-name list in dat and a time in
                // tim. It gets a type-2 AlarmAll row with link_id -1, and then scheduleWeekdays
                // with isStopMent false when both values are present.
                static_cursor = database.query("AllSyncs",//Цикл пересоздания напоминалок по дням недели
                        new String[]{"_id", "dat", "tim"},
                        "type_sync = ?",
                        new String[]{String.valueOf(1)},
                        null, null, null);

                whatToDo = "7.1";
                if (static_cursor.moveToFirst()) {
                    do {
                        whatToDo = "7.2";
                        String sBroDday = "", sBroDtime = "";

                        sBroDday = static_cursor.getString(1);
                        sBroDtime = static_cursor.getString(2);

                        whatToDo = "7.3";
                        cv = new ContentValues();
                        cv.put("link_id", -1);
                        cv.put("type", 2);

                        whatToDo = "7.4";
                        int allIds = (int) database.insert("AlarmAll", null, cv);

                        if (AppUtils.isNotEmpty(sBroDday) && AppUtils.isNotEmpty(sBroDtime)) {
                            iDayOfWeek++;
                            scheduleWeekdays(sBroDday,
                                    sBroDtime,
                                    allIds,
                                    iDaysTo,
                                    iDayOfWeek,
                                    false);
                        }

                        whatToDo = "7.5";
                    } while (static_cursor.moveToNext());
                }
                static_cursor.close();
            }

            whatToDo = "8";
            //Ежедневное напоминание по дням недели
            String sMessToDay = logger.getStringSetting("day_km_time");
            // The daily reminder is on when day_km_oper is positive and day_km_time is non-empty.
            // It covers every weekday, and isStopMent true moves a passed time to tomorrow.
            int iCheckDay = logger.getIntSetting("day_km_oper");

            whatToDo = "8.1";
            //Если напоминание включено и задано время
            if (iCheckDay > 0 && AppUtils.isNotEmpty(sMessToDay)) {
                whatToDo = "8.2";
                cv = new ContentValues();

                whatToDo = "8.3";
                cv.put("link_id", -1);
                cv.put("type", 3);
                iDayOfWeek++;

                whatToDo = "8.4";
                int allIds = (int) database.insert("AlarmAll", null, cv);

                whatToDo = "8.5";
                scheduleWeekdays(sDayMA,
                        sMessToDay,
                        allIds,
                        iDaysTo,
                        iDayOfWeek,
                        true);
            }

            whatToDo = "9";
            // An id is looked up by a fixed name through the logger; it is concatenated into the
            // SQL below as a bare number.
            int idNomAuto = logger.getIdByName("\u041c\u0430\u0448\u0438\u043d\u0430");

            whatToDo = "9.1";
            // For each name with type_oper 1, subquery b takes the latest StaticOpers date for
            // this id. Adding value_number months from the enabled type-5 StaticOperSet row gives
            // the due date. Column mes is the number of days from today to that due date, and only
            // rows due within 30 days are returned, overdue ones with negative mes included.
            String sql = "select a.oper oper," +
                        " julianday(b.posl_date, '+'||z.value_number||' months') - julianday('" + AppUtils.toSqlDate(sToday) +"') mes," +
                        " a.nom nom" +
                        " from StaticNames a," +
                        " StaticOperSet z," +
                        " (select c.name_nom, MAX(date(c.date)) posl_date" +
                        " from StaticOpers c" +
                        " where c.auto_nom = " + idNomAuto +
                        " group by c.name_nom) b" +
                        " where a.nom = z.oper_nom" +
                        " and a.type_oper = 1" +
                        " and z.auto_nom = " + idNomAuto +
                        " and a.nom = b.name_nom" +
                        " and z.enabled = 1" +
                        " and z.type_oper = 5" +
                        " and (julianday(b.posl_date, '+'||z.value_number||' months') - julianday('" + AppUtils.toSqlDate(sToday) + "')) <= 30";//к 30 дням

            Cursor cursor = database.rawQuery(sql, null);

            whatToDo = "9.2";
            if (cursor.moveToFirst()) {
                whatToDo = "9.3";
                String sCherez = resources.getString(R.string.zamena_cherez);
                String sProsrok = resources.getString(R.string.zamena_prosrok);
                String sV_porayd = resources.getString(R.string.zamena_dey_ok);
                int iDaysCount = resources.getInteger(R.integer.count_deyForMent);
                int iDaysStep = resources.getInteger(R.integer.step_deyForMent);
                // The number of staged reminders above the due day. Example: a count of 30 and a
                // step of 10 give 3 stages.
                int iIteration = iDaysCount / iDaysStep;

                do {
                    whatToDo = "9.4";
                    String sNameOper = cursor.getString(0);
                    // The julianday difference between two date-only values is a whole number of
                    // days, so reading it as int loses nothing.
                    int iLastDays = cursor.getInt(1);
                    int iALarmCount;
                    GregorianCalendar di;
                    String sComment;

                    // Overdue names get one reminder, and only when no AlarmMentDay row for this
                    // oper survived the cleanup, so the same overdue item is not added on every
                    // rebuild.
                    if (iLastDays < 0) {
                        whatToDo = "9.12";
                        //Ищем запись в бд
                        SQLiteDatabase finDB = database;

                        Cursor countCursor = finDB.query("AlarmMentDay",
                                                    new String[]{"count(oper)"},
                                                    "oper = ?",
                                                    new String[]{sNameOper},
                                                    null, null, null);
                        int counts = 0;
                        if (countCursor.moveToFirst()) {
                            do {
                                counts = countCursor.getInt(0);
                            } while (countCursor.moveToNext());
                        }

                        //Закрываем курсор
                        countCursor.close();

                        if (counts == 0) {
                            whatToDo = "9.13";
                            iDayOfWeek++;
                            // The day count is shown as a positive number: iLastDays -3 gives the
                            // plural form for 3.
                            sComment = sProsrok + " " + resources.getQuantityString(R.plurals.count_day, (iLastDays * -1), (iLastDays * -1)) + ")";

                            whatToDo = "9.14";
                            iDayOfWeek++;

                            // Today's date is taken from the dd.MM.yyyy string (year from
                            // characters 6–9, month from 3–4, day from 0–1). The hour and minute
                            // come from characters 11–12 and 14–15 of sEndoftime, plus one minute,
                            // so the alarm fires about a minute from now. iHour 1 then stamps tim.
                            di = new GregorianCalendar(Integer.valueOf(sToday.substring(6, 10)),
                                    Integer.valueOf(sToday.substring(3, 5)) - 1,
                                    Integer.valueOf(sToday.substring(0, 2)),
                                    Integer.valueOf(sEndoftime.substring(11, 13)),
                                    Integer.valueOf(sEndoftime.substring(14, 16)) + 1, iDayOfWeek);

                            whatToDo = "9.15";
                            insertAlarm(sNameOper,
                                        sComment,
                                        di,
                                        database, currMomment, 1);
                        }

                        // An overdue name skips both the staged reminders and the due-day reminder
                        // below.
                        continue;
                    } else {
                        iALarmCount = iIteration;
                    }

                    whatToDo = "9.5";
                    // Stages run from iIteration down to 1. Stage k covers days [k*step,
                    // (k+1)*step), and a reminder fires when iLastDays or iLastDays-1 falls in
                    // that range. Example with step 10 and 3 stages, iLastDays 20: stage 2 matches
                    // with shift 0, today at 09:00 with "in 20 days"; stage 1 matches through 19
                    // with shift 10, at 09:00 ten days out with "in 10 days".
                    while (iALarmCount > 0) {
                        int current_location = iALarmCount * iDaysStep;
                        int next_location = (iALarmCount + 1) * iDaysStep;

                        if ((iLastDays >= current_location && iLastDays < next_location) ||
                            (iLastDays - 1 >= current_location && (iLastDays - 1) < next_location)) {
                            //Через сколько дней от сегодняшнего ставим напоминание
                            int iDaysShift = iLastDays - current_location;

                            whatToDo = "9.6";
                            sComment = sCherez + " " + resources.getQuantityString(R.plurals.count_day, current_location, current_location) + ")";

                            whatToDo = "9.7";
                            iDayOfWeek++;

                            // Staged reminders are set for 09:00 plus the counter as seconds.
                            // insertAlarm drops them silently if that moment has already passed
                            // today.
                            di = new GregorianCalendar(Integer.valueOf(sToday.substring(6, 10)),
                                                    Integer.valueOf(sToday.substring(3, 5)) - 1,
                                                    Integer.valueOf(sToday.substring(0, 2)) + iDaysShift,
                                                    9, 0, iDayOfWeek);

                            whatToDo = "9.8";
                            insertAlarm(sNameOper, sComment, di, database, currMomment, 0);
                        }

                        --iALarmCount;
                    }

                    whatToDo = "9.9";
                    whatToDo = "9.10";
                    // The last reminder falls on the due day itself at 09:01:00, with the seconds
                    // fixed at 0. With iLastDays 0 it is today, and it is armed only if 09:01 is
                    // still ahead.
                    sComment = sV_porayd;
                    iDayOfWeek++;

                    di = new GregorianCalendar(Integer.valueOf(sToday.substring(6, 10)),
                                            Integer.valueOf(sToday.substring(3, 5)) - 1,
                                            Integer.valueOf(sToday.substring(0, 2)) + iLastDays,
                                            9, 1, 0);

                    whatToDo = "9.11";
                    insertAlarm(sNameOper, sComment, di, database, currMomment, 0);
                } while (cursor.moveToNext());
            }

            //Закрываем курсор
            cursor.close();
        } catch (Exception ex) {
            logger.logError(method, whatToDo, ex);
        }
    }

    /**
     * Listener callback: only sender number 0 produces the send-error message with the body; all
     * other numbers are ignored.
     */
    @Override
    public void showError(int iSenderNumber, String body) {
        if (iSenderNumber == 0)
            logger.showMessage(resources.getString(R.string.StrMes_send_err), body);
    }

    /**
     * Returning null makes this a start-only service that clients cannot bind to.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up all shared state before any onStartCommand: context, logger, settings, resources,
     * zeroed counters, an empty pending list and the shared database. Any exception is logged
     * under the fixed label "004".
     */
    @Override
    public void onCreate() {
        String whatToDo = "";
        try {
            whatToDo = "1";
            super.onCreate();

            context = getApplicationContext();
            logger = new ErrorLogger(context);
            settingsStore = new AppHelper(context);
            resources = context.getResources();

            startedTasks = 0;
            finishedTasks = 0;
            pendingDays = new ArrayList<>();

            whatToDo = "2";
            logPrefix = settingsStore.getText(375);

            whatToDo = "3";
            dbHelper = new DatabaseHelper(context);
            // The single writable connection used by every task; a failure here leaves database
            // null, and stopIfDone checks for that.
            database = dbHelper.getWritableDatabase();
        } catch (Exception ex) {
            logger.logError("004", whatToDo, ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // handleCommand runs on the main thread and only starts work; START_NOT_STICKY tells the
        // system not to recreate the service after killing it unless new start intents are
        // pending.
        handleCommand(intent);

        return START_NOT_STICKY;
    }

    /**
     * Job 1: runs sendErrorReport off the main thread. Its pre and post hooks on the main thread
     * keep the counters and pendingDays in step for stopIfDone.
     */
    private class ErrorReportTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            sendErrorReport();
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Integer.valueOf selects remove(Object), which removes the value 1. remove(1) would
            // instead remove whatever sits at index 1.
            pendingDays.remove(Integer.valueOf(1));

            finishedTasks++;
            stopIfDone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startedTasks++;
        }
    }

    /**
     * Job 3: runs rescheduleAlarms off the main thread and, when done, clears code 3 so a later
     * reschedule intent can start again.
     */
    private class RescheduleTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            rescheduleAlarms();
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            pendingDays.remove(Integer.valueOf(3));

            finishedTasks++;
            stopIfDone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startedTasks++;
        }
    }

    /**
     * Job 2: carries the address and body given by handleCommand into sendEmail on a worker
     * thread, then clears code 2 and counts itself finished.
     */
    private class EmailTask extends AsyncTask<Void, Void, Void> {

        private String finTitle = "", finMessage = "";

        private EmailTask(String title, String message) {
            finTitle = title;
            finMessage = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            sendEmail(finTitle, finMessage);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            pendingDays.remove(Integer.valueOf(2));

            finishedTasks++;
            stopIfDone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            startedTasks++;
        }
    }
}
