/*
 * Builds the export screen and turns its settings into one tagged text request that is queued for
 * a background export. onCreateView creates the helpers and calls initViews, which finds the
 * widgets, hides the optional blocks, shows cloud options according to saved settings and routes
 * clicks to onClick. onClick toggles blocks and opens ActivityDialogs pickers with request codes
 * that onActivityResult later matches to fill the path, the dates and the section, operation and
 * column selections kept in fields. exportFile reads those fields and widgets, marks missing input
 * with errors, and then either opens a dialog about a running save service or builds the tagged
 * string and hands it to SyncScheduler.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.services.AutoStaticSaved;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.SyncScheduler;
import ru.NorneNia.AutoStatic.R;

/**
 * The fragment is its own click listener, so every view registered in initViews lands in the
 * single switch in onClick, keyed on view id.
 */
public class FragmentExport extends Fragment implements View.OnClickListener {
    /**
     * Default file descriptions read from resources in initViews; the path picker receives ascName
     * when the standard format is checked and csvName otherwise.
     */
    private String ascName = "", csvName = "";
    /**
     * Format code written first into the export request: 3 for the standard format and 2 for the
     * Excel format. Only the two format radio buttons change it, and it starts at 3, the standard
     * code.
     */
    private int formatType = 3;
    /**
     * Raw selections returned by the multi-value dialog, as comma separated text. The edit boxes
     * only show a count, so exportFile reads these fields rather than the boxes. Each is reset to
     * empty when its checkbox is cleared.
     */
    private String operValue = "", sectionValue = "", columnValue = "";
    /**
     * Prefix decoded once in onCreateView and joined to each method's own decoded suffix to build
     * the tag passed to reportError.
     */
    private String logTag = "";

    //UI
    private RadioButton standardFormat, excelFormat;
    /**
     * Filter toggles and cloud options; the cloud ones start hidden and are shown in initViews
     * depending on saved settings.
     */
    private CheckBox columnEnabled, operEnabled, sectionEnabled, periodEnabled,
            onlyCloud, onlyGoogle, onlyYandex, googleEnabled, yandexEnabled, imgGoogleEnabled, imgYandexEnabled;
    private TextInputLayout columnLayout, operLayout, sectionLayout, activeFromLayout, activeToLayout, pathLayout;
    private EditText columnEdit, operEdit, sectionEdit, activeFromEdit, activeToEdit, pathEdit;
    private CardView helpCard, excelCard;
    private Button exportButton;
    private Spinner separatorSpinner, columnSeparatorSpinner;
    private View rootView;
    private FlexboxLayout cloudBlock;
    private TextView cloudTitle;
    private LinearLayout standardBlock;
    /**
     * Saved flags read in initViews: cloudEnabled from the enabled_oblaco setting and cloudYandex
     * from cloud_yandex, each true when the stored number is above zero. onClick reads them to
     * restore the cloud checkboxes when the only-cloud box is cleared.
     */
    private Boolean cloudYandex, cloudEnabled;

    /**
     * Settings, permission checks, error reporting and snackbars; created in onCreateView before
     * anything else uses it.
     */
    private AutoStaticData appState;
    /**
     * Supplies, through decodeEntry, the keys used for intent extras and the log tags.
     */
    private AppSignatureHelper stringTable;
    private Resources resources;
    private Context context;

