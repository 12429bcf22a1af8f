/*
 * Records a mileage reading for a car as a row in StaticOpers and then schedules maintenance
 * reminders for that car. setupViews preselects the car stored in settings, putting its text into
 * valueEdit and its nom into both the field's tag and autoNom. loadLastKm then fills the km field
 * with the highest nonzero mileage on record for that car. Tapping the car field opens
 * ActivityDialogs, whose result replaces the car and reloads the mileage when the nom changed.
 * Save validates both fields in saveDayKm, inserts the row and finishes the activity; cancel only
 * finishes.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MaintenanceReminder;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class AddDayKmFragment extends Fragment implements View.OnClickListener {
    private AutoStaticData helper;
    private Context context;
    private Activity activity;
    private AppSignatureHelper strings;
    private Resources resources;
    private TextInputLayout valueLayout, kmLayout;
    private EditText valueEdit, kmEdit;
    private View rootView;
    /**
     * nom of the car whose mileage loadLastKm reads. It is kept apart from the tag, so picking the
     * same car again does not reload the km field.
     */
    int autoNom;
    /**
     * Set in setupViews and then shared by loadLastKm and saveDayKm.
     */
    SQLiteDatabase database = null;

    private String keySuffix = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_day_km, null);
        context = rootView.getContext();
        activity = (Activity) context;
        String operName = "214";
        String pointName = null;
        try {
            pointName = "1";
            strings = new AppSignatureHelper(context);
            helper = new AutoStaticData(context);
            resources = getResources();

            pointName = "2";
            // Must be set before setupViews, whose operName starts with it.
            keySuffix = strings.decodeEntry(314);

            pointName = "3";
            setupViews();

        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }

        return rootView;
    }

    private void setupViews() {
        String operName = keySuffix + strings.decodeEntry(269);
        String pointName = null;
        try {
            pointName = "1";
            valueLayout = (TextInputLayout) rootView.findViewById(R.id.input_value_auto);
            kmLayout = (TextInputLayout) rootView.findViewById(R.id.oper_input_km);

            valueEdit = (EditText) rootView.findViewById(R.id.edit_value_auto);
            kmEdit = (EditText) rootView.findViewById(R.id.oper_edit_km);
            Button yesButton = (Button) rootView.findViewById(R.id.value_save);
            Button noButton = (Button) rootView.findViewById(R.id.value_cancel);

            pointName = "3";
            String activeAuto = helper.getSettingText("\u041c\u0430\u0448\u0438\u043d\u0430");
            // The text and the nom come from the same setting. saveDayKm reads the tag and
            // loadLastKm reads autoNom.
            autoNom = helper.getSettingValue("\u041c\u0430\u0448\u0438\u043d\u0430");
            valueEdit.setText(activeAuto);
            valueEdit.setTag(autoNom);

            pointName = "4";
            database = AutoStaticApp.getInstance().getDatabase();

            pointName = "5";
            // Needs database and autoNom, both of which are set just above.
            loadLastKm();

            pointName = "6";
            yesButton.setOnClickListener(this);
            noButton.setOnClickListener(this);
            valueEdit.setOnClickListener(this);

        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }

    private void saveDayKm() {
        String operName = keySuffix + strings.decodeEntry(287);
        String pointName = null;
        try {
            boolean isError = false;
            pointName = "1";
            int atf_auto = 0;
            // A null tag leaves atf_auto at 0, which fails the car check below.
            if (valueEdit.getTag() != null)
                atf_auto = Integer.valueOf(valueEdit.getTag().toString());
            String km = kmEdit.getText().toString();

            pointName = "2";
            // Both checks run before anything is saved, so each field shows or clears its own
            // error in the same pass.
            if (atf_auto <= 0) {
                isError = true;
                valueLayout.setError(resources.getString(R.string.add_day_km_auto_null));
            } else
                valueLayout.setError(null);

            pointName = "3";
            if (!AppUtils.isNotNullOrEmpty(km)) {
                isError = true;
                kmLayout.setError(resources.getString(R.string.add_day_km_km_null));
            } else
                kmLayout.setError(null);

            pointName = "4";
            if (!isError) {
                pointName = "5";
                // The next nom for the table is taken before the insert and written into the new
                // row.
                int nom = helper.getNextNom("StaticOpers");

                // The operation kind recorded for these mileage entries comes from a numeric
                // setting.
                int operacia_nom = helper.getSettingNumber("day_km_oper");

                km = AppUtils.defaultIfEmpty(km, "0");

                pointName = "6";
                // Today's date is formatted as dd.MM.yyyy and then converted by AppUtils.toSqlDate
                // for the date column.
                String date = AppUtils.formatCurrentDate("dd.MM.yyyy");

                pointName = "7";
                ContentValues datesValues = new ContentValues();
                datesValues.put("name_nom", operacia_nom);
                datesValues.put("date", AppUtils.toSqlDate(date));
                datesValues.put("kilometrazh", km);
                datesValues.put("auto_nom", atf_auto);
                datesValues.put("fix", 0);
                // nom comes from helper.getNextNom, read before the insert.
                datesValues.put("nom", nom);

                pointName = "8";
                database.insert("StaticOpers", null, datesValues);

                pointName = "9";
                MaintenanceReminder atfUtils = new MaintenanceReminder(context, helper, database);
                pointName = "10";
                // Reminders are scheduled after the insert, using the entered mileage parsed as an
                // int. Text that does not parse throws here and is reported, which leaves the row
                // saved and the activity open.
                atfUtils.scheduleReminders(atf_auto, Integer.valueOf(km));


                // The activity finishes without setting a result.
                activity.finish();
            }
        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }

    // fills the km field with the largest mileage recorded for the selected car
    private void loadLastKm() {
        String operName = keySuffix + strings.decodeEntry(234);
        String pointName = null;
        try {
            pointName = "1";

            pointName = "2";
            // Readings stored as "0" are excluded. The aggregate always yields one row; with no
            // readings max is null, and setText(null) leaves the field empty.
            Cursor cursor = database.query("StaticOpers"
                    , new String[]{"max(kilometrazh)"}
                    , "auto_nom = ? and kilometrazh != ?"
                    , new String[]{String.valueOf(autoNom), "0"}, null, null, null);

            pointName = "3";
            if (cursor.moveToFirst()) {
                String lastKm = cursor.getString(0);

                kmEdit.setText(lastKm);
            }

            pointName = "4";
            cursor.close();
        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String operName = keySuffix + strings.decodeEntry(22);
        String pointName = null;
        try {
            pointName = "1";
            super.onActivityResult(requestCode, resultCode, data);

            pointName = "2";
            String keyEx_name = strings.decodeEntry(283);
            String keyEx_nambe = strings.decodeEntry(284);

            pointName = "3";
            String name = "";
            int nom = 0;
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    name = extras.getString(keyEx_name);
                    nom = extras.getInt(keyEx_nambe);
                }

                pointName = "4";
                // 20018 is the request code of the car picker started in onClick.
                if (requestCode == 20018) {

                    pointName = "4.1";
                    if (resultCode == Activity.RESULT_OK) {
                        valueEdit.setText(name);
                        valueEdit.setTag(nom);

                        pointName = "4.2";
                        // Reloading only when the nom differs keeps a mileage the user has typed
                        // if the same car is picked again.
                        if (autoNom != nom) {
                            autoNom = nom;
                            loadLastKm();
                        }
                    }

                    pointName = "4.3";
                    if (resultCode == Activity.RESULT_CANCELED) {
                        // Cancelling clears the car, so saveDayKm then shows the missing-car
                        // error.
                        valueEdit.setText("");
                        valueEdit.setTag(0);
                    }
                }
            }
        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }

    @Override
    public void onClick(View v) {
        String operName = keySuffix + strings.decodeEntry(15);
        String pointName = "3.1";
        try {
            pointName = "1";
            String key_nambe = strings.decodeEntry(8);
            String key_id = strings.decodeEntry(9);
            String key_type = strings.decodeEntry(270);

            pointName = "2";
            int clickId = v.getId();
            switch (clickId){
                case R.id.edit_value_auto:
                    pointName = "3.1";
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(key_type, 208);
                    intent.putExtra(key_id, 20018);
                    // The same dialog type is opened here with -1 under key_nambe and no mode
                    // extra, whereas AddAttrFragment passes a section nom there and mode 1.
                    intent.putExtra(key_nambe, -1);

                    startActivityForResult(intent, 20018);
                    break;
                case R.id.value_cancel:
                    pointName = "4.1";
                    activity.finish();
                    break;
                case R.id.value_save:
                    pointName = "5.1";
                    // saveDayKm validates, saves and reports its own errors.
                    saveDayKm();
                    break;
            }

        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }
}
