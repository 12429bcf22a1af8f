package ru.NorneNia.AutoStatic.App;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The phone has started: the engine-hours timer starts when its setting asks for it (mode 2,
 * autostart_moto0), and the reminders' alarms, which a restart clears, are set again.
 */
public class ReceiverBoot extends BroadcastReceiver {

	private AutoStaticData d;

	@Override
	public void onReceive(Context context, Intent intent) {
        String kod_raz = null;
		try {
			kod_raz = "1";
			d = new AutoStaticData(context);
			MotoTimer moto = new MotoTimer(context, d);
			moto.setMode(2);
			kod_raz = "2";
			moto.startMotoTimer();
			kod_raz = "3";
			d.rescheduleAll();
			} catch (Exception ex) {
				d.sendErrorReport("007", kod_raz, ex);
			}
		}
}