    /**
     * Inflates the layout, then creates the helpers in order: stringTable and appState must exist
     * before logTag is decoded and before initViews runs, because both use them. versionName is
     * only a progress marker: whichever step throws, reportError receives the last marker set, so
     * a failure can be placed between steps. The inflated view is returned even if setup failed
     * part way.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_export, null);

        // The view's context is kept for the intents, adapters and helpers built later.
        context = rootView.getContext();
        Activity activity = (Activity) context;
        String versionName = null;

        try {
            versionName = "1";
            stringTable = new AppSignatureHelper(context);
            appState = new AutoStaticData(context);
            resources = getResources();

            versionName = "2";
            logTag = stringTable.decodeEntry(325);
            versionName = "4";
            initViews();
        } catch (Exception e) {
            appState.reportError("217", versionName, e);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Single handler for every registered view, chosen by view id. Toggle boxes show or hide their
     * input layouts and, when cleared, empty both the visible text and the stored selection, so
     * exportFile does not see stale values. Edit boxes open ActivityDialogs for a result, with
     * request codes 20019 for the path, 20017 and 20024 for the dates and 20032 for the
     * multi-value picker, which onActivityResult matches. Any exception is reported with the last
     * step marker.
     */
    @Override
    public void onClick(View v) {
        String tagMethod = logTag + stringTable.decodeEntry(15);
        String versionName = null;
        String resultString;
        String KEY_FROM, KEY_VALUE, KEY_REQUEST, KEY_CODE, KEY_FILE_TYPE, KEY_FILE_DESC;
        Intent intent;
        try {
            versionName = "1";
            // Extra keys are decoded on each click; onActivityResult reads the same KEY_CODE key
            // from the result to decide which field to fill.
            KEY_FROM = stringTable.decodeEntry(27);
            KEY_VALUE = stringTable.decodeEntry(28);
            KEY_REQUEST = stringTable.decodeEntry(270);
            KEY_CODE = stringTable.decodeEntry(9);
            KEY_FILE_TYPE = stringTable.decodeEntry(25);
            KEY_FILE_DESC = stringTable.decodeEntry(26);

            versionName = "2";
            switch (v.getId()) {
                case R.id.card_button_hide: {
                    versionName = "3.1";
                    // Stores galka_46 as 1 and then hides the card, unlike the close button below,
                    // which only hides it without saving anything.
                    appState.saveSettingNumber("galka_" + 46, 1);
                    versionName = "3.2";
                    helpCard.setVisibility(View.GONE);
                    break;
                }

                case R.id.card_button_close: {
                    versionName = "2.1";
                    helpCard.setVisibility(View.GONE);
                    break;
                }

                case R.id.export_edit_path: {
                    versionName = "4.1";
                    // The folder picker opens only after checkPermissions accepts write access to
                    // external storage; otherwise the click does nothing.
                    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

                    versionName = "4.2";
                    if (appState.checkPermissions(permissions, false)) {
                        versionName = "4.3";
                        resultString = standardFormat.isChecked() ? ascName : csvName;
                        intent = new Intent(context, ActivityDialogs.class);
                        intent.putExtra(KEY_REQUEST, 226);
                        intent.putExtra(KEY_FILE_TYPE, 2);
                        intent.putExtra(KEY_FILE_DESC, resultString);
                        versionName = "4.4";
                        // Result code 20019 comes back to onActivityResult, which writes the
                        // chosen path into pathEdit or clears it on cancel.
                        startActivityForResult(intent, 20019);
                    }
                    break;
                }

                case R.id.export_only_cloud: {
                    versionName = "17.1";
                    // Cloud-only mode hides the local path and the per-cloud copy boxes, clears
                    // the path and shows cloudBlock, where the target cloud is chosen; exportFile
                    // then writes to a temporary folder instead.
                    if (onlyCloud.isChecked()) {
                        pathLayout.setVisibility(View.GONE);
                        googleEnabled.setVisibility(View.GONE);
                        yandexEnabled.setVisibility(View.GONE);
                        cloudTitle.setVisibility(View.GONE);
                        pathEdit.setText("");
                        cloudBlock.setVisibility(View.VISIBLE);
                    } else {
                        pathLayout.setVisibility(View.VISIBLE);
                        cloudTitle.setVisibility(View.VISIBLE);
                        if (cloudEnabled) googleEnabled.setVisibility(View.VISIBLE);
                        if (cloudYandex) yandexEnabled.setVisibility(View.VISIBLE);
                        cloudBlock.setVisibility(View.GONE);
                    }
                    break;
                }

                case R.id.export_format_standart: {
                    versionName = "10.1";
                    // Standard format: code 3, hides the Excel options card and shows the standard
                    // block.
                    formatType = 3;
                    excelCard.setVisibility(View.GONE);
                    standardBlock.setVisibility(View.VISIBLE);
                    break;
                }

                case R.id.export_format_excel: {
                    versionName = "11.1";
                    // Excel format: code 2 with the reverse visibility; only in this mode does
                    // exportFile validate and write the filter and separator options.
                    formatType = 2;
                    excelCard.setVisibility(View.VISIBLE);
                    standardBlock.setVisibility(View.GONE);
                    break;
                }

                case R.id.export_column_enabled: {
                    versionName = "6.1";
                    // Clearing the column filter empties both the box and columnValue, so a later
                    // export does not carry the old selection.
                    if (columnEnabled.isChecked()) {
                        columnLayout.setVisibility(View.VISIBLE);
                    } else {
                        columnLayout.setVisibility(View.GONE);
                        columnEdit.setText("");
                        columnValue = "";
                    }
                    break;
                }

                case R.id.export_period_enabled: {
                    versionName = "7.1";
                    // Clearing the period also empties both dates, which exportFile reads straight
                    // from these boxes.
                    if (periodEnabled.isChecked()) {
                        activeFromLayout.setVisibility(View.VISIBLE);
                        activeToLayout.setVisibility(View.VISIBLE);
                    } else {
                        activeFromLayout.setVisibility(View.GONE);
                        activeToLayout.setVisibility(View.GONE);

                        activeFromEdit.setText("");
                        activeToEdit.setText("");
                    }
                    break;
                }


                case R.id.export_oper_enabled: {
                    versionName = "8.1";
                    if (operEnabled.isChecked()) operLayout.setVisibility(View.VISIBLE);
                    else {
                        operLayout.setVisibility(View.GONE);
                        operEdit.setText("");
                        operValue = "";
                    }
                    break;
                }

                case R.id.export_section_enabled: {
                    versionName = "9.1";
                    if (sectionEnabled.isChecked()) sectionLayout.setVisibility(View.VISIBLE);
                    else {
                        sectionLayout.setVisibility(View.GONE);
                        sectionEdit.setText("");
                        sectionValue = "";
                    }
                    break;
                }

                case R.id.export_edit_active_from: {
                    versionName = "12.1";
                    // Both date boxes use dialog request 228 and pass their current text under
                    // KEY_FROM. They differ only in request code, 20017 for the from date and
                    // 20024 for the to date, which routes the result back to the right box.
                    intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(KEY_REQUEST, 228);
                    intent.putExtra(KEY_FROM, activeFromEdit.getText().toString());
                    versionName = "12.2";
                    startActivityForResult(intent, 20017);
                    break;
                }

                case R.id.export_edit_active_to: {

                    versionName = "13.1";
                    intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(KEY_REQUEST, 228);
                    intent.putExtra(KEY_FROM, activeToEdit.getText().toString());
                    versionName = "12.2";
                    startActivityForResult(intent, 20024);
                    break;
                }

                case R.id.export_edit_oper: {
                    versionName = "14.1";
                    // The three multi-value pickers share request code 20032 and differ by
                    // KEY_CODE: 1 for operations, 0 for sections, 2 for columns. The current comma
                    // separated selection is passed as KEY_VALUE.
                    String text = operValue;
                    int position = 1;
                    intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(KEY_REQUEST, 231);
                    intent.putExtra(KEY_VALUE, text);
                    intent.putExtra(KEY_CODE, position);
                    versionName = "14.2";
                    startActivityForResult(intent, 20032);
                    break;
                }

                case R.id.export_edit_section: {
                    versionName = "15.1";
                    String text = sectionValue;
                    int position = 0;
                    intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(KEY_REQUEST, 231);
                    intent.putExtra(KEY_VALUE, text);
                    intent.putExtra(KEY_CODE, position);
                    versionName = "15.2";
                    startActivityForResult(intent, 20032);
                    break;
                }

                case R.id.export_edit_column: {
                    versionName = "16.1";
                    String text = columnValue;
                    int position = 2;
                    intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(KEY_REQUEST, 231);
                    intent.putExtra(KEY_VALUE, text);
                    intent.putExtra(KEY_CODE, position);
                    versionName = "16.2";
                    startActivityForResult(intent, 20032);
                    break;
                }

                case R.id.export_button: {
                    versionName = "5.1";
                    exportFile();
                    break;
                }
            }
        } catch (Exception e) {
            appState.reportError(tagMethod, versionName, e);
        }
    }

