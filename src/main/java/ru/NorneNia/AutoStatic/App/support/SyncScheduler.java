/*
 * Queues sync requests in the AllSyncs table and starts background services, picking the
 * foreground or plain start call by API level. The constructor loads helper, settings, resources
 * and the message fragments that every method's error text uses. enqueueSync borrows the app
 * database through toggleDatabase only for its insert. setView must come before enqueueSync for
 * its success snackbar to appear. setParams must come before startSettingsService for param and
 * extra to be sent.
 */
package ru.NorneNia.AutoStatic.App.support;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.services.AutoStaticMoto;
import ru.NorneNia.AutoStatic.App.services.AutoStaticSaved;
import ru.NorneNia.AutoStatic.App.services.ServiceSettings;
import ru.NorneNia.AutoStatic.R;

public class SyncScheduler {
    private Context context;
    private AutoStaticData helper;
    private SQLiteDatabase database;
    private AppSignatureHelper settings;
    private String versionInfo, logPrefix, param, extra;
    private Resources resources;
    private View view = null;
    public SyncScheduler(Context context) {
        String step = "";
        param = "";
        extra = "";
        database = null;
        try {
            step = "1";
            this.context = context;
            step = "2";
            helper = new AutoStaticData(this.context);
            settings = new AppSignatureHelper(this.context);
            resources = this.context.getResources();
            step = "3";
            versionInfo = resources.getString(R.string.vers_dbg);
            logPrefix = settings.decodeEntry(366);
        } catch (Exception e) {
            throw new RuntimeException("\n[001"+versionInfo+step+"\n" + e.toString() + "]");
        }
    }

    /**
     * Opening borrows the database from the AutoStaticApp singleton only if none is held yet;
     * closing only clears this field and calls no close method.
     */
    private void toggleDatabase(Boolean needOpen) {
        final String description = "\n[" + logPrefix + settings.decodeEntry(368);
        String step = null;
        try {
            step = "1";
            if (needOpen) {
                if (database == null) {
                    database = AutoStaticApp.getInstance().getDatabase();
                }
            } else {
                step = "3";
                if (database != null) database = null;
            }

        } catch(Exception e) {
            throw new RuntimeException(description+versionInfo+step+"\n" + e.toString() + "]");
        }
    }

    /**
     * Messages are silently dropped until setView supplies a non-null view.
     */
    private void showMessage(String text, int type) {
        if (view != null) {
            helper.showSnackbar(view, text, type);
        }
    }

    /**
     * Writes a row with type_sync 2, the key and the priority into AllSyncs, then starts
     * AutoStaticSaved and shows export_run_ok. It returns true or throws, never false, and the
     * catch drops the database reference before rethrowing.
     */
    @TargetApi(26)
    public Boolean enqueueSync(String key, int priority) {
        final String description = "\n[" + logPrefix + settings.decodeEntry(367);
        Boolean result = false;
        String step = null;
        try {
            step = "1";
            ContentValues values = new ContentValues();
            step = "2";
            toggleDatabase(true);
            step = "2.1";
            final Intent syncService = new Intent(this.context, AutoStaticSaved.class);
            step = "4";
            values.put("type_sync", 2);
            values.put("param", key);
            values.put("prioritet", priority);
            step = "5";
            // The insert comes before starting the service, so the row already exists when the
            // service is asked to run.
            database.insert("AllSyncs", null, values);
            step = "6";
            // From API 26, startForegroundService is used because background apps may not use
            // startService there.
            if (AppUtils.isOreoOrLater()) {
                step = "6.1";
                this.context.startForegroundService(syncService);
            } else {
                step = "6.2";
                this.context.startService(syncService);
            }
            step = "7";
            showMessage(resources.getString(R.string.export_run_ok), 1);
            result = true;
            step = "9";
            toggleDatabase(false);
            return result;
        } catch(Exception e) {
            toggleDatabase(false);
            throw new RuntimeException(description + versionInfo + step + "\n" + e.toString() + "]");
        }
    }

    /**
     * Starts AutoStaticMoto only when helper reports it is not already running.
     */
    @TargetApi(26)
    public void startMotoService() {
        final String methodName = "\n[" + logPrefix + settings.decodeEntry(373);
        String step = null;
        try {
            step = "1";
            if (!helper.isServiceRunning(AutoStaticMoto.class)) {
                step = "2";
                final Intent autoStaticMoto = new Intent(this.context, AutoStaticMoto.class);
                if (AppUtils.isOreoOrLater()) {
                    step = "2.1";
                    this.context.startForegroundService(autoStaticMoto);
                } else {
                    step = "2.2";
                    this.context.startService(autoStaticMoto);
                }
            }
        } catch(Exception e) {
            throw new RuntimeException(methodName + versionInfo + step + "\n" + e.toString() + "]");
        }
    }

    /**
     * Sends action under a decoded key and adds param and extra only when non-empty; the
     * constructor sets both to empty, so without setParams only the action is delivered.
     */
    @TargetApi(26)
    public void startSettingsService(int action) {
        final String methodName = "\n[" + logPrefix + settings.decodeEntry(377);
        String step = null;
        try {
            step = "1";
            final String ACTION_ID = settings.decodeEntry( 9);
            final String TYPE_SYNC_KEY = settings.decodeEntry(148);
            final String EXTRA_KEY = settings.decodeEntry(378);
            step = "2";
            final Intent serviceIntent = new Intent(this.context, ServiceSettings.class);
            serviceIntent.putExtra(ACTION_ID, action);
            step = "3.1";
            if (AppUtils.isNotNullOrEmpty(param)) {
                serviceIntent.putExtra(TYPE_SYNC_KEY, param);
            }
            if (AppUtils.isNotNullOrEmpty(extra)) {
                serviceIntent.putExtra(EXTRA_KEY, extra);
            }
            if (AppUtils.isOreoOrLater()) {
                step = "3.2";
                this.context.startForegroundService(serviceIntent);
            } else {
                step = "3.3";
                this.context.startService(serviceIntent);
            }
        } catch(Exception e) {
            throw new RuntimeException(methodName + versionInfo + step + "\n" + e.toString() + "]");
        }
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * The pair stays in effect for every later startSettingsService call until replaced.
     */
    public void setParams(String key, String ext) {
        param = key;
        extra = ext;
    }
}
