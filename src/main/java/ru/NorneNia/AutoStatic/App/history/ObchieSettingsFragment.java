/*
 * Builds the general settings screen from numbered checkbox parameters. onCreateView loads the
 * labels into paramName and gives each index a settings key in paramCode, then sets up the help
 * card and the date-format spinner. onResume reloads the settings and rebuilds the parameter cards
 * each time the screen returns. addSection inflates one card per section with one checkbox row per
 * index, and tags each row with its index. Every row click goes through onClick to onValueToggled,
 * which saves the value and keeps the dependent pairs 7→8, 9→10 and 13↔14 consistent.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class ObchieSettingsFragment extends Fragment implements View.OnClickListener{
    private String logPrefix = "";
    private View v;
    private Resources resources;
    private AutoStaticData data;
    private AppSignatureHelper string;

    private android.widget.LinearLayout obchieBlock;
    private CardView helpCard;

    private Spinner backupLogDateFormat;

    /**
     * Parallel arrays indexed by parameter number. paramName holds the label, and paramCode holds
     * the key passed to getSettingNumber and saveSettingNumber.
     */
    private String[] paramName, paramCode;
    /**
     * Kept from onCreateView so that addSection can inflate rows later, during onResume.
     */
    private LayoutInflater inflater;

    /**
     * The click has already toggled cb, so isChecked is the new state. The index comes from the
     * tag_param_id tag set in addSection.
     */
    private void onValueToggled(View valueView){
        String logSuffix = logPrefix + string.decodeEntry(262);
        // place marks the last step reached and is passed to reportError with logSuffix when any
        // step throws.
        String place = null;
        try {
            place = "1";

            place = "2";
            int index = Integer.valueOf(valueView.getTag(R.id.tag_param_id).toString());
            CheckBox cb = (CheckBox)valueView;

            place = "3";
            // если мы не трогаем поля для ввода формулы, то надо совершать их сохранение
            if(index != 13 && index != 14){
                data.saveSettingNumber(paramCode[index], AppUtils.toInt(cb.isChecked()));
            }

            place = "4";
            // Relies on the checkbox's parent being the row inflated in addSection, whose parent
            // is that section's block_for_value list. Only rows of the clicked section are
            // visited, which works because each dependent pair lies in one section (1–8, 9–12,
            // 13–14).
            android.widget.LinearLayout block = (android.widget.LinearLayout)valueView.getParent().getParent();

            place = "5";
            // эти параметры имеют дополнительные требования
            if(index == 7 || index == 9 || index == 13 || index == 14){
                place = "5.1";
                // Each child is expected to be a row holding a param_value_enabled checkbox with
                // an index tag. The branches compare the clicked index with the child's index.
                for(int i=0;i<block.getChildCount();i++){
                    place = "5.2";
                    View view = block.getChildAt(i);
                    CheckBox enabledBox = (CheckBox)view.findViewById(R.id.param_value_enabled);

                    place = "5.3";
                    int childIndex = Integer.valueOf(enabledBox.getTag(R.id.tag_param_id).toString());

                    place = "6";
                    // тип топлива должен быть недоступен, если не выбрано вообще никакое топливо
                    if(index == 7 && childIndex == 8){
                        // Example: unchecking row 7 unchecks row 8, saves 0 under paramCode[8] and
                        // disables row 8. Checking row 7 again only re-enables row 8 and leaves it
                        // unchecked.
                        if(!cb.isChecked()){
                            place = "6.1";
                            enabledBox.setChecked(false);

                            place = "6.2";

                            data.saveSettingNumber(paramCode[8], AppUtils.toInt(enabledBox.isChecked()));

                            place = "6.3";

                            enabledBox.setEnabled(false);
                        }else{
                            enabledBox.setEnabled(true);
                        }
                    }

                    place = "7";

                    // The same rule applies to row 9 controlling row 10.
                    if(index == 9 && childIndex == 10){
                        if(!cb.isChecked()){
                            place = "7.1";

                            enabledBox.setChecked(false);

                            place = "7.2";

                            data.saveSettingNumber(paramCode[10], AppUtils.toInt(enabledBox.isChecked()));

                            place = "7.3";

                            enabledBox.setEnabled(false);
                        }else{
                            enabledBox.setEnabled(true);
                        }
                    }

                    place = "8";
                    // сделаем так, чтобы нельзя было выключить сразу все формулы
                    if(index == 13 && childIndex == 14){
                        if(cb.isChecked()){
                            enabledBox.setChecked(false);
                        }else{
                            enabledBox.setChecked(true);
                        }

                        place = "8.1";
                        // Saves the new state of row 14 under the key that rows 13 and 14 share.
                        data.saveSettingNumber(paramCode[index], AppUtils.toInt(enabledBox.isChecked()));
                    }

                    place = "8.2";
                    // та же проверка в другую сторону
                    if(index == 14 && childIndex == 13){
                        if(cb.isChecked()){
                            enabledBox.setChecked(false);
                        }else{
                            enabledBox.setChecked(true);
                        }

                        place = "8.3";
                        // Saves the clicked row 14's own state. With the shared key, the stored
                        // number ends up 1 when row 14 is on and 0 when row 13 is on, which
                        // matches how addSection reads it.
                        data.saveSettingNumber(paramCode[index], AppUtils.toInt(cb.isChecked()));
                    }
                }
            }
        } catch (Exception e) {
            data.reportError(logSuffix, place, e);
        }
    }

    @Override
    public void onClick(View view) {
        String logSuffix = logPrefix + string.decodeEntry(15);
        String place = null;
        try {
            place = "1";
            int id = view.getId();
            // Rows from addSection and the two help-card buttons share this handler. Every row
            // checkbox has the view id param_value_enabled, so all of them go to onValueToggled.
            switch(id){
                // убираем окошко помощи
                case R.id.card_button_hide:
                    place = "3.1";
                    // Hide also stores 1 under "galka_40". Close only hides the card until the
                    // view is rebuilt.
                    data.saveSettingNumber("galka_40", 1);
                    place = "3.2";
                    helpCard.setVisibility(View.GONE);
                    break;

                case R.id.card_button_close:
                    place = "2.1";
                    helpCard.setVisibility(View.GONE);
                    break;

                case R.id.param_value_enabled:
                    place = "4.1";
                    onValueToggled(view);
                    break;
            }
        } catch (Exception e) {
            data.reportError(logSuffix, place, e);
        }
    }

    /**
     * Adds a card with rows for indices index through index + numValues - 1, and the caller must
     * keep that range inside paramName and paramCode. For example, addSection(..., 9, 4) creates
     * rows 9, 10, 11 and 12.
     */
    private void addSection(String header, int index, int numValues){
        String logSuffix = logPrefix + string.decodeEntry(309);
        String place = null;
        try {
            place = "2";
            View sectionBlock = inflater.inflate(R.layout.item_card_sett_obchie, null);

            place = "3";
            TextView sectionHeader = (TextView)sectionBlock.findViewById(R.id.card_sett_obchie_text);
            android.widget.LinearLayout sectionParamList = (android.widget.LinearLayout)sectionBlock.findViewById(R.id.block_for_value);
            sectionHeader.setText(header);

            place = "4";
            View paramEntry;

            // 6 полей, определенных некими спец.задачами
            CheckBox addTarget, takeTarget, enabledFormula, enabledOldFormula, addCost, groupByDetail;

            // Each of these stays null unless its index falls in this section's range. The
            // enabling steps after the loop run only when both members of a pair were found here.
            addTarget = null;
            takeTarget = null;

            enabledFormula = null;
            enabledOldFormula = null;

            addCost = null;
            groupByDetail = null;

            for(int i=index;i<index + numValues;i++){
                place = "5";
                paramEntry = inflater.inflate(R.layout.item_card_sett_obchie_value, null);

                place = "6";
                CheckBox setting = (CheckBox)paramEntry.findViewById(R.id.param_value_enabled);

                place = "7";
                // The raw stored number is also kept in tag_param_value, where the enabling checks
                // after the loop read it.
                boolean on = AppUtils.isFlagOne(data.getSettingNumber(paramCode[i]));

                place = "8";
                setting.setText(paramName[i]);
                // onValueToggled later reads this index tag to find the key and the dependent
                // rows.
                setting.setTag(R.id.tag_param_id, i);
                setting.setTag(R.id.tag_param_value, data.getSettingNumber(paramCode[i]));

                place = "9";
                // The check state is queued with post and applied later on the UI thread, rather
                // than set while the row is still being built.
                setting.post(new Runnable(){
                    @Override
                    public void run() {
                        setting.setChecked(on);
                    }
                });

                place = "10";
                // теперь определим галки для отключения/включения полей
                if(i == 7){
                    addTarget = setting;
                }
                if(i == 8){
                    takeTarget = setting;
                }
                if(i == 14){
                    enabledFormula = setting;
                }
                if(i == 13){
                    enabledOldFormula = setting;
                }
                if(i == 9){
                    addCost = setting;
                }
                if(i == 10){
                    groupByDetail = setting;
                }

                place = "11";

                // онКлик все равно будет один для всех значений
                setting.setOnClickListener(ObchieSettingsFragment.this);

                place = "12";
                // добавили
                sectionParamList.addView(paramEntry);
            }

            // осуществляем включение или отключение группы
            place = "13";

            // Row 8 is enabled only when row 7's stored number, read back from its tag, is not 0.
            // Any non-zero value enables it.
            if(addTarget != null && takeTarget != null){
                place = "13.1";
                int tagMark = Integer.valueOf(addTarget.getTag(R.id.tag_param_value).toString());

                place = "13.2";
                if(tagMark == 0){
                    takeTarget.setEnabled(false);
                }else{
                    takeTarget.setEnabled(true);
                }
            }

            place = "14";
            // The formula pair is set from one stored number: above 0 checks row 14 and clears row
            // 13, while 0 or below does the opposite.
            if(enabledFormula != null && enabledOldFormula != null){
                place = "14.1";
                int tagMark = data.getSettingNumber(paramCode[14]);
                final boolean on = tagMark > 0;
                final boolean oldon = tagMark <= 0;

                place = "14.2";
                final CheckBox formulaBox = enabledFormula;
                formulaBox.post(new Runnable(){
                    @Override
                    public void run() {
                        formulaBox.setChecked(on);
                    }
                });

                place = "14.3";
                final CheckBox oldFormulaBox = enabledOldFormula;
                oldFormulaBox.post(new Runnable(){
                    @Override
                    public void run() {
                        oldFormulaBox.setChecked(oldon);
                    }
                });
            }

            place = "15";

            // The same rule applies to row 10, driven by row 9's stored number.
            if(addCost != null && groupByDetail != null){
                place = "15.1";

                int tagMark = Integer.valueOf(addCost.getTag(R.id.tag_param_value).toString());

                place = "15.2";

                if(tagMark == 0){
                    groupByDetail.setEnabled(false);
                }else{
                    groupByDetail.setEnabled(true);
                }
            }

            // Appends the finished card. loadSections clears obchieBlock first, so rebuilding does
            // not duplicate cards.
            place = "16";

            // добавили
            obchieBlock.addView(sectionBlock);
        } catch (Exception e) {
            data.reportError(logSuffix, place, e);
        }
    }

    /**
     * Rebuilds the four cards in order, covering indices 0 to 14 without gaps: 0, 1–8, 9–12 and
     * 13–14. It is called from onResume after reloadSettings, so the rows show the current stored
     * values.
     */
    private void loadSections(){
        String logSuffix = logPrefix + string.decodeEntry(65);
        String place = null;
        try {
            place = "1";

            place = "3";
            obchieBlock.removeAllViews();

            place = "4";
            // добавили заправку
            addSection(resources.getString(R.string.settings_obchie_zapravka), 0, 1);

            place = "5";
            // второй пункт, более сложный
            addSection(resources.getString(R.string.settings_obchie_create_zapravka), 1, 8);

            addSection(resources.getString(R.string.settings_obchie_history), 9, 4);

            addSection(resources.getString(R.string.settings_obchie_fuel_formula), 13, 2);

        } catch (Exception e) {
            data.reportError(logSuffix, place, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        v = inflater.inflate(R.layout.fragment_settings_obchie, null);
        Context context = v.getContext();
        Activity activity = (Activity)context;

        this.inflater = inflater;

        String place = null;
        try{
            place = "1";
            string = new AppSignatureHelper(context);
            data = new AutoStaticData(context);
            resources = getResources();

            place = "2";
            logPrefix = string.decodeEntry(310);

            place = "3";
            helpCard = (CardView)v.findViewById(R.id.card_helps);
            obchieBlock = (android.widget.LinearLayout)v.findViewById(R.id.obchie_block);

            place = "5";
            String[] helps = getResources().getStringArray(R.array.new_funcs);
            ((TextView)v.findViewById(R.id.card_help_text)).setText(helps[40]);

            backupLogDateFormat = (Spinner)v.findViewById(R.id.backup_date_format_value);

            place = "6";
            if(!data.isHelpShown(40)){
                helpCard.setVisibility(View.GONE);
            }

            place = "7";
            paramName = getResources().getStringArray(R.array.param_names);

            place = "7.1";
            // paramCode has as many slots as the names array, but only indices 0 to 14 get keys
            // here. addSection never reads an index above 14.
            paramCode = new String[paramName.length];

            place = "7.2";
            paramCode[0] = "show_balli";

            place = "7.3";
            paramCode[1] = "Пробег";
            paramCode[2] = "Сумма заправки";
            paramCode[3] = "Баллы";
            paramCode[4] = "Цена за литр";
            paramCode[5] = "Литры";
            paramCode[6] = "АЗС";
            paramCode[7] = "Топливо";
            paramCode[8] = "Вид топлива";

            place = "7.4";

            paramCode[9] = "Затраты на 1км";
            paramCode[10] = "Работа в затратах";
            paramCode[11] = "Расход литров";
            paramCode[12] = "Группировка запчастей";

            place = "7.5";

            // Rows 13 and 14 share one key, so the pair is stored as a single number.
            paramCode[13] = "Новая формула";
            paramCode[14] = "Новая формула";

            place = "7.6";
            // Inserts the stored distance unit into the labels of rows 9 and 10 with
            // String.format. If an entry has no placeholder, format ignores the extra argument and
            // returns the entry unchanged.
            String unitOfMeasure = data.getSettingText("Расстояние");

            paramName[9] = String.format(paramName[9], unitOfMeasure);
            paramName[10] = String.format(paramName[10], unitOfMeasure);

            place = "8";
            int num = data.getSettingNumber("ФорматД");

            place = "9";
            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(activity, R.array.date_formats, android.R.layout.simple_spinner_item);

            place = "9.1";
            // Specify the layout to use when the list of choices appears
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            place = "9.2";
            // Apply the adapter to the spinner
            backupLogDateFormat.setAdapter(spinnerAdapter);

            place = "9.3";
            // The stored number is used directly as the spinner position, so it must lie within
            // the date_formats array.
            backupLogDateFormat.setSelection(num);

            place = "10";
            backupLogDateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the position from the spinner itself and stores it under "ФорматД".
                    // The spinner may also report its initial selection once laid out, which saves
                    // the same position again.
                    int num = backupLogDateFormat.getSelectedItemPosition();
                    data.saveSettingNumber("ФорматД", num);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            place = "11";
            // установка обработчика нажатий
            v.findViewById(R.id.card_button_hide).setOnClickListener(this);
            v.findViewById(R.id.card_button_close).setOnClickListener(this);

        }catch(Exception e){
            // Uses the fixed tag "500" in place of a decoded log prefix.
            data.reportError("500", place, e);
        }

        return v;
    }

    @Override
    public void onResume(){
        // Calls string.decodeEntry before super.onResume, so onCreateView must already have set
        // string.
        String logSuffix = logPrefix + string.decodeEntry(153);
        String place = null;
        try {
            place = "1";
            super.onResume();

            // устанавливаем действительное состояние настроек
            data.reloadSettings();

            place = "2";
            loadSections();
        } catch (Exception e2) {
            data.reportError(logSuffix, place, e2);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
