/*
 * Home-screen widget whose button triggers a data refresh. onUpdate binds the button to a
 * broadcast that carries ACTION_WIDGET back to this class, and on that action onReceive runs
 * DataLoader in mode 3 with load followed by refresh. Other actions skip that step and go only to
 * the AppWidgetProvider base, which dispatches onUpdate and the other widget callbacks.
 */
package ru.NorneNia.AutoStatic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class WidgetMoto extends AppWidgetProvider {
	private static String ACTION_WIDGET ="ActionAutoStaticWidgetMoto";

	@Override
	public void onReceive(Context _context, Intent _intent) {
		ErrorLogger errorLogger;
		AppHelper   Strings;
        errorLogger = new ErrorLogger(_context);
        Strings = new AppHelper(_context);
        String step;
        String name1 = Strings.getString(166);

        step = "1"; 
        String _s = "\n[" + name1;
        String action;

        try {
			action = _intent.getAction();		  
        } catch (Exception e) {
            errorLogger.writeError(_s, step, e);
            return;
        }

        try {
            if (!ACTION_WIDGET.equals(action)) {
            	step = "2"; 
            	
            } else {
	            	step = "3"; 
	    			DataLoader loader = new DataLoader(_context, errorLogger);
	    			loader.setMode(3);
	    			loader.load();
	    			loader.refresh();
	        }
        }
        catch (Exception e) {
            errorLogger.writeError(_s, step, e);
            return;
        }
		// The base call runs after the custom handling for every action, but it is skipped if an
		// earlier step failed and returned.
		try {
			super.onReceive(_context, _intent);
		} catch (Exception e) {
            errorLogger.writeError(_s, step, e);
            return;
		}
	}
	
	@Override
	public void onUpdate(Context _context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		ErrorLogger errorLogger;
		errorLogger = new ErrorLogger(_context);
		AppHelper Strings = new AppHelper(_context);

		String step = null;
		try {
			step = "2"; 
			RemoteViews widgetView = new RemoteViews(_context.getPackageName(),
					R.layout.widget_moto);
			step = "3"; 
			Intent intent = new Intent(_context, WidgetMoto.class);
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND
					| Intent.FLAG_RECEIVER_NO_ABORT);
			intent.setAction(ACTION_WIDGET);
			step = "4"; 
			// Request code 0 and no flags mean every update gets the same pending broadcast,
			// because the intent is identical each time.
			PendingIntent pIntent = PendingIntent.getBroadcast(_context, 0,
					intent, 0);
			step = "5"; 
			widgetView
					.setOnClickPendingIntent(R.id.widget_button, pIntent);
			step = "6"; 
			// One RemoteViews is applied to all the given widget ids at once.
			appWidgetManager.updateAppWidget(appWidgetIds, widgetView);
		} catch (Exception e) {
			errorLogger.writeError("\n[44.44. =" , step, e);
		}
	}
}
