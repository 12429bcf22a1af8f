/*
 * On any broadcast it receives, sends a local broadcast carrying three decoded extras to the moto
 * service action and then stops the AutoStaticMoto service. Each step updates kod_raz, so an error
 * report names the last step reached.
 */
package ru.NorneNia.AutoStatic.App;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.NorneNia.AutoStatic.App.services.AutoStaticMoto;

public class ReceiverPowerOff extends BroadcastReceiver {

	private Context con;
	private AppSignatureHelper f;
	private AutoStaticData d;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String kod_raz = null;
		try {
			kod_raz = "1";
			con = context;
			d = new AutoStaticData(con);
			f = new AppSignatureHelper(con);
			con.getResources();
			kod_raz = "2";
			// Runs only after the context and both helpers are set, because stopMotoService uses f
			// and d.
			stopMotoService();
			} catch (Exception ex) {
				d.sendErrorReport("1.3.", kod_raz, ex);
			}
		}
	
	private void stopMotoService() {
		// Decoded outside the try so the catch can use it as the report prefix; if decoding fails,
		// onReceive's handler reports it under "1.3.".
		final String URI_MOTO = f.decodeEntry(213);
		String kod_raz = null;
		try {
			kod_raz = "1";
			final String KEY = f.decodeEntry(9);
			final String HINT = f.decodeEntry(239);
			final String EXTRA = f.decodeEntry(23);
			kod_raz = "2";
			Intent intent = new Intent("ru.NorneNia.AutoStatic.AutoStaticMotoService");
			intent.putExtra(KEY, 0);
			intent.putExtra(HINT, 0);
			intent.putExtra(EXTRA, 1);
			// Any receiver registered with LocalBroadcastManager for this action in the same
			// process gets the extras 0, 0 and 1 under the decoded keys.
			LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
			kod_raz = "3";
			Intent motoService = new Intent(con, AutoStaticMoto.class);
			kod_raz = "4";
			con.stopService(motoService);
			} catch (Exception ex) {
				d.sendErrorReport(URI_MOTO, kod_raz, ex);
			}
		}
	
}
