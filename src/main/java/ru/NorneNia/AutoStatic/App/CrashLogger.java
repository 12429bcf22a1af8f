/*
 * Acting as a Thread.UncaughtExceptionHandler, it appends a text report for each crash to a
 * per-day file under the external storage root plus logDir. The report holds a separator, the
 * header, a timestamp, the exception class and message, one stack frame per line and then
 * app.getPath(). After writing, it passes the exception to the handler that was the default when
 * this object was constructed. The constructor creates the directory in advance, and
 * uncaughtException checks for it again before writing.
 */
package ru.NorneNia.AutoStatic.App;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.NorneNia.AutoStatic.App.support.AppUtils;

/**
 * Перехватчик необработанных исключений.
 * Когда приложение падает оно рухнет в эту функцию.
 * Записываем информацию в файлик, каждый день - отдельный файл с датой в имени.
 * Затем исключение передается стандартному обработчику.
 */
public class CrashLogger implements Thread.UncaughtExceptionHandler {
    /**
     * Read in the constructor, so it holds whatever handler was the default before this one. It
     * may be null, in which case the crash is only logged.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String header = "";  // информация, добавленная для отладки сбоев
    /**
     * Appended directly to the storage root path, so it needs a leading separator: "/logs" gives
     * "<root>/logs".
     */
    private String logDir;
    private AutoStaticApp app;

    public CrashLogger(String logDirName, String headerInfo, AutoStaticApp instance) {
        super();

        logDir = logDirName;
        header = headerInfo;

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        app = instance;

        // A failure here is swallowed, because uncaughtException tries mkdirs again before it
        // writes.
        try {
            // создам папку, если ее нет
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + logDir;
            File d = new File(path);
            if (!d.isDirectory())
                d.mkdirs();

        } catch (Exception ignore) {
        }

    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        StringBuilder sb = new StringBuilder();

        StackTraceElement[] arr = e.getStackTrace();

        sb.append("--------------------------------------------\n");
        sb.append(header);
        sb.append(AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm"));
        sb.append("\n");
        sb.append(e.getClass().getName());
        sb.append(": ");
        sb.append(e.getMessage());
        sb.append("\n");

        for (StackTraceElement stackTraceElement : arr) {
            sb.append("\n");
            sb.append(stackTraceElement.toString());
        }

        // app or getPath() may fail; the report is then written without the path line instead of
        // losing the whole report.
        try {
            sb.append("\n");
            sb.append(app.getPath());
        } catch (Exception ignore) {
        }

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + logDir;
        // The name is "err-" plus day.month.year, so every crash on the same day goes into one
        // file.
        String fileName = String.format("err-%s", AppUtils.formatCurrentDate("dd.MM.yyyy"));

        FileWriter out = null;
        boolean isFolder = false;
        File d = new File(path);

        if (d.isDirectory()) { // только если папка существует
            isFolder = true;
        } else { // если нет, то создадим. Иначе запись в файл вызовет исключение
            isFolder = d.mkdirs();
        }

        if (isFolder) {
            try {
                File file = new File(path, fileName);
                // Opened in append mode, so earlier reports in today's file are kept.
                out = new FileWriter(file, true);
                out.write(sb.toString());
            } catch (IOException ignore) {

            } finally {
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException ignore) {
                    }
            }
        }

        // Forwarding lets the platform's usual crash handling run after the report is saved.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

}
