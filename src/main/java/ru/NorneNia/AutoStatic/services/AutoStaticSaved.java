package ru.NorneNia.AutoStatic.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ru.NorneNia.AutoStatic.NotificationHelper;
import ru.NorneNia.AutoStatic.ErrorLogger;
import ru.NorneNia.AutoStatic.AppHelper;
import ru.NorneNia.AutoStatic.DataBackup;
import ru.NorneNia.AutoStatic.support.AppUtils;

/**
 * Service that, on creation, restores data from a saved backup file if one exists.
 */
public class AutoStaticSaved extends Service {

    private ErrorLogger logger;
    private AppHelper decoder;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The restore runs in onCreate, so it repeats only when the service is created again, not
        // on every start command.
        return START_STICKY;
    }




    /**
     * Order matters: restore, then notify, then rename the file, then mark the id done. An
     * exception at any step skips the rest, leaving the file unrenamed and the id unmarked.
     */
    private void restoreSavedData() {

        String erName, e;

        e = ""; // пустое значение с номером ошибки при новых итерациях
        erName = decoder.decodeString(146); // служебное в таблице ошибок

        try {

            e = "1";
            // инициализация класса уведомлений
            NotificationHelper nh = new NotificationHelper(this);
            nh.attach(this);


            e = "2"; // определяем наличие сохраненных данных
            DataBackup dataBackup = new DataBackup(this);

            e = "2.1";
            dataBackup.attach(this); // передаем обработчику информацию о контексте

            e = "2.2";
            dataBackup.prepare();

            e = "3"; // получаем информацию о сохраняемых файлах
            int id = dataBackup.getBackupId(); // получаем id на сохраненных данных
            String filePath = dataBackup.getFilePath(); // получаем путь на сохраненные данные

            e = "4"; // проверяем есть ли файл
            // An empty path ends the method before any notification or change.
            if (!AppUtils.notEmpty(filePath))
                return; // если файла нет то выходим из текущей функции

            e = "5";
            dataBackup.restore(filePath); // восстанавливаем данные с файла

            e = "6"; // выводим уведомление о восстановлении данных
            nh.show(1);

            e = "7";
            dataBackup.rename();

            e = "8";
            dataBackup.markDone(id);

        } catch (Exception ee) {
            logger.logError(erName, e, ee);
        }

    }




    @Override
    public void onCreate() {

        String errorName = "";
        String errorNamber = "";

        try {

            errorNamber = "1";
            super.onCreate();
            Context context = getApplicationContext();
            logger = new ErrorLogger(context);
            decoder = new AppHelper(context);

            errorNamber = "3";
            // восстанавливаем данные с сохраненной копии
            restoreSavedData();

        } catch (Exception ee) {
            // A literal code is used because decoder may not have been created when the failure
            // happened.
            errorName = "002";
            logger.logError(errorName, errorNamber, ee);
        }
    }



}
