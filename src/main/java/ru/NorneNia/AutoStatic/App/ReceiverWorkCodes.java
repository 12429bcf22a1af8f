/*
 * On any broadcast, creates a SyncExporter and calls sendSettingsXml, the same export the backup
 * alarm in ReceiverSettings triggers. Setup failures are reported under "006" and export failures
 * under a decoded prefix, each with its step code.
 */
package ru.NorneNia.AutoStatic.App;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverWorkCodes extends BroadcastReceiver {

	private Context con;
	private AppSignatureHelper f;
	private AutoStaticData d;
	private String str_error = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        String kod_raz = null;
		try {
			kod_raz = "1";
			con = context;
			d = new AutoStaticData(con);
			f = new AppSignatureHelper(con);
			kod_raz = "2";
			str_error = f.decodeEntry(60);
			kod_raz = "3";
			dispatchWorkCode();
			} catch (Exception ex) {
				d.sendErrorReport("006", kod_raz, ex);
			}
		}
	
	private void dispatchWorkCode() {
		// Decoded outside the try, so a decoding failure reaches onReceive's catch under "006".
		final String prefixError = str_error + f.decodeEntry(61);
		String kod_raz = null;
		try {
			kod_raz = "1";
			SyncExporter sync = new SyncExporter(con);
			kod_raz = "2";
			sync.sendSettingsXml();
			} catch (Exception ex) {
				d.sendErrorReport(prefixError, kod_raz, ex);
			}
		}
}
