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
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

// Edit motoHour section main fragment
public class EditMotoFragment extends Fragment implements View.OnClickListener {
    private Context context; //Context of application
    private Resources resources; //Resources
    private Activity activity; //Activity, where fragment is running
    private AppSignatureHelper stringTable; //Strings in encoded form
    private AutoStaticData errorLogger; //Internal error logics
    private String tag = ""; //Local exceptions prefix

    private View rootView; //Root view object
    private TextInputLayout hoursLayout, minutesLayout; //Input layouts
    private EditText hoursEdit, minutesEdit; //Input edit views
    private int motoId = 0; //Vehicle index
    private int hours = 0; //Current hours
    private int minutes = 0; //Current minutes
    SQLiteDatabase database = null; //Database connection

    //Load moto values
    private void loadMoto() {
        //Create local exceptions tag
        String localTag = tag + stringTable.decodeEntry(269);
        //Exceptions step
        String step = null;
        try{
            //1 - get views and buttons
            step = "1";
            hoursLayout = rootView.findViewById(R.id.input_value_hh);
            minutesLayout = rootView.findViewById(R.id.input_value_mm);
            hoursEdit = rootView.findViewById(R.id.edit_value_hh);
            minutesEdit = rootView.findViewById(R.id.edit_value_mm);
            Button buttonSave = rootView.findViewById(R.id.value_save);
            Button buttonCancel = rootView.findViewById(R.id.value_cancel);
            //1.1 - find extra
            step = "1.1";
            String extra = stringTable.decodeEntry(52);
            //2 - get intent data
            step = "2";
            Intent intent = activity.getIntent();
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                // getInt yields 0 for a missing key, so motoId stays 0 without a matching extra.
                motoId = bundle.getInt(extra);
            }
            //3 - open database connection
            step = "3";
            database = AutoStaticApp.getInstance().getDatabase();
            //4 - make query
            step = "4";
            // Columns are read by position, so the projection order hh_val, mm_val must match
            // getInt(0) and getInt(1).
            Cursor cursor = database.query("MotoAll", new String[]{"hh_val", "mm_val"},
                    "nom = ?", new String[]{String.valueOf(motoId)}, null, null, null);
            //5  -check first
            step = "5";
            // Only the first matching row is used. With no row, the fields stay empty and hours
            // and minutes stay 0.
            if(cursor.moveToFirst()){
                //Get time passed
                hours = cursor.getInt(0);
                minutes = cursor.getInt(1);
                //6 - update edits
                step = "6";
                hoursEdit.setText(String.valueOf(hours));
                minutesEdit.setText(String.valueOf(minutes));
            }
            //7 - close cursor
            step = "7";
            cursor.close();
            //8 - set button click listeners
            step = "8";
            buttonSave.setOnClickListener(this);
            buttonCancel.setOnClickListener(this);
        } catch (Exception e){
            //Error handler
            errorLogger.reportError(localTag, step, e);
        }
    }

    //Save moto values
    private void saveMoto(){
        //Create local exceptions tag
        String localTag = tag + stringTable.decodeEntry(287);
        //Exceptions step
        String step = null;
        try{
            //1 - find edit values
            step = "1";
            String hh = hoursEdit.getText().toString();
            String mm = minutesEdit.getText().toString();
            //Error flag
            boolean redFlag = false;
            //2 - hh value
            step = "2";
            // Both fields are checked before stopping, so both errors show at once. An error is
            // cleared once its field has text.
            if(!AppUtils.isNotNullOrEmpty(hh)) {
                //Show error
                hoursLayout.setError(resources.getString(R.string.moto_hh_null));
                redFlag = true;
            } else{
                //Delete error
                hoursLayout.setError(null);
            }
            //3 - mm value
            step = "3";
            if(!AppUtils.isNotNullOrEmpty(mm)) {
                //Show error
                minutesLayout.setError(resources.getString(R.string.moto_mm_null));
                redFlag = true;
            } else{
                //Delete error
                minutesLayout.setError(null);
            }
            //4 - check values
            step = "4";
            if(!redFlag) {
                //5 - get integer values
                step = "5";
                // Text that is not an int, or is outside int range, throws here. The catch logs
                // it, nothing is saved, and the screen stays open.
                int hhFinal = Integer.valueOf(hh);
                int mmTemp = Integer.valueOf(mm);
                //6 - normalize hours and minutes
                step = "6";
                // mmTemp / 60 is integer division, so whole hours carry over: 135 minutes adds 2
                // hours and leaves 15.
                hhFinal += (int)Math.ceil(mmTemp / 60);
                int mmFinal = mmTemp % 60;
                //7 - format message string
                step = "7";
                // The message is built from the hours and minutes loaded before the edit, not from
                // the values being saved.
                String message = String.format(getResources().getString(R.string.moto_edit),
                        String.valueOf(hours), String.valueOf(minutes));
                //8 - create content values
                step = "8";
                ContentValues values = new ContentValues();
                //8.1 - store values
                values.put("hh_val", hhFinal);
                values.put("mm_val", mmFinal);
                values.put("value_text", message);
                //9 - save changes
                step = "9";
                // Updates the row with the nom that was loaded. If none matches, nothing changes,
                // yet the screen still closes with the saved message.
                database.update("MotoAll", values, "nom = ?", new String[]{String.valueOf(motoId)});
                //10 - create intent
                step = "10";
                Intent data = new Intent();
                String extra = stringTable.decodeEntry(283);
                step = "11";
                data.putExtra(extra, resources.getString(R.string.moto_saved));
                //12 - set result
                step = "12";
                // The result must be set before finish for the caller to receive it.
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        } catch (Exception e){
            //Error handler
            errorLogger.reportError(localTag, step, e);
        }
    }

    //Buttons OnClick event
    @Override
    public void onClick(View view) {
        //Create local exceptions prefix
        String localTag = tag + stringTable.decodeEntry(15);
        //Exceptions step
        String step = null;
        try {
            //1 - get the button IDs
            step = "1";
            switch (view.getId()) {
                case R.id.value_cancel:
                    //2 - cancel action
                    step = "2.1";
                    activity.finish();
                    break;
                case R.id.value_save:
                    //3 - save action
                    step = "3.1";
                    // saveMoto handles its own errors and closes the screen only when validation
                    // passes.
                    saveMoto();
                    break;
            }
        } catch (Exception ex){
            //Error handler
            errorLogger.reportError(localTag, step, ex);
        }
    }

    //Fragment on create
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Empty method
    }

    //Fragment on create view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle savedInstanceState) {
        //1 - create view
        rootView = inflater.inflate(R.layout.fragment_edit_moto, null);
        //1.1 - get context and activity
        context = rootView.getContext();
        activity = (Activity) context;
        //Exceptions step
        String step = null;
        try {
            //2 - string table init
            step = "1";
            stringTable = new AppSignatureHelper(context);
            //2.1 - error logging
            errorLogger = new AutoStaticData(context);
            //2.2 - get resources
            resources = getResources();
            //2.3 - get tag
            step = "2";
            // The tag must be set before loadMoto, which builds its log tag from it.
            tag = stringTable.decodeEntry(326);
            //3 - init views
            step = "3";
            loadMoto();
        } catch (Exception e) {
            //General exceptions handling
            errorLogger.reportError("218", step, e);
        }
        //9 - return view to parent activity
        return rootView;
    }
}
