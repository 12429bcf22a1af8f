/*
 * On any broadcast, onReceive prepares the context, error logger, string helper and tag that
 * startBackup reads, then starts a DataBackup task.
 */
package ru.NorneNia.AutoStatic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverWorkCodes extends BroadcastReceiver {
    private AppHelper strings;
    private ErrorLogger        errorLogger;
    private Context            context;
    private String tag = "";

    private void startBackup() {
        String step = null; 
        // The receiver tag is joined with a second label, so a failure logged here identifies both
        // the receiver and this method.
        String _s =  tag + strings.getString(61);
        try {

            step = "1"; 
            DataBackup pbm = new DataBackup(context);
            step = "2"; 
            pbm.execute();
        } 
        catch (Exception e) {

            errorLogger.logError(_s, step, e);
        }
    }

    @Override
    public void onReceive(Context _context, Intent _intent) {
        String step = "";
        try {
        step = "1"; 
        context = _context; 
        errorLogger = new ErrorLogger(context);
        this.strings = new AppHelper(context);
        step = "2"; 
        this.tag = this.strings.getString(60);
        step = "3"; 
        startBackup();
        } catch (Exception e) {
            errorLogger.logError("006", step, e);
        }
    }
}
