/*
 * Shows a filter form for a history list, fills it from JSON settings passed in the host
 * activity's intent extras, and returns the edited JSON as the activity result. onCreateView
 * inflates the layout, creates the helpers and then calls setupFilter, which binds the views,
 * fills the period and sort spinners and restores values from the tab whose tab_title_id is 5.
 * onClick opens ActivityDialogs for the date and list fields, and onActivityResult writes their
 * answers back into the fields and into oper_stack or section_stack. Save runs saveSettings, which
 * validates the form, updates that tab in the passed JSON and in the stored main_tabs_json, then
 * finishes the activity.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Implements OnClickListener so a single onClick handles save, cancel, both date fields, both list
 * fields and both list checkboxes.
 */
public class HistoryFilterFragment extends Fragment implements View.OnClickListener {

    private Activity activity;
    private Resources resources;
    private Context context;
    private AutoStaticData errorLogger;
    private AppSignatureHelper strings;
    /**
     * Prefix for the procedure names given to reportError; onCreateView sets it before setupFilter
     * runs, so it is empty only for failures before that point.
     */
    private String logTag = "";
    /**
     * Comma-separated operation selection, either restored from the tab or returned by the dialog;
     * empty means nothing is selected, and saveSettings then removes the tab_selected_oper key.
     */
    private String oper_stack = "";
    /**
     * Comma-separated section selection, kept the same way as oper_stack but stored under
     * tab_selected_section.
     */
    private String section_stack = "";
    /**
     * JSON text holding a setting_tabs array; setupFilter reads it from the intent extras and
     * saveSettings replaces it with the edited text before returning it.
     */
    private String settingsJson;
    private Spinner period_spinner, sorted_spinner;
    private CheckBox folder_enabled, categ_enabled, oper_list_enabled, section_list_enabled, last_amount_enabled, all_auto_enabled;
    private TextInputLayout oper_layout, section_layout, date_input_from, date_input_to;
    private EditText oper_edit, section_edit, date_edit_from, date_edit_to;
    private View rootView;
    private LinearLayout date_block;
    /**
     * Index of the custom period entry, which is appended after the resource array items; with
     * four array entries it is 4. Selecting it shows date_block, and saving stores -1 plus
     * explicit dates instead of an index.
     */
    private int period_position = 0;

