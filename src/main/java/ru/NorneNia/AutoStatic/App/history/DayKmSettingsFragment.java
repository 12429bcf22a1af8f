/*
 * Lets the user turn a daily mileage function on or off and choose an operation and a time for it,
 * storing the pair in app settings. onCreateView builds the helpers and then calls setupViews,
 * which fills the form from the stored "day_km_oper" number and "day_km_time" text and looks up
 * the operation's display name in the StaticNames table. Clicking a field opens ActivityDialogs
 * for a result, and onActivityResult writes the returned name, id or time back into that field,
 * keeping the operation id as the edit's tag. Saving checks both fields, then writes or clears the
 * two settings and calls rescheduleAll.
 */
package ru.NorneNia.AutoStatic.App.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Фрагмент настройки ежедневного пробега: выбор операции и времени.
 */
public class DayKmSettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Settings store and error reporter used by every method here; each catch block reports
     * through it.
     */
    private AutoStaticData prefs;
    /**
     * Supplies decoded text entries by index, used for the error tag suffixes and as extra keys
     * for the dialog intents.
     */
    private AppSignatureHelper strings;
    private Resources resources;
    private Context context;
    private View view;
    /**
     * Base tag for error reports; each method appends its own decoded suffix to it. It stays empty
     * until onCreateView assigns it.
     */
    private String tag = "";

    private CardView helpsCard;
    private TextInputLayout operInputLayout, dateInputLayout;
    private EditText operEdit, dateEdit;
    private CheckBox enabledCheck;
    private LinearLayout dayBlock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field because setupViews, the click handler and the snackbars all
        // look up children or show messages through it.
        view = inflater.inflate(R.layout.fragment_settings_day_km, null);
        context = view.getContext();
        Activity activity = (Activity) context;

        // step records the last stage reached, so an error report from the catch block shows how
        // far the method got.
        String step = null;

        try {
            step = "1";

            strings = new AppSignatureHelper(context);
            prefs = new AutoStaticData(context);
            resources = getResources();
            step = "2";
            tag = strings.decodeEntry(313);
            step = "3";
            // setupViews needs view, strings, prefs and tag to be set already, so it runs last.
            setupViews();
        } catch (Exception ex) {
            prefs.reportError("502", step, ex);
        }
        return view;
    }

    private void setupViews() {

        String step = null;
        String tag = this.tag + strings.decodeEntry(269);

        try {
            step = "1";
            // Инициализируем компоненты
            helpsCard = view.findViewById(R.id.card_helps);
            operInputLayout = view.findViewById(R.id.day_km_input_oper);
            operEdit = view.findViewById(R.id.day_km_edit_oper);
            dateInputLayout = view.findViewById(R.id.day_km_input_date);
            dateEdit = view.findViewById(R.id.day_km_edit_date);
            enabledCheck = view.findViewById(R.id.day_km_enabled);
            dayBlock = view.findViewById(R.id.day_block);

            step = "2";
            // Загружаем сохраненные настройки
            int savedOper = prefs.getSettingNumber("day_km_oper");
            step = "3";
            String savedTime = prefs.getSettingText("day_km_time");
            step = "4";
            if (savedOper > 0 && AppUtils.isNotNullOrEmpty(savedTime)) {
                step = "5";
                // Функция включена — загружаем название операции
                String operName = "";
                step = "6";
                SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();
                step = "7";
                // Looks up the oper column of the row whose nom equals the saved number. If no row
                // matches, operName stays empty, but the box is still checked and the time is
                // still shown.
                Cursor cursor = db.query("StaticNames", 
                    new String[]{"oper"},
                    "nom = ?", 
                    new String[]{String.valueOf(savedOper)}, null, null, null);
                step = "8";
                if (cursor.moveToFirst()) operName = cursor.getString(0);
                step = "9";
                enabledCheck.setChecked(true);
                dayBlock.setVisibility(View.VISIBLE);
                step = "10";
                dateEdit.setText(savedTime);
                operEdit.setText(operName);
                // The tag holds the numeric id, and the save handler reads the id from here rather
                // than from the text.
                operEdit.setTag(savedOper);
                step = "11";
                cursor.close();
            } else {
                // Функция отключена — скрываем блок
                dayBlock.setVisibility(View.GONE);
            }

            step = "13";
            // Отображаем подсказку
            String[] funcs = getResources().getStringArray(R.array.new_funcs);
            ((TextView) view.findViewById(R.id.card_help_text)).setText(funcs[42]);
            step = "14";

            // Скрываем блок помощи, если он не должен показываться
            if (!prefs.isHelpShown(42)) helpsCard.setVisibility(View.GONE);
            step = "15";

            // Регистрируем обработчик
            view.findViewById(R.id.card_button_hide).setOnClickListener(this);
            view.findViewById(R.id.card_button_close).setOnClickListener(this);
            view.findViewById(R.id.card_button_save).setOnClickListener(this);

            operEdit.setOnClickListener(this);
            dateEdit.setOnClickListener(this);
            enabledCheck.setOnClickListener(this);

        } catch (Exception ex) {
            prefs.reportError(tag, step, ex);
        }
    }

    @Override
    public void onClick(View v) {
        String step = "";
        // Local tag shadows the field, adding this handler's suffix for error reports.
        String tag = this.tag + strings.decodeEntry(15);

        try {
            step = "1";
            // These decoded strings are used only as extra keys for the dialog intents below.
            String T08 = strings.decodeEntry(8);
            String T09 = strings.decodeEntry(9);
            String T270 = strings.decodeEntry(270);
            String T285 = strings.decodeEntry(285);
            String T27 = strings.decodeEntry(27);

            step = "2";
            switch (v.getId()) {
                // Hide writes galka_42 = 1 as well as hiding the card, whereas close only hides
                // the card in the current view.
                case R.id.card_button_hide:
                    step = "3.1";
                    prefs.saveSettingNumber("galka_42", 1);
                    step = "3.2";
                    helpsCard.setVisibility(View.GONE);
                    break;

                case R.id.card_button_close:
                    step = "2.1";
                    helpsCard.setVisibility(View.GONE);
                    break;

                case R.id.day_km_edit_oper:
                    step = "4";
                    // вызов диалога выбора операции
                    Intent operIntent = new Intent(context, ActivityDialogs.class);
                    // Code 20008 is sent both as an extra and as the request code, and
                    // onActivityResult matches on 20008 to route the result to the operation
                    // field.
                    operIntent.putExtra(T270, 208);
                    operIntent.putExtra(T09, 20008);
                    operIntent.putExtra(T08, -1);
                    operIntent.putExtra(T285, 1);
                    step = "4.1";
                    startActivityForResult(operIntent, 20008);
                    break;

                case R.id.day_km_edit_date:

                    step = "5.1";
                    // вызов диалога выбора даты и времени
                    Intent dateIntent = new Intent(context, ActivityDialogs.class);
                    dateIntent.putExtra(T270, 228);
                    step = "5.2";
                    // An empty time field falls back to the current HH:mm. With the clock at
                    // 14:30, the dialog receives today's dd.MM.yyyy date, a space, then 14:30.
                    String curTime = dateEdit.getText().toString();
                    if (!AppUtils.isNotNullOrEmpty(curTime)) {
                        step = "5.3";
                        curTime = AppUtils.formatCurrentDate("HH:mm");
                    }
                    step = "5.4";
                    String curDate = AppUtils.formatCurrentDate("dd.MM.yyyy");
                    step = "5.5";
                    dateIntent.putExtra(T27, curDate + " " + curTime);
                    dateIntent.putExtra(T09, 2);
                    step = "5.6";
                    // Request code 20017 is what onActivityResult checks to route the result to
                    // the time field.
                    startActivityForResult(dateIntent, 20017);
                    break;

                case R.id.day_km_enabled:

                    step = "7.1";
                    // Toggling only shows or hides the block; nothing is stored until save is
                    // pressed.
                    if (enabledCheck.isChecked()) {
                        dayBlock.setVisibility(View.VISIBLE);
                    } else {
                        dayBlock.setVisibility(View.GONE);
                    }
                    break;

                case R.id.card_button_save:
                    step = "6.1";
                    if (enabledCheck.isChecked()) {
                        step = "6.2";
                        // The tag is null until a load or a dialog result sets it. Its text is
                        // parsed as the id, and a cancelled dialog leaves 0, which fails the check
                        // below.
                        int oper = (operEdit.getTag() != null)
                                ? Integer.valueOf(operEdit.getTag().toString())
                                : 0;
                        String time = dateEdit.getText().toString();
                        step = "6.3";
                        // Валидация
                        boolean isError = false;
                        // Both checks run before anything is stored, so each empty field shows its
                        // own error at once, and fields that pass have their old error cleared.
                        if (oper <= 0) {
                            operInputLayout.setError(resources.getString(R.string.day_km_oper_null));
                            isError = true;
                        } else {
                            operInputLayout.setError(null);
                        }
                        step = "6.4";
                        if (!AppUtils.isNotNullOrEmpty(time)) {
                            dateInputLayout.setError(resources.getString(R.string.day_km_time_null));
                            isError = true;
                        } else {
                            dateInputLayout.setError(null);
                        }
                        step = "6.5";
                        if (isError) {
                            prefs.showSnackbar(view, resources.getString(R.string.PoleNull), 0);
                            // Leaves the switch without writing anything; the earlier settings
                            // stay as they were.
                            break;
                        }
                        step = "6.6";
                        // Сохраняем
                        prefs.saveSettingNumber("day_km_oper", oper);
                        step = "6.7";
                        prefs.saveSetting("day_km_time", time);
                        step = "6.8";
                        prefs.showSnackbar(view, resources.getString(R.string.day_km_enabled_ok), 1);
                        step = "6.9";
                        // Called only after both settings are written, so the rescheduling sees
                        // the new values. The disabled branch follows the same order.
                        prefs.rescheduleAll();
                    } else {
                        // Отключаем функцию
                        step = "6.11";
                        // Storing -1 and an empty time makes the enabled test in setupViews fail
                        // on the next load.
                        prefs.saveSettingNumber("day_km_oper", -1);
                        step = "6.12";
                        prefs.saveSetting("day_km_time", "");
                        step = "6.13";
                        prefs.showSnackbar(view, resources.getString(R.string.day_km_disabled), 1);
                        step = "6.14";
                        prefs.rescheduleAll();
                    }
                    break;
            }
        } catch (Exception ex) {
            prefs.reportError(tag, step, ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String step = "";
        String tag = this.tag + strings.decodeEntry(22);
        try {
            step = "1";
            super.onActivityResult(requestCode, resultCode, data);

            step = "2";
            String DIALOG_RETURN_SELECTED_VALUE = strings.decodeEntry(283);
            String DIALOG_RETURN_OBJECT = strings.decodeEntry(284);

            step = "3";
            // Both values are read from the one bundle whichever dialog returned. For the
            // operation dialog the selected value is the name put into the field; for the date
            // dialog it is the chosen time text. getInt gives 0 when the key is absent.
            String date = "";
            int operId = 0;
            // With no result intent nothing changes, not even on cancel, so the fields keep their
            // previous contents.
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    date = bundle.getString(DIALOG_RETURN_SELECTED_VALUE);
                    operId = bundle.getInt(DIALOG_RETURN_OBJECT);
                }
                step = "4";
                // Возврат выбора операции
                if (requestCode == 20008) {
                    step = "4.1";
                    if (resultCode == Activity.RESULT_OK) {
                        operEdit.setText(date);
                        operEdit.setTag(operId);
                    }
                    step = "4.2";
                    if (resultCode == Activity.RESULT_CANCELED) {
                        operEdit.setText("");
                        operEdit.setTag(0);
                    }
                } else {
                    step = "4";
                }
                step = "5";
                // Возврат выбора даты и времени
                if (requestCode == 20017) {
                    step = "5.1";
                    if (resultCode == Activity.RESULT_OK && AppUtils.isNotNullOrEmpty(date)) {
                        step = "5.2";
                        dateEdit.setText(date);
                    }
                    step = "5.3";
                    if (resultCode == Activity.RESULT_CANCELED) {
                        dateEdit.setText("");
                    }
                }
            }
        } catch (Exception ex) {
            prefs.reportError(tag, step, ex);
        }
    }
}
