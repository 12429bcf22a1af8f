package ru.NorneNia.AutoStatic.App.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.NotificationHelper;
import ru.NorneNia.AutoStatic.App.items.ValueListener;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.MailSender;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.StringDecoder;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.CryptoHelper;

// Сервис для управления передачей сообщений на почту
public class ServiceSyncWithFull extends Service implements ValueListener {

    private Context context; // контекст с которым вы запускаетесь
    private AutoStaticData logger;
    private StringDecoder decoder;
    private Resources resources;

    /**
     * Both counters change only on the main thread, in onPreExecute and onPostExecute, so they
     * need no locking.
     */
    private int startedTasks, finishedTasks; // переменные управления остановкой сервиса
    /**
     * Lives only as long as this service instance. After the service stops and is created again,
     * an id can be processed a second time.
     */
    private List<String> processedIds; // идентификаторы уже принятых данных
    private CryptoHelper requestConfig;
    private String errorPrefix = ""; // префикс имени ошибки

    private SQLiteDatabase database = null;


    // Останавливает сервис, если все фоновые задачи завершены
    private void stopIfDone() {

        // переменные функции возвращения ошибок
        String e = "";
        String tag = errorPrefix + decoder.decodeEntry(376);

        try {

            // executeOnExecutor runs onPreExecute synchronously before returning, so a launched
            // task is already counted here. With no tasks, 0 >= 0 stops the service at once.
            e = "1";
            // проверка на закрытие сервиса
            if (finishedTasks >= startedTasks) {

                // снимаем сервис с переднего плана
                e = "2";
                // Also removes the service's notification.
                stopForeground(true);

                // останавливаем сервис
                e = "3";
                stopSelf();

            }

        } catch (Exception ee) {
            logger.reportError(tag, e, ee);
        }

    }





