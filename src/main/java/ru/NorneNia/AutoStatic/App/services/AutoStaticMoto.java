package ru.NorneNia.AutoStatic.App.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.NotificationHelper;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.ReceiverPowerOff;

/**
 * Service that counts running time from a stored start. Once a minute it writes saved time plus
 * elapsed time into one MotoAll row, and on destroy it shows a dialog with the last computed text.
 */
public class AutoStaticMoto extends Service {

    private int hours, minutes, flags;
    private String workInfo;

    private Context context;
    private AppSignatureHelper decoder; // класс декодирования информации
    private AutoStaticData logger;
    private Resources resources;

    /**
     * Built at field init, before onCreate. It only reaches decoder when a broadcast arrives, and
     * that can happen only after onCreate has set decoder and registered it.
     */
    private BroadcastReceiver receiver = initBordcastReceiver();
    // ACTION_SHUTDOWN reaches only receivers registered at runtime, so it is registered while the service runs
    private BroadcastReceiver powerOff = new ReceiverPowerOff();
    private String versionText, errorText; // версия и ошибка работы приложения

    private Timer timer;


    // Инициализация уведомления и таймера
    private void initNotifications() {

        String erName, e;

        // e holds the last step reached, so a logged error names the step that failed.
        e = ""; // пустое значение с номером ошибки при новых итерациях
        erName = decoder.decodeEntry(146); // служебное в таблице ошибок

        try {

            e = "1";
            // инициализация класса уведомлений
            NotificationHelper nh = new NotificationHelper(this);
            nh.setService(this);

            e = "2";
            // показываем уведомление на панели нотификации
            nh.showForegroundNotification(2);

            // The timer starts only if the notification steps succeed. If setService or show throws,
            // no minute updates run until the service is created again.
            e = "3";
            // после добавления иконки в панель нотификации запускаем таймер
            scheduleTimer();

        } catch (Exception ee) {
            logger.reportError(erName, e, ee);
        }

    }