    /**
     * Routes dialog results by request code. Nothing changes when data is null, so a result
     * without an intent leaves every field as it was. If the extras are missing, mess stays empty
     * and code stays -1, which matches no field in the multi-value switch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String tag = logTag + stringTable.decodeEntry(22);
        String version = null;
        try {
            version = "1";
            super.onActivityResult(requestCode, resultCode, data);
            version = "2";

            String KEY_MESS = stringTable.decodeEntry(283), KEY_CODE = stringTable.decodeEntry(9)
                    , manyText = resources.getString(R.string.many_text_selected) + " ";
            String countSelected, selectedText, mess = "";
            int code = -1;
            // These must match the codes passed to startActivityForResult in onClick.
            int CODE_CHOICE = 20019, FROM_DATE = 20017, TO_DATE = 20024, DIALOG_VALUE = 20032;

            version = "3";
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    mess = extras.getString(KEY_MESS);
                    code = extras.getInt(KEY_CODE);
                }

                version = "4";
                if (requestCode == CODE_CHOICE) {
                    version = "4.1";
                    // OK writes the picked path and cancel clears it; any other result code leaves
                    // the box untouched.
                    if (resultCode == Activity.RESULT_OK) pathEdit.setText(mess);
                    version = "4.2";
                    if (resultCode == Activity.RESULT_CANCELED) pathEdit.setText("");
                }

                version = "5";
                if (requestCode == DIALOG_VALUE) {
                    version = "5.1";
                    if (resultCode == Activity.RESULT_OK) {
                        // The box shows a count, not the text: the number of commas plus one. For
                        // example, mess "a,b,c" has two commas, giving manyText followed by "3";
                        // an empty result gives "0".
                        if (AppUtils.isNotNullOrEmpty(mess)) {
                            version = "5.2";
                            int separatorCount = AppUtils.countMatches(mess, ",");
                            version = "5.3";
                            countSelected = String.valueOf(separatorCount + 1);
                        } else
                            countSelected = "0";
                        version = "5.4";
                        selectedText = manyText + countSelected;
                    } else selectedText = "";

                    version = "5.5";
                    // A cancel replaces the shown text with a zero count, but the chosen field is
                    // still set to mess below.
                    if (resultCode == Activity.RESULT_CANCELED)
                        selectedText = manyText + "0";

                    version = "5.6";
                    // code picks the field, using the same numbers onClick sent: 0 for section, 1
                    // for operation, 2 for column.
                    switch (code) {
                        case 0: {
                            sectionValue = mess;
                            sectionEdit.setText(selectedText);
                            break;
                        }

                        case 1: {
                            operValue = mess;
                            operEdit.setText(selectedText);
                            break;
                        }

                        case 2: {
                            columnValue = mess;
                            columnEdit.setText(selectedText);
                            break;
                        }
                    }
                }

                version = "6";
                // Dates are shown as the dialog returned them; exportFile converts them with
                // toSqlDate when it builds the request.
                if (requestCode == FROM_DATE) {
                    version = "6.1";
                    if (resultCode == Activity.RESULT_OK) {
                        activeFromEdit.setText(mess);
                    }

                    version = "6.2";
                    if (resultCode == Activity.RESULT_CANCELED)
                        activeFromEdit.setText("");
                }

                version = "7";
                if (requestCode == TO_DATE) {
                    version = "7.1";
                    if (resultCode == Activity.RESULT_OK) activeToEdit.setText(mess);
                    version = "7.2";
                    if (resultCode == Activity.RESULT_CANCELED)
                        activeToEdit.setText("");
                }
            }
        } catch (Exception e) {
            appState.reportError(tag, version, e);
        }
    }


    /**
     * Binds widgets, sets initial visibility, fills the spinners and help text, and registers
     * click listeners. Every optional block is hidden first and the cloud controls are then shown
     * by the saved flags, so visibility starts from a known state whatever the layout file sets.
     * It must run after appState, stringTable and resources are set, which onCreateView does.
     */
    private void initViews() {
        String versionName = "1";
        String tag = logTag + stringTable.decodeEntry(269);
        try {

            helpCard = rootView.findViewById(R.id.card_helps);
            pathLayout = rootView.findViewById(R.id.export_input_path);
            pathEdit = rootView.findViewById(R.id.export_edit_path);

            standardFormat = rootView.findViewById(R.id.export_format_standart);
            excelFormat = rootView.findViewById(R.id.export_format_excel);

            excelCard = rootView.findViewById(R.id.card_excel);

            separatorSpinner = rootView.findViewById(R.id.export_separator_value);
            columnSeparatorSpinner = rootView.findViewById(R.id.export_separator_column_value);

            columnEnabled = rootView.findViewById(R.id.export_column_enabled);
            columnLayout = rootView.findViewById(R.id.export_input_column);
            columnEdit = rootView.findViewById(R.id.export_edit_column);

            periodEnabled = rootView.findViewById(R.id.export_period_enabled);
            activeFromLayout = rootView.findViewById(R.id.export_input_active_from);
            activeFromEdit = rootView.findViewById(R.id.export_edit_active_from);
            activeToLayout = rootView.findViewById(R.id.export_input_active_to);
            activeToEdit = rootView.findViewById(R.id.export_edit_active_to);

            operEnabled = rootView.findViewById(R.id.export_oper_enabled);
            operLayout = rootView.findViewById(R.id.export_input_oper);
            operEdit = rootView.findViewById(R.id.export_edit_oper);

            sectionEnabled = rootView.findViewById(R.id.export_section_enabled);
            sectionLayout = rootView.findViewById(R.id.export_input_section);
            sectionEdit = rootView.findViewById(R.id.export_edit_section);

            exportButton = rootView.findViewById(R.id.export_button);

            onlyCloud = rootView.findViewById(R.id.export_only_cloud);
            cloudBlock = rootView.findViewById(R.id.block_only_cloud);
            onlyGoogle = rootView.findViewById(R.id.export_only_google);
            onlyYandex = rootView.findViewById(R.id.export_only_yandex);
            cloudTitle = rootView.findViewById(R.id.export_cloud_title);
            googleEnabled = rootView.findViewById(R.id.export_google_enabled);
            yandexEnabled = rootView.findViewById(R.id.export_yandex_enabled);
            standardBlock = rootView.findViewById(R.id.export_standart_block);
            // cloudImgBlock and imgInfo are local: they are set up once here and not touched
            // again.
            LinearLayout cloudImgBlock = rootView.findViewById(R.id.export_cloud_img_block);
            imgGoogleEnabled = rootView.findViewById(R.id.export_img_google_enabled);
            imgYandexEnabled = rootView.findViewById(R.id.export_img_yandex_enabled);
            TextView imgInfo = rootView.findViewById(R.id.export_img_info_id);


            versionName = "2";
            // Hide everything optional first; the steps below show only what the saved settings
            // allow.
            cloudBlock.setVisibility(View.GONE);
            onlyCloud.setVisibility(View.GONE);
            onlyGoogle.setVisibility(View.GONE);
            onlyYandex.setVisibility(View.GONE);
            googleEnabled.setVisibility(View.GONE);
            yandexEnabled.setVisibility(View.GONE);
            imgGoogleEnabled.setVisibility(View.GONE);
            imgYandexEnabled.setVisibility(View.GONE);
            columnLayout.setVisibility(View.GONE);
            activeFromLayout.setVisibility(View.GONE);
            activeToLayout.setVisibility(View.GONE);
            operLayout.setVisibility(View.GONE);
            sectionLayout.setVisibility(View.GONE);
            excelCard.setVisibility(View.GONE);


            versionName = "2.1";
            ascName = resources.getString(R.string.StrReserve_asc);
            csvName = resources.getString(R.string.StrReserve_csv);

            versionName = "2.2";
            appState.getSettingNumber("enabled_folder");

            versionName = "2.3";
            // Flags are read before the reveal steps below and kept in fields for onClick.
            cloudEnabled = appState.getSettingNumber("enabled_oblaco") > 0;
            cloudYandex = appState.getSettingNumber("cloud_yandex") > 0;

            versionName = "2.4";
            AdditionLimits limits = new AdditionLimits(context, appState);
            // The image-copy block becomes visible only when canAdd(false) returns true; its
            // visibility is not changed afterwards.
            if (limits.canAdd(false)) {
                cloudImgBlock.setVisibility(View.VISIBLE);
            }


            versionName = "3";
            // Either flag shows onlyCloud; each flag then shows its own copy, cloud-only and image
            // checkboxes. With both flags off, the cloud options stay hidden.
            if (cloudEnabled) {
                onlyCloud.setVisibility(View.VISIBLE);
                googleEnabled.setVisibility(View.VISIBLE);
                onlyGoogle.setVisibility(View.VISIBLE);
                imgGoogleEnabled.setVisibility(View.VISIBLE);
            }

            versionName = "3.1";
            if (cloudYandex) {
                onlyCloud.setVisibility(View.VISIBLE);
                yandexEnabled.setVisibility(View.VISIBLE);
                onlyYandex.setVisibility(View.VISIBLE);
                imgYandexEnabled.setVisibility(View.VISIBLE);
            }

            versionName = "4";
            // Help text comes from entry 46 of the new_funcs array, the same index used for the
            // galka_46 setting and for isHelpShown(46).
            String[] helpList = getResources().getStringArray(R.array.new_funcs);
            TextView helpTextView = rootView.findViewById(R.id.card_help_text);
            helpTextView.setText(helpList[46]);

            versionName = "5";
            // The card is hidden when isHelpShown(46) returns false and otherwise left as the
            // layout defines it.
            if (!appState.isHelpShown(46))
                helpCard.setVisibility(View.GONE);

            versionName = "6.1";
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.separator, android.R.layout.simple_spinner_item);

            versionName = "6.2";
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            versionName = "6.3";
            separatorSpinner.setAdapter(adapter);

            versionName = "6.4";
            // Both spinners start at position 1. For separatorSpinner, exportFile maps position 0
            // to a dot and any other position to a comma, so this default yields a comma.
            separatorSpinner.setSelection(1);

            versionName = "7.1";
            ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(context, R.array.column_separator, android.R.layout.simple_spinner_item);

            versionName = "7.2";
            adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            versionName = "7.3";
            columnSeparatorSpinner.setAdapter(adapter2);

            versionName = "7.4";
            // The column separator is sent as its raw position, so the default sends 1.
            columnSeparatorSpinner.setSelection(1);

            versionName = "8";
            // Only views registered here reach onClick; the other cloud and image checkboxes have
            // no listener and are simply read in exportFile.
            rootView.findViewById(R.id.card_button_hide).setOnClickListener(this);
            rootView.findViewById(R.id.card_button_close).setOnClickListener(this);
            exportButton.setOnClickListener(this);
            pathEdit.setOnClickListener(this);

            columnEnabled.setOnClickListener(this);
            columnEdit.setOnClickListener(this);

            periodEnabled.setOnClickListener(this);
            activeFromEdit.setOnClickListener(this);
            activeToEdit.setOnClickListener(this);

            operEnabled.setOnClickListener(this);
            operEdit.setOnClickListener(this);

            sectionEnabled.setOnClickListener(this);
            sectionEdit.setOnClickListener(this);

            standardFormat.setOnClickListener(this);
            excelFormat.setOnClickListener(this);

            onlyCloud.setOnClickListener(this);

            versionName = "9";
            String openTextTag = AppUtils.getTextColorOpenTag(context);
            String closeTextTag = AppUtils.closeTextColorTag();
            // imgPath joins a slash with the two folder resources and is placed in the info text
            // by String.format, after the colour open and close tags.
            String imgPath = "/" + resources.getString(R.string.StrReserve_folder)
                    + resources.getString(R.string.image_folder);
            Spanned builderInfo;

            versionName = "10";
            // From Nougat on, the flagged fromHtml overload is used; older versions need the
            // single-argument form, because the flagged one is not available there.
            if (AppUtils.isNougatOrLater()) {
                builderInfo = Html.fromHtml(String.format(resources.getString(R.string.export_img_info),
                        openTextTag,
                        closeTextTag,
                        imgPath), Html.FROM_HTML_MODE_LEGACY);
            } else {
                versionName = "11";
                builderInfo = Html.fromHtml(String.format(resources.getString(R.string.export_img_info),
                        openTextTag,
                        closeTextTag,
                        imgPath));
            }

            versionName = "12";
            imgInfo.setText(builderInfo);
        } catch (Exception e) {
            appState.reportError(tag, versionName, e);
        }
    }


    /**
     * Validates the form and, if every check passes, queues the export. exportToCloud serves as
     * the overall go-ahead flag: a failed check clears it while later checks still run, so all
     * missing fields get their errors in one pass. printError stops the generic empty-field
     * snackbar when a more specific snackbar has already been shown.
     */
    private void exportFile() {
        String tagMethod = logTag + stringTable.decodeEntry(246);
        String versionName = "1";
        String itemTag, columnSeparator, fromDate, toDate;
        Boolean exportToCloud = true, printError = true, writeColumn, writePeriod, writeOper,
                writeSection, writeStandart;
        // Integer switches written into the request as numbers; each starts at 0 and is set from a
        // checkbox through AppUtils.toInt.
        int SWITCH_GOOGLE = 0, SWITCH_YANDEX = 0, SWITCH_FOLDER = 0, NEED_IMAGE_GOOGLE = 0, NEED_IMAGE_YANDEX = 0;

        try {
            itemTag = pathEdit.getText().toString();
            versionName = "1.1";
            writeColumn = columnEnabled.isChecked();
            writePeriod = periodEnabled.isChecked();
            writeOper = operEnabled.isChecked();
            writeSection = sectionEnabled.isChecked();
            // writeStandart is true when the Excel radio is checked; it gates the filter checks
            // and the extra tags below.
            writeStandart = excelFormat.isChecked();

            versionName = "1.2";
            fromDate = activeFromEdit.getText().toString();
            toDate = activeToEdit.getText().toString();

            versionName = "2";
            // Cloud-only: at least one target cloud must be ticked. The typed path is replaced by
            // a temporary folder built from the StrReserve_folder_tmp pattern and the external
            // storage root, the folder is created, and SWITCH_FOLDER becomes 1 to mark this case
            // in the request.
            if (onlyCloud.isChecked()) {
                versionName = "2.1";
                if (onlyGoogle.isChecked() || onlyYandex.isChecked()) {
                    versionName = "2.2";
                    SWITCH_GOOGLE = AppUtils.toInt(onlyGoogle.isChecked());

                    versionName = "2.3";
                    SWITCH_YANDEX = AppUtils.toInt(onlyYandex.isChecked());

                    versionName = "2.4";
                    itemTag = String.format(resources.getString(R.string.StrReserve_folder_tmp)
                            , Environment.getExternalStorageDirectory().getAbsolutePath());
                    versionName = "2.4";
                    File folderTMP = new File(itemTag);
                    folderTMP.mkdirs();
                    SWITCH_FOLDER = 1;
                } else {
                    // No cloud chosen: a dedicated snackbar is shown, and printError is cleared so
                    // the generic one at the end is not added.
                    appState.showSnackbar(rootView, resources.getString(R.string.export_cloud_null), 0);
                    printError = false;
                    exportToCloud = false;
                }
            } else {
                versionName = "2.8";
                // A local export needs a path. The error is set or cleared on each attempt, so a
                // corrected field loses its old message.
                if (!AppUtils.isNotNullOrEmpty(itemTag)) {
                    pathLayout.setError(resources.getString(R.string.export_file_null));
                    exportToCloud = false;
                } else pathLayout.setError(null);

                versionName = "2.9";
                // Copy-to-cloud switches come from the ordinary checkboxes, which stay hidden when
                // the matching saved flag is off.
                SWITCH_GOOGLE = AppUtils.toInt(googleEnabled.isChecked());

                versionName = "2.10";
                SWITCH_YANDEX = AppUtils.toInt(yandexEnabled.isChecked());
            }

            versionName = "3.1";
            // Image flags are read in both modes and always go into the request.
            NEED_IMAGE_GOOGLE = AppUtils.toInt(imgGoogleEnabled.isChecked());

            versionName = "3.2";
            NEED_IMAGE_YANDEX = AppUtils.toInt(imgYandexEnabled.isChecked());

            versionName = "3.3";
            // Each enabled filter must have a value, and a disabled filter has its error cleared,
            // so errors from an earlier attempt do not remain.
            if (writeStandart) {
                versionName = "4";
                if (writeColumn) {
                    if (!AppUtils.isNotNullOrEmpty(columnValue)) {
                        columnLayout.setError(resources.getString(R.string.export_column_null));
                        exportToCloud = false;
                    } else columnLayout.setError(null);
                } else columnLayout.setError(null);

                versionName = "5";
                if (writePeriod) {
                    if (!AppUtils.isNotNullOrEmpty(fromDate)) {
                        activeFromLayout.setError(resources.getString(R.string.export_date_null));
                        exportToCloud = false;
                    } else activeFromLayout.setError(null);
                } else activeFromLayout.setError(null);

                versionName = "6";
                if (writeOper) {
                    if (!AppUtils.isNotNullOrEmpty(operValue)) {
                        operLayout.setError(resources.getString(R.string.export_oper_null));
                        exportToCloud = false;
                    } else operLayout.setError(null);
                } else operLayout.setError(null);

                versionName = "7";
                if (writeSection) {
                    if (!AppUtils.isNotNullOrEmpty(sectionValue)) {
                        sectionLayout.setError(resources.getString(R.string.export_section_null));
                        exportToCloud = false;
                    } else sectionLayout.setError(null);
                } else sectionLayout.setError(null);
            }

            versionName = "8";
            if (exportToCloud) {
                versionName = "9";
                // While the AutoStaticSaved service is running, no request is built:
                // ActivityDialogs opens with request 227, the cancel title and text, a Yes button
                // and code 10015, and the export is not queued on this path.
                if (appState.isServiceRunning(AutoStaticSaved.class)) {
                    versionName = "9.1";
                    String titleKey = stringTable.decodeEntry(69);
                    String messageKey = stringTable.decodeEntry(70);
                    String buttonKey = stringTable.decodeEntry(9);
                    String requestKey = stringTable.decodeEntry(270);
                    String positiveKey = stringTable.decodeEntry(374);

                    versionName = "9.2";
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    intent.putExtra(requestKey, 227);
                    intent.putExtra(titleKey, resources.getString(R.string.dialog_export_cancel_title));
                    intent.putExtra(messageKey, resources.getString(R.string.dialog_export_cancel_text));
                    intent.putExtra(positiveKey, resources.getString(R.string.DialogYes));
                    intent.putExtra(buttonKey, 10015);

                    versionName = "9.3";
                    startActivity(intent);
                } else {
                    versionName = "10";
                    // Builds a flat tagged string: an outer element named by xml_sf_start with one
                    // child per setting, each tag name read from an xml string resource and each
                    // value inserted as plain text. Always present, in order: format code, path
                    // and Google switch; then, for Excel only, the separator and optional filters;
                    // then folder, Yandex and both image switches.
                    String mainTag = resources.getString(R.string.xml_sf_start);
                    String versionTag = resources.getString(R.string.xml_01);

                    String startTag;

                    versionName = "10.1";
                    startTag = "<" + mainTag + ">";
                    versionName = "10.1";
                    startTag += "<" + versionTag + ">" +
                            formatType + "</" + versionTag + ">";

                    versionName = "11";
                    String pathTag = resources.getString(R.string.xml_02);

                    versionName = "11";
                    // itemTag is either the typed path or, in cloud-only mode, the temporary
                    // folder path.
                    startTag += "<" + pathTag + ">" +
                            itemTag + "</" + pathTag + ">";

                    versionName = "12";
                    String cloudTag = resources.getString(R.string.xml_03);

                    startTag += "<" + cloudTag + ">" +
                            SWITCH_GOOGLE + "</" + cloudTag + ">";

                    if (writeStandart) {
                        versionName = "13";
                        String separatorTag = resources.getString(R.string.xml_04);

                        // Position 0 gives a dot and any other a comma; with the default position
                        // 1 this writes a comma.
                        columnSeparator = separatorSpinner.getSelectedItemPosition() == 0 ? "." : ",";

                        startTag += "<" + separatorTag + ">" +
                                columnSeparator + "</" + separatorTag + ">";

                        versionName = "14";
                        if (writePeriod) {
                            String fromTag = resources.getString(R.string.xml_05);

                            // Both dates go through AppUtils.toSqlDate before they are written.
                            startTag += "<" + fromTag + ">" +
                                    AppUtils.toSqlDate(fromDate) + "</" + fromTag + ">";

                            String toTag = resources.getString(R.string.xml_06);

                            startTag += "<" + toTag + ">" +
                                    AppUtils.toSqlDate(toDate) + "</" + toTag + ">";
                        }

                        versionName = "17";
                        if (writeOper) {
                            String operTag = resources.getString(R.string.xml_07);

                            startTag += "<" + operTag + ">" +
                                    operValue + "</" + operTag + ">";
                        }

                        versionName = "19";
                        if (writeSection) {
                            String sectionTag = resources.getString(R.string.xml_08);

                            startTag += "<" + sectionTag + ">" +
                                    sectionValue + "</" + sectionTag + ">";
                        }

                        versionName = "20";
                        String typeTag = resources.getString(R.string.xml_10);

                        // The column separator is written as its spinner position, not as a
                        // character.
                        startTag += "<" + typeTag + ">" +
                                columnSeparatorSpinner.getSelectedItemPosition() + "</" + typeTag + ">";

                        versionName = "21";
                        if (writeColumn) {
                            String columnTag = resources.getString(R.string.xml_11);

                            startTag += "<" + columnTag + ">" +
                                    columnValue + "</" + columnTag + ">";
                        }
                    }

                    versionName = "22";
                    String folderTag = resources.getString(R.string.xml_09);

                    // For a standard export to a local path with nothing else ticked, the children
                    // are the format code 3, the path, Google 0, folder 0, Yandex 0 and both image
                    // flags 0.
                    startTag += "<" + folderTag + ">" +
                            SWITCH_FOLDER + "</" + folderTag + ">";

                    versionName = "23";
                    String yandexTag = resources.getString(R.string.xml_12);

                    startTag += "<" + yandexTag + ">" +
                            SWITCH_YANDEX + "</" + yandexTag + ">";

                    versionName = "24";
                    String imgGoogleTag = resources.getString(R.string.xml_13);

                    startTag += "<" + imgGoogleTag + ">" +
                            NEED_IMAGE_GOOGLE + "</" + imgGoogleTag + ">";

                    versionName = "25";
                    String imgYandexTag = resources.getString(R.string.xml_14);

                    startTag += "<" + imgYandexTag + ">" +
                            NEED_IMAGE_YANDEX + "</" + imgYandexTag + ">";

                    versionName = "26";
                    startTag += "</" + mainTag + ">";

                    versionName = "27";
                    // The scheduler gets the root view through setView before enqueueSync is
                    // called with the finished string and the number 10.
                    SyncScheduler scheduler = new SyncScheduler(context);
                    versionName = "28";
                    scheduler.setView(rootView);
                    scheduler.enqueueSync(startTag, 10);
                }
            } else if (printError)
                appState.showSnackbar(rootView, resources.getString(R.string.PoleNull), 0);
        } catch (Exception e) {
            // Any exception is reported with the method tag and the last step marker reached.
            appState.reportError(tagMethod, versionName, e);
        }
    }
}
