/*
 * Runs the screen that creates or edits one category record and its per-car and per-parameter
 * settings. onCreateView builds the helpers and calls initViews. initViews reads mode, number,
 * name flag and operation type from the hosting activity's intent extras, hides the cards that
 * type does not use, and fills the form through loadReplacements, loadParams (which adds rows with
 * addParamRow) and applyCardColor. onClick opens a folder picker and a color picker with request
 * codes 20015 and 20016, and onActivityResult writes their answers into folderEdit and colorValue.
 * The save menu item calls save, which runs validate and then rewrites StaticNames and
 * StaticOperSet in one transaction, using the fields initViews set up. Every method except
 * onCreate records a step marker in NM_BLOCK and passes any exception to settings.reportError
 * instead of throwing.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class AddCategoryFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Root of the inflated fragment layout, set in onCreateView before initViews runs; every
     * findViewById in the class, including the row blocks that save walks, searches this view.
     */
    private View view;
    /**
     * Inflater kept from onCreateView so that addParamRow and loadReplacements can inflate row
     * layouts after view creation.
     */
    private LayoutInflater inflater;
    /**
     * Database taken from the application instance in initViews; it serves every query and the
     * write transaction in save.
     */
    private SQLiteDatabase db;
    /**
     * Data helper created in onCreateView; besides settings and help flags it is the error
     * reporter used by every catch block.
     */
    private AutoStaticData settings;
    /**
     * Helper whose decodeEntry results supply the intent extra keys and error tag suffixes used
     * throughout the class.
     */
    private AppSignatureHelper strings;
    private Resources res;
    /**
     * Checks whether another parameter row or a color may be added; built in initViews from CTX
     * and settings.
     */
    private AdditionLimits limits;
    private Activity activity;
    /**
     * Context of the inflated view, which onCreateView casts to Activity to fill the activity
     * field.
     */
    private Context CTX;
    private TextInputLayout nameInput;
    private EditText nameEdit;
    private EditText folderEdit;
    private SeekBar priorityBar;
    private TextView priorityText;
    private CheckBox bnearEnabled;
    /**
     * Label prefix ending in ": "; the current priority number is appended to it each time the
     * seek bar moves.
     */
    private String priorityValues;
    /**
     * Color text read from StaticNames.color_oper or returned by the color picker. When it
     * contains ';', the part after the separator is the card color and the part before it is sent
     * back to the picker.
     */
    private String colorValue;
    /**
     * Last view passed to onClick; deleteParamRow climbs up from it to find the parameter row to
     * remove.
     */
    private View clicked=null;
    // prefix of the error tags reported by this fragment
    private String TAG_F = "";
    /**
     * -100 makes save insert a new StaticNames row; 2 loads row operNom into the form and makes
     * save delete and rewrite that row's settings.
     */
    private int mode = -100;
    /**
     * Non-zero keeps the name field editable; initViews resets it to 1 when no existing row is
     * given.
     */
    private int nameEnabled = 1;
    /**
     * Number of the StaticNames row being edited; it is also the oper_nom that the settings
     * queries filter on.
     */
    private int operNom;
    /**
     * Stored as type_oper. 1 shows the full form with folder, color, type and replacement cards; 2
     * hides those cards and raises the parameter row limit from 8 to 13.
     */
    private int operType;
    /**
     * Read from settings only when operType is not 2; 0 hides the folder input.
     */
    private int folderEnabled;
    /**
     * Read from settings only when operType is not 2; 0 hides the engine-hour replacement card.
     */
    private int motoEnabled;
    private Spinner spinner;

    /**
     * Prepares the whole form. It reads the launch extras first, because they decide which cards
     * are hidden and whether stored values are loaded. It then loads replacement rows, parameter
     * rows and the color, sets the priority bar and finally attaches click listeners. It depends
     * on onCreateView having set view, CTX, activity, strings, settings and res.
     */
    private void initViews() {
        final String NM_F = TAG_F + strings.decodeEntry(269);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1.1";
            priorityValues = getResources().getString(R.string.StrRazdelPrior_title) + ": ";
            NM_BLOCK = "2";
            final String GP_ID = strings.decodeEntry(52);
            final String NAME_PUT = strings.decodeEntry(270);
            final String MODE = strings.decodeEntry(68);
            strings.decodeEntry(64);
            final String EXTRA_NOM = strings.decodeEntry(52);
            final String NAME_ENABLED = strings.decodeEntry(77);
            final String TYPE_OPER = strings.decodeEntry(9);
            NM_BLOCK = "2.1";
            limits = new AdditionLimits(CTX, settings);
            NM_BLOCK = "3";
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                // A missing MODE extra reads as 0, and the helper is given -100, the new-category
                // value, as its fallback.
                mode = AppUtils.defaultIfZero(extras.getInt(MODE), -100);
                nameEnabled = extras.getInt(NAME_ENABLED);
                operNom = extras.getInt(EXTRA_NOM);
                // Without a type extra the screen acts as a full category (type 1).
                operType = extras.getInt(TYPE_OPER, 1);
                // A zero row number means there is nothing to edit, so the mode and the name flag
                // the caller passed are overridden and the screen opens as a new, fully editable
                // record.
                if (operNom == 0) {
                    mode = -100;
                    nameEnabled = 1;
                }
            }

            NM_BLOCK = "4";
            // For full categories the help dialog for topic 38 is opened through ActivityDialogs
            // with screen code 202, but only while settings report that help as due.
            if (operType == 1 && settings.isHelpShown(38)) {
                NM_BLOCK = "4.1";
                Intent intent = new Intent(CTX, ActivityDialogs.class);
                intent.putExtra(NAME_PUT, 202);
                intent.putExtra(GP_ID, 38);
                NM_BLOCK = "4.2";
                startActivity(intent);
            }

            NM_BLOCK = "5";
            nameInput = view.findViewById(R.id.categ_input_name);
            nameEdit = view.findViewById(R.id.categ_edit_name);

            TextInputLayout folderInput = view.findViewById(R.id.categ_input_folder);
            folderEdit = view.findViewById(R.id.categ_edit_folder);

            priorityText = view.findViewById(R.id.categ_priop_values);
            priorityBar = view.findViewById(R.id.categ_seek_bar);
            spinner = view.findViewById(R.id.set_list_categ_type);

            bnearEnabled = view.findViewById(R.id.card_categ_nearest_enabled);

            CardView cardColor = view.findViewById(R.id.card_color);
            CardView cardMoto = view.findViewById(R.id.card_replay_moto);
            Button btParam = view.findViewById(R.id.card_button_param);

            NM_BLOCK ="6";
            db = AutoStaticApp.getInstance().getDatabase();
            NM_BLOCK ="7";
            // Type 2 records use a reduced form: folder, type spinner, color and all three
            // replacement cards are hidden, and the name hint switches to the add_zapch_name text.
            if (operType == 2) {
                int id = R.id.categ_input_folder;
                view.findViewById(id).setVisibility(View.GONE);
                id = R.id.categ_type;
                view.findViewById(id).setVisibility(View.GONE);
                id = R.id.set_list_categ_type;
                view.findViewById(id).setVisibility(View.GONE);
                id = R.id.card_color;
                view.findViewById(id).setVisibility(View.GONE);
                id = R.id.card_replay_km;
                view.findViewById(id).setVisibility(View.GONE);
                id = R.id.card_replay_time;
                view.findViewById(id).setVisibility(View.GONE);
                id = R.id.card_replay_moto;
                view.findViewById(id).setVisibility(View.GONE);

                nameInput.setHint(res.getString(R.string.add_zapch_name));
            } else {
                NM_BLOCK = "8";
                folderEnabled = settings.getSettingNumber("enabled_folder");
                motoEnabled = settings.getSettingNumber("enabled_moto");
                NM_BLOCK = "8.1";
                if (folderEnabled == 0) {
                    folderInput.setVisibility(View.GONE);
                }
                NM_BLOCK = "8.2";
                if (motoEnabled == 0) {
                    cardMoto.setVisibility(View.GONE);
                }
                NM_BLOCK = "8.3";
                // With nameEnabled 0 the name can be seen but not changed; save still writes the
                // displayed text.
                nameEdit.setEnabled(nameEnabled != 0);
                NM_BLOCK = "8.4";
                // Per-car replacement rows are built only in this branch, because in type 2 their
                // cards are hidden.
                loadReplacements();
                NM_BLOCK = "9";
                // Spinner entries come from the raschet array. Their position is what save stores
                // as value_number of the type 1 setting row, and what mode 2 restores with
                // setSelection.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(CTX, R.array.raschet, android.R.layout.simple_spinner_item);
                NM_BLOCK = "9.1";
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                NM_BLOCK = "9.2";
                spinner.setAdapter(adapter);
            }

            // Priority shown for a new record; in mode 2 it is replaced by StaticNames.prioritet.
            int progress = 1;
            Cursor c = null;
            NM_BLOCK = "10";
            // Edit mode fills the form from stored data. For type 1 the spinner position comes
            // from setting type 1 and the folder from setting type 3. For every type the priority,
            // name and color come from the StaticNames row with nom equal to operNom.
            if (mode == 2) {
                if (operType == 1) {
                    NM_BLOCK = "10.1";
                    int itemPosition = settings.getOperSetNumber(1, operNom);
                    NM_BLOCK = "10.2";
                    int folderNom = settings.getOperSetNumber(3, operNom);
                    NM_BLOCK = "10.3";
                    String folderName = settings.getOperText(3, operNom);
                    folderEdit.setText(folderName);
                    // The folder number rides in the tag. save reads it back and writes the folder
                    // setting only when it is greater than 0.
                    folderEdit.setTag(folderNom);
                    NM_BLOCK = "10.4";
                    spinner.setSelection(itemPosition);
                }
                NM_BLOCK = "10.5";
                c = db.query(
                        "StaticNames",
                        new String[]{
                                "prioritet",
                                "oper",
                                "color_oper"
                        },
                        "nom = ?",
                        new String[]{
                                String.valueOf(operNom)
                        }, null, null, null);
                // If no StaticNames row matches, progress stays 1 and the name and color stay
                // empty.
                if (c.moveToFirst()) {
                    progress = c.getInt(0);
                    nameEdit.setText(c.getString(1));
                    colorValue = AppUtils.defaultIfEmpty(c.getString(2), "");
                }
                // Rebuilds the parameter rows and the nearest-enabled checkbox from the settings
                // stored for operNom.
                loadParams();
            }

            NM_BLOCK = "9";
            // Colors the card only for type 1 because the card is hidden otherwise; it runs after
            // the query so a stored color wins over the theme default.
            if (operType == 1) {
                applyCardColor();
            }
            NM_BLOCK = "10";
            // The bar is set before the listener is attached, so the label is written directly
            // here as well.
            priorityBar.setProgress(progress);
            priorityText.setText(priorityValues + progress);
            NM_BLOCK = "11";
            priorityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Keeps the label in step with the bar, e.g. moving to 4 shows the prefix
                    // followed by 4.
                    priorityText.setText(priorityValues + progress);

                }
            });
            // The cursor stays open until this point and is closed only when edit mode opened it.
            if (c != null) {
                c.close();
            }
            NM_BLOCK = "13";
            // Every clickable control shares this fragment as listener; onClick tells them apart
            // by view id.
            folderEdit.setOnClickListener(this);
            bnearEnabled.setOnClickListener(this);
            cardColor.setOnClickListener(this);
            btParam.setOnClickListener(this);
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }

    }

    /**
     * Inflates the form without attaching it to container and creates the helpers before
     * initViews, which needs strings, settings and res. TAG_F is set first so the error tags built
     * inside initViews carry its prefix. The view is returned even when setup fails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_categ, null);
        CTX = view.getContext();
        activity = (Activity) CTX;
        this.inflater = inflater;
        final String ERR = "213";
        String NM_BLOCK = null;
        try {
            NM_BLOCK = "1";
            strings = new AppSignatureHelper(CTX);
            settings = new AutoStaticData(CTX);
            res = getResources();
            NM_BLOCK = "2";
            // Every other method builds its error tag by appending a decoded suffix to this
            // prefix.
            TAG_F = strings.decodeEntry(306);
            NM_BLOCK = "3";
            initViews();
        } catch (Exception e) {
            settings.reportError(ERR, NM_BLOCK, e);
        }
        return view;
    }

    /**
     * Appends one parameter row to block_for_categ. index is the parameter type, used as the
     * spinner position; nom is the existing StaticOperSet number, 0 for a new row; name is the
     * parameter text. Type 2 records allow up to 13 rows and others 8, and limits.canAddByCode
     * decides whether the current count leaves room. If it does not, nothing is added.
     */
    private void addParamRow(int index, int nom, String name) {
        final String NM_F = TAG_F + strings.decodeEntry(309);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1";
            LinearLayout blockParam = view.findViewById(R.id.block_for_categ);
            int maxRows = operType == 2 ? 13 : 8;
            NM_BLOCK = "2";
            if (limits.canAddByCode(blockParam.getChildCount(), maxRows)) {
                NM_BLOCK = "3";
                View sub = inflater.inflate(R.layout.item_card_add_categ_param, null);
                NM_BLOCK = "4";
                Button btDelete = sub.findViewById(R.id.card_button_delete);
                Spinner spinnerOper = sub.findViewById(R.id.set_list_param_type);
                EditText paramEdit = sub.findViewById(R.id.categ_param_edit_name);
                NM_BLOCK ="5";
                // A tag unique to this row, built from "DEL" and the current nanosecond clock;
                // deleteParamRow finds the row among its siblings by comparing this tag.
                sub.setTag("DEL" + System.nanoTime());
                NM_BLOCK ="6";
                ArrayAdapter<CharSequence> adapter = ArrayAdapter
                        .createFromResource(CTX, R.array.oper_param,
                                android.R.layout.simple_spinner_item);
                NM_BLOCK ="7";
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                NM_BLOCK ="8";
                spinnerOper.setAdapter(adapter);
                NM_BLOCK ="9";
                spinnerOper.setSelection(index);
                paramEdit.setText(name);
                // The original number, name and type are kept as tags so save can recognise an
                // existing parameter that was renamed and carry the new name into StaticDetails.
                paramEdit.setTag(R.id.tag_param_nom, nom);
                paramEdit.setTag(R.id.tag_param_name, name);
                paramEdit.setTag(R.id.tag_param_type, index);
                NM_BLOCK ="10";
                // Delete buttons of every row share the fragment listener; clicked records which
                // button was pressed.
                btDelete.setOnClickListener(this);
                NM_BLOCK ="11";
                blockParam.addView(sub);
            }
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
    }

    /**
     * Checks the form and returns true when it finds a problem, which is why save stops on a true
     * result. The name must be non-empty and unique among StaticNames rows of the same type_oper.
     * In edit mode the record's own nom is excluded, so editing nom 5 named "Oil" fails only if
     * another row, say nom 7, of the same type is also named "Oil". Every parameter row must also
     * have a non-empty name. On an exception the flag found so far is returned.
     */
    private Boolean validate() {
        boolean error = false;
        final String NM_F = TAG_F + strings.decodeEntry(54);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1";
            // The name is trimmed before the emptiness check, so a name of only spaces is
            // rejected.
            String str = nameEdit.getText().toString().trim();
            NM_BLOCK = "2";
            if (!AppUtils.isNotNullOrEmpty(str)) {
                nameInput.setError(res.getString(R.string.add_categ_name_null));
                error = true;
            } else {
                nameInput.setError(null);
                String name = str.trim();
                Cursor c;
                NM_BLOCK = "3";
                // In edit mode the record's own row is excluded, so saving an unchanged name does
                // not count as a duplicate.
                if (mode == 2) {
                    NM_BLOCK = "3.1";
                    c = db.query(
                            "StaticNames",
                            new String[]{"count(1)"},
                            "oper = ? and type_oper = ? and nom != ?",
                            new String[]{
                                    name,
                                    String.valueOf(operType),
                                    String.valueOf(operNom)}, null,
                            null, null);
                } else {
                    NM_BLOCK = "3.2";
                    c = db.query(
                            "StaticNames",
                            new String[]{"count(1)"},
                            "oper = ? and type_oper = ?",
                            new String[]{
                                    name,
                                    String.valueOf(operType)},
                            null, null, null);
                }
                NM_BLOCK = "3.3";
                if (c.moveToFirst()) {
                    int col = c.getInt(0);
                    // Any count above zero means another row of this type already has the name.
                    if (col > 0) {
                        nameInput.setError(res.getString(R.string.list_value_double));
                        error = true;
                    }
                }
                c.close();
            }
            NM_BLOCK = "4";
            LinearLayout parentParam = view.findViewById(R.id.block_for_categ);
            // All rows are checked even after an error is found, so every empty parameter field
            // shows its own message.
            for (int i = 0; i < parentParam.getChildCount(); i++) {
                NM_BLOCK = "4.1";
                LinearLayout subParam = (LinearLayout) parentParam.getChildAt(i);
                if (subParam != null) {
                    NM_BLOCK = "4.2";
                    // These locals shadow the form's name fields; errors here go to the parameter
                    // row's own input layout.
                    EditText nameEdit = subParam
                            .findViewById(R.id.categ_param_edit_name);
                    TextInputLayout nameInput = subParam
                            .findViewById(R.id.categ_param_input_name);
                    NM_BLOCK = "4.3";
                    str = nameEdit.getText().toString().trim();
                    if (!AppUtils.isNotNullOrEmpty(str)) {
                        nameInput.setError(res.getString(R.string.add_categ_name_null));
                        error = true;
                    } else {
                        nameInput.setError(null);
                    }
                }
            }
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
        return error;
    }

    /**
     * Handles a parameter row's delete button. While help topic 39 is due, this click only saves
     * the galka_39 setting as 1 and opens that help dialog, and the row stays. Otherwise the row
     * holding the clicked button is removed from its parent block.
     */
    private void deleteParamRow() {
        final String NM_F = TAG_F + strings.decodeEntry(85);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1";
            NM_BLOCK = "1.1";
            final String NAME_PUT = strings.decodeEntry(270);
            final String GP_ID = strings.decodeEntry(52);
            NM_BLOCK = "2";
            if (settings.isHelpShown(39)) {
                NM_BLOCK = "3";
                settings.saveSettingNumber("galka_39", 1);
                NM_BLOCK = "4";
                Intent intent = new Intent(CTX, ActivityDialogs.class);
                intent.putExtra(NAME_PUT, 202);
                intent.putExtra(GP_ID, 39);
                NM_BLOCK = "5";
                startActivity(intent);
            } else {
                NM_BLOCK = "6";
                // the delete button sits three levels below the tagged row
                LinearLayout lin = (LinearLayout) clicked.getParent().getParent().getParent();
                // The row is found by comparing tags instead of object identity; the first sibling
                // with an equal non-empty tag is removed and the loop stops.
                if (lin.getTag() != null) {
                    NM_BLOCK = "7";
                    String tag1ps = lin.getTag().toString();
                    LinearLayout pp = (LinearLayout) lin.getParent();
                    NM_BLOCK = "8";
                    for (int i = 0; i < pp.getChildCount(); i++) {
                        NM_BLOCK = "9";
                        if (pp.getChildAt(i).getTag() != null) {
                            String tag2ps = pp.getChildAt(i).getTag().toString();
                            NM_BLOCK = "10";
                            if (AppUtils.isNotNullOrEmpty(tag1ps) && AppUtils.isNotNullOrEmpty(tag2ps) && tag1ps.equals(tag2ps)) {
                                pp.removeView(pp.getChildAt(i));
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
    }

    /**
     * Builds the three replacement blocks with one row per car in each. A row's checkbox shows the
     * car name and carries the car number as its tag, and its field holds the stored value for
     * this operNom. Rows follow car priority, highest first, then name.
     */
    private void loadReplacements() {
        String NM_BLOCK = "";
        final String NM_F = TAG_F + strings.decodeEntry(307);
        try {
            NM_BLOCK = "1";
            String mes = "";
            String ch = "";
            NM_BLOCK = "1.1";
            mes = res.getString(R.string.StrZamenaMes_hint);
            ch = res.getString(R.string.StrZamenaMch_hint);
            NM_BLOCK = "2";
            LinearLayout blockParamKm;
            LinearLayout blockParamTime;
            LinearLayout blockParamMoto;
            blockParamKm = view.findViewById(R.id.block_for_replay_km);
            blockParamTime = view.findViewById(R.id.block_for_replay_time);
            blockParamMoto = view.findViewById(R.id.block_for_replay_moto);
            View subParam;
            EditText valueEdit;
            TextInputLayout valueInput;
            NM_BLOCK = "3";
            // one row per car with its mileage, time and engine-hour replacement settings
            String sql1 = "select a.name, a.nom" +
                    ", z.value_number, z.enabled" +
                    ", m.value_number, m.enabled" +
                    ", mc.value_number, mc.enabled" +
                    " from StaticAuto a" +
                    " left outer join StaticOperSet z" +
                    " on a.nom = z.auto_nom" +
                    " and z.oper_nom = " + operNom + " and z.type_oper = 4" +
                    " left outer join StaticOperSet m" +
                    " on a.nom = m.auto_nom" +
                    " and m.oper_nom = " + operNom + " and m.type_oper = 5" +
                    " left outer join StaticOperSet mc" +
                    " on a.nom = mc.auto_nom" +
                    " and mc.oper_nom = " + operNom + " and mc.type_oper = 6" +
                    " order by a.prioritet desc, a.name";
            NM_BLOCK = "4";
            Cursor c = db.rawQuery(sql1, null);
            if (c.moveToFirst()) {
                CheckBox bEnabledKm;
                EditText valueMesEdit;
                EditText valueChEdit;
                TextInputLayout valueMesInput;
                TextInputLayout valueChInput;
                CheckBox bEnabledMes;
                CheckBox bEnabledCh;
                do {
                    NM_BLOCK = "5";
                    String name = AppUtils.defaultIfEmpty(c.getString(0), "");
                    int nom = c.getInt(1);
                    // NULL value columns become empty text through the helper, and getInt on a
                    // NULL enabled column yields 0, so a car without stored settings appears
                    // unchecked with an empty field.
                    String valueMes = AppUtils.defaultIfEmpty(c.getString(2), "");
                    int isEnabledMes = c.getInt(3);
                    String valueCh = AppUtils.defaultIfEmpty(c.getString(4), "");
                    int isEnabledCh = c.getInt(5);
                    String valueMotoCh = AppUtils.defaultIfEmpty(c.getString(6), "");
                    int isMotoEnabledCh = c.getInt(7);
                    NM_BLOCK = "6";
                    // The mileage row hint is a setting text read under a fixed key with the car
                    // number appended, preceded by a space.
                    String textInput = " " + settings.getSettingText("\u0420\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u0435" + nom);
                    NM_BLOCK = "7";
                    subParam = inflater.inflate(R.layout.item_card_add_categ_zamena, null);
                    NM_BLOCK = "7.1";
                    // Mileage block row: the value and flag come from the z join (type 4), which
                    // save writes back as type 4.
                    bEnabledKm = subParam.findViewById(R.id.card_categ_auto_enabled);
                    valueEdit = subParam.findViewById(R.id.card_categ_edit_value);
                    valueInput = subParam.findViewById(R.id.card_categ_input_value);
                    NM_BLOCK = "7.2";
                    // The car number tag is what save stores as auto_nom for this row.
                    bEnabledKm.setTag(nom);
                    bEnabledKm.setText(name);
                    bEnabledKm.setChecked(AppUtils.isFlagOne(isEnabledMes));
                    valueEdit.setText(valueMes);
                    valueInput.setHint(textInput);
                    NM_BLOCK = "7.3";
                    blockParamKm.addView(subParam);
                    NM_BLOCK = "8";
                    subParam = inflater.inflate(R.layout.item_card_add_categ_zamena, null);
                    NM_BLOCK = "8.1";
                    // Time block row: the value and flag come from the m join (type 5), which save
                    // writes back as type 5; its hint is the StrZamenaMes_hint text.
                    bEnabledMes = subParam.findViewById(R.id.card_categ_auto_enabled);
                    valueMesEdit = subParam.findViewById(R.id.card_categ_edit_value);
                    valueMesInput = subParam.findViewById(R.id.card_categ_input_value);
                    NM_BLOCK = "8.2";
                    bEnabledMes.setTag(nom);
                    bEnabledMes.setText(name);
                    bEnabledMes.setChecked(AppUtils.isFlagOne(isEnabledCh));
                    valueMesEdit.setText(valueCh);
                    valueMesInput.setHint(mes);
                    NM_BLOCK = "8.3";
                    blockParamTime.addView(subParam);
                    NM_BLOCK = "9";
                    subParam = inflater.inflate(R.layout.item_card_add_categ_zamena, null);
                    NM_BLOCK = "9.1";
                    // Engine-hour block row: the value and flag come from the mc join (type 6),
                    // which save writes back as type 6; its hint is the StrZamenaMch_hint text.
                    bEnabledCh = subParam.findViewById(R.id.card_categ_auto_enabled);
                    valueChEdit = subParam.findViewById(R.id.card_categ_edit_value);
                    valueChInput = subParam.findViewById(R.id.card_categ_input_value);
                    NM_BLOCK = "9.2";
                    bEnabledCh.setTag(nom);
                    bEnabledCh.setText(name);
                    bEnabledCh.setChecked(AppUtils.isFlagOne(isMotoEnabledCh));
                    valueChEdit.setText(valueMotoCh);
                    valueChInput.setHint(ch);
                    NM_BLOCK = "9.3";
                    blockParamMoto.addView(subParam);
                } while (c.moveToNext());
            }
            NM_BLOCK = "10 ";
            c.close();
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
    }

    /**
     * Restores the stored parameters and the nearest-enabled flag for operNom. Type 2 settings are
     * read in value_text order, and each becomes a row through addParamRow with value_number as
     * the type and nom as the original number. Rows beyond the limit that addParamRow enforces are
     * not shown.
     */
    private void loadParams() {
        final String NM_F = TAG_F + strings.decodeEntry(307);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1";
            Cursor c;
            NM_BLOCK = "2";
            c = db.query("StaticOperSet", new String[]{
                            "nom",
                            "value_text",
                            "value_number"},
                    "type_oper = ? and oper_nom = ?",
                    new String[]{
                            String.valueOf(2),
                            String.valueOf(operNom)},
                    null, null, "value_text");
            NM_BLOCK = "3";
            if (c.moveToFirst()) {
                do {
                    NM_BLOCK = "4";
                    int NomPara = c.getInt(0);
                    String value = c.getString(1);
                    int type = c.getInt(2);
                    NM_BLOCK = "5";
                    addParamRow(type, NomPara, value);
                } while (c.moveToNext());
            }
            c.close();

            NM_BLOCK = "6";
            // Type 7 holds the nearest-enabled flag; only the first matching row is read, and with
            // no row the checkbox keeps its layout state.
            c = db.query("StaticOperSet", new String[]{
                            "enabled"},
                    "type_oper = ? and oper_nom = ?",
                    new String[]{
                            String.valueOf(7),
                            String.valueOf(operNom)},
                    null, null, "value_text");
            NM_BLOCK = "7";
            if (c.moveToFirst()) {
                NM_BLOCK = "8";
                int value = c.getInt(0);
                bnearEnabled.setChecked(AppUtils.isFlagOne(value));
            }
            c.close();
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
    }

    /**
     * Writes the form to the database. It returns early with a snackbar when validate finds a
     * problem. Otherwise it writes the StaticNames row, then rebuilds every StaticOperSet setting
     * in this order: type 7 flag, type 1 spinner, type 3 folder, types 4 to 6 per car, type 2
     * parameters. Each setting gets a new nom. When all writes succeed, the activity finishes with
     * RESULT_OK and a message; any exception rolls the writes back and is reported.
     */
    private void save() {
        final String NM_F = TAG_F + strings.decodeEntry(287);
        String NM_BLOCK = "1";
        int id_oper = 0;
        int id_znach = 0;
        boolean tranrunning = false;
        try {
            int prior = priorityBar.getProgress();
            NM_BLOCK = "1.1";
            final String NAME_RESULT = strings.decodeEntry(283);
            NM_BLOCK = "1.2";
            LinearLayout blockParamKm;
            LinearLayout blockParamTime;
            LinearLayout blockParamMoto;
            LinearLayout strCategParam;
            blockParamKm = view.findViewById(R.id.block_for_replay_km);
            blockParamTime = view.findViewById(R.id.block_for_replay_time);
            blockParamMoto = view.findViewById(R.id.block_for_replay_moto);
            strCategParam = view.findViewById(R.id.block_for_categ);
            NM_BLOCK = "2";
            // A true result means validation failed; nothing has been written yet, so returning
            // here leaves the database untouched.
            if (validate()) {
                NM_BLOCK = "2.1";
                settings.showSnackbar(view, res.getString(R.string.PoleNull), 0);
                return;
            }
            CheckBox bEnabled;
            EditText valueEdit;
            NM_BLOCK = "3";
            // New numbers come from the next free noms minus one, then each insert
            // pre-increments. For example, with a largest StaticOperSet nom of 9 id_znach starts at
            // 9, so this save's inserts get nom 10, 11, 12 and so on.
            id_oper = settings.getNextNom("StaticNames") - 1;
            id_znach = settings.getNextNom("StaticOperSet") - 1;

            NM_BLOCK = "4";
            // All deletes, inserts and updates below commit together; tranrunning lets the catch
            // block end an open transaction, which then rolls back because it was never marked
            // successful.
            db.beginTransaction();
            tranrunning = true;
            NM_BLOCK = "5";
            // Edit mode keeps the record's number and deletes every setting of that oper_nom. All
            // setting types are inserted again below, which is why each of them must be rewritten
            // from the form.
            if (mode == 2) {
                // an edited category keeps its number; its settings are written anew
                id_oper = operNom;
                if (id_oper > 0) {
                    NM_BLOCK = "5.1";
                    String whereClause = "oper_nom = ?";
                    String[] whereArgs = new String[]{String.valueOf(id_oper)};
                    String table = "StaticOperSet";
                    db.delete(table, whereClause, whereArgs);
                }
            }

            NM_BLOCK = "6";
            ContentValues statinames = new ContentValues();
            statinames.put("oper", nameEdit.getText().toString().trim());
            if (operType == 1) {
                // Only type 1 records store a color; for other types color_oper is left out of the
                // values and keeps whatever the row held.
                statinames.put("color_oper", colorValue);
            }
            statinames.put("type_oper", operType);
            statinames.put("prioritet", prior);
            NM_BLOCK = "7";
            String mes;
            // -100 inserts a new StaticNames row with the next free number; any other mode updates
            // the row whose nom equals id_oper.
            if (mode == -100) {
                ++id_oper;
                statinames.put("nom", id_oper);
                db.insert("StaticNames", null, statinames);
                mes = res.getString(R.string.add_categ_add_ok);
            } else {
                String statinames1tn = "StaticNames";
                String statinames1wc = "nom = ?";
                String[] statinames1wa = new String[]{String.valueOf(id_oper)};
                db.update(statinames1tn, statinames, statinames1wc, statinames1wa);
                mes = res.getString(R.string.add_categ_edit_ok);
            }

            NM_BLOCK = "8";
            ContentValues statiset = new ContentValues();
            statiset.put("oper_nom", id_oper);
            statiset.put("type_oper", 7);
            // The nearest-enabled flag is written for every record type, as 1 or 0.
            statiset.put("enabled", AppUtils.toInt(bnearEnabled.isChecked()));
            NM_BLOCK = "8.1";
            statiset.put("nom", ++id_znach);
            String table = "StaticOperSet";
            db.insert(table, null, statiset);
            if (operType == 1) {
                NM_BLOCK = "9";
                statiset = new ContentValues();
                statiset.put("oper_nom", id_oper);
                statiset.put("type_oper", 1);
                // The chosen calculation type is stored as the spinner position, which initViews
                // restores with setSelection.
                statiset.put("value_number", spinner.getSelectedItemPosition());
                NM_BLOCK = "9.1";
                statiset.put("nom", ++id_znach);
                table = "StaticOperSet";
                db.insert(table, null, statiset);

                NM_BLOCK = "10";
                NM_BLOCK = "10.1";
                String folderName = folderEdit.getText().toString();
                // The folder setting needs both text and a tag; the tag is 0 after the picker was
                // cancelled, and folderNom > 0 then skips the row.
                if (AppUtils.isNotNullOrEmpty(folderName) && folderEdit.getTag() != null) {
                    folderName = folderName.trim();

                    int folderNom = Integer.valueOf(folderEdit.getTag().toString());
                    NM_BLOCK = "10.2";
                    if (folderNom > 0) {
                        NM_BLOCK = "10.3";
                        statiset = new ContentValues();
                        NM_BLOCK = "10.3";
                        statiset.put("oper_nom", id_oper);
                        statiset.put("type_oper", 3);
                        statiset.put("value_number", folderNom);
                        statiset.put("value_text", folderName);
                        NM_BLOCK = "10.4";
                        statiset.put("nom", ++id_znach);
                        db.insert("StaticOperSet", null, statiset);
                    }
                }
            }

            int i;
            LinearLayout row;
            NM_BLOCK = "11";
            // Per-car mileage settings are written only for values above zero. For example "15000"
            // becomes a type 4 row with the car's number, checkbox state and trimmed text, while
            // an empty field or "0" leaves no row for that car.
            for (i = 0; i < blockParamKm.getChildCount(); ++i) {
                NM_BLOCK = "11.1";
                row = (LinearLayout) blockParamKm.getChildAt(i);
                NM_BLOCK = "11.2";
                bEnabled = row.findViewById(R.id.card_categ_auto_enabled);
                valueEdit = row.findViewById(R.id.card_categ_edit_value);
                String value = valueEdit.getText().toString();
                if (AppUtils.isNotNullOrEmpty(value) && Float.valueOf(value) > 0.0F) {
                    value = value.trim();
                    NM_BLOCK = "11.3";
                    statiset = new ContentValues();
                    String table1 = "StaticOperSet";
                    statiset.put("oper_nom", id_oper);
                    statiset.put("type_oper", 4);
                    statiset.put("enabled", AppUtils.toInt(bEnabled.isChecked()));
                    statiset.put("auto_nom", bEnabled.getTag().toString());
                    statiset.put("value_number", value);
                    NM_BLOCK = "11.4";
                    statiset.put("nom", ++id_znach);
                    db.insert(table1, null, statiset);
                } else {
                    NM_BLOCK = "11.2";
                }
            }

            NM_BLOCK = "12";
            // Same rule for the time block, stored as type 5.
            for (i = 0; i < blockParamTime.getChildCount(); ++i) {
                NM_BLOCK = "12.1";
                row = (LinearLayout) blockParamTime.getChildAt(i);
                NM_BLOCK = "12.2";
                bEnabled = row.findViewById(R.id.card_categ_auto_enabled);
                valueEdit = row.findViewById(R.id.card_categ_edit_value);
                String value = valueEdit.getText().toString();
                if (AppUtils.isNotNullOrEmpty(value) && Float.valueOf(value) > 0.0F) {
                    value = value.trim();
                    NM_BLOCK = "12.3";
                    statiset = new ContentValues();
                    String table1 = "StaticOperSet";
                    statiset.put("oper_nom", id_oper);
                    statiset.put("type_oper", 5);
                    statiset.put("enabled", AppUtils.toInt(bEnabled.isChecked()));
                    statiset.put("auto_nom", bEnabled.getTag().toString());
                    statiset.put("value_number", value);
                    NM_BLOCK = "12.4";
                    statiset.put("nom", ++id_znach);
                    db.insert(table1, null, statiset);
                }
            }

            NM_BLOCK = "13";
            // Same rule for the engine-hour block, stored as type 6.
            for (i = 0; i < blockParamMoto.getChildCount(); ++i) {
                NM_BLOCK = "13.1";
                row = (LinearLayout) blockParamMoto.getChildAt(i);
                NM_BLOCK = "13.2";
                bEnabled = row.findViewById(R.id.card_categ_auto_enabled);
                valueEdit = row.findViewById(R.id.card_categ_edit_value);
                String value = valueEdit.getText().toString();
                NM_BLOCK = "13.2";
                if (AppUtils.isNotNullOrEmpty(value) && Float.valueOf(value) > 0.0F) {
                    value = value.trim();
                    NM_BLOCK = "13.3";
                    statiset = new ContentValues();
                    String table1 = "StaticOperSet";
                    statiset.put("oper_nom", id_oper);
                    statiset.put("type_oper", 6);
                    statiset.put("enabled", AppUtils.toInt(bEnabled.isChecked()));
                    statiset.put("auto_nom", bEnabled.getTag().toString());
                    statiset.put("value_number", value);
                    NM_BLOCK = "13.4";
                    statiset.put("nom", ++id_znach);
                    db.insert(table1, null, statiset);
                }
            }

            NM_BLOCK = "14";
            // Every parameter row is written as a type 2 setting, with the text as value_text and
            // the spinner position as value_number. Validation has already rejected empty names.
            for (i = 0; i < strCategParam.getChildCount(); ++i) {
                NM_BLOCK = "14.1";
                LinearLayout paramRow = (LinearLayout) strCategParam.getChildAt(i);
                NM_BLOCK = "14.2";
                Spinner paramSpinner = paramRow.findViewById(R.id.set_list_param_type);
                EditText paramEdit = paramRow.findViewById(R.id.categ_param_edit_name);
                String paramName = paramEdit.getText().toString().trim();
                int paramType = paramSpinner.getSelectedItemPosition();
                NM_BLOCK = "14.3";
                int oldType = Integer.valueOf(paramEdit.getTag(R.id.tag_param_type).toString());
                int oldNom = Integer.valueOf(paramEdit.getTag(R.id.tag_param_nom).toString());
                String oldName = paramEdit.getTag(R.id.tag_param_name).toString();
                NM_BLOCK = "14.4";
                // an existing parameter of the same type renamed: its details follow the new name
                boolean renameDetails = false;
                // A rename is carried into details only for a parameter loaded from the database
                // whose type was not changed. For example, "Brand" renamed to "Make" with the same
                // type updates StaticDetails, but a changed type or a new row (nom 0) does not.
                if (oldNom > 0 && AppUtils.isNotNullOrEmpty(oldName)) {
                    renameDetails = oldType == paramType;
                }

                NM_BLOCK = "14.5";
                statiset = new ContentValues();
                String table1 = "StaticOperSet";
                statiset.put("oper_nom", id_oper);
                statiset.put("type_oper", 2);
                statiset.put("value_text", paramName);
                statiset.put("value_number", paramType);
                NM_BLOCK = "14.6";
                statiset.put("nom", ++id_znach);
                db.insert(table1, null, statiset);
                NM_BLOCK = "14.7";
                if (renameDetails) {
                    // Replaces the old parameter name with the new one in StaticDetails rows whose
                    // oper_nom belongs to a StaticOpers row with name_nom equal to this record;
                    // both names pass through AppUtils.escapeSql because they are placed inside
                    // the SQL text.
                    String sql = "update StaticDetails set param_name = '" + AppUtils.escapeSql(paramName) +
                            "' where param_name = '" + AppUtils.escapeSql(oldName) +
                            "' and oper_nom in (select o.nom from StaticOpers o where o.name_nom = " + id_oper + ") ";
                    db.execSQL(sql);
                }
            }

            NM_BLOCK = "20";
            // Marking success before endTransaction is what makes the writes permanent.
            db.setTransactionSuccessful();
            NM_BLOCK = "21";
            db.endTransaction();
            tranrunning = false;
            NM_BLOCK = "22";
            Intent in = new Intent();
            NM_BLOCK = "22.1";
            // The caller receives the added or edited message under the decoded result key.
            in.putExtra(NAME_RESULT, mes);
            NM_BLOCK = "22.2";
            activity.setResult(Activity.RESULT_OK, in);
            activity.finish();
        } catch (Exception e) {
            // Ending without setTransactionSuccessful discards every write made in this call.
            if (tranrunning) {
                db.endTransaction();
            }
            settings.reportError(NM_F, NM_BLOCK, e);
        }


    }

    /**
     * Paints the color card from colorValue. With a ';' after the first character, the text after
     * it is parsed, so "7;-100" yields -100; without one the whole text is parsed as an integer.
     * An empty value falls back to the theme's color300 attribute. A parse failure is reported and
     * the card keeps its current color.
     */
    private void applyCardColor() {
        final String NM_F = TAG_F + strings.decodeEntry(308);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1";
            CardView cardColor = view.findViewById(R.id.card_color);
            NM_BLOCK = "2";
            int color = 0;
            if (AppUtils.isNotNullOrEmpty(colorValue)) {
                NM_BLOCK = "3";
                String s = "";
                if (colorValue.indexOf(";") > 0) {
                    NM_BLOCK = "4";
                    s = colorValue.substring(colorValue.indexOf(";") + 1);
                } else {
                    NM_BLOCK = "5";
                    s = colorValue;
                }
                color = Integer.parseInt(s);
            } else {
                NM_BLOCK = "6";
                int colorid = R.attr.color300;
                TypedValue typedValue = new TypedValue();
                CTX.getTheme().resolveAttribute(colorid, typedValue, true);
                color = typedValue.data;
            }
            NM_BLOCK = "7";
            cardColor.setCardBackgroundColor(color);
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
    }

    /**
     * Receives picker results. Request 20015 is the folder picker: OK stores the returned name and
     * number, and CANCELED clears the text and sets tag 0 so save skips the folder. Request 20016
     * is the color picker: OK replaces colorValue with the returned text, or empty, and repaints
     * the card. A result with no data intent changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final String NM_F = TAG_F + strings.decodeEntry(22);
        String NM_BLOCK = "";
        NM_BLOCK = "1";
        try {
            super.onActivityResult(requestCode, resultCode, data);
            NM_BLOCK = "2";
            final String NAME_RESULT = strings.decodeEntry(283);
            final String NAME_NOM = strings.decodeEntry(284);
            NM_BLOCK = "3";
            if (data != null) {
                Bundle extras = data.getExtras();
                String oper = "";
                int nom = 0;
                // Without extras the result reads as empty text and number 0.
                if (extras != null) {
                    oper = extras.getString(NAME_RESULT);
                    nom = extras.getInt(NAME_NOM);
                }
                NM_BLOCK = "4";
                if (requestCode == 20015) {
                    NM_BLOCK = "4.1";
                    if (resultCode == Activity.RESULT_OK) {
                        folderEdit.setText(oper);
                        folderEdit.setTag(nom);
                    }
                    NM_BLOCK = "4.2";
                    if (resultCode == Activity.RESULT_CANCELED) {
                        folderEdit.setText("");
                        folderEdit.setTag(0);
                    }

                }
                NM_BLOCK = "5";
                if (requestCode == 20016) {
                    NM_BLOCK = "5.1";
                    if (resultCode == Activity.RESULT_OK) {
                        colorValue = "";
                        NM_BLOCK = "5.2";
                        if (AppUtils.isNotNullOrEmpty(oper)) {
                            NM_BLOCK = "5.3";
                            colorValue = oper;
                        } else {
                            colorValue = "";
                        }
                        NM_BLOCK = "5.7";
                        applyCardColor();
                    }
                }
            }
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
    }

    /**
     * Central click handler for the folder field, color card, add-parameter button and every row
     * delete button. The clicked view is stored before dispatch because deleteParamRow needs it.
     */
    @Override
    public void onClick(View v) {
        final String NM_F = TAG_F + strings.decodeEntry(15);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1";
            NM_BLOCK = "1.1";
            final String GR_NUMBER = strings.decodeEntry(8);
            final String TYPE_OPER = strings.decodeEntry(9);
            final String NAME_PUT = strings.decodeEntry(270);
            final String ENABLED = strings.decodeEntry(285);
            final String COLOR = strings.decodeEntry(80);
            clicked = v;
            NM_BLOCK = "2";
            switch (v.getId()) {
                case R.id.categ_edit_folder:
                    NM_BLOCK = "4";
                    // The folder list is opened only when getOrInsertRazdel returns a non-zero
                    // number for the handbook_folder name; the picker answers with request code
                    // 20015.
                    int razdNom = settings.getOrInsertRazdel(res.getString(R.string.handbook_folder),"");
                    NM_BLOCK = "4.4";
                    if (razdNom != 0) {
                        NM_BLOCK = "4.5";
                        final Intent intent = new Intent(CTX, ActivityDialogs.class);
                        intent.putExtra(NAME_PUT, 208);
                        intent.putExtra(TYPE_OPER, 20003);
                        intent.putExtra(GR_NUMBER, razdNom);
                        intent.putExtra(ENABLED, 1);
                        NM_BLOCK = "4.6";
                        startActivityForResult(intent, 20015);
                    }

                    break;
                case R.id.card_color:
                    NM_BLOCK = "5.1";
                    // Opening the picker is allowed when the stored color already has the ';' form
                    // or when limits.canAddColor permits it.
                    boolean canUseCalendar = AppUtils.isNotNullOrEmpty(colorValue) && colorValue.contains(";");
                    NM_BLOCK = "5.2";
                    if (!canUseCalendar) {
                        canUseCalendar = limits.canAddColor();
                    }
                    NM_BLOCK = "5.3";
                    if (canUseCalendar) {
                        NM_BLOCK = "5.4";
                        String selectedColor = "";
                        // The picker receives only the part before ';' as the current selection,
                        // or the whole value when there is no separator.
                        if (AppUtils.isNotNullOrEmpty(colorValue)) {
                            if (colorValue.contains(";")) {
                                selectedColor = colorValue.substring(0, colorValue.indexOf(";"));
                            } else {
                                selectedColor = colorValue;
                            }
                        }
                        NM_BLOCK = "5.6";
                        Intent colorIntent = new Intent(CTX, ActivityDialogs.class);
                        colorIntent.putExtra(NAME_PUT, 224);
                        colorIntent.putExtra(COLOR, selectedColor);
                        NM_BLOCK = "5.7";
                        startActivityForResult(colorIntent, 20016);
                    }

                    break;
                case R.id.card_button_param:
                    NM_BLOCK = "6";
                    // A new parameter starts at type 0 with number 0 and an empty name, so save
                    // treats it as new and never renames details for it.
                    addParamRow(0, 0, "");
                    break;
                case R.id.card_button_delete:
                    NM_BLOCK = "7";
                    deleteParamRow();
                    break;
                default:
            }
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which supplies the save item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final String NM_F = TAG_F + strings.decodeEntry(217);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1";
            inflater.inflate(R.menu.menu_fragment_oper, menu);
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
    }

    /**
     * Only the menu_oper_save item triggers save; the item is then passed on to the superclass,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String NM_F = TAG_F + strings.decodeEntry(7);
        String NM_BLOCK = "";
        try {
            NM_BLOCK = "1";
            int id = item.getItemId();
            NM_BLOCK = "2";
            if (id == R.id.menu_oper_save) {
                NM_BLOCK = "3";
                save();
            }
        } catch (Exception e) {
            settings.reportError(NM_F, NM_BLOCK, e);
        }
        return super.onOptionsItemSelected(item);
    }
}
