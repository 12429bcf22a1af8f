package ru.NorneNia.AutoStatic.App.services;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.ReceiverSettings;
import ru.NorneNia.AutoStatic.App.NotificationHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.StringDecoder;
import ru.NorneNia.AutoStatic.App.MailSender;
import ru.NorneNia.AutoStatic.App.items.ValueListener;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

//сервис, позволяющий обрабатывать определённые задачи в фоновом режиме
public class ServiceSettings extends Service implements ValueListener {
    private Context context;
    private AutoStaticData settings;
    private StringDecoder stringTable;
    private Resources resources;

    /**
     * These count tasks begun and completed, and stopIfDone compares them.
     */
    private int startedTasks;
    private int finishedTasks;

    private List<Integer> handledIds;

    private String logPrefix = "";

    /**
     * This holds the time of the last system alarm set in scheduleAlarm and starts at 0.
     */
    private long lastAlarmTime = 0;

    private SQLiteDatabase database = null;

    @Override
    public void onCreate() {
        // key marks the step reached, so an error report tells which step failed; every method
        // follows the same pattern.
        String key = null, msgCode = "004";
        try {
            key = "1";
            super.onCreate();

            context = getApplicationContext();
            settings = new AutoStaticData(context);
            stringTable = new StringDecoder(context);
            resources = context.getResources();

            startedTasks = 0;
            finishedTasks = 0;
            handledIds = new ArrayList<>();

            key = "2";
            logPrefix = stringTable.decodeEntry(375);

            key = "3";
            //подключаемся к БД
            AutoStaticApp module = AutoStaticApp.getInstance();
            database = module.getDatabase();
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY also means the system never restarts the service with a null intent,
        // and handleIntent expects a non-null one.
        handleIntent(intent);

        //если что-то обрывается, система не будет перезапускать сервис
        return Service.START_NOT_STICKY;
    }

    //обрабатываем полученные намерения
    private void handleIntent(Intent intent) {
        String key = null, msgCode = logPrefix + stringTable.decodeEntry(269);

        try {
            key = "1";

            //признак того, что задача была запущена
            boolean isStarted = false;

            key = "2";

            //ключи, по которым надо искать данные
            String tag = stringTable.decodeEntry(9);
            String extra = stringTable.decodeEntry(148);
            String extraText = stringTable.decodeEntry(378);

            key = "3";
            //получаем данные, передаваемые в сервис при помощи putExtras
            int intValue = 0;
            String stringValue = "";
            String stringValueText = "";

            Bundle bundle = intent.getExtras();
            /* если в сервис передали данные, то сохраняем их в соответствующие переменные, иначе ставим дефолтные значения */
            if (bundle != null) {
                intValue = bundle.getInt(tag);
                stringValue = bundle.getString(extra);
                stringValueText = bundle.getString(extraText);
            }

            //если задача такого типа уже запускалась, повторно её не выполняем
            if (handledIds.indexOf(intValue) < 0) {
                key = "4";
                //начинаем выполнение
                switch (intValue) {
                    case 1: {
                        key = "5.1";
                        //отправка накопленных отчётов об ошибках
                        AsyncTask<Void, Void, Void> task = new ReportTask();
                        key = "5.2";
                        // THREAD_POOL_EXECUTOR lets the report, mail and reschedule tasks run in
                        // parallel.
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        isStarted = true;
                        break;
                    }
                    case 2: {
                        key = "6.1";
                        //если поступило уведомление о необходимости отправки почты
                        AsyncTask<Void, Void, Void> task = new MailTask(stringValue, stringValueText);
                        key = "6.2";
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        isStarted = true;
                        break;
                    }
                    case 3: {
                        key = "7.1";
                        //если пришёл сигнал о необходимости перепланирования работы уведомлений
                        AsyncTask<Void, Void, Void> task = new RescheduleTask();
                        key = "7.2";
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        isStarted = true;
                        break;
                    }
                    default:
                        //пропускаем выполнение
                        break;
                }
            }

            key = "20";
            if (isStarted) {
                //запоминаем запущенную задачу и запускаем вспомогательную обработку
                key = "20.1";
                // Only a type that actually started is remembered.
                handledIds.add(intValue);
            }

            // Every start (startForegroundService) is followed at once by startForeground, also
            // when no task was started and stopIfDone stops the service below.
            NotificationHelper helper = new NotificationHelper(context);
            helper.setService(this);
            helper.setSilent(true);

            key = "20.2";
            helper.showForegroundNotification(3);

            //проверяем, не пора ли остановить сервис
            key = "21";
            stopIfDone();
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        }
    }

    //задача перепланирования работы уведомлений
    private class RescheduleTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //начнём подсчёт новых задач
            startedTasks++;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            //перепланируем уведомления в работе
            rescheduleAll();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //значит мы закончили работу над определённой задачей
            finishedTasks++;

            stopIfDone();
        }
    }

    //задача по формированию отчёта
    private class ReportTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //начнём подсчёт новых задач
            startedTasks++;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            //формируем отчёты об ошибках с отправкой всех накопленных ошибок и файлов трассировки ошибок
            reportErrors();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //значит мы закончили работу над определённой задачей
            finishedTasks++;

            stopIfDone();
        }
    }

    //задача по отправке почты
    private class MailTask extends AsyncTask<Void, Void, Void> {
        private String subject = "";
        private String body = "";

        //конструктор, требующий передачи параметров
        private MailTask(String subject, String body) {
            this.subject = subject;
            this.body = body;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //начнём подсчёт новых задач
            startedTasks++;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            //отправляем письмо
            sendMail(subject, body);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //значит мы закончили работу над определённой задачей
            finishedTasks++;

            stopIfDone();
        }
    }

    //проверяет, надо ли ещё продолжать работу. Если все задачи завершены, то останавливает сервис
    private void stopIfDone() {
        String key = null, msgCode = logPrefix + stringTable.decodeEntry(376);

        try {
            key = "1";

            // Both counters change only on the main thread, in onPreExecute and onPostExecute.
            // executeOnExecutor runs onPreExecute before it returns, so when handleIntent reaches
            // stopIfDone the new task is already counted and the service is not stopped under it.
            // With no task started, 0 >= 0 stops the service at once.
            if (finishedTasks >= startedTasks) {
                stopForeground(true);

                key = "3";
                stopSelf();
            }
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        }
    }

    //обрабатываем задачу отправки почты
    private void sendMail(String subject, String body) {
        String key = null, msgCode = logPrefix + stringTable.decodeEntry(379);

        try {
            // Nothing is sent when both subject and body are null or empty. Without a network, the
            // body is shown to the user as an info report instead.
            key = "1";
            //если предмет или само сообщение существуют
            if (AppUtils.isNotNullOrEmpty(subject) || AppUtils.isNotNullOrEmpty(body)) {
                //если доступно подключение к интернету, то отправляем письмо
                if (AppUtils.isNetworkAvailable(context)) {
                    key = "2";
                    MailSender mailSender = new MailSender(this);

                    mailSender.send(context, subject, body);
                    //если подключения нет, то уведомляем об этом пользователя
                } else {
                    key = "3";
                    settings.sendInfoReport(resources.getString(R.string.Err_inet_not), body);
                }
            }
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        }
    }

    //обработка уведомлений по дням недели
    private void scheduleWeekdays(String listDays, String time, ContentValues contentValues,
                                  int dayIndex, int count, boolean isEverydayCheck) {
        int cntDay = 0;

        String key = null, msgCode = logPrefix + stringTable.decodeEntry(38);

        try {
            key = "1";
            //строка с днями недели
            String[] listSpinnerDay = getResources().getStringArray(R.array.list_dni);

            //если указан день недели и время
            key = "2";
            if (AppUtils.isNotNullOrEmpty(listDays) && AppUtils.isNotNullOrEmpty(time)) {
                //получаем массив с днями напоминаний
                key = "3";
                // The length equals the number of comma-separated items: "A, B, C" holds two
                // commas and gives 3.
                int schedulerDayArray[] = new int[AppUtils.countMatches(listDays, ",") + 1];

                //получаем массив с идентификаторами дней недели
                key = "4";
                for (int k = 0; k < listSpinnerDay.length; k++) {
                    // Matching is by substring, so each name in list_dni counts once whatever its
                    // position in listDays. cntDay ends as the number of matches.
                    if (listDays.contains(listSpinnerDay[k])) {
                        schedulerDayArray[cntDay++] = k;
                    }
                }

                //выполняем сортировку, для получения правильной очереди напоминаний
                key = "5";
                // Sorting puts the earliest weekday first; the fallback below relies on
                // schedulerDayArray[0] being the earliest.
                Arrays.sort(schedulerDayArray);

                //получаем текущую дату
                key = "6";
                Calendar c = Calendar.getInstance();
                int myDay = c.get(Calendar.DAY_OF_MONTH);
                int myMonth = c.get(Calendar.MONTH);
                int myYear = c.get(Calendar.YEAR);
                Long currentTime = System.currentTimeMillis();

                //ищем ближайший день недели, на который ещё можно зарегистрировать напоминание
                key = "7";
                boolean isToday = false;
                for (int k : schedulerDayArray) {
                    //если день недели ещё не прошёл на этой неделе
                    key = "7.1";
                    // Only selected days at or after the current one in this week are tried, in
                    // ascending order, and the first whose time is still ahead wins. With dayIndex
                    // 2 and k 4 the date is today plus 2. A day past the month end is rolled over
                    // by the lenient GregorianCalendar.
                    if (k - dayIndex >= 0) {
                        //начинаем формирование нового напоминания
                        key = "7.2";
                        // time is read as HH:mm, so "07:30" gives hour 7 and minute 30. count
                        // fills the seconds field.
                        GregorianCalendar gregorianCal = new GregorianCalendar(myYear, myMonth, myDay + (k - dayIndex),
                                Integer.valueOf(time.substring(0, 2)),
                                Integer.valueOf(time.substring(3)), count);
                        Long scheduledTime = gregorianCal.getTimeInMillis();

                        //если нужно выполнить ежедневное напоминание
                        key = "7.3";
                        if (isEverydayCheck) {
                            // For an everyday reminder, a time that has already passed moves to
                            // the following day.
                            key = "7.4";
                            //если время напоминания уже прошло, то переносим его на следующий день
                            if (scheduledTime <= currentTime) {
                                gregorianCal = new GregorianCalendar(myYear, myMonth, myDay + (k - dayIndex) + 1,
                                        Integer.valueOf(time.substring(0, 2)),
                                        Integer.valueOf(time.substring(3)), count);
                                scheduledTime = gregorianCal.getTimeInMillis();
                            }
                        }

                        key = "7.5";
                        //если время напоминания ещё не прошло
                        if (scheduledTime > currentTime) {
                            //регистрируем напоминание и ставим соответствующий флажок
                            scheduleAlarm(contentValues, scheduledTime);
                            isToday = true;
                            break;
                        }
                    }
                }

                //если на этой неделе напоминание не зарегистрировано, то ищем ближайший день недели из списка
                key = "7.6";
                if (cntDay > 0 && !isToday) {
                    int newDayIndex;
                    //идём по дням недели
                    key = "7.7";
                    // This steps dayIndex forward, wrapping from 6 to 0, until it reaches the
                    // earliest selected day, in at most 7 steps. newDayIndex is the number of days
                    // ahead: going from 5 to an earliest day of 1 passes 6, 0, 1 and gives 3.
                    for (newDayIndex = 0; dayIndex != schedulerDayArray[0] && newDayIndex < 7; newDayIndex++) {
                        if (++dayIndex == 7)
                            dayIndex = 0;
                    }

                    //нашли день недели (0 - сегодняшний, значит тот же день через неделю)
                    key = "7.8";
                    if (newDayIndex == 0)
                        newDayIndex = 7;
                    if (newDayIndex > 0) {
                        //получаем дату напоминания
                        GregorianCalendar gregorianCal = new GregorianCalendar(myYear, myMonth, myDay + newDayIndex,
                                Integer.valueOf(time.substring(0, 2)),
                                Integer.valueOf(time.substring(3)), count);
                        Long scheduledTime = gregorianCal.getTimeInMillis();

                        key = "7.9";
                        if (scheduledTime > currentTime) {
                            //регистрируем, если время напоминания ещё не прошло
                            scheduleAlarm(contentValues, scheduledTime);
                        }
                    }
                }
            }
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        }
    }

    //запланировать напоминания
    private void scheduleReminder(String oper, String field, GregorianCalendar gregorianCal, Long currentTime, int iter) {
        //время срабатывания напоминания
        Long scheduledTime;

        String key = "", msgCode = logPrefix + stringTable.decodeEntry(145);

        try {
            key = "1";

            key = "2";
            ContentValues contentValuesOneAuto = new ContentValues();

            //свойства уведомления
            key = "3";
            contentValuesOneAuto.put("oper", oper);
            contentValuesOneAuto.put("comment", field);

            // With iter > 0 the row stores a date shifted by count_day_between_prosrok, so it
            // outlives the cleanup in rescheduleAll and keeps regCount above 0 for this operation.
            // With iter 0 it stores '' and the row is dropped on the next run.
            if (iter > 0)
                contentValuesOneAuto.put("tim", AppUtils.toSqlDate(AppUtils.formatDateShifted(resources.getInteger(R.integer.count_day_between_prosrok))));
            else
                contentValuesOneAuto.put("tim", "");

            key = "4";
            //добавляем данные
            int id = (int) database.insert("AlarmMentDay", null, contentValuesOneAuto);

            //получаем время, когда будет сработка напоминания
            key = "5";
            scheduledTime = gregorianCal.getTimeInMillis();

            key = "6";
            // The row above is inserted even when the time has already passed; only the alarm is
            // skipped.
            if (scheduledTime > currentTime) {
                //добавляем запись о том, что мы запланировали определённое событие
                key = "7";
                ContentValues alarmObject = new ContentValues();
                alarmObject.put("link_id", id);
                alarmObject.put("type", 5);
                key = "9";
                scheduleAlarm(alarmObject, scheduledTime);
            }
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        }
    }

    //перепланирование всех уведомлений
    private void rescheduleAll() {
        String key = "", msgCode = logPrefix + stringTable.decodeEntry(145);
        Cursor cursor = null;

        try {
            String sql = "";

            key = "1";
            key = "2";

            //во время импорта данных перепланирование не выполняем
            SharedPreferences fileImport = getSharedPreferences("importProc", MODE_PRIVATE);
            int work = fileImport.getInt("importValue", 0);

            // While an import is running, nothing is cancelled or rebuilt.
            if (work > 0)
                return;

            key = "2.1";
            //получаем системное оповещение
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            //текущее время
            Long currentTime = System.currentTimeMillis();

            key = "3";
            //получаем сегодняшнюю дату
            String todayField = AppUtils.formatCurrentDate("dd.MM.yyyy");
            String todayFieldTime = AppUtils.formatCurrentDate("yyyy-MM-dd HH:mm:ss");

            //получаем сокращённое название текущего дня недели (по-русски, как в list_dni)
            String myWeek = new SimpleDateFormat("E", new Locale("ru")).format(new Date()).toUpperCase();
            int myCurrentWeekDay = -1;

            key = "3.1";
            SharedPreferences data = getSharedPreferences("backupName", MODE_PRIVATE);
            Long timeBackup = data.getLong("backupTime", 0);

            key = "3.2";
            int reserveEnabled = settings.getSettingNumber("enabled_reserve");

            //резервное копирование нужно, если оно включено и с последней копии прошло не менее 5 минут
            key = "3.3";
            // abs makes a stored backup time in the future also count as a distance. 60000 * 5 is
            // 300000 ms, five minutes.
            long timeBackupCurrent = Math.abs(currentTime - timeBackup);
            boolean isOperationBackupDay = false;

            if (timeBackupCurrent >= (60000 * 5) && reserveEnabled > 0)
                isOperationBackupDay = true;

            //строка с днями недели
            key = "3.4";
            String[] listSpinnerDay = resources.getStringArray(R.array.list_dni);
            String days = "";

            //определяем номер текущего дня недели и собираем список всех дней недели
            for (int k = 0; k < listSpinnerDay.length; k++) {
                key = "3.5";
                if (myWeek.equals(listSpinnerDay[k])) {
                    myCurrentWeekDay = k;
                }

                key = "3.6";
                // This builds "A, B, C" from all weekday names, so scheduleWeekdays matches every
                // day.
                if (AppUtils.isNotNullOrEmpty(days))
                    days += ", ";

                days += listSpinnerDay[k];
            }

            //удаляем все зарегистрированные уведомления
            key = "4";
            // Every alarm is cancelled and its row removed before rebuilding, so each run starts
            // from an empty AlarmAll table. The intent must match the one built in scheduleAlarm
            // for cancel to find it.
            cursor = database.query("AlarmAll", new String[]{"_id"}, null, null, null, null, null);

            key = "4.1";
            if (cursor.moveToFirst()) {
                //удаляем все запланированные сервисом уведомления
                do {
                    //идентификатор записи
                    key = "4.2";
                    int id = cursor.getInt(0);

                    //формируем намерение, по которому было зарегистрировано уведомление
                    Intent intent = new Intent("ru.NorneNia.AutoStatic.AutoStaticAllSettings");
                    intent.setClass(context, ReceiverSettings.class);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);

                    //удаляем запланированное событие, если диспетчер уведомлений доступен
                    if (alarmManager != null) {
                        key = "4.3";
                        //убираем напоминание, если оно есть
                        alarmManager.cancel(pendingIntent);
                    }

                    key = "4.4";
                    database.delete("AlarmAll", "_id = ?", new String[]{String.valueOf(id)});
                } while (cursor.moveToNext());
            }

            //удаляем устаревшие напоминания о заменах
            key = "5";
            // Rows written with tim '' (iter 0) are dropped on every run and rebuilt below. Rows
            // with a date survive until that date is today or earlier. This keeps an overdue
            // reminder from being registered again on each run.
            database.delete("AlarmMentDay", "tim = '' or date(tim) <= date(?)", new String[]{AppUtils.toSqlDate(todayField)});

            //регистрируем текущие запланированные напоминания
            key = "6";
            // This selects reminders with ment = 1, not yet shown and at or after now, in date
            // order.
            cursor.close();
            cursor = database.query("StaticPlan", new String[]{"_id", "dat", "tim"},
                    "ment = 1 and ifnull(is_show, 0) = 0 and datetime(dat || tim) >= datetime(?)", new String[]{todayFieldTime},
                    null, null, "date(dat), _id");

            //если список напоминаний существует
            key = "6.1";
            if (cursor.moveToFirst()) {
                do {
                    //получаем данные о напоминании
                    key = "6.2";
                    int id = cursor.getInt(0);

                    //дата и время напоминания
                    String field = cursor.getString(1);
                    String time = cursor.getString(2);

                    key = "6.3";
                    //если дата и время указаны, то регистрируем напоминание
                    if (AppUtils.isNotNullOrEmpty(field) && AppUtils.isNotNullOrEmpty(time)) {
                        key = "6.4";
                        // dat is read as yyyy-MM-dd. Month 03 becomes 2 because Calendar months
                        // start at 0, and seconds are 0.
                        GregorianCalendar gregorianCalAlarm = new GregorianCalendar(Integer.valueOf(field.substring(0, 4)),
                                Integer.valueOf(field.substring(5, 7)) - 1,
                                Integer.valueOf(field.substring(8)),
                                Integer.valueOf(time.substring(0, 2)),
                                Integer.valueOf(time.substring(3)), 0);

                        Long scheduledAllTime = gregorianCalAlarm.getTimeInMillis();

                        //если время напоминания ещё не прошло
                        key = "6.5";
                        if (scheduledAllTime > currentTime) {
                            //добавляем запись о том, что мы запланировали определённое событие
                            key = "6.6";
                            ContentValues all = new ContentValues();
                            all.put("link_id", id);
                            all.put("type", 1);

                            key = "6.7";
                            //регистрируем уведомление
                            scheduleAlarm(all, scheduledAllTime);
                        }
                    }
                } while (cursor.moveToNext());
            }

            //регистрируем напоминания о синхронизации по дням недели, если требуется резервное копирование
            key = "7";
            // Synchronization reminders are registered only when backup is enabled and the last
            // backup is at least five minutes old.
            if (isOperationBackupDay) {
                //получаем список
                cursor.close();
                cursor = database.query("AllSyncs", new String[]{"_id", "dat", "tim"}, "type_sync = ?",
                        new String[]{String.valueOf(1)}, null, null, null);

                key = "7.1";
                if (cursor.moveToFirst()) {
                    do {
                        //получаем данные
                        key = "7.2";
                        String field = cursor.getString(1);
                        String time = cursor.getString(2);

                        //подготавливаем напоминание
                        key = "7.3";
                        ContentValues all = new ContentValues();
                        // A link_id of -1 marks a reminder with no linked row.
                        all.put("link_id", -1);
                        all.put("type", 2);

                        //регистрируем напоминания по указанным дням недели
                        if (AppUtils.isNotNullOrEmpty(field) && AppUtils.isNotNullOrEmpty(time))
                            scheduleWeekdays(field, time, all, myCurrentWeekDay, 0, false);

                        key = "7.5";
                    } while (cursor.moveToNext());
                }
            }

            //регистрируем ежедневное напоминание о пробеге
            key = "8";
            String timeEveryDay = settings.getSettingText("day_km_time");
            int opered = settings.getSettingNumber("day_km_oper");

            key = "8.1";
            if (opered > 0 && AppUtils.isNotNullOrEmpty(timeEveryDay)) {
                //регистрируем
                key = "8.2";
                ContentValues allPribav = new ContentValues();

                key = "8.3";
                allPribav.put("link_id", -1);
                allPribav.put("type", 3);

                //осуществляем регистрацию на все дни недели
                key = "8.5";
                // isEverydayCheck true moves a time that has already passed to the next day.
                scheduleWeekdays(days, timeEveryDay, allPribav, myCurrentWeekDay, 0, true);
                key = "8.5";
            }

            key = "9";
            //текущий автомобиль
            int itemIdAuto = settings.getSettingValue("Машина");

            //выбираем операции, срок замены по которым наступает в ближайшие 30 дней или уже прошёл
            key = "9.1";
            // mes is the number of days from today to the last replacement date plus value_number
            // months, and a negative value means overdue. If that date lands 12 days from today,
            // mes is 12. Only enabled settings of type_oper 5 for the current car are used, and
            // only operations due within 30 days or already past are returned.
            sql = "select a.oper oper, julianday(b.posl_date, '+'||z.value_number||' months') - julianday('" + AppUtils.toSqlDate(todayField) + "') mes, a.nom nom from StaticNames a, StaticOperSet z, (select c.name_nom, MAX(date(c.date)) posl_date from StaticOpers c where c.auto_nom = " + itemIdAuto + " group by c.name_nom) b where a.nom = z.oper_nom and a.type_oper = 1 and z.auto_nom = " + itemIdAuto + " and a.nom = b.name_nom and z.enabled = 1 and z.type_oper = 5 and (julianday(b.posl_date, '+'||z.value_number||' months') - julianday('" + AppUtils.toSqlDate(todayField) + "')) <= 30";
            cursor.close();
            cursor = database.rawQuery(sql, null);

            key = "9.2";
            if (cursor.moveToFirst()) {
                //тексты напоминаний и шаги периодов напоминаний
                key = "9.3";
                String field_Oper_nom = resources.getString(R.string.zamena_cherez);
                String field_Oper_prosrok = resources.getString(R.string.zamena_prosrok);
                String field_Oper_now = resources.getString(R.string.zamena_dey_ok);
                int deys_count = resources.getInteger(R.integer.step_deyForMent);
                // This is integer division: a count of 30 with a step of 7 gives 4 periods.
                int countForDeys = (resources.getInteger(R.integer.count_deyForMent) / deys_count);

                do {
                    //получаем операцию и количество дней до срока замены
                    key = "9.4";
                    String operNumber = cursor.getString(0);
                    int sumDeys = cursor.getInt(1);

                    String comment;
                    GregorianCalendar gregorianCal;

                    //просрочен
                    if (sumDeys < 0) {
                        //проверяем наличие у нас уведомления про просроченную операцию
                        key = "9.12";
                        Cursor curDeysCompareForOperationNom = database.query("AlarmMentDay", new String[]{"count(oper)"}, "oper = ?", new String[]{operNumber}, null, null, null);
                        int regCount = 0;

                        if (curDeysCompareForOperationNom.moveToFirst())
                            regCount = curDeysCompareForOperationNom.getInt(0);

                        curDeysCompareForOperationNom.close();

                        //нет события - нужно сформировать новое уведомление
                        if (regCount == 0) {
                            key = "9.13";
                            // The overdue count is made positive for the plural text: -5 becomes
                            // 5.
                            sumDeys = -1 * sumDeys;
                            comment = field_Oper_prosrok + " " + resources.getQuantityString(R.plurals.count_day, sumDeys, sumDeys) + ")";

                            //время для срабатывания диалога + 1 минута
                            key = "9.14";
                            // The date comes from todayField (dd.MM.yyyy) and the hour and minute
                            // from todayFieldTime (yyyy-MM-dd HH:mm:ss), plus one minute. Minute
                            // 59 becomes 60, which the lenient calendar rolls into the next hour.
                            gregorianCal = new GregorianCalendar(Integer.valueOf(todayField.substring(6, 10)),
                                    Integer.valueOf(todayField.substring(3, 5)) - 1,
                                    Integer.valueOf(todayField.substring(0, 2)),
                                    Integer.valueOf(todayFieldTime.substring(11, 13)),
                                    Integer.valueOf(todayFieldTime.substring(14, 16)) + 1, 0);

                            key = "9.15";
                            // iter 1 gives the row a future tim date, so later runs find it and
                            // skip this operation until that date passes.
                            scheduleReminder(operNumber, comment, gregorianCal, currentTime, 1);
                        }
                    } else {
                        //проходим по периодам напоминаний
                        key = "9.5";
                        for (int i = countForDeys; i > 0; i--) {
                            //если количество дней до срока попадает в текущий период напоминаний
                            if ((sumDeys >= i * deys_count && sumDeys < (i + 1) * deys_count) || ((sumDeys - 1) >= i * deys_count && (sumDeys - 1) < (i + 1) * deys_count)) {
                                //получаем дату очередного напоминания
                                int plusDays = sumDeys - i * deys_count;

                                //запоминаем сообщение
                                key = "9.6";
                                comment = field_Oper_nom + " " + resources.getQuantityString(R.plurals.count_day, i * deys_count, i * deys_count) + ")";

                                //получаем необходимую дату
                                key = "9.7";
                                // Period reminders fire at 09:00 on today plus plusDays.
                                gregorianCal = new GregorianCalendar(Integer.valueOf(todayField.substring(6, 10)),
                                        Integer.valueOf(todayField.substring(3, 5)) - 1,
                                        Integer.valueOf(todayField.substring(0, 2)) + plusDays, 9, 0, 0);

                                //регистрируем напоминание
                                key = "9.8";
                                scheduleReminder(operNumber, comment, gregorianCal, currentTime, 0);
                            }
                        }

                        //напоминание на день наступления срока
                        key = "9.9";
                        key = "9.10";
                        // The reminder is set for the due day at 09:01. A day offset past the
                        // month end is rolled over by the lenient calendar.
                        gregorianCal = new GregorianCalendar(Integer.valueOf(todayField.substring(6, 10)),
                                Integer.valueOf(todayField.substring(3, 5)) - 1,
                                Integer.valueOf(todayField.substring(0, 2)) + sumDeys, 9, 1, 0);

                        key = "9.11";
                        scheduleReminder(operNumber, field_Oper_now, gregorianCal, currentTime, 0);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    //привязка к сервису не поддерживается
    @Override
    public IBinder onBind(Intent i) {
        // Binding is not offered; the service is driven only by start commands.
        return null;
    }

    //отправляет накопленные отчёты об ошибках на почту и очищает временную папку резервных копий
    private void reportErrors() {
        String key = null, msgCode = logPrefix + stringTable.decodeEntry(215);

        try {
            key = "1";
            //флажок необходимости отправлять отчёты на почту
            boolean enableSendEmail = resources.getBoolean(R.bool.send_email);

            // The inner try reports a failure with the step key reached; the outer one also covers
            // reading send_email.
            try {
                if (AppUtils.isNetworkAvailable(context) && enableSendEmail) {
                    key = "2";

                    //строка с параметрами отчёта
                    String errorListSaved = resources.getString(R.string.Err_saved);

                    //подчиненная строка с параметрами ошибки
                    String errorCod = resources.getString(R.string.Err_code) + " ";
                    String errorText = resources.getString(R.string.Err_text) + "\n";
                    String errorFileNumber = resources.getString(R.string.Err_file_n) + " ";
                    String errorFileLine = resources.getString(R.string.Err_file_l) + "\n";

                    //заголовок с темой письма
                    String subject = String.format(resources.getString(R.string.Errs_title_email), String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.RELEASE);
                    String bodyList = "";

                    key = "3";
                    //получаем сохранённые в БД ошибки
                    Cursor cursor = database.query("AllErrors", new String[]{"cod_error", "text_error"}, null, null, null, null, null);

                    key = "4";
                    //если ошибки есть
                    if (cursor.moveToFirst()) {
                        //объект с телом письма
                        StringBuilder result_text = new StringBuilder();

                        do {
                            //добавляем ошибку в текст письма
                            key = "5";
                            result_text.append("[").append(errorCod).append(cursor.getString(0)).append("\n").append(errorText).append(cursor.getString(1)).append("]").append("\n").append("\n");
                        } while (cursor.moveToNext());

                        key = "6";
                        bodyList = result_text.toString();

                        //если параметры отчёта присутствуют
                        if (bodyList.length() > 0) {
                            //отправляем сообщение
                            MailSender mailSender = new MailSender(this);
                            mailSender.send(context, subject, "\n" + bodyList);

                            //удаляем отправленные отчёты из локального списка, чтобы не отправлять их повторно
                            database.delete("AllErrors", null, null);
                        }
                    }

                    cursor.close();

                    key = "7";
                    //папка с файлами ошибок
                    String myDebug_path = Environment.getExternalStorageDirectory().getAbsolutePath() + ((AutoStaticApp) getApplication()).getAppFolder();

                    key = "8";
                    File directoryReports = new File(myDebug_path);

                    //проверяем наличие папки, при необходимости создаём её
                    boolean exist = (directoryReports.isDirectory() || directoryReports.mkdirs());

                    key = "9";
                    if (exist) {
                        key = "10";
                        //получаем сами файлы
                        File report[] = directoryReports.listFiles();
                        if (report == null)
                            report = new File[0];

                        //составляем список файлов, которые присутствуют
                        StringBuilder bodyListFiles = new StringBuilder();

                        //количество файлов
                        int count = 0;

                        //обработка списка всех файлов
                        key = "11";
                        for (File aReport : report) {
                            //получаем текущий файл с отчётом
                            File reportCurrent = aReport;
                            key = "12";

                            //файл - не папка
                            if (reportCurrent.isFile()) {
                                //получаем имя файла
                                String file_name = reportCurrent.getName();
                                // count includes every regular file, not only err ones, so the
                                // numbers in the letter may have gaps.
                                count++;

                                //подготавливаем для отсылки на почту
                                if (file_name.contains("err")) {
                                    key = "13";
                                    bodyListFiles.append("\n").append(errorFileLine).append(errorFileNumber).append(count).append(" ").append(file_name).append(": ").append("\n");
                                    key = "14";

                                    //открываем файл на чтение
                                    BufferedReader br = null;

                                    try {
                                        br = new BufferedReader(new FileReader(new File(myDebug_path, file_name)));
                                        key = "15";

                                        //читаем файл построчно
                                        while (br.ready()) {
                                            key = "16";
                                            String buffer = br.readLine();

                                            key = "17";
                                            bodyListFiles.append(buffer).append("\n");
                                        }

                                        //закрываем файл
                                        key = "18";
                                        br.close();
                                    } catch (Exception e) {
                                        settings.sendErrorReport(msgCode, key, e);
                                        // A read failure ends the whole method, so the cleanup of
                                        // the temporary folder below is skipped for this run.
                                        return;
                                    }
                                }
                            }
                        }

                        //если присутствует хотя бы один файл с ошибками, то отправляем сообщение
                        key = "19";
                        if (bodyListFiles.length() > 0) {
                            String errorAll = errorListSaved + bodyListFiles.toString();

                            //отправляем отчёт об ошибках на почту
                            MailSender mailSender = new MailSender(this);
                            mailSender.send(context, subject, errorAll);

                            //удаляем файлы с ошибками после отправки
                            key = "20";
                            // Only files whose name contains err are removed, and only after the
                            // letter is sent.
                            for (File aReport : report) {
                                //получаем текущий файл с отчётом
                                File reportCurrent = aReport;

                                //если это файл с ошибками
                                if (reportCurrent.getName().contains("err") && reportCurrent.isFile())
                                    reportCurrent.delete();
                            }
                        }
                    }
                }

                //очищаем временную папку от файлов старше 10 минут
                key = "21";

                //граница времени изменения файла (в миллисекундах)
                Long timeExpire = System.currentTimeMillis() - 10 * 60 * 1000;

                // The cleanup below runs whether or not mail is enabled or the network is up.
                // Files modified more than 10 minutes (600000 ms) ago are removed.
                String tmpPath = String.format(resources.getString(R.string.StrReserve_folder_tmp), Environment.getExternalStorageDirectory().getAbsolutePath());

                key = "22";
                File directory = new File(tmpPath);

                //проверяем наличие папки, при необходимости создаём её
                boolean exist = (directory.isDirectory() || directory.mkdirs());

                if (exist) {
                    key = "23";
                    //получаем сами файлы
                    File report[] = directory.listFiles();

                    if (report != null) {
                        for (File aReport : report) {
                            //получаем текущий файл
                            File reportCurrent = aReport;

                            //файл изменялся раньше допустимой границы
                            if (reportCurrent.lastModified() < timeExpire) {
                                key = "24";
                                // Entries are not filtered by isFile, so an old empty folder is
                                // removed too; a non-empty folder fails to delete.
                                reportCurrent.delete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                settings.sendErrorReport(msgCode, key, e);
            }
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        }
    }

    //регистрация напоминаний
    @TargetApi(Build.VERSION_CODES.M)
    private void scheduleAlarm(ContentValues all, long scheduledAllTime) {
        String key = null, msgCode = logPrefix + stringTable.decodeEntry(37);

        try {
            key = "1";
            all.put("millis", scheduledAllTime);
            // The inserted row id becomes both the request code and the extra the receiver gets.
            int genId = (int) database.insert("AlarmAll", null, all);

            key = "2";
            //если время нового срабатывания уведомления не равно предыдущему времени
            if (lastAlarmTime != scheduledAllTime) {
                //запоминаем время
                lastAlarmTime = scheduledAllTime;

                AlarmManager alarmManagerAllAuto;
                PendingIntent pendingIntentAllAuto;

                //формируем намерение с идентификатором записи
                String pref = stringTable.decodeEntry(52);
                Intent intent = new Intent("ru.NorneNia.AutoStatic.AutoStaticAllSettings");
                intent.putExtra(pref, genId);
                intent.setClass(context, ReceiverSettings.class);

                // The row id is the request code, so each alarm gets its own PendingIntent instead
                // of replacing another. The cancel loop in rescheduleAll rebuilds the same action,
                // class and request code. Extras take no part in PendingIntent matching, so its
                // intent without the extra still matches.
                pendingIntentAllAuto = PendingIntent.getBroadcast(context, genId, intent, PendingIntent.FLAG_IMMUTABLE);

                //получаем диспетчер уведомлений
                key = "3";
                alarmManagerAllAuto = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                key = "4";
                if (alarmManagerAllAuto != null) {
                    // Marshmallow and later fire exactly even in idle mode, API 19 to 22 fire
                    // exactly, and older versions use set.
                    if (AppUtils.isMarshmallowOrLater()) {
                        key = "5";

                        //точное срабатывание, в том числе в режиме энергосбережения
                        alarmManagerAllAuto.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, scheduledAllTime, pendingIntentAllAuto);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        key = "6";

                        //точное срабатывание для API 19 и выше
                        alarmManagerAllAuto.setExact(AlarmManager.RTC_WAKEUP, scheduledAllTime, pendingIntentAllAuto);
                    } else {
                        key = "7";

                        //для старых версий Android
                        alarmManagerAllAuto.set(AlarmManager.RTC_WAKEUP, scheduledAllTime, pendingIntentAllAuto);
                    }
                }
            }
        } catch (Exception e) {
            settings.sendErrorReport(msgCode, key, e);
        }
    }

    //событие, выполняющееся при изменении значения
    @Override
    public void onValueSet(int id, String value) {
        //действие для ошибки
        if (id == 0) {
            //уведомляем пользователя
            settings.sendInfoReport(resources.getString(R.string.StrMes_send_err), value);
        }
    }
}
