/*
 * Gives the widget's button a broadcast back to this class with a fixed action; receiving that
 * action starts a MotoTimer in mode 3 after markNoEnabled, and then the intent is passed on to the
 * base class. onUpdate binds the button of every listed widget to that broadcast. Failures in
 * either path go to reportError with the step reached.
 */
package ru.NorneNia.AutoStatic.App;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ru.NorneNia.AutoStatic.R;

public final class WidgetMoto extends AppWidgetProvider {

    /**
     * Links the PendingIntent built in onUpdate to the check in onReceive; changing one without
     * the other leaves the button doing nothing.
     */
    private static String actionName = "ActionAutoStaticWidgetMoto";

    @Override
    public void onReceive(Context context, Intent intent) {
    	AutoStaticData d = new AutoStaticData(context);
		AppSignatureHelper f = new AppSignatureHelper(context);
		final String prefixError = "\n[" + f.decodeEntry(166);
        String kod_raz = null;
		try {
			kod_raz = "1";
			final String action = intent.getAction();
			kod_raz = "2";
            if (actionName.equals(action)) {
            	kod_raz = "3";
            	MotoTimer moto = new MotoTimer(context, d);
            	moto.setMode(3);
            	moto.markNoEnabled();
            	moto.startMotoTimer();
            	}
            // Called for every intent, including the widget action, so the standard widget
            // broadcasts still reach onUpdate.
            super.onReceive(context, intent);
            } catch (Exception ex) {
				d.reportError(prefixError, kod_raz, ex);
            	}
    	}
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	AutoStaticData d = new AutoStaticData(context);
		new AppSignatureHelper(context);
        String kod_raz = null;
        try {
        	kod_raz = "2";
			final RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_moto);
			
			kod_raz = "3";
			Intent i = new Intent(context, WidgetMoto.class);
            // FLAG_RECEIVER_FOREGROUND lets the click broadcast run at foreground priority.
            i.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | Intent.FLAG_RECEIVER_NO_ABORT);
            i.setAction(actionName);
            
            kod_raz = "4";
            // With request code 0 and an identical intent, all widget instances share one
            // PendingIntent; FLAG_IMMUTABLE sets the mutability that Android 12 and later require.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
            
            kod_raz = "5";
            widgetView.setOnClickPendingIntent(R.id.widget_button, pi);
            
            kod_raz = "6";
	        // A single RemoteViews is applied to all IDs, so every widget instance gets the same
	        // layout and click action.
	        appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
	        
        	} catch (Exception ex) {
				d.reportError("\n[44.44. =", kod_raz, ex);
        		}
    		}
    }