    // Приемник локальных сообщений для сервиса
    private BroadcastReceiver initBordcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // получаем коллекцию данных в интенте
                readExtras(intent);
            }

        };
    }



    // Читаем коллекцию данных в интенте во внутренние переменные
    private void readExtras(Intent i) {

        String erName, e;

        erName = decoder.decodeEntry(238);
        e = null;

        try {

            e = "1";
            String hoursKey = decoder.decodeEntry(9);
            String minutesKey = decoder.decodeEntry(239);

            e = "2";
            // читаем времена
            hours = i.getIntExtra(hoursKey, 0);
            minutes = i.getIntExtra(minutesKey, 0);


        } catch (Exception ee) {
            logger.reportError(erName, e, ee);
        }

    }



    // Обработчик событий таймера
    private void updateMotoTime() {

        // переменные функции возвращения ошибок
        String e = "";
        String erName = decoder.decodeEntry(242);

        Long motoRecordId;
        Long ctFinish;
        Long currentTime; // переменная сохранения текущего времени
        int savedHours, savedMinutes;
        long d, h, m;

        try {

            // получаем объект настроечных данных
            e = "1";
            // With no stored values the id, hours and minutes read as 0 and the start reads as
            // "now".
            SharedPreferences sharedPref = getSharedPreferences("curreent_time_moto", MODE_PRIVATE);

            // получаем id записи, сохраненное время и время старта
            motoRecordId = sharedPref.getLong("time_moto_id", 0);
            savedHours = sharedPref.getInt("time_moto_hh", 0);
            savedMinutes = sharedPref.getInt("time_moto_mm", 0);
            ctFinish = sharedPref.getLong("time_moto_start", System.currentTimeMillis());
            currentTime = System.currentTimeMillis();

        } catch (Exception ee) {
            logger.reportError(erName, e, ee);
            return;
        }

        try {

            // если времени старта или id нет, то и работы нет
            e = "4";
            // The start defaults to the current time and is then always positive, so in practice a
            // missing id is what stops any computing or writing.
            if (ctFinish > 0 && motoRecordId > 0) {

                e = "6";
                // получаем разницу
                long diff = (currentTime - ctFinish); // + период не доходя до минуты (1000)
                // Adds one second so a tick that lands just short of a full minute still counts
                // it. For example, 59,500 ms becomes 60,500 ms, which is 1 minute.
                diff = diff + 1000;

                e = "7";
                // разбираем время
                d = diff / 86400000; // дни
                // h counts all elapsed hours, days included (the text shows h % 24 after the days),
                // and minutes are reduced mod 60. For example, 90,061,000 ms gives d = 1, h = 25, m = 1.
                h = (diff / 3600000);
                m = (diff / 60000);
                e = "7.1";
                m = m % 60;

                StringBuilder addSh = new StringBuilder(256); // переменная строки для текущего текста

                try {

                    e = "8";
                    // если дни есть их пишем
                    if (d > 0) {
                        addSh.append(d);
                        addSh.append(" \u0434. ");
                    }

                } catch (Exception ee) {
                    logger.reportError(erName, e, ee);
                    return;
                }

                // добавляем нужное количество нулей для ч
                e = "9";
                // Pads to two digits. Values of 100 or more are printed in full.
                if (h % 24 < 10)
                    addSh.append("0");
                addSh.append(h % 24);
                addSh.append(" ");
                addSh.append(resources.getString(R.string.moto_h));
                addSh.append(" ");

                // для минут опять же добавляем нужное количество нулей
                e = "10";
                if (m < 10)
                    addSh.append("0");
                addSh.append(m);
                addSh.append(" ");
                addSh.append(resources.getString(R.string.moto_m));

                // найденное время преобразуем в строку
                String atcCurrentTimeStr = addSh.toString();
                addSh = new StringBuilder(256); // переменная строки для текущего текста

                // Carries the minute overflow into hours before adding the saved hours. For
                // example, elapsed 0 h 50 m plus saved 2 h 30 m gives m = 80, then h = 1 and m =
                // 20, then h = 3: "3 h 20 m".
                e = "12";
                // суммируем с сохраненным временем
                m = m + savedMinutes;
                h = h + ((int)Math.ceil(m / 60));
                m = m % 60;
                h = h + savedHours;

                // рисуем общее время (часы)
                e = "13";
                // The total hours are not zero-padded, unlike the elapsed hours.
                addSh.append(h);
                addSh.append(" ");
                addSh.append(resources.getString(R.string.moto_h));
                addSh.append(" ");


                e = "14";
                // добавляем необходимое количество нулей для минут
                if (m < 10)
                    addSh.append("0");
                addSh.append(m);
                addSh.append(" ");
                addSh.append(resources.getString(R.string.moto_m));

                // найденое время обрабатываем в строку
                String ctcTimeOverStr = addSh.toString();

                // собираем строку в единое целое
                workInfo = String.format(getString(R.string.moto_work), atcCurrentTimeStr, ctcTimeOverStr);

                e = "15";
                // добавим изменения в базу данных (общая база приложения, не закрывается)
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();

                e = "16";
                // редактируем запись
                ContentValues values = new ContentValues();
                // Stores saved plus elapsed, not an increment. The saved values in preferences
                // stay the base, so each tick rewrites the row instead of adding to it again.
                values.put("hh_val", h);
                values.put("mm_val", m);

                e = "17";
                // Only the row whose _id equals the stored id changes. If no row matches, nothing
                // is written.
                db.update("MotoAll", values, "_id = ?", new String[]{String.valueOf(motoRecordId)});
            }

        } catch (Exception ee) {
            logger.reportError(erName, e, ee);
            return;
        }

    }




    // после завершения работы (текст)
    private void showDialogActivity() {

        String e = "";
        String tag = decoder.decodeEntry(237);

        try {

            e = "1";
            String typeDialog = decoder.decodeEntry(270);
            String hoursKey = decoder.decodeEntry(9);
            String modeKey = decoder.decodeEntry(23);
            String minutesKey = decoder.decodeEntry(239);
            String workInfoKey = decoder.decodeEntry(241);

            e = "2";
            // создаем интент для запуска окна с сообщением
            Intent intent = new Intent(this, ActivityDialogs.class);
            // The hours and minutes keys are decoded from the same indexes readExtras uses, so the
            // dialog gets the values last broadcast.
            intent.putExtra(typeDialog, 225);
            intent.putExtra(modeKey, 1);
            // NEW_TASK is needed because the activity is started from a service context, which has
            // no task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // заносим информацию
            intent.putExtra(minutesKey, minutes);
            intent.putExtra(workInfoKey, workInfo);
            intent.putExtra(hoursKey, hours);
            // вызываем форму с сообщением
            e = "2.1";
            startActivity(intent);

        } catch (Exception ee) {
            logger.reportError(tag, e, ee);
        }

    }




    // запускаем таймер на срабатывание каждую минуту
    private void scheduleTimer() {

        // проверяем если он раньше запущен - то останавливаем предыдущий таймер
        if (timer != null)
            timer.cancel();

        // создаем новый и запускаем
        timer = new Timer();

        // First run is one minute after scheduling, then every minute, on the Timer's own thread.
        // Cancelling the old timer first keeps two timers from writing the row at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateMotoTime();
            }
        }, 60*1000, 60*1000);

    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so after being killed the service is recreated and onCreate shows the
        // notification and starts a timer again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




    @Override
    public void onCreate() {

        String erName, e;

        e = ""; // пустое значение с номером ошибки при новых итерациях
        // A literal code is used here because decoder does not exist yet at this point.
        erName = "003"; // служебное в таблице ошибок

        try {

            e = "1";
            super.onCreate();
            context = getApplicationContext();

            logger = new AutoStaticData(context);
            decoder = new AppSignatureHelper(context);
            resources = getResources();

            e = "2";
            // версия и ошибка работы приложения
            versionText = resources.getString(R.string.vers_dbg);
            errorText = resources.getString(R.string.Err_bg);

            e = "3";
            // инициализация уведомлений и таймеров
            initNotifications();

            // The action string must match the one used by whoever broadcasts hours and minutes.
            e = "4";
            // регистрация приемника
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    receiver, new IntentFilter("ru.NorneNia.AutoStatic.AutoStaticMotoService"));
            registerReceiver(powerOff, new IntentFilter(Intent.ACTION_SHUTDOWN));

        } catch (Exception ee) {
            logger.reportError(erName, e, ee);
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // The final update runs before the dialog so workInfo holds the latest totals. The timer
        // is cancelled only after that update.
        updateMotoTime();
        showDialogActivity();

        // останавливаем таймер
        if (timer != null)
            timer.cancel();

        // если сервис прекратил свою работу - надо его разрегистрировать
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(powerOff);

    }



}