    /**
     * Binds views and restores the form; it relies on rootView, strings, errorLogger and
     * resources, so onCreateView must set those first.
     */
    private void setupFilter(){
        String step = "";
        // step is updated as the method advances so reportError can tell which statement failed.
        String procName = logTag + strings.decodeEntry(269);
        try {
            step = "1";

            String procText = strings.decodeEntry(283);
            List<String> period = new ArrayList<>();
            JSONObject settings = new JSONObject();
            JSONArray tabs = new JSONArray();
            JSONObject tab = new JSONObject();

            step = "2";
            // With no extras, settingsJson stays null, the restore block at step 6 is skipped and
            // the form keeps its defaults.
            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                settingsJson = extras.getString(procText);
            }

        step = "2.1";
            //width задается в процентах от меньшей стороны экрана
            //height - по содержимому
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int width;
            // A 1080 by 2340 pixel screen gives display_min 1080 and width round(0.8 * 1080) = 864
            // pixels.
            int display_min = Math.min(dm.widthPixels, dm.heightPixels);
            width = (int) Math.round(0.8 * display_min);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootView.setLayoutParams(params);
            step = "2.2";
            // Default date texts from getMonthBoundary(1) and (2); they are replaced only when the
            // tab stores a custom period with from or to keys.
            String date_from = errorLogger.getMonthBoundary(1);
            String date_to = errorLogger.getMonthBoundary(2);
            // Label plus a trailing space; the number of selected items is appended to it for the
            // list fields.
            String many_text = resources.getString(R.string.many_text_selected) + " ";

            step = "3";
            period_spinner = rootView.findViewById(R.id.filter_list_period);
            sorted_spinner = rootView.findViewById(R.id.filter_list_sorted);
            folder_enabled = rootView.findViewById(R.id.folder_enabled);
            categ_enabled = rootView.findViewById(R.id.categ_enabled);
            oper_list_enabled = rootView.findViewById(R.id.oper_list_enabled);
            section_list_enabled = rootView.findViewById(R.id.section_list_enabled);
            last_amount_enabled = rootView.findViewById(R.id.last_amount_enabled);
            all_auto_enabled = rootView.findViewById(R.id.all_auto_enabled);

            date_block = rootView.findViewById(R.id.filter_date_block);
            date_input_from = rootView.findViewById(R.id.filter_input_date_from);
            date_input_to = rootView.findViewById(R.id.filter_input_date_to);
            oper_layout = rootView.findViewById(R.id.filter_input_oper);
            section_layout = rootView.findViewById(R.id.filter_input_section);
            date_edit_from = rootView.findViewById(R.id.filter_edit_date_from);
            date_edit_to = rootView.findViewById(R.id.filter_edit_date_to);
            oper_edit = rootView.findViewById(R.id.filter_edit_oper);
            section_edit = rootView.findViewById(R.id.filter_edit_section);

            Button save = rootView.findViewById(R.id.value_save);
            Button cancel = rootView.findViewById(R.id.value_cancel);

            step = "4";
            //Создаем адаптер
            String[] period_periods = getResources().getStringArray(R.array.period_tab_history);
            ArrayAdapter<String> period_adapter;
            step = "4.1";
            // The array is copied into a list so the custom entry can be appended after the
            // resource items.
            for (int i = 0; i < period_periods.length; i++) {
                period.add(period_periods[i]);
            }
        step = "4.2";
            period.add(getString(R.string.filter_period_custom));
            // The custom entry is always the last index, e.g. a list of five items gives
            // period_position 4.
            period_position = period.size() - 1;

            step = "4.3";
            period_adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, period);
        step = "4.4";
            period_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            step = "4.5";
            period_spinner.setAdapter(period_adapter);
            step = "4.6";
            // Date fields are visible only while the custom entry is selected; every other entry
            // hides them.
            period_spinner.setOnItemSelectedListener(new
                   AdapterView.OnItemSelectedListener() {
                       @Override
                       public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                           if (position == period_position) {
                               date_block.setVisibility(View.VISIBLE);
                           } else {
                               date_block.setVisibility(View.GONE);
                           }
                       }

                       @Override
                       public void onNothingSelected(AdapterView<?> parent) {
                       }
                   });

            step = "5";
            // The sort spinner comes straight from a resource array; its selected position is what
            // saveSettings stores as tab_sorted_id.
            ArrayAdapter<CharSequence> sorted_adapter = ArrayAdapter.createFromResource(context, R.array.sorted_tab_history, android.R.layout.simple_spinner_item);
            step = "5.1";
            sorted_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            step = "5.5";
            sorted_spinner.setAdapter(sorted_adapter);

            step = "6";
            // Restoring happens only when settings text was passed; otherwise the form keeps its
            // defaults.
            if (AppUtils.isNotNullOrEmpty(settingsJson)) {
                step = "6.1";
                settings = new JSONObject(settingsJson);
                tabs = settings.getJSONArray("setting_tabs");
                for (int t = 0; t < tabs.length(); t++) {
                    step = "6.2";
                    tab = tabs.getJSONObject(t);
        step = "6.3";
                    // Only the first tab with tab_title_id 5 is applied; the break at the end of
                    // this block stops the scan.
                    if (tab.getInt("tab_title_id") == 5) {
                        step = "7";
                        if (tab.has("tab_period_id")) {
                            int period_id = tab.getInt("tab_period_id");
                            step = "7.1";
                            // A stored id of -1 marks a custom range, so the custom entry is
                            // selected, the dates are shown and any stored dates replace the
                            // defaults; any other id is used directly as a spinner position.
                            if (period_id != -1) {
                                period_spinner.setSelection(period_id);
                            } else {
                                step="7.2";
                                period_spinner.setSelection(period_position);
                                date_block.setVisibility(View.VISIBLE);
                                step = "7.3";
                                if (tab.has("tab_period_from")) {
                                    date_from = tab.getString("tab_period_from");
                                }
                                step = "7.4";
                                if (tab.has("tab_period_to")) {
                                    date_to = tab.getString("tab_period_to");
                                }
                            }
                        }
                        step = "8";
                        if (tab.has("tab_sorted_id")) {
                            int sorted_id = tab.getInt("tab_sorted_id");
                            step = "8.1";
                            sorted_spinner.setSelection(sorted_id);
                        }
                        step = "9";
                        // The folder checkbox is taken from the stored enabled_folder setting
                        // rather than from the tab; any value above zero checks it.
                        int enabled_folder = errorLogger.getSettingNumber("enabled_folder");
                        folder_enabled.setChecked(enabled_folder > 0);
                        step = "10";
                        if (tab.has("tab_categ_enabled")) {
                            categ_enabled.setChecked(tab.getBoolean("tab_categ_enabled"));
                        }
                        step = "11";
                        if (tab.has("tab_amount_enabled")) {
                            last_amount_enabled.setChecked(tab.getBoolean("tab_amount_enabled"));
                        }
                        step = "12";
                        // The presence of the key alone turns the operation list on and shows its
                        // field. The count is commas plus one, so "a,b,c" gives 3 and the field
                        // reads the label followed by 3.
                        if (tab.has("tab_selected_oper")) {
                            step = "12.1";
                            oper_stack = tab.getString("tab_selected_oper");
                            oper_layout.setVisibility(View.VISIBLE);
                            oper_list_enabled.setChecked(true);
                            step = "12.2";
                            int oper_count = AppUtils.countMatches(oper_stack, ",") + 1;
                            step = "12.3";
                            oper_edit.setText(many_text + oper_count);
                        }
                        step = "13";
                        // Handles the section list the same way as the operation list, e.g. "x,y"
                        // shows a count of 2.
                        if (tab.has("tab_selected_section")) {
                            step = "13.1";
                            section_stack = tab.getString("tab_selected_section");
                            section_layout.setVisibility(View.VISIBLE);
                            section_list_enabled.setChecked(true);
                            step = "13.2";
                            int section_count = AppUtils.countMatches(section_stack, ",") + 1;
                            step = "13.3";
                            section_edit.setText(many_text + section_count);
                        }
                        step = "14";
                        if (tab.has("tab_all_auto_enabled")) {
                            all_auto_enabled.setChecked(tab.getBoolean("tab_all_auto_enabled"));
                        }
                        break;
                    }
        step = "6.4";
                }
            }
            step = "20";
            // Date fields are filled even while hidden, so switching to the custom entry later
            // shows the defaults or the stored dates.
            date_edit_from.setText(date_from);
            date_edit_to.setText(date_to);

            step = "21";
            // Listeners are attached only after restoring; if an earlier step throws, the catch
            // below skips these lines and the buttons stay without handlers.
            save.setOnClickListener(this);
            cancel.setOnClickListener(this);
            date_edit_from.setOnClickListener(this);
            date_edit_to.setOnClickListener(this);
            oper_edit.setOnClickListener(this);
            section_edit.setOnClickListener(this);
            oper_list_enabled.setOnClickListener(this);
            section_list_enabled.setOnClickListener(this);

        } catch (Exception e) {
            // Any failure is reported with the procedure name and the last step reached, and the
            // rest of the setup is skipped.
            errorLogger.reportError(procName, step, e);
        }
    }

    /**
     * Validates the form, writes it into both JSON documents and returns the result; nothing is
     * written while a field is invalid.
     */
    private void saveSettings(){
        String step = "";
        String procName = logTag + strings.decodeEntry(287);
        try {
            step = "1";
            String procText = strings.decodeEntry(283);

            String date_from="";
            String date_to="";
            // error collects every failed check, so all invalid fields are marked in one pass
            // before returning.
            Boolean error = false;

            step = "1.1";
            int period = period_spinner.getSelectedItemPosition();
            if (period == period_position) {
                date_from = date_edit_from.getText().toString();
                date_to = date_edit_to.getText().toString();
                step ="1.2";
                // If either date is empty, each empty date gets the error text and a filled one
                // has its error cleared.
                if (!AppUtils.isNotNullOrEmpty(date_from) || !AppUtils.isNotNullOrEmpty(date_to)) {
                    if (!AppUtils.isNotNullOrEmpty(date_from)) {
                        date_input_from.setError(getString(R.string.filter_date_null));
                    } else {
                        date_input_from.setError(null);
                    }
                    if (!AppUtils.isNotNullOrEmpty(date_to)) {
                        date_input_to.setError(getString(R.string.filter_date_null));
                    } else {
                        date_input_to.setError(null);
                    }
                    error = true;
                }
            }

            step = "1.3";
            // A checked list with no selection is invalid; an unchecked list clears its error, and
            // onClick already emptied its stack when it was unchecked.
            if (oper_list_enabled.isChecked() && !AppUtils.isNotNullOrEmpty(oper_stack)) {
                oper_layout.setError(resources.getString(R.string.export_oper_null));
                error=true;
            } else {
                oper_layout.setError(null);
            }
            step = "1.4";
            if (section_list_enabled.isChecked() && !AppUtils.isNotNullOrEmpty(section_stack)) {
                section_layout.setError(resources.getString(R.string.export_section_null));
                error=true;
            } else {
                section_layout.setError(null);
            }
            step = "1.5";
            // Returning here leaves the activity open with the errors shown and no JSON touched.
            if (error) return;

            step = "2";
            // If settingsJson is null or not valid JSON this throws, the error is reported and the
            // activity stays open.
            JSONObject settings = new JSONObject(settingsJson);
            JSONArray tabs = settings.getJSONArray("setting_tabs");
            JSONObject tab;
            JSONObject mainsettings;
            for (int t = 0; t < tabs.length(); t++) {
                step = "3";
                tab = tabs.getJSONObject(t);
                step = "4";
                int title_id = tab.getInt("tab_title_id");
                step = "5";
                // Only the first tab with tab_title_id 5 is updated; tab is the object held inside
                // settings, so the puts change settings itself.
                if (title_id == 5) {
                    step = "6";
                    // A preset stores its index; the custom entry stores -1 with the two dates.
                    // When a preset is chosen, existing tab_period_from and tab_period_to keys are
                    // left in place.
                    if (period != period_position) {
                        tab.put("tab_period_id", period);
                    } else {
                        tab.put("tab_period_id", -1);
                        tab.put("tab_period_from", date_from);
                        tab.put("tab_period_to", date_to);
                    }
                    step="7";
                    tab.put("tab_sorted_id", sorted_spinner.getSelectedItemPosition());
                    step="8";
                    tab.put("tab_folder_enabled", folder_enabled.isChecked());
                    step="9";
                    tab.put("tab_categ_enabled", categ_enabled.isChecked());
                    step="10";
                    tab.put("tab_amount_enabled", last_amount_enabled.isChecked());
                    step="11";
                    // An empty stack removes the key, so setupFilter leaves that list unchecked on
                    // the next open.
                    if (AppUtils.isNotNullOrEmpty(oper_stack)) {
                        tab.put("tab_selected_oper", oper_stack);
                    } else {
                        if (tab.has("tab_selected_oper")) tab.remove("tab_selected_oper");
                    }
                    step="12";
                    if (AppUtils.isNotNullOrEmpty(section_stack)) {
                        tab.put("tab_selected_section", section_stack);
                    } else {
                        if (tab.has("tab_selected_section")) tab.remove("tab_selected_section");
                    }
                    step="13";
                    tab.put("tab_all_auto_enabled", all_auto_enabled.isChecked());
                    break;
                }
            }
            step = "11";
            // Serialised after the loop so the returned text includes the tab changes.
            settingsJson = settings.toString();
            step = "12";
            // The main tab list is read from the stored main_tabs_json setting and parsed
            // separately from the passed settings.
            String mainSettingsJson = errorLogger.getSettingText("main_tabs_json");
            mainsettings = new JSONObject(mainSettingsJson);
            JSONArray mainTabs = mainsettings.getJSONArray("setting_tabs");
            for (int t = 0; t < mainTabs.length(); t++) {
                step = "12.1";
                tab = mainTabs.getJSONObject(t);
                step = "12.2";
                int main_title_id = tab.getInt("tab_title_id");
                step = "12.3";
                if (main_title_id == 5) {
                    step = "12.4";
                    //параметры переносятся в главный список вкладок,
                    //только если у вкладки стоит признак tab_param_saved_enabled
                    if (tab.has("tab_param_saved_enabled")) {
                        if (tab.getBoolean("tab_param_saved_enabled")) {
                            step = "12.4";
                            tab.put("tab_folder_enabled", folder_enabled.isChecked());
                            // The folder state is also saved as the enabled_folder number, which
                            // setupFilter reads back and compares against zero.
                            errorLogger.saveSettingNumber("enabled_folder", AppUtils.toInt(folder_enabled.isChecked()));
                            step="12.5";
                            tab.put("tab_categ_enabled", categ_enabled.isChecked());
                            step="12.6";
                            tab.put("tab_amount_enabled", last_amount_enabled.isChecked());
                            step="12.7";
                            tab.put("tab_all_auto_enabled", all_auto_enabled.isChecked());
                            step="12.8";
                            tab.put("tab_sorted_id", sorted_spinner.getSelectedItemPosition());
                            step="12.9";
                            // Only a preset index is copied to the main list; a custom range is
                            // kept only in the returned JSON.
                            if (period != period_position) {
                                tab.put("tab_period_id", period);
                            }
                        }
                    }
                    // The scan stops at the first tab with id 5 whether or not its flag allowed
                    // the copy.
                    break;
                }
            }
            step = "13";
            // The main JSON is written back even when no tab matched or the flag was off; it is
            // then saved unchanged.
            errorLogger.saveSetting("main_tabs_json", mainsettings.toString());
            //теперь отправить ответ в вызывающую процедуру
            step = "20";
            // The result carries the edited JSON under the same extra key that setupFilter read it
            // from, then the activity closes.
            Intent in = new Intent();
            in.putExtra(procText, settingsJson);
            activity.setResult(Activity.RESULT_OK, in);
            step = "21";
            activity.finish();

        } catch (Exception e) {
            errorLogger.reportError(procName, step, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String step = "";
        String procName = logTag + strings.decodeEntry(22);
        try {
            step = "1";
            super.onActivityResult(requestCode, resultCode, data);
            step = "2";
            String procText = strings.decodeEntry(283);
            String best_field = strings.decodeEntry(9);
            // These request codes must match the ones onClick passes to startActivityForResult.
            int FROM_DATE = 20029;
            int TO_DATE = 20030;
            int EDIT_OPER = 20032;
            Bundle extras;
            String value="";
            int best = -1;
            String many_text = resources.getString(R.string.many_text_selected) + " ";
            int sub_count = 0;
            String many_set = "";

            step = "3";
            // Without a result intent nothing changes, whatever the result code.
            if (data == null) {
                return;
            }

            extras = data.getExtras();
            // If the extras are null, value stays empty and best stays -1, so the list switch
            // below matches no case.
            if (extras != null) {
                value = extras.getString(procText);
                best = extras.getInt(best_field);
            }
            step = "4";
            // A date is accepted only with RESULT_OK and a non-empty value; otherwise the field
            // keeps its old text.
            if (requestCode == FROM_DATE) {
                step = "4.1";
                if (resultCode == Activity.RESULT_OK) {
                    if (AppUtils.isNotNullOrEmpty(value)) {
                        step = "4.2";
                        date_edit_from.setText(value);
                    }
                }
            }
            step = "5";
            if (requestCode == TO_DATE) {
                step = "5.1";
                if (resultCode == Activity.RESULT_OK) {
                    if (AppUtils.isNotNullOrEmpty(value)) {
                        step = "5.2";
                        date_edit_to.setText(value);
                    }
                }
            }
            step = "6";
            // With RESULT_OK the count is commas plus one, e.g. "x,y" gives 2, and an empty value
            // gives 0; RESULT_CANCELED also shows 0. Any other result code leaves many_set empty.
            if (requestCode == EDIT_OPER) {
                step = "6.1";
                if (resultCode == Activity.RESULT_OK) {
                    if (AppUtils.isNotNullOrEmpty(value)) {
                        step = "6.2";
                        sub_count = AppUtils.countMatches(value, ",") + 1;
                        step = "6.3";
                        many_set = String.valueOf(sub_count);
                    } else many_set = "0";
                    step = "6.4";
                    many_set = many_text + many_set;
                }
                step = "6.5";
                if (resultCode == Activity.RESULT_CANCELED) {
                    many_set = many_text + "0";
                }
                step = "6.6";
                // 0 means the section list and 1 the operation list, matching the values onClick
                // sends; the returned value replaces the stack whatever the result code was.
                switch (best) {
                    case 0:
                        section_stack = value;
                        section_edit.setText(many_set);
                        break;
                    case 1:
                        oper_stack = value;
                        oper_edit.setText(many_set);
                        break;
                }
            }
        } catch (Exception e) {
            errorLogger.reportError(procName, step, e);
        }
    }

    @Override
    public void onClick(View v) {
        String step = "";
        String procName = logTag + strings.decodeEntry(15);
        try {
            step = "1";
            String id_field = strings.decodeEntry(27);
            String best_field = strings.decodeEntry(9);
            String type_field = strings.decodeEntry(270);
            String get_field = strings.decodeEntry(28);
            strings.decodeEntry(184);
            strings.decodeEntry(59);
            final int EDIT_OPER = 20032;
            final int FROM_DATE = 20029;
            final int TO_DATE = 20030;
            Intent in ;
            step = "2";
            switch (v.getId()) {
                case R.id.value_save:
                    step = "3.1";
                    saveSettings();
                    break;
                case R.id.value_cancel:
                    step = "2.1";
                    activity.finish();
                    break;
                case R.id.filter_edit_date_from:
                    step = "4";
                    in = new Intent(context, ActivityDialogs.class);
                    in.putExtra(type_field, 228);
                    in.putExtra(id_field, date_edit_from.getText().toString());
                    step="4.1";
                    startActivityForResult(in, FROM_DATE);
                    break;
                case R.id.filter_edit_date_to:
                    step = "5";
                    in = new Intent(context, ActivityDialogs.class);
                    in.putExtra(type_field, 228);
                    in.putExtra(id_field, date_edit_to.getText().toString());
                    step="5.1";
                    startActivityForResult(in, TO_DATE);
                    break;
                case R.id.oper_list_enabled:
                    step = "6.1";
                    // Checking shows the field but leaves the stack empty, so saving fails until a
                    // selection is made; unchecking clears the text and the stack so saveSettings
                    // removes the key.
                    if (oper_list_enabled.isChecked()) {
                        oper_layout.setVisibility(View.VISIBLE);
                    } else {
                        oper_layout.setVisibility(View.GONE);
                        oper_edit.setText("");
                        oper_stack ="";
                    }
                    break;
                case R.id.section_list_enabled:
                    step = "7.1";
                    // Section checkbox mirrors the operation checkbox: unchecking hides the field
                    // and empties section_stack.
                    if (section_list_enabled.isChecked()) {
                        section_layout.setVisibility(View.VISIBLE);
                    } else {
                        section_layout.setVisibility(View.GONE);
                        section_edit.setText("");
                        section_stack ="";
                    }
                    break;
                case R.id.filter_edit_section:
                    step = "15.1";
                    in = new Intent(context, ActivityDialogs.class);
                    // Both lists open the same dialog type with the current stack; they share the
                    // EDIT_OPER request code, so the best_field value (0 for sections) tells them
                    // apart in onActivityResult.
                    in.putExtra(type_field, 231);
                    in.putExtra(get_field, section_stack);
                    in.putExtra(best_field, 0);
                    step="15.2";
                    startActivityForResult(in, EDIT_OPER);
                    break;
                case R.id.filter_edit_oper:
                    step = "14.1";
                    in = new Intent(context, ActivityDialogs.class);
                    in.putExtra(type_field, 231);
                    in.putExtra(get_field, oper_stack);
                    // Value 1 marks the operation list, so onActivityResult stores the answer in
                    // oper_stack.
                    in.putExtra(best_field, 1);
                    step="14.2";
                    startActivityForResult(in, EDIT_OPER);
                    break;
            }
        } catch (Exception e) {
            errorLogger.reportError(procName, step, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; setupFilter then gives rootView its own width-based layout
        // params.
        rootView = inflater.inflate(R.layout.fragment_filter_history, null);
        context = rootView.getContext();
        // The view's context is cast to Activity because its intent supplies the settings and its
        // result carries them back.
        activity = (Activity) context;
        String step = "";
        try {
            step = "1";
            strings = new AppSignatureHelper(context);
            errorLogger = new AutoStaticData(context);
            resources =  getResources();

            step = "2";
            logTag = strings.decodeEntry(353);
            step = "3";
            setupFilter();

        } catch (Exception e) {
            // A fixed name is used here because logTag may not be set yet when this fails.
            errorLogger.reportError("230", step, e);
        }

        return rootView;
    }
}