    // Обработка полученного сообщения с разных процессов
    private void handleRequest(Intent intent) {

        String e = "";
        String tag = errorPrefix + decoder.decodeEntry(269);

        String un = null; // id на данные
        String ent = null; // строка в состоянии сообщения
        boolean isHasMessage = false;

        try {

            // запуск через startForegroundService: сразу выводим сервис на передний план, до проверок
            e = "1";
            NotificationHelper nh = new NotificationHelper(context);
            nh.setService(this);
            nh.showForegroundNotification(4);

            e = "1.1";
            requestConfig = new CryptoHelper(context);

            e = "2";
            // если указатель не пуст получаем сообщение и определяем нужно ли его обработать
            if (intent != null) {

                e = "3";
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    ent = extras.getString("v1");
                    un = extras.getString("v2");
                }

                e = "4";
                // Both the message (v1) and its id (v2) must be non-empty. Otherwise the request
                // is dropped.
                if (AppUtils.isNotNullOrEmpty(un) && AppUtils.isNotNullOrEmpty(ent)) {

                    e = "5";
                    // An id that failed verify is not recorded, so a later request with the same
                    // id can still be processed.
                    int rc = processedIds.indexOf(un);
                    // проверяем если id уже был, то не проводим
                    if (rc < 0) {

                        // проверка данных
                        e = "6";
                        if (requestConfig.verify(ent, un)) {
                            // обработка сообщения в фоновом потоке
                            SyncTask mail = new SyncTask(ent);
                            e = "6.2";
                            // The thread pool lets tasks run in parallel instead of one after
                            // another.
                            mail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // старт в фоновом потоке
                            isHasMessage = true;
                        }
                    }
                }

            }

            // если задача запущена, запоминаем id
            if (isHasMessage) {

                e = "20.1";
                // Recorded only after a task has been launched.
                processedIds.add(un); // вносим ID данных, чтобы он более не обрабатывался
            }

            e = "21";
            // Runs for every request, including rejected ones, so a request with nothing to do
            // stops the service when no task is pending.
            stopIfDone(); // завершаем работу если все задачи уже закрылись

        } catch (Exception ee) {
            // проверка, упавшая без ключа дополнения, - это отказ: сервис тоже останавливаем
            stopIfDone();
            logger.reportError(tag, e, ee);
        }

    }






    // класс выполнения обработки в фоновом потоке
    private class SyncTask extends AsyncTask<Void, Void, Void> {

        private String ent = ""; // текущее сообщение в сервисе

        private SyncTask (String ent) {
            super();
            this.ent = ent;
        }

        // сам процесс фонового процесса
        @Override
        protected Void doInBackground(Void... params) {

            // метод проверки сообщения
            processResponse(ent);

            return null;
        }




        @Override
        protected void onPreExecute() {
            // Runs on the thread calling executeOnExecutor, before the background work starts.
            super.onPreExecute();
            // если задача запустилась, то приращиваем счетчик запущенных задач
            startedTasks++;
        }



        // обрабатываем данные процесса (после завершения)
        @Override
        protected void onPostExecute(Void result) {
            // processResponse catches its own exceptions, so doInBackground always returns and
            // this count is reached.
            super.onPostExecute(result);
            // увеличиваем счетчик завершенных задач
            finishedTasks++;

            // если все завершило свой ход то можно закрыть саму службу
            stopIfDone();
        }

    }






    // Проверка сообщения на пришедшие отчеты
    private void processResponse(String ent) {

        // переменные функции возвращения ошибок
        String e = "";
        String tag = errorPrefix + decoder.decodeEntry(287);

        try {

            e = "1";
            if (AppUtils.isNotNullOrEmpty(ent)) {

                e = "2";
                String jsonText = requestConfig.decrypt(ent);

                e = "4";
                // создаю объект json
                JSONObject r = new JSONObject(jsonText);

                // The decoded text must be a JSON object with an int v0 and a string v1. Otherwise
                // nothing happens.
                if (r.has("v0") && r.has("v1")) {

                    e = "5";
                    // читаем данные
                    int psi = r.getInt("v0");
                    String message = r.getString("v1");

                    e = "6";
                    // Codes other than 5001 and 5002 are ignored.
                    switch (psi) {
                        case 5001:
                            String sim = resources.getString(R.string.Err_addition_title_email) + " " + AppUtils.formatCurrentDate("dd.MM.yyyy") + ")";
                            // определяем доступность интернета
                            if (AppUtils.isNetworkAvailable(context)) {
                                e = "7";
                                MailSender sender = new MailSender(this);
                                sender.send(context, sim, message);
                            } else {
                                // When offline the message is only logged, not kept for a later
                                // send.
                                e = "8";
                                logger.sendInfoReport(resources.getString(R.string.Err_inet_not), message);
                            }
                            break;

                        case 5002:
                            e = "9";
                            logger.saveSetting("account_oblaco", message);
                            break;
                    }
                }

            }

        } catch (Exception ee) {
            logger.reportError(tag, e, ee);
        }

    }





    // обработка результата отправки
    @Override
    public void onValueSet(int code, String error) {

        // если отправка не удалась
        if (code == 0) {
            // сообщаем об ошибке
            logger.sendInfoReport(resources.getString(R.string.StrMes_send_err), error);
        }

    }




    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleRequest(intent);
        // Not sticky: after a kill the service is not recreated, and requests in progress are not
        // redelivered.
        return START_NOT_STICKY;
    }




    @Override
    public void onCreate() {

        String erName = "";
        String e = "";

        try {

            e = "1";
            super.onCreate();
            context = getApplicationContext();
            logger = new AutoStaticData(context);
            decoder = new StringDecoder(context);
            resources = context.getResources();


            // Counters and ids start fresh with each new service instance.
            startedTasks = 0; // обнуляем счетчики задач
            finishedTasks = 0;
            processedIds = new ArrayList<>();


            e = "2";
            errorPrefix = decoder.decodeEntry(383);


            e = "3";
            // подключаемся к общей БД приложения (её не закрываем)
            database = AutoStaticApp.getInstance().getDatabase();


        } catch (Exception ee) {
            // A literal code is used because decoder may not exist when the failure happened.
            erName = "004";
            logger.reportError(erName, e, ee);
        }

    }




}
