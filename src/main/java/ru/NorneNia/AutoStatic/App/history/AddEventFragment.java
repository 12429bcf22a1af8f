/*
 * Lets the user add a planned event or edit an existing row of the StaticPlan table, with a name,
 * a date and time, a mileage, a comment, a notification flag and a color. onCreateView builds the
 * helpers and calls initViews, which reads the host activity's extras to choose add or edit mode.
 * In edit mode it fills the form from StaticPlan, and in both modes it loads the highest non-zero
 * mileage in StaticOpers for the car held in autoNom. Taps on the date field and the color card
 * open ActivityDialogs for a result, which onActivityResult applies. The save menu item runs save,
 * which validates, writes the row, calls rescheduleAll and finishes the activity with a message.
 * Each method catches its own exceptions and reports them with a step marker.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Acts as its own click listener: initViews registers it on the date field, the last-mileage
 * button and the color card, and onClick dispatches by view id.
 */
public class AddEventFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    private Context context;
    private Resources resources;
    /**
     * Besides logging errors, this object supplies settings, the help flag, snackbars and
     * rescheduling, so every method depends on it being built in onCreateView.
     */
    private AutoStaticData errorLogger;
    /**
     * Supplies, through decodeEntry, the method identifiers used in error reports and the extra
     * keys shared with ActivityDialogs and the calling screen.
     */
    private AppSignatureHelper strings;
    private SQLiteDatabase database;
    /**
     * Stays empty until onCreateView sets it; each method puts it in front of its own identifier
     * when reporting.
     */
    private String logPrefix = "";

    // Returns true when the form has errors
    private Boolean validate(){
        // Starts false and becomes true on any failed check. Each passing check clears its field
        // error, so messages from an earlier failed save disappear.
        Boolean result = false;
        String fullMethodIdentifier = logPrefix + strings.decodeEntry(54);
        String codePart = null;
        try {
            codePart = "1";
            {
                String name = nameEdit.getText().toString();
                String date = dateEdit.getText().toString();
                String kmString = kmEdit.getText().toString();
                codePart = "2";
                if (!AppUtils.isNotNullOrEmpty(name)){
                    nameInput.setError(resources.getString(R.string.add_categ_name_null));
                    result = true;
                }else {
                    nameInput.setError(null);
                }
                codePart = "3";
                // Date and mileage are alternatives: the form fails only when both are empty, so a
                // mileage of 1500 with no date passes this check.
                if (!AppUtils.isNotNullOrEmpty(date) && !AppUtils.isNotNullOrEmpty(kmString)){
                    dateInput.setError(resources.getString(R.string.add_event_date_null));
                    kmInput.setError(resources.getString(R.string.add_event_km_null));
                    result = true;
                }else {
                    dateInput.setError(null);
                    kmInput.setError(null);
                    codePart = "4";
                    // A mileage below lastKm is rejected. With lastKm 12000, entering 11000 sets
                    // the error, while 12000 passes.
                    if (AppUtils.isNotNullOrEmpty(kmString) && Integer.valueOf(kmString) < lastKm){
                        kmInput.setError(resources.getString(R.string.add_event_km_small));
                        result = true;
                    }else {
                        kmInput.setError(null);
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged and the result reached so far is returned.
            errorLogger.reportError(fullMethodIdentifier, codePart, e);
        }
        return result;
    }

    private void initViews(){
        String intentDialogType = "", dialogType = "", dialogIdExtra = "", operIdExtra = "";
        String codePart = "";
        String fullMethodIdentifier = logPrefix + strings.decodeEntry(269);
        try {
            codePart = "1";
            {
                codePart = "2";
                dialogType = strings.decodeEntry(52);
                intentDialogType = strings.decodeEntry(270);
                dialogIdExtra = strings.decodeEntry(68);
                operIdExtra = strings.decodeEntry(52);
                codePart = "3";
                // When the help check for entry 47 is true, a dialog activity is started; this
                // method does not wait for it and goes on building the form.
                if (errorLogger.isHelpShown(47)){
                    codePart = "3.1";
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(intentDialogType, 202);
                    intent.putExtra(dialogType, 47);
                    codePart = "3.2";
                    startActivity(intent);
                }
                codePart = "4";
                // Mode and event id come from the host activity's intent. Without extras, mode
                // keeps its initial -100 and the form adds a new event.
                Bundle bundle = activity.getIntent().getExtras();
                if (bundle != null){
                    mode = AppUtils.defaultIfZero(bundle.getInt(dialogIdExtra),-100);
                    eventId = bundle.getInt(operIdExtra);
                    // A zero event id forces add mode, so an edit request without an id inserts a
                    // new row rather than updating one.
                    if (eventId == 0){
                        mode = -100;
                    }
                }
                codePart = "5";
                // Views are looked up in rootView, so onCreateView must inflate the layout before
                // this method runs.
                nameInput = rootView.findViewById(R.id.event_input_name);
                nameEdit = rootView.findViewById(R.id.event_edit_name);
                dateInput = rootView.findViewById(R.id.event_input_date);
                dateEdit = rootView.findViewById(R.id.event_edit_date);
                kmInput = rootView.findViewById(R.id.event_input_km);
                kmEdit = rootView.findViewById(R.id.event_edit_km);
                commentEdit = rootView.findViewById(R.id.event_edit_comment);
                Button lastKmBut = rootView.findViewById(R.id.card_button_last);
                notifCheck = rootView.findViewById(R.id.card_event_notif_enabled);
                CardView colorCard = rootView.findViewById(R.id.card_color);
                codePart = "6";
                AutoStaticApp app = AutoStaticApp.getInstance();
                // The shared application database handle is kept in a field because save writes
                // through it later.
                database = app.getDatabase();
                codePart = "7";
                autoNom = errorLogger.getSettingValue("\u041c\u0430\u0448\u0438\u043d\u0430");
                codePart = "8";
                // Only mode 2 preloads the form. Any other mode except -100 leaves the form empty,
                // yet save still updates row eventId.
                if (mode == 2){
                    codePart = "9";
                    Cursor operInfo =  database.query("StaticPlan",
                            new String[] {"dat", "tim", "oper", "comment", "color_oper",
                                    "ment", "kilometrazh", "auto_nom"},
                            "_id = ?", new String[]{String.valueOf(eventId)}, null, null, null);
                    codePart = "10";
                    if (operInfo.moveToFirst()){
                        codePart = "10.1";
                        // The stored date is reformatted and joined to the time with a single
                        // space, the same "date time" shape that save splits apart.
                        String date = AppUtils.formatDateDotted(operInfo.getString(0)) + " " + operInfo.getString(1);
                        codePart = "10.2";
                        dateEdit.setText(date);
                        codePart = "10.3";
                        nameEdit.setText(operInfo.getString(2));
                        codePart = "10.4";
                        commentEdit.setText(operInfo.getString(3));
                        // Kept for updateColor and save, and sent back to the color dialog on a
                        // card click.
                        colorVal = AppUtils.defaultIfEmpty(operInfo.getString(4), "");
                        codePart = "10.5";
                        notifCheck.setChecked(AppUtils.isFlagOne(operInfo.getInt(5)));
                        codePart = "10.6";
                        int km = operInfo.getInt(6);
                        // Zero mileage leaves the field empty, matching save, which stores zero as
                        // an empty value.
                        if (km > 0){
                            kmEdit.setText(String.valueOf(km));
                        }
                    }
                    operInfo.close();
                }
                codePart = "11";
                // An aggregate max without grouping gives one row even when no rows match, so
                // moveToFirst succeeds here whenever the query runs.
                Cursor operInfo = database.query("StaticOpers", new String[]{"max(kilometrazh)"},
                        "auto_nom = ? and kilometrazh != ?", new String[]{String.valueOf(autoNom), String.valueOf(0)},
                        null, null, null);
                codePart = "11.1";
                if (operInfo.moveToFirst()){
                    codePart = "11.2";
                    lastKm = operInfo.getInt(0);
                }
                codePart = "12";
                // Paints the color card from colorVal, either the loaded value or the empty
                // default.
                updateColor();
                operInfo.close();
                codePart = "13";
                // Listeners are registered last, after every view has been found.
                dateEdit.setOnClickListener(this);
                lastKmBut.setOnClickListener(this);
                colorCard.setOnClickListener(this);
            }
        } catch (Exception e) {
            errorLogger.reportError(fullMethodIdentifier, codePart, e);
        }
    }

    private void save(){
        String intentSnackbar = "";
        String fullMethodIdentifier = logPrefix + strings.decodeEntry(287);
        String codePart = null;
        try {
            codePart = "1";
            {
                codePart = "1.1";
                // Key under which the result message is returned to the caller. onActivityResult
                // reads dialog results under the same decoded entry.
                intentSnackbar = strings.decodeEntry(283);
                codePart = "1.2";
                String name = nameEdit.getText().toString();
                String dateAndTime = dateEdit.getText().toString().trim();
                String kmString = kmEdit.getText().toString();
                String comment = commentEdit.getText().toString();
                codePart = "1.3";
                String date = "", time = "";
                codePart = "1.4";
                // Field holds "date time"; the date part is 10 characters long
                if (AppUtils.isNotNullOrEmpty(dateAndTime)){
                    // With an empty field, date and time both stay "" and are stored that way.
                    date = dateAndTime.substring(0, 10);
                    time = dateAndTime.substring(11);
                }
                codePart = "2";
                // validate returns true on errors, so this branch runs only for a valid form.
                if (!validate()){
                    codePart = "3";
                    // A zero or missing mileage is stored as an empty value
                    if (!AppUtils.isNotNullOrEmpty(kmString) || Integer.valueOf(kmString) == 0){
                        kmString = "";
                    }
                    codePart = "4";
                    codePart = "5";
                    // One set of values serves both insert and update. is_show is written as 0 on
                    // every save, including edits.
                    ContentValues values = new ContentValues();
                    values.put("oper", name.trim());
                    values.put("dat", AppUtils.toSqlDate(date));
                    values.put("tim", time);
                    values.put("comment", comment);
                    values.put("ment", AppUtils.toInt(notifCheck.isChecked()));
                    values.put("is_show", 0);
                    values.put("kilometrazh", kmString);
                    values.put("color_oper", colorVal);
                    values.put("auto_nom", autoNom);
                    codePart = "7";
                    String afterAdd;
                    // mode -100 inserts a new row; any other mode updates the row whose _id is
                    // eventId.
                    if (mode == -100){
                        database.insert("StaticPlan", null, values);
                        afterAdd = resources.getString(R.string.add_event_add_ok);
                    }else {
                        codePart = "7.2";
                        database.update("StaticPlan", values, "_id = ?",
                                new String[]{String.valueOf(eventId)});
                        afterAdd = resources.getString(R.string.add_event_edit_ok);
                    }
                    codePart = "9";
                    // Called after every successful insert or update and before the screen closes.
                    errorLogger.rescheduleAll();
                    codePart = "10";
                    Intent intent = new Intent();
                    codePart = "10.1";
                    // The caller receives the add or edit message in the result intent; RESULT_OK
                    // followed by finish closes this screen.
                    intent.putExtra(intentSnackbar, afterAdd);
                    codePart = "10.2";
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }else {
                    codePart = "2.1";
                    // Field errors were already set by validate; this snackbar adds a general
                    // message and leaves the form open.
                    errorLogger.showSnackbar(rootView, resources.getString(R.string.PoleNull), 0);
                }
            }
        } catch (Exception e) {
            errorLogger.reportError(fullMethodIdentifier, codePart, e);
        }
    }

    private void updateColor(){
        String fullMethodIdentifier = logPrefix + strings.decodeEntry(308);
        String codePart = null;
        try {
            codePart = "1";
            {
                int color;
                // The card is looked up again in rootView each time rather than kept in a field.
                CardView card = rootView.findViewById(R.id.card_color);
                codePart = "2";
                // Stored value may be "name;color"; the color follows the ';'
                if (AppUtils.isNotNullOrEmpty(colorVal)){
                    codePart = "3";
                    if (colorVal.contains(";")){
                        codePart = "4";
                        // Only the text after the first ';' is parsed. For "x;-65536" the
                        // substring is "-65536", which becomes the int color passed to the card.
                        color = Integer.parseInt(colorVal.substring(colorVal.indexOf(";") + 1));
                    }else {
                        codePart = "5";
                        color = Integer.parseInt(colorVal);
                    }
                }else {
                    codePart = "6";
                    TypedValue typedValue = new TypedValue();
                    // An empty colorVal falls back to the theme's color300 attribute, so a new
                    // event shows the theme color.
                    context.getTheme().resolveAttribute(R.attr.color300, typedValue, true);
                    color = typedValue.data;
                }
                codePart = "7";
                card.setCardBackgroundColor(color);
            }
        } catch (Exception e) {
            errorLogger.reportError(fullMethodIdentifier, codePart, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context comes from the inflated view and is cast to Activity, which is later used
        // for intent extras, the result and finish.
        rootView = inflater.inflate(R.layout.fragment_add_event, null);
        context = rootView.getContext();
        activity = (Activity)context;
        String error = null;
        try {
            error = "1";
            {
                // Helpers are created before logPrefix and initViews, since both call into them.
                strings = new AppSignatureHelper(context);
                errorLogger = new AutoStaticData(context);
                resources = getResources();
                error = "2";
                logPrefix = strings.decodeEntry(333);
                error = "3";
                initViews();
            }
        } catch (Exception e) {
            // A fixed identifier is used here because logPrefix may not be set when the failure
            // happens.
            errorLogger.reportError("223", error, e);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu callbacks below are not invoked, and the save item
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String fullMethodIdentifier = logPrefix + strings.decodeEntry(217);
        String codePart = null;
        try {
            codePart = "1";
            {
                inflater.inflate(R.menu.menu_fragment_oper, menu);
            }
        } catch (Exception e) {
            errorLogger.reportError(fullMethodIdentifier, codePart, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String fullMethodIdentifier = logPrefix + strings.decodeEntry(7);
        String codePart = null;
        try {
            codePart = "1";
            {
                int itemId = item.getItemId();
                codePart = "2";
                // Only the save item is handled here; the superclass result is returned for every
                // item.
                if (itemId == R.id.menu_oper_save){
                    codePart = "3";
                    save();
                }
            }
        } catch (Exception e) {
            errorLogger.reportError(fullMethodIdentifier, codePart, e);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String intentResult = "";
        String codePart = "";
        String fullMethodIdentifier = logPrefix + strings.decodeEntry(22);
        try {
            codePart = "1";
            {
                super.onActivityResult(requestCode, resultCode, data);
                codePart = "2";
                // Both dialogs return their value under this key; when the extras are missing,
                // dateResult stays "".
                intentResult = strings.decodeEntry(283);
                codePart = "3";
                if (data != null){
                    Bundle bundle = data.getExtras();
                    String dateResult = "";
                    if (bundle != null){
                        dateResult = bundle.getString(intentResult);
                    }
                    codePart = "4";
                    // Date dialog result. An empty result (the dialog's clear button) clears the field.
                    if (requestCode == 20029){
                        codePart = "4.1";
                        if (resultCode == Activity.RESULT_OK){
                            {
                                codePart = "4.2";
                                dateEdit.setText(dateResult);
                            }
                        }
                    }
                    codePart = "5";
                    // Request code 20016 matches the color dialog started in onClick.
                    if (requestCode == 20016){
                        codePart = "5.1";
                        if (resultCode == Activity.RESULT_OK){
                            codePart = "5.2";
                            // An empty result resets colorVal to "", so updateColor falls back to
                            // the theme color.
                            colorVal = "";
                            if (AppUtils.isNotNullOrEmpty(dateResult)){
                                codePart = "5.3";
                                colorVal = dateResult;
                            }
                            codePart = "5.7";
                            updateColor();
                        }
                    }
                }
            }
        } catch (Exception e) {
            errorLogger.reportError(fullMethodIdentifier, codePart, e);
        }
    }

    @Override
    public void onClick(View v) {
        String extraDateAndTime = "", intentDialogType = "", extraResult = "";
        String codePart = "";
        String fullMethodIdentifier = logPrefix + strings.decodeEntry(15);
        try {
            codePart = "1";
            {
                extraDateAndTime = strings.decodeEntry(9);
                extraResult = strings.decodeEntry(80);
                intentDialogType = strings.decodeEntry(270);
                codePart = "2";
                switch (v.getId()){
                    case R.id.event_edit_date:
                        codePart = "4";
                        // The current field text is passed so the dialog can start from the date
                        // already entered.
                        String dateString = dateEdit.getText().toString().trim();
                        codePart = "4.1";
                        String intentDate = strings.decodeEntry(27);
                        String extraFromAddOper = strings.decodeEntry(99);
                        codePart = "4.2";
                        Intent intent = new Intent(context, ActivityDialogs.class);
                        intent.putExtra(intentDialogType, 228);
                        intent.putExtra(intentDate, dateString);
                        intent.putExtra(extraDateAndTime, 1);
                        intent.putExtra(extraFromAddOper, 1);
                        codePart = "4.3";
                        // The result comes back to onActivityResult with request code 20029.
                        startActivityForResult(intent, 20029);
                        break;
                    case R.id.card_color:
                        codePart = "2.1";
                        String oldColor = "";
                        // Only the part before ';' is sent as the current color, so "x;-65536"
                        // sends "x", and a value without ';' is sent whole.
                        if (AppUtils.isNotNullOrEmpty(colorVal)){
                            if (colorVal.contains(";")){
                                oldColor = colorVal.substring(0, colorVal.indexOf(";"));
                            }else {
                                oldColor = colorVal;
                            }
                        }
                        codePart = "2.2";
                        intent = new Intent(context, ActivityDialogs.class);
                        intent.putExtra(intentDialogType, 224);
                        intent.putExtra(extraResult, oldColor);
                        codePart = "2.3";
                        // The result comes back to onActivityResult with request code 20016.
                        startActivityForResult(intent, 20016);
                        break;
                    case R.id.card_button_last:
                        codePart = "3";
                        // Copies lastKm into the mileage field. validate accepts this value, since
                        // it is not below lastKm.
                        kmEdit.setText(String.valueOf(lastKm));
                        break;
                }
            }
        } catch (Exception e) {
            errorLogger.reportError(fullMethodIdentifier, codePart, e);
        }
    }

    /**
     * Set in onCreateView and read by initViews, updateColor and the invalid-form snackbar in
     * save.
     */
    private View rootView;
    // -100 adds a new event, 2 loads an existing one for editing
    private int mode = -100, eventId, autoNom;
    private EditText nameEdit, dateEdit, kmEdit, commentEdit;
    private TextInputLayout nameInput, dateInput, kmInput;
    private CheckBox notifCheck;
    /**
     * Empty means the theme color. Otherwise updateColor parses either a number or the number
     * after ';'.
     */
    private String colorVal = "";
    /**
     * Remains 0 until initViews reads StaticOpers. While it is 0, any non-negative mileage passes
     * the minimum check.
     */
    private int lastKm = 0;
}
