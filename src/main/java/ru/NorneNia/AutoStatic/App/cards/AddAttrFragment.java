/*
 * Adds or edits one attribute row in StaticAutoAttr for the car currently chosen in settings.
 * onCreateView builds the helpers and calls setupViews, which reads the launching intent's extras
 * to choose the mode and, in mode 2, loads the existing row into the fields. Tapping the name
 * field opens ActivityDialogs, and onActivityResult writes the chosen name into the field's text
 * and its nom into the field's tag. The save button reads the text, the tag and the seek bar, then
 * inserts a new row or updates the row whose nom is attr_nom, returns RESULT_OK with a message and
 * finishes the activity. Each step sets pointName first, so helper.reportError records where an
 * exception was thrown.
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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class AddAttrFragment extends Fragment implements View.OnClickListener {
    private AutoStaticData helper;
    private Context context;
    private Activity activity;
    private AppSignatureHelper strings;
    private Resources resources;
    private EditText nameEdit, valueEdit;
    private TextView priorityValues;
    private TextInputLayout inputName;
    private View rootView;
    private SeekBar seekBar;
    /**
     * -100 marks a new record: onClick inserts while it holds -100 and otherwise updates the row
     * whose nom is attr_nom. setupViews sets it from the intent extras.
     */
    private int attr_mode = -100;
    /**
     * nom of the StaticAutoAttr row being edited. When it is 0, setupViews forces attr_mode back
     * to -100, so a mode without a row to edit always becomes an insert.
     */
    private int attr_nom = 0;
    /**
     * Label prefix, built once in setupViews as the priority title followed by ": ". Both the
     * initial label and the seek bar listener append the current number to it.
     */
    String priorityText;
    /**
     * Put in front of every operName passed to reportError. It is filled in onCreateView and stays
     * empty if an earlier step there throws.
     */
    private String keySuffix = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_attr_auto, null);
        context = rootView.getContext();
        // The activity is used later to read the launching intent and to set the result and
        // finish.
        activity = (Activity) context;
        String operName = "210";
        String pointName = null;
        try {
            pointName = "1";
            strings = new AppSignatureHelper(context);
            helper = new AutoStaticData(context);
            resources = getResources();
            pointName = "2";
            // keySuffix has to be set before setupViews runs, because setupViews builds its
            // operName from it.
            keySuffix = strings.decodeEntry(304);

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
            // nom of the current car from settings. Mode 2 uses it to limit the query to that
            // car's attributes.
            int auto = helper.getSettingValue("\u041c\u0430\u0448\u0438\u043d\u0430");

            pointName = "1.1";
            String keyEx_nom = strings.decodeEntry(52);
            String keyEx_mode = strings.decodeEntry(68);

            pointName = "1.2";
            priorityText = getResources().getString(R.string.StrRazdelPrior_title) + ": ";

            pointName = "2";
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                // Without extras the fragment stays in new-record mode. An extra nom of 0 also
                // forces -100, whatever mode was passed.
                attr_mode = AppUtils.defaultIfZero(extras.getInt(keyEx_mode), -100);
                attr_nom = extras.getInt(keyEx_nom);
                if (attr_nom == 0)
                    attr_mode = -100;
            }

            pointName = "3";
            priorityValues = (TextView) rootView.findViewById(R.id.attr_priop_values);
            nameEdit = (EditText) rootView.findViewById(R.id.attr_edit_name);

            inputName = (TextInputLayout) rootView.findViewById(R.id.attr_input_name);

            valueEdit = (EditText) rootView.findViewById(R.id.attr_edit_value);
            seekBar = (SeekBar) rootView.findViewById(R.id.attr_seek_bar);

            Button okButton = (Button) rootView.findViewById(R.id.value_save);

            pointName = "5";
            SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();

            pointName = "6";
            // Default priority for a new attribute. In mode 2 the stored priority replaces it when
            // the row is found.
            int prioritet = 1;
            // Mode 2 prefills the form from the stored row. The join with StaticValues supplies
            // the value's section name and the value's nom.
            if (attr_mode == 2){
                // auto and attr_nom are ints concatenated into the where clause. Only the first
                // row is read, so the ordering matters only if more than one row matches.
                String query = "select v.value_razdel, aa.value_text, v.nom, aa.prioritet from StaticAutoAttr aa, StaticValues v " +
                        "where aa.auto_nom = " + auto + " and aa.value_nom = v.nom and aa.nom = " + attr_nom + " " +
                        "order by aa.prioritet desc, v.value_razdel";

                pointName = "6.1";
                Cursor cursor = database.rawQuery(query,null);
                if (cursor.moveToFirst()) {
                    pointName = "6.2";
                    prioritet = cursor.getInt(3);
                    String name = cursor.getString(0);
                    String txt = cursor.getString(1);
                    int value_nom = cursor.getInt(2);

                    pointName = "6.3";
                    nameEdit.setText(name);
                    valueEdit.setText(txt);
                    // The tag carries the value nom that onClick saves as value_nom. Disabling the
                    // field keeps its click from reopening the picker, so an edited attribute
                    // stays tied to the same value.
                    nameEdit.setTag(value_nom);
                    nameEdit.setEnabled(false);
                }
                cursor.close();
            }

            pointName = "8";
            // Example: a stored priority of 3 sets the bar to 3 and the label to the title, ": "
            // and 3. In new mode, or when no row matches, both show 1.
            seekBar.setProgress(prioritet);

            String priorityLine = priorityText + prioritet;
            priorityValues.setText(priorityLine);

            pointName = "10";
            // Only progress changes are handled: the label follows the bar as it moves. The value
            // that is saved is read from the bar in onClick.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    String text = priorityText + progress;
                    priorityValues.setText(text);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            pointName = "11";
            // The button and the name field share this fragment's onClick, which branches on the
            // view id.
            okButton.setOnClickListener(this);
            nameEdit.setOnClickListener(this);

        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }

    @Override
    public void onClick(View v) {
        // The car and the database are read up front for both branches. attr_cursor is shared so
        // that the close after the switch covers whichever branch opened a cursor.
        String operName = keySuffix + strings.decodeEntry(15);
        String pointName = "";
        Cursor attr_cursor = null;
        try {
            pointName = "1";
            int atf_auto = helper.getSettingValue("\u041c\u0430\u0448\u0438\u043d\u0430");
            pointName = "1.1";
            SQLiteDatabase database = AutoStaticApp.getInstance().getDatabase();
            pointName = "1.2";
            String key_nambe = strings.decodeEntry(8);

            String key_id = strings.decodeEntry(9);
            String key_type = strings.decodeEntry(270);
            String keyEx_mode = strings.decodeEntry(285);

            pointName = "2";
            int clickId = v.getId();
            switch (clickId){
                case R.id.value_save:
                    pointName = "2.1";
                    String ifv_name = nameEdit.getText().toString();
                    String ifv_txt = valueEdit.getText().toString();
                    int ifv_prioritet = seekBar.getProgress();

                    pointName = "2.2";
                    String extraKey = strings.decodeEntry(283);

                    // A name is required. The name is filled only through the picker, so an empty
                    // name means no value was chosen, and the field shows an error instead of
                    // saving.
                    if (AppUtils.isNotNullOrEmpty(ifv_name)){
                        pointName = "2.3";
                        // The tag is set by mode-2 loading or by onActivityResult. Its string form
                        // is parsed back into the value nom.
                        int nom_value = Integer.valueOf(nameEdit.getTag().toString());
                        if (attr_mode == -100) {
                            // the same attribute may be added to a car only once
                            attr_cursor = database.query("StaticAutoAttr"
                                    , new String[]{"count(1)"}
                                    , "value_nom = ? and auto_nom = ?"
                                    , new String[]{String.valueOf(nom_value), String.valueOf(atf_auto)}
                                    , null, null, null);
                            pointName = "2.4";
                            // count(1) always returns one row. A count above 0 shows the duplicate
                            // error on the name field, and break leaves the switch without saving,
                            // so the activity stays open.
                            if (attr_cursor.moveToFirst()){
                               if(attr_cursor.getInt(0) > 0){
                                   inputName.setError(resources.getString(R.string.list_attr_double));
                                   break;
                               }
                            }
                        }

                        // Only the value text is trimmed. An empty text is still saved as it is.
                        if (AppUtils.isNotNullOrEmpty(ifv_txt))
                            ifv_txt = ifv_txt.trim();

                        pointName = "2.5";
                        ContentValues atrValues = new ContentValues();
                        atrValues.put("auto_nom", atf_auto);
                        atrValues.put("value_text", ifv_txt);
                        // The priority is the seek bar position at the moment of saving.
                        atrValues.put("prioritet", ifv_prioritet);
                        atrValues.put("value_nom", nom_value);

                        pointName = "2.6";
                        String Extra_text;
                        if (attr_mode == -100) {
                            pointName = "2.7";
                            // For a new row, nom comes from helper.getNextNom and is not
                            // generated by the database.
                            atrValues.put("nom", helper.getNextNom("StaticAutoAttr"));

                            pointName = "2.8";
                            database.insert("StaticAutoAttr", null, atrValues);
                            Extra_text = resources.getString(R.string.list_attr_add_ok);
                        } else {
                            pointName = "2.9";
                            int where_nom = attr_nom;

                            // An edit rewrites auto_nom, value_text, prioritet and value_nom of
                            // the row whose nom is attr_nom. nom is not among the values, so the
                            // row keeps it.
                            database.update("StaticAutoAttr", atrValues, "nom = ?", new String[]{String.valueOf(where_nom)});
                            Extra_text = resources.getString(R.string.list_attr_edit_ok);
                        }

                        pointName = "2.10";
                        Intent extras = new Intent();

                        pointName = "2.11";
                        // The add or edit message goes back under extraKey for the calling screen.
                        extras.putExtra(extraKey, Extra_text);

                        pointName = "2.12";
                        activity.setResult(Activity.RESULT_OK, extras);
                        activity.finish();
                    }
                    else{
                        inputName.setError(resources.getString(R.string.list_value_null));
                    }
                    break;
                case R.id.attr_edit_name:
                    pointName = "3.1";
                    // find the car attributes section, creating it when missing
                    attr_cursor = database.query("StaticRazdels"
                            , new String[]{"nom"}
                            , "name_razdel = ? "
                            , new String[]{"\u0410\u0442\u0440\u0438\u0431\u0443\u0442\u044b \u0430\u0432\u0442\u043e"}, null, null, null);
                    int nom = 0;
                    pointName = "4.2";
                    if (!attr_cursor.moveToFirst()) {
                        nom = helper.getOrInsertRazdel("\u0410\u0442\u0440\u0438\u0431\u0443\u0442\u044b \u0430\u0432\u0442\u043e", "");
                    } else {
                        pointName = "4.3";
                        nom = attr_cursor.getInt(0);
                    }

                    pointName = "4.4";
                    // nom stays 0 if the section was neither found nor created, and then no picker
                    // is opened.
                    if (nom != 0) {
                        pointName = "4.5";
                        Intent intent = new Intent(context, ActivityDialogs.class);
                        // The dialog receives its type, the id 20012, the section nom and mode 1
                        // under the keys decoded above. 20012 is also the request code that
                        // onActivityResult matches.
                        intent.putExtra(key_type, 208);
                        intent.putExtra(key_id, 20012);
                        intent.putExtra(key_nambe, nom);
                        intent.putExtra(keyEx_mode, 1);

                        pointName = "4.6";
                        startActivityForResult(intent, 20012);
                    }
                    break;
            }
        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
            return;
        }
        // This runs after either branch, including the duplicate case that left the switch early
        // through break, so the count or section cursor is closed.
        try{
            if (attr_cursor != null)
                attr_cursor.close();
        }catch (Exception e){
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
            // Without data nothing changes, even when the picker was cancelled.
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    name = extras.getString(keyEx_name);
                    nom = extras.getInt(keyEx_nambe);
                }

                pointName = "4";
                // Only the picker launched from the name field is handled here.
                if (requestCode == 20012) {

                    pointName = "4.1";
                    if (resultCode == Activity.RESULT_OK) {
                        // On RESULT_OK the chosen name goes into the field, and its nom goes into
                        // the tag that the save branch parses.
                        nameEdit.setText(name);
                        nameEdit.setTag(nom);
                    }

                    pointName = "4.2";
                    if (resultCode == Activity.RESULT_CANCELED) {
                        // Cancelling clears both the text and the tag, so a later save fails the
                        // empty-name check.
                        nameEdit.setText("");
                        nameEdit.setTag(0);
                    }
                }
            }
        } catch (Exception e) {
            helper.reportError(operName, pointName, e);
        }
    }
}
