package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.SyncScheduler;
import ru.NorneNia.AutoStatic.R;

// Errors section main fragment
public class ErrorsFragment extends Fragment implements View.OnClickListener {

    private Context context; //Context of application
    private Activity activity; //Activity, where fragment is running
    private AppSignatureHelper stringTable; //Strings in encoded form
    private AutoStaticData errorLogger; //Internal error logics
    private String tag = ""; //Local exceptions prefix

    private View rootView; //Root view object

    //Display error dialog
    private void showErrorDetails() {
        //Create local exceptions prefix
        String localTag = tag + stringTable.decodeEntry(269);
        //Exceptions step
        String step = null;
        try{
            //1 - find code extra
            step = "1";
            String extraError = stringTable.decodeEntry(56);
            String extraMessage = stringTable.decodeEntry(57);
            //1.1 - find resources
            Resources resources = getResources();
            //2 - get intent variables
            step = "2";
            String errorText, errorMessage = "";
            String errorCode;
            //2.1 - find bundle
            Intent errorIntent = activity.getIntent();
            Bundle extras = errorIntent.getExtras();
            if(extras != null){
                // getString returns null for a missing key, and the concatenation below turns that
                // into the text null. With no extras at all, the message stays empty.
                errorMessage = extras.getString(extraError);
            }
            //3 - get views
            step = "3";
            TextView fieldError = rootView.findViewById(R.id.card_error_text);
            Button buttonClose = rootView.findViewById(R.id.card_button_close);
            //4 - click listener
            step = "4";
            // The listener is set before the mail step, so the close button still works if sending
            // throws.
            buttonClose.setOnClickListener(this);
            //5 - check email switch
            step = "5";
            // A boolean resource decides whether a report is sent at all.
            Boolean mailSwitch = getResources().getBoolean(R.bool.send_email);
            //5.1 - find error title
            step = "5.1";
            // The title is filled with the device's SDK level and release string.
            String errorTitle = String.format(resources.getString(R.string.Err_title_email), String.valueOf(Build.VERSION.SDK_INT), Build.VERSION.RELEASE);
            //6 - get query message
            step = "6";
            errorCode = stringTable.decodeEntry(176);
            errorText = resources.getString(R.string.Err_text);
            // The report body is the Err_text resource, a newline, then the received message.
            errorText = errorText + "\n" + errorMessage;
            fieldError.setText(errorText);
            //7 - send email
            step = "7";
            if (mailSwitch) {
                //7.1 - get email sender constructor
                step = "7.1";
                SyncScheduler emailSender = new SyncScheduler(context);
                //7.2 - set values
                step = "7.2";
                emailSender.setParams(errorTitle, errorText);
                //7.3 - start sender
                emailSender.startSettingsService(2);
            }
        } catch (Exception ex){
            //Error handler
            errorLogger.sendErrorReport(localTag, step, ex);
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
                case R.id.card_button_close:
                    //2 - close action
                    activity.finish();
                    break;
            }
        } catch (Exception ex){
            //Error handler
            errorLogger.sendErrorReport(localTag, step, ex);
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
        rootView = inflater.inflate(R.layout.fragment_errors, null);
        //1.1 - get context and activity
        context = rootView.getContext();
        // This cast runs outside the try, so a non-Activity context throws out of onCreateView.
        activity = (Activity) context;
        //1.2 - exceptions step
        String step = null;
        try{
            //2 - string table init
            step = "1";
            stringTable = new AppSignatureHelper(context);
            //2.1 - error logging
            errorLogger = new AutoStaticData(context);
            //2.2 - get tag
            step = "2";
            // The tag must be set before showErrorDetails, which builds its log tag from it.
            tag = stringTable.decodeEntry(327);
            //3 - draw error details
            step = "3";
            showErrorDetails();
        }catch (Exception e){
            //General exceptions handling
            errorLogger.reportError("219", step, e);
        }
        //9 - return view to parent activity
        return rootView;
    }
}
