/*
 * On any broadcast delivered to it, this receiver shuts down the AutoStaticMoto service. onReceive
 * fills the context, error logger and string helper fields that stopMotoService reads, then calls
 * it.
 */
package ru.NorneNia.AutoStatic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import ru.NorneNia.AutoStatic.services.AutoStaticMoto;

public class ReceiverPowerOff extends BroadcastReceiver {

    private Resources           myResources;
    private ErrorLogger         errorLogger;
    private Context             context;
    private AppHelper strings; 


    // Tells the moto service to finish, then stops it
    private void stopMotoService() {

        // The step marker is advanced before each stage, so a logged error shows how far the
        // shutdown got.
        String step = "", tag = strings.getString(213);
        try {
            step = "1"; 
            String par1 = strings.getString(9);
            String par2 = strings.getString(239);
            String par3 = strings.getString(23);
            step = "2"; 
            // This in-process broadcast carries three extras set to 0, 0 and 1, under names taken
            // from AppHelper. It reaches only receivers registered with LocalBroadcastManager, and
            // the service is stopped after it is sent.
            Intent intent = new Intent("ru.NorneNia.AutoStatic.AutoStaticMotoService");
            intent.putExtra(par1, 0);
            intent.putExtra(par2, 0);
            intent.putExtra(par3, 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            step = "3"; 
            intent = new Intent(context, AutoStaticMoto.class);
            step = "4"; 
            context.stopService(intent);
        }
        catch (Exception e) {
            errorLogger.logError(tag, step, e);
        }
    }



    @Override
    public void onReceive(Context _context, Intent arg1) {

        String step = "";
        try {
            step = "1"; 
            context = _context; 
            errorLogger = new ErrorLogger(context);
            strings = new AppHelper(context);
            myResources = context.getResources();
            step = "2"; 
            stopMotoService();
        } 
        catch (Exception e) {
            errorLogger.logError("1.3.", step, e);
        }
    }
}
