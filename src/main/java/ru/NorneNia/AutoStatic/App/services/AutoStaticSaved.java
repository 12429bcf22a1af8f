package ru.NorneNia.AutoStatic.App.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ru.NorneNia.AutoStatic.App.NotificationHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.SyncExporter;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

/**
 * Foreground service that runs the export queued last in AllSyncs (type_sync 2) through SyncExporter.
 * SyncExporter's last notification stops it; with nothing queued it stops at once.
 */
public class AutoStaticSaved extends Service {

    private AutoStaticData logger;
    private AppSignatureHelper decoder;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command (startForegroundService) shows the foreground notification at once
        // and runs the queue.
        exportSavedData();
        return START_STICKY;
    }




    /**
     * Order matters: notify (startForeground), then read the queue, apply its settings, delete the
     * queue row and start the export. An exception at any step skips the rest.
     */
    private void exportSavedData() {

        String erName, e;

        e = ""; // пустое значение с номером ошибки при новых итерациях
        erName = decoder.decodeEntry(146); // служебное в таблице ошибок

        try {

            e = "1";
            // инициализация класса уведомлений
            NotificationHelper nh = new NotificationHelper(this);
            nh.setService(this);

            e = "1.1"; // выводим уведомление о сохранении (startForeground)
            nh.showForegroundNotification(1);

            e = "2"; // определяем наличие сохраненных данных
            SyncExporter dataBackup = new SyncExporter(this);

            e = "2.1";
            dataBackup.setForegroundService(this); // передаем обработчику сервис

            e = "2.2";
            dataBackup.loadLastSync();

            e = "3"; // получаем информацию о сохраняемых файлах
            int id = dataBackup.getSyncId(); // получаем id на сохраненных данных
            String filePath = dataBackup.getSyncParam(); // получаем параметры сохранения

            e = "4"; // проверяем есть ли задание
            // Nothing queued: the service ends at once.
            if (!AppUtils.isNotNullOrEmpty(filePath)) {
                stopForeground(true);
                stopSelf();
                return; // если задания нет то выходим из текущей функции
            }

            e = "5";
            dataBackup.applySettings(filePath); // загружаем параметры сохранения

            e = "7"; // задание снимается до выгрузки, чтобы оно не попало в копию таблицы AllSyncs
            dataBackup.deleteSyncRecord(id);

            e = "8";
            dataBackup.startExport();

        } catch (Exception ee) {
            logger.reportError(erName, e, ee);
            stopForeground(true);
            stopSelf();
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
            logger = new AutoStaticData(context);
            decoder = new AppSignatureHelper(context);

        } catch (Exception ee) {
            // A literal code is used because decoder may not have been created when the failure
            // happened.
            errorName = "002";
            logger.reportError(errorName, errorNamber, ee);
        }
    }



}
