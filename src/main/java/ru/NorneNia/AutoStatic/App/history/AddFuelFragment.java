/*
 * Builds a refuel entry form for one car and stores it as a StaticOpers row plus one StaticDetails
 * row per filled value. onCreateView creates the helpers and calls initial. initial binds the
 * views, draws the additional fields, then either prefills a new entry from the car's previous
 * refuel (addOper) or loads an existing one (getOperaion), and attaches watchers and click
 * listeners. Clicks open ActivityDialogs under request codes that onActivityResult matches to fill
 * a field and its record number. The save menu item runs saveOper, which validates, compares
 * against snapshot fields and writes everything in one transaction.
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
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Random;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MaintenanceReminder;
import ru.NorneNia.AutoStatic.App.SyncExporter;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class AddFuelFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Opening text-colour tag from AppUtils.getTextColorOpenTag, set in initial and passed as the
     * first argument every time ballTemplate is formatted.
     */
    private String appName;
    /**
     * Closing tag from AppUtils.closeTextColorTag, passed as the second ballTemplate argument in
     * initial and in the amount and balls watchers.
     */
    private String currentDate;
    /**
     * The inflated view's context cast to Activity in onCreateView; initial reads the launch
     * extras from it, and saveOper sets its result and finishes it.
     */
    private Activity activity;
    private Resources resources;
    private Context context;
    private View rootView;
    /**
     * Shared database from AutoStaticApp, assigned in initial before any query runs; saveOper
     * makes all its writes inside one transaction on it.
     */
    private SQLiteDatabase db;
    /**
     * Settings, error-reporting and snackbar helper; each catch block hands it the method tag and
     * the step string that was current when the exception was thrown.
     */
    private AutoStaticData settings;
    /**
     * Created in initial once db is set. It supplies nameNom for refuel operations and reschedules
     * reminders after a successful save.
     */
    private MaintenanceReminder dictionary;
    /**
     * decodeEntry on this helper supplies the log tags and the intent extra keys. saveOper puts
     * its result text under entry 283, and onActivityResult reads dialog replies under the same
     * entry.
     */
    private AppSignatureHelper strings;
    // поля даты и пробега
    private TextInputLayout dateLayout, kmLayout;
    /**
     * Label for amount plus balls, formatted through ballTemplate. initial sets it once, and the
     * amount and balls watchers refresh it on each change.
     */
    private TextView ballText;
    private EditText dateEdit, kmEdit;
    // типы доп полей
    private String dateType, strType, numType;
    // доп поля
    private LinearLayout additionalBlock;
    /**
     * nameNom is the refuel operation kind from findRefuelNom. operId is the number of an existing
     * operation taken from the intent. An extraOperId of -100 marks a new entry: addOper fills the
     * form, saveOper inserts, and a car change refills the form. Any other value means operId is
     * being edited.
     */
    private int nameNom, operId, extraOperId = -100;
    /**
     * Prefix for log tags, set from decodeEntry(277) in onCreateView. It is empty until then, so
     * tags built earlier lack it.
     */
    private String logPrefix = "";
    /**
     * Format string taking three arguments: the two colour tags and the formatted sum of amount
     * and balls.
     */
    private String ballTemplate;
    // автомобиль
    private int autoNom, startKm;
    private EditText autoEdit;
    // комментарий
    private EditText commentEdit;

    // поля ввода запрвки
    private TextInputLayout amountLayout, ballLayout, priceLayout, litrLayout, typeLayout, viewLayout;
    private EditText amountEdit, ballEdit, priceEdit, viewEdit, litrEdit, azsEdit, typeEdit;
    /**
     * Litres of the car's previous refuel, read by addOper. In addOper a local string with the
     * same name shadows this field, which is why those writes use this.litres. saveOper computes
     * consumption only when this value is above zero.
     */
    private Double litres = 0.0;
    /**
     * Record numbers in StaticValues of the chosen station and fuel kind. saveOper stores them as
     * value_nom; 0 means nothing was chosen or the choice was cancelled.
     */
    private int azsNom = 0, viewNom = 0;
    /**
     * Fuel-type parameter name read from a loaded operation; getOperaion writes it into typeEdit
     * after its loop.
     */
    private String strType0 = "";

    // собщение о результате
    private boolean compareEnabled = true; // учитывать рассхождение
    /**
     * After the first save in this fragment this is non-empty, so later saves show add_fuels_saved
     * instead of recalculating consumption.
     */
    private String resultText = ""; // результирующее сообщение
    /**
     * checkFields does nothing until this is true. The save menu item sets it and no shown code
     * clears it, so after the first save attempt the watchers revalidate their fields as the user
     * types.
     */
    private boolean saveRequested = false; // нажато сохранение операции

    // отстлеживание кикой поле активно
    private int previousFocus = 0;
    private int currentFocus = 0;

    // изначальные
    private String snapDate = "";
    private String snapKm = "";
    private String snapPrice = "";
    private String snapAmount = "";
    private String snapBall = "";
    private String snapLitres = "";
    private String snapComment = "";
    private String snapAzs = "";
    private String snapType = "";
    private String snapView = "";

    // значения полей сохранённой операции
    private String dateValue = "";
    private String kmValue = "";
    private String commentValue = "";
    private String priceValue = "";
    private String ballsValue = "";
    private String sumValue = "";
    private String litresValue = "";
    private String azsResult = "";
    private String typeResult = "";

    /**
     * fixCheck maps to the fix column, stored as 1 when checked and 0 otherwise. closeCheck
     * decides whether a save finishes the activity or only shows a snackbar.
     */
    private CheckBox fixCheck, closeCheck;
    /**
     * The additional date field that opened the editor dialog; onActivityResult writes the reply
     * for request 20030 into it.
     */
    private View clickedView;

    /**
     * Validates fields selected by a code, sets or clears the error on each field's layout, and
     * returns true if any checked field failed. Codes: 0 all, 1 date, 2 mileage, 3 price, 4 amount
     * with balls, 5 litres, 7 type, 8 view. Nothing is checked until saveRequested is true, so
     * before the first save attempt it returns false. After an exception the result reflects only
     * the failures found before it.
     */
    private Boolean checkFields(int Edit) {
        Boolean isNull = false;
        String strMetod = logPrefix + strings.decodeEntry(54);
        String strStep = null;
        try {
            strStep = "1";
            if (saveRequested) {
                //2
                strStep = "2";
                // The non-short-circuit | is applied to two booleans here, so it gives the same
                // result as ||.
                if ((Edit == 0) | (Edit == 1)) {
                    if (AppUtils.isNotNullOrEmpty(dateEdit.getText().toString())) {
                        dateLayout.setError(null);
                    } else {
                        dateLayout.setError(resources
                                .getString(R.string.add_oper_date_null));
                        isNull = true;
                    }
                }
                //3
                strStep = "3";
                if ((Edit == 0) | (Edit == 2)) {
                    if (AppUtils.isValidNumberText(kmEdit.getText().toString(), true)) {
                        kmLayout.setError(null);
                    } else {
                        kmLayout.setError(resources
                                .getString(R.string.add_oper_km_null));
                        isNull = true;
                    }
                }
                //4
                strStep = "4";
                if ((Edit == 0) | (Edit == 5)) {
                    if (AppUtils.isValidNumberText(litrEdit.getText().toString(), true)) {
                        litrLayout.setError(null);
                    } else {
                        litrLayout.setError(resources
                                .getString(R.string.add_fuel_litr_null));
                        isNull = true;
                    }
                }
                //5
                strStep = "5";
                if ((Edit == 0) | (Edit == 3)) {
                    if (AppUtils.isValidNumberText(priceEdit.getText().toString(), true)) {
                        priceLayout.setError(null);
                    } else {
                        priceLayout.setError(resources
                                .getString(R.string.add_fuel_price_null));
                        isNull = true;
                    }
                }
                //6
                strStep = "6";
                if ((Edit == 0) | (Edit == 7)) {
                    if (AppUtils.isValidNumberText(typeEdit.getText().toString(), true)) {
                        typeLayout.setError(null);
                    } else {
                        typeLayout.setError(resources
                                .getString(R.string.add_fuel_type_null));
                        isNull = true;
                    }
                }
                //7
                strStep = "7";
                if ((Edit == 0) | (Edit == 8)) {
                    if (AppUtils.isValidNumberText(viewEdit.getText().toString(), true)) {
                        viewLayout.setError(null);
                    } else {
                        viewLayout.setError(resources
                                .getString(R.string.add_fuel_view_null));
                        isNull = true;
                    }
                }
                //8
                strStep = "8";
                if ((Edit == 0) | (Edit == 4)) {
                    // Amount and balls pass together when either holds a valid number. For
                    // example, an empty amount with balls "150" clears both errors; only when both
                    // are invalid does each get its own error and the check fail.
                    if ((AppUtils.isValidNumberText(amountEdit.getText().toString(), true) ||
                            AppUtils.isValidNumberText(ballEdit.getText().toString(), true))) {
                        amountLayout.setError(null);
                        ballLayout.setError(null);
                    } else {
                        if (!AppUtils.isValidNumberText(amountEdit.getText().toString(), true)) {
                            amountLayout.setError(resources
                                    .getString(R.string.add_oper_amount_null));
                        }
                        if (!AppUtils.isValidNumberText(ballEdit.getText().toString(), true)) {
                            ballLayout.setError(resources
                                    .getString(R.string.add_fuel_ball_null));
                        }
                        isNull = true;
                    }
                }
            }
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
        return isNull;
    }

    //получить существующие записи
    private String queryValue(String name, int value_nom, String value_text) {
        String methodName = logPrefix + strings.decodeEntry(41);
        Cursor query2;
        String strStep = null;
        String result = "";
        try {
            strStep = "1";
            strStep = "2";
            if (value_nom != 0) {
                query2 = db
                        .rawQuery(
                                "select v.value_razdel from StaticValues v, StaticRazdels r where r.name_razdel = '"
                                        + name
                                        + "' and r.nom = v.razdel_nom and v.nom = "
                                        + value_nom, null);
                strStep = "3";
                if (query2.moveToFirst()) {
                    strStep = "3.1";
                    result = query2.getString(0);
                } else {
                    strStep = "3.2";
                    result = "";
                }
                query2.close();
            } else {
                result = value_text;
            }
        } catch (Exception e) {
            settings.reportError(methodName, strStep, e);
        }
        return result;
    }

    //открыть редакшор
    private void openEditorDialog(View v) {
        String strMetod = logPrefix + strings.decodeEntry(232);
        String strStep = null;
        try {
            strStep = "1";
            Intent openDialog;
            String Str = strings.decodeEntry(27);
            String key = strings.decodeEntry(270);
            String code;

            clickedView = v;
            code = ((EditText) v).getText().toString();
            strStep = "2";
            openDialog = new Intent(context, ActivityDialogs.class);
            // Uses the same dialog type and key that onClick sends for the main date field, but
            // with request code 20030 instead of 20029, so the reply goes to clickedView rather
            // than to dateEdit.
            openDialog.putExtra(key, 228);
            openDialog.putExtra(Str, code);
            strStep = "3";
            startActivityForResult(openDialog, 20030);
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
    }

    //слушатель на клик для открытия диалога
    private View.OnClickListener clk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openEditorDialog(v);
        }
    };

    //повесить слушатель на элементы диалога типа дат
    private void addEvent() {
        String strMetod = logPrefix + strings.decodeEntry(231);
        String strStep = null;
        try {
            strStep = "1";
            String type = "";
            EditText editText0;
            TextInputLayout layout0;
            strStep = "2";
            for (int i = 0; i < additionalBlock.getChildCount(); i++) {
                strStep = "3";
                layout0 = (TextInputLayout) additionalBlock.getChildAt(i);
                strStep = "4";
                editText0 = (EditText) layout0
                        .findViewById(R.id.oper_edit_additional);
                if (editText0.getTag() != null) {
                    type = "" + editText0.getTag().toString();
                } else {
                    type = "";
                }
                strStep = "5";
                if (AppUtils.isNotNullOrEmpty(type) && type.contains(dateType)) {
                    editText0.setOnClickListener(clk);
                }
            }
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
    }

    //зачитать информациб об операции
    private void getOperaion() {
        String strMetod = logPrefix + strings.decodeEntry(41);
        Cursor query2;
        String strStep = "";
        String Str;
        try {
            strStep = "1";
            strStep = "2";
            strStep = "3";
            // Column order used below: 0 operation name, 1 date, 2 kilometrazh, 3 comment, 4
            // param_name, 5 value_number, 6 value_text, 7 value_date, 8 value_nom, 9 fix, 10
            // auto_nom, 11 car name.
            query2 = db
                    .rawQuery(
                            "select b.oper, a.date, a.kilometrazh, a.comment, c.param_name, c.value_number, c.value_text, c.value_date, c.value_nom, a.fix, a.auto_nom, at.name from StaticOpers a, StaticAuto at left outer join StaticNames b on a.name_nom = b.nom left outer join StaticDetails c on a.nom = c.oper_nom where a.nom = '"
                                    + operId
                                    + "' and b.type_oper = 1 and a.auto_nom = at.nom ",
                            null);
            strStep = "4";
            if (query2.moveToFirst()) {
                strStep = "4";
                // общие данные операции берутся из первой строки
                boolean firstRow = true;
                do {
                    strStep = "5";
                    // The operation's own columns repeat on every joined row, so they are read
                    // once from the first row only.
                    if (firstRow) {
                        dateValue = AppUtils.formatDateTimeShort(query2.getString(1));
                        kmValue = query2.getString(2);
                        commentValue = query2.getString(3);
                        strStep = "6";
                        if (query2.getInt(9) > 0) {
                            fixCheck.setChecked(true);
                        } else {
                            fixCheck.setChecked(false);
                        }
                        strStep = "6.1";
                        // Editing keeps the operation's own car, replacing the default car that
                        // initial set, so saveOper writes auto_nom back under it unless the user
                        // picks another car.
                        autoNom = query2.getInt(10);
                        autoEdit.setText(query2.getString(11));
                        strStep = "6.1";
                        firstRow = false;
                    }
                    strStep = "7";
                    Str = query2.getString(4);
                    strStep = "8";
                    // F stays true when the row matched none of the fixed parameter names; the row
                    // is then offered to the additional fields below.
                    boolean F = true;
                    if (strStep.equals("8")) {
                        if ("Цена за литр".equals(Str)) {
                            priceValue = query2.getString(5);
                            F = false;
                        }
                    }
                    strStep = "9";
                    if (strStep.equals("9")) {
                        if ("Сумма".equals(Str)) {
                            sumValue = query2.getString(5);
                            F = false;
                        }
                    }
                    strStep = "10";
                    if (strStep.equals("10")) {
                        if ("Литры".equals(Str)) {
                            litresValue = query2.getString(5);
                            F = false;
                        }
                    }
                    // Название АЗС
                    strStep = "11";
                    if (strStep.equals("11")) {
                        if ("Название АЗС".equals(Str)) {
                            // Station row: queryValue turns the record into display text, and
                            // azsNom keeps the record number so a save without changes writes the
                            // same value_nom back.
                            azsResult = queryValue(Str, query2.getInt(8), query2.getString(6));
                            azsNom = query2.getInt(8);
                            F = false;
                        }
                    }
                    // Тип блок
                    strStep = "12";
                    if (strStep.equals("12")) {
                        // Fuel row: its param_name is the fuel kind itself. The name goes to
                        // typeEdit, the kind is also the section queryValue searches for the
                        // value_nom record, and viewNom keeps that record for the next save.
                        if (("Бензин".equals(Str) | "Газ".equals(Str)) |
                                "ДТ".equals(query2.getString(4))) {
                            strType0 = Str;
                            typeResult = queryValue(Str, query2.getInt(8), query2.getString(6));
                            viewNom = query2.getInt(8);
                            F = false;
                        }
                    }
                    strStep = "13";
                    if (strStep.equals("13")) {
                        if ("Баллы".equals(Str)) {
                            ballsValue = query2.getString(5);
                            F = false;
                        }
                    }
                    strStep = "14";
                    if (F) {
                        for (int i = 0; i < additionalBlock.getChildCount(); i++) {
                            strStep = "15";
                            TextInputLayout layout0 = (TextInputLayout) additionalBlock
                                    .getChildAt(i);
                            strStep = "16";
                            EditText text = (EditText) layout0
                                    .findViewById(R.id.oper_edit_additional);
                            if (text != null) {
                                String hint = layout0.getHint()
                                        .toString();
                                String Type;
                                if (text.getTag() != null) {
                                    Type = "" + text.getTag().toString();
                                } else {
                                    Type = "";
                                }
                                strStep = "17";
                                // A value lands in an additional field only when the field's hint
                                // equals param_name and the field has a type tag. The tag picks
                                // the column: value_number for numbers; value_text passed with
                                // value_date to AppUtils.defaultIfEmpty for strings; and the same
                                // pair put through formatDateDotted for dates.
                                if (AppUtils.isNotNullOrEmpty(hint) && Str.equals(hint)
                                        && AppUtils.isNotNullOrEmpty(Type)) {
                                    if (Type.contains(numType)) {
                                        text.setText(query2.getString(5));
                                    }
                                    if (Type.contains(strType)) {
                                        text.setText(AppUtils.defaultIfEmpty(query2.getString(6), query2.getString(7)));
                                    }
                                    if (Type.contains(dateType)) {
                                        text.setText(AppUtils.formatDateDotted(AppUtils.defaultIfEmpty(query2.getString(6), query2.getString(7))));
                                    }
                                }
                            }
                        }
                    }
                } while (query2.moveToNext());
                // The close box is hidden when editing but stays checked from initial, so saving
                // an edited operation finishes the activity.
                closeCheck.setVisibility(View.GONE);
                strStep = "20";
                dateEdit.setText(dateValue);
                kmEdit.setText(kmValue);
                commentEdit.setText(commentValue);
                amountEdit.setText(sumValue);
                priceEdit.setText(priceValue);
                azsEdit.setText(sumValue);
                ballEdit.setText(ballsValue);
                litrEdit.setText(litresValue);
                azsEdit.setText(azsResult);
                typeEdit.setText(strType0);
                viewEdit.setText(typeResult);
            }
            query2.close();
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
    }

    //инициализировать экраны объектами
    private void initial() {
        String methodName = logPrefix + strings.decodeEntry(269);
        String strStep = "";
        try {
            strStep = "1";
            String key = strings.decodeEntry(52);
            String Type = strings.decodeEntry(270);
            String newOper = strings.decodeEntry(68);
            String oper = strings.decodeEntry(64);
            strStep = "2";
            // настройки
            dateType = resources.getString(R.string.is_type_date);
            strType = resources.getString(R.string.is_type_str);
            numType = resources.getString(R.string.is_type_num);
            strStep = "2.2";
            appName = AppUtils.getTextColorOpenTag(context);
            currentDate = AppUtils.closeTextColorTag();
            ballTemplate = resources
                    .getString(R.string.add_fuel_text_amount_ball);

            strStep = "2.3";
            // Default car from the "Машина" setting. For an existing operation getOperaion
            // replaces both autoNom and the shown name.
            autoNom = settings.getSettingValue("Машина");
            String autoName = settings.getSettingText("Машина");

            strStep = "3";
            // When isHelpShown(16) is true, the help dialog with id 16 opens over the form.
            // startActivity does not wait for it, so initialisation continues.
            if (settings.isHelpShown(16)) {
                Intent openDialog;

                int idHelp = 16;

                strStep = "3.1";
                openDialog = new Intent(context, ActivityDialogs.class);
                openDialog.putExtra(Type, 202);
                openDialog.putExtra(key, idHelp);
                strStep = "3.2";
                startActivity(openDialog);
            }

            strStep = "4";
            // приём параметров из интента
            Bundle extras = activity
                    .getIntent().getExtras();

            // Without extras, extraOperId keeps its initial -100 and the form starts as a new
            // entry.
            if (extras != null) {
                // extraOperId takes the new-operation extra through AppUtils.defaultIfZero with
                // -100. An operId of 0 then forces -100 as well. Example: newOper 5 with oper 0
                // gives -100 and a new entry, while newOper 5 with oper 42 loads operation 42.
                extraOperId = AppUtils.defaultIfZero(extras.getInt(newOper), -100);

                operId = extras.getInt(oper);
                if (operId == 0) {
                    extraOperId = -100;
                }
            }
            strStep = "5";
            // инициализация полей
            // карта доп полей
            CardView addView = (CardView) rootView
                    .findViewById(R.id.card_fuel_additional);
            // блок с дополнительынми полями
            additionalBlock = (LinearLayout) rootView
                    .findViewById(R.id.oper_additional_block);
            // чекбоксы
            fixCheck = (CheckBox) rootView.findViewById(R.id.fuel_fix_enabled);
            closeCheck = (CheckBox) rootView
                    .findViewById(R.id.fuel_close_enabled);
            // Checked by default, so a new entry finishes the activity on save unless the user
            // clears the box.
            closeCheck.setChecked(true);

            // основные поля

            // дата
            dateLayout = (TextInputLayout) rootView
                    .findViewById(R.id.fuel_input_date);
            dateEdit = (EditText) rootView.findViewById(R.id.fuel_edit_date);

            // пробег
            kmLayout = (TextInputLayout) rootView
                    .findViewById(R.id.fuel_input_km);
            kmEdit = (EditText) rootView.findViewById(R.id.fuel_edit_km);


            // поля ввода заправки
            amountLayout = (TextInputLayout) rootView
                    .findViewById(R.id.fuel_input_amount);
            amountEdit = (EditText) rootView
                    .findViewById(R.id.fuel_edit_amount);
            ballText = (TextView) rootView
                    .findViewById(R.id.fuel_text_amount_ball);
            ballLayout = (TextInputLayout) rootView
                    .findViewById(R.id.fuel_input_ball);
            ballEdit = (EditText) rootView.findViewById(R.id.fuel_edit_ball);

            priceLayout = (TextInputLayout) rootView
                    .findViewById(R.id.fuel_input_price);
            priceEdit = (EditText) rootView.findViewById(R.id.fuel_edit_price);
            litrLayout = (TextInputLayout) rootView
                    .findViewById(R.id.fuel_input_litr);
            litrEdit = (EditText) rootView.findViewById(R.id.fuel_edit_litr);
            azsEdit = (EditText) rootView.findViewById(R.id.fuel_edit_azs);
            typeLayout = (TextInputLayout) rootView
                    .findViewById(R.id.fuel_input_type);
            typeEdit = (EditText) rootView.findViewById(R.id.fuel_edit_type);
            viewLayout = (TextInputLayout) rootView
                    .findViewById(R.id.fuel_input_view);
            viewEdit = (EditText) rootView.findViewById(R.id.fuel_edit_view);

            //машина
            autoEdit = (EditText) rootView.findViewById(R.id.fuel_edit_auto);

            commentEdit = (EditText) rootView
                    .findViewById(R.id.fuel_edit_comment);

            strStep = "6";
            // db must be set here, before MaintenanceReminder is built with it and before addOper
            // or getOperaion query it.
            db = AutoStaticApp.getInstance().getDatabase();

            dictionary = new MaintenanceReminder(context, settings, db);

            strStep = "7";
            // nameNom limits addOper's history search to refuel operations, and saveOper writes it
            // into name_nom.
            nameNom = dictionary.findRefuelNom();

            strStep = "8";
            // отобразить доп поля из БД
            settings.showAdditionalOpers(addView, nameNom, "", true);

            strStep = "9";
            // добавить слушатель на доп поля с типом даты
            addEvent();

            strStep = "9.1";
            // показать авто
            autoEdit.setText(autoName);

            strStep = "10";
            // прочитать запись или заполнить дефолтными значениями
            if (extraOperId == -100) {
                addOper();
            } else {
                getOperaion();
            }

            strStep = "11";
            // показать/скрыть сумму баллов
            if (settings.getSettingNumber("show_balli") == 1) {
                ballText.setVisibility(View.VISIBLE);
                ballLayout.setVisibility(View.VISIBLE);
                //считаем сумму с учетом баллов если не указана - сичтаем ноль
                strStep = "11.1";
                float a, b;
                if (AppUtils.isNotNullOrEmpty(amountEdit.getText().toString())) {
                    a = Float.valueOf(amountEdit.getText().toString());
                } else {
                    a = 0;
                }
                if (AppUtils.isNotNullOrEmpty(ballEdit.getText().toString())) {
                    b = Float.valueOf(ballEdit.getText().toString());
                } else {
                    b = 0;
                }

                strStep = "11.2";
                // new BigDecimal takes the exact binary value of the float sum, and
                // RoundingMode.UP moves any remainder past the second decimal away from zero. For
                // example, 12.345 read as a float becomes 12.35.
                float result = (float) new BigDecimal(a + b).setScale(2,
                        RoundingMode.UP).doubleValue();

                Spanned spanned;
                // Html.fromHtml with a flags argument exists only from Android N onward, so older
                // versions use the one-argument form.
                if (AppUtils.isNougatOrLater()) {
                    spanned = Html.fromHtml(
                            String.format(ballTemplate, appName, currentDate, settings.formatFloat(result)),
                            Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(String.format(ballTemplate, appName, currentDate, settings.formatFloat(result)));
                }
                strStep = "11.3";
                ballText.setText(spanned);
            } else {
                ballText.setVisibility(View.GONE);
                ballLayout.setVisibility(View.GONE);
            }

            strStep = "12";
            // присвоить слушатели на изменение значений полей
            addTextChangeListener();

            strStep = "13";
            // присвоить слушатель на нажатие
            dateEdit.setOnClickListener(this);
            azsEdit.setOnClickListener(this);
            typeEdit.setOnClickListener(this);
            viewEdit.setOnClickListener(this);
            autoEdit.setOnClickListener(this);

        } catch (Exception e) {
            settings.reportError(methodName, strStep, e);
        }
    }

    //проверить на изменение полей
    private boolean isUnchanged() {
        String strMetod = logPrefix + strings.decodeEntry(93);
        String strStep = null;
        boolean result = false;
        try {
            strStep = "1";
            String currentDate;
            String currentKm;
            String currentPrice;
            String currentAmount;
            String currentBall;
            String currentLitres;
            String currentComment;
            String currentAzs;
            String currentType;
            String currentView;
            strStep = "2";
            currentDate = dateEdit.getText().toString();
            currentKm = kmEdit.getText().toString();
            currentPrice = priceEdit.getText().toString();
            currentAmount = amountEdit.getText().toString();
            currentBall = ballEdit.getText().toString();
            currentLitres = litrEdit.getText().toString();
            currentComment = commentEdit.getText().toString();
            currentAzs = azsEdit.getText().toString();
            currentType = typeEdit.getText().toString();
            currentView = viewEdit.getText().toString();

            if (compareEnabled) {
                strStep = "3";
                if (((snapDate + "_").equals(currentDate + "_")) &&
                        ((snapKm + "_").equals(currentKm + "_")) &&
                        ((snapPrice + "_").equals(currentPrice + "_")) &&
                        ((snapAmount + "_").equals(currentAmount + "_")) &&
                        ((snapBall + "_").equals(currentBall + "_")) &&
                        ((snapLitres + "_").equals(currentLitres + "_")) &&
                        ((snapComment + "_").equals(currentComment + "_")) &&
                        ((snapAzs + "_").equals(currentAzs + "_")) &&
                        ((snapType + "_").equals(currentType + "_")) &&
                        ((snapView + "_").equals(currentView + "_"))) {
                    result = true;
                } else {
                    result = false;
                }
            }
            // The reset runs after every comparison, so the false set by the confirmation dialog
            // applies to exactly one save.
            compareEnabled = true;
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
        return result;
    }

    //добавление новой операции
    private void addOper() {
        String methodName = logPrefix + strings.decodeEntry(94);
        String strStep = "1";
        String price = "";
        String amount = "";
        String balls = "";
        String litres = "";
        String azs = "";
        String type = "";
        String view = "";
        int operNomMax = 0;
        String maxKm = "";
        int azsNomNew = 0;
        int viewNomNew = 0;
        try {
            strStep = "1.1";
            // Current time as text in the dd.MM.yyyy HH:mm pattern; saveOper later passes the
            // field text to AppUtils.toSqlDateTime.
            dateEdit.setText(AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm"));
            priceEdit.setText("");
            amountEdit.setText("");
            ballEdit.setText("");
            litrEdit.setText("");
            azsEdit.setText("");
            typeEdit.setText("");
            viewEdit.setText("");
            commentEdit.setText("");
            kmEdit.setText("");
            closeCheck.setVisibility(View.VISIBLE);

            Cursor query2;

            strStep = "2";
            // The latest refuel is taken to be the one with the highest nom for this car and
            // operation kind.
            query2 = db
                    .query("StaticOpers", new String[]{"max(nom)"},
                            "auto_nom = ? and name_nom = ? ", new String[]{
                                    Integer.toString(autoNom),
                                    Integer.toString(nameNom)}, null, null, null);

            strStep = "2.1";
            if (query2.moveToFirst()) {
                operNomMax = query2.getInt(0);
            }

            query2.close();
            strStep = "2.2";
            // The mileage prefill uses the highest kilometrazh across all of the car's operations,
            // not just refuels.
            query2 = db.query("StaticOpers",
                    new String[]{"max(kilometrazh)"},
                    "auto_nom = ? and kilometrazh is not null ",
                    new String[]{String.valueOf(autoNom)}, null, null, null);
            strStep = "2.3";
            if (query2.moveToFirst()) {
                maxKm = query2.getString(0);
            }

            query2.close();
            // последняя запись
            strStep = "3";
            strStep = "3.1";
            // Reads that refuel's detail rows in the same column order as getOperaion's query, up
            // to value_nom at index 8. The c.auto_nom filter keeps only this car's detail rows, so
            // a refuel without them yields no rows here.
            query2 = db.rawQuery(
                    "select b.oper, a.date, " +
                            "a.kilometrazh, a.comment, c.param_name, " +
                            "c.value_number, c.value_text, c.value_date," +
                            " c.value_nom from StaticOpers a left outer join StaticNames b" +
                            " on a.name_nom = b.nom left outer join StaticDetails c" +
                            " on a.nom = c.oper_nom where a.nom = " + operNomMax +
                            " and a.auto_nom = " + autoNom +
                            " and c.auto_nom = " + autoNom +
                            " and b.type_oper = 1 ", null);
            strStep = "3.2";
            // startKm and the litres field keep the previous refuel's mileage and litres for the
            // consumption message in saveOper. With no previous refuel there are no rows, and both
            // stay 0.
            startKm = 0;
            this.litres = 0.0;
            if (query2.moveToFirst()) {
                // Mileage of the previous refuel; saveOper subtracts it from the new mileage to
                // get the distance travelled.
                startKm = query2.getInt(2);

                strStep = "3.2";
                do {
                    strStep = "3.3";
                    if ("Цена за литр".equals(query2.getString(4))) {
                        price = query2.getString(5);
                    }
                    strStep = "3.4";
                    if ("Сумма".equals(query2.getString(4))) {
                        amount = query2.getString(5);
                    }
                    strStep = "3.5";
                    if ("Литры".equals(query2.getString(4))) {
                        litres = query2.getString(5);
                        // The field keeps the number for the consumption calculation, while the
                        // local string is what goes into litrEdit.
                        this.litres = query2.getDouble(5);
                    }
                    strStep = "3.6";
                    if ("Название АЗС".equals(query2.getString(4))) {
                        azs = queryValue(query2.getString(4),
                                query2.getInt(8), query2.getString(6));
                        azsNomNew = query2.getInt(8);
                    }
                    strStep = "3.7";
                    // The fuel row's param_name is the fuel kind. It becomes the type text, and
                    // the value resolved in that kind's section becomes the view text along with
                    // its record number.
                    if (("Бензин".equals(query2.getString(4))
                            | "Газ".equals(query2.getString(4))) |
                            "ДТ".equals(query2.getString(4))) {
                        type = query2.getString(4);
                        view = queryValue(query2.getString(4),
                                query2.getInt(8), query2.getString(6));
                        viewNomNew = query2.getInt(8);
                    }
                    strStep = "3.8";
                    if ("Баллы".equals(query2.getString(4))) {
                        balls = query2.getString(5);
                    }
                } while (query2.moveToNext());

            }

            query2.close();

            strStep = "4";

            int info;
            // автозаполнение полей, если включено
            /// дата не трогаем в любом сучае
            // сумма во всех случаях
            strStep = "4.3";
            // Each prefill is switched on by its own setting being above zero. The focus code
            // marks the last prefilled field among amount (1), litres (2) and price (3). Example:
            // with litres and price prefilled, currentFocus is 3, so typing in amount shifts 3
            // into previousFocus and the amount watcher recomputes litres from price.
            info = settings.getSettingNumber("Сумма заправки");
            strStep = "4.4";
            if (info > 0) {
                amountEdit.setText(amount);

                this.currentFocus = 1;
            }
            strStep = "4.5";
            // баллы
            info = settings.getSettingNumber("Баллы");
            if (info > 0) {
                ballEdit.setText(balls);
            }

            // литры
            info = settings.getSettingNumber("Литры");
            strStep = "4.6";
            if (info > 0) {
                litrEdit.setText(litres);

                this.currentFocus = 2;
            }
            // цена
            strStep = "4.7";
            info = settings.getSettingNumber("Цена за литр");
            strStep = "4.8";
            if (info > 0) {
                priceEdit.setText(price);

                this.currentFocus = 3;
            }
            // АЗС
            strStep = "4.9";
            info = settings.getSettingNumber("АЗС");
            strStep = "4.10";
            if (info > 0) {
                azsEdit.setText(azs);

                // Text and record number are copied together, so a save without changes writes the
                // same station record.
                this.azsNom = azsNomNew;
            }
            // тип
            strStep = "4.11";
            info = settings.getSettingNumber("Топливо");
            strStep = "4.12";
            // Only the text is copied here; the view setting below restores viewNom together with
            // the view text.
            if (info > 0) {
                typeEdit.setText(type);
            }
            // вид
            strStep = "4.13";
            info = settings.getSettingNumber("Вид топлива");
            strStep = "4.14";
            if (info > 0) {
                viewEdit.setText(view);

                this.viewNom = viewNomNew;
            }
            //пробег
            strStep = "4.30";
            info = settings.getSettingNumber("Пробег");
            strStep = "4.31";
            if (info > 0) {
                kmEdit.setText(maxKm);
            }
        } catch (Exception e) {
            settings.reportError(methodName, strStep, e);
        }
    }

    // сделать снимок значений полей для сравнения резульатов сохранения
    private void snapshot() {
        String strMetod = logPrefix + strings.decodeEntry(92);
        String strStep = null;
        try {
            strStep = "1";
            // дата
            this.snapDate = dateEdit.getText().toString();
            // пробег
            this.snapKm = kmEdit.getText().toString();
            // цена
            this.snapPrice = priceEdit.getText().toString();
            // сумма
            this.snapAmount = amountEdit.getText().toString();
            // баллы
            this.snapBall = ballEdit.getText().toString();
            // литры
            this.snapLitres = litrEdit.getText().toString();
            // комментарий
            this.snapComment = commentEdit.getText().toString();
            // азс
            this.snapAzs = azsEdit.getText().toString();
            // тип
            this.snapType = typeEdit.getText().toString();
            // вид
            this.snapView = viewEdit.getText().toString();
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
    }

    // сохранение операции
    private void saveOper() {
        String methodName = logPrefix + strings.decodeEntry(287);
        String strStep = "";
        try {
            double litres0, priceLitr;
            strStep = "1";
            int operNomNew;
            strStep = "1.1";
            String DialogTitle = strings.decodeEntry(69);
            String DialogText = strings.decodeEntry(70);
            Intent openDialog;
            String requestSave = strings.decodeEntry(9);
            int DialogSave = 10005;
            String copyImage = strings.decodeEntry(283);
            String Type = strings.decodeEntry(270);
            String dialog_button_save = strings.decodeEntry(374);

            String comment, param;

            strStep = "1.2";
            // Distance unit text appended after "л/100" in the consumption message.
            String units = " "
                    + settings.getSettingText("Расстояние");
            int enableReserve = settings
                    .getSettingNumber("enabled_reserve");

            int period_reserve = settings
                    .getSettingNumber("Периодичность копирования");

            strStep = "2";
            // checkFields(0) checks every field. saveRequested is already true here, including
            // when the confirmation dialog calls this method again.
            if (checkFields(0)) {
                strStep = "2.1";
                settings.showSnackbar(rootView, resources
                        .getString(R.string.PoleNull), 0);
            } else {
                strStep = "3";
                // The dialog is sent under request 10005. Its OK answer makes onActivityResult
                // clear compareEnabled and call saveOper again, which then skips this branch.
                if (isUnchanged()) {
                    strStep = "3.1";
                    openDialog = new Intent(context, ActivityDialogs.class);

                    strStep = "3.2";
                    openDialog.putExtra(Type, 227);

                    openDialog.putExtra(DialogTitle, resources
                            .getString(R.string.DialogCopy_title));

                    openDialog.putExtra(DialogText, resources
                            .getString(R.string.DialogCopy_text));

                    openDialog.putExtra(dialog_button_save, resources
                            .getString(R.string.question_button_save));
                    openDialog
                            .putExtra(requestSave, DialogSave);
                    strStep = "3.3";
                    startActivityForResult(openDialog,
                            DialogSave);
                } else {
                    strStep = "4";
                    boolean F_Fix = false;
                    if (fixCheck.isChecked()) {
                        F_Fix = true;
                    }
                    strStep = "5";
                    // For a new operation the number from getNextNom for StaticOpers becomes
                    // its nom and the oper_nom of every detail row.
                    operNomNew = settings.getNextNom("StaticOpers");

                    ContentValues cv;
                    strStep = "6";
                    // начало
                    db.beginTransaction();
                    strStep = "7";
                    // When editing, the number fetched above is discarded and operId is used for
                    // the row and its details.
                    if (extraOperId != -100) {
                        // при редактировании используется номер существующей операции
                        operNomNew = operId;
                        // Editing rebuilds the details from the current form, so the old detail
                        // rows are deleted first; without this, each save would add another copy
                        // of every parameter.
                        if (operNomNew > 0) {
                            // удалить из БД доп записи
                            db.delete("StaticDetails", "oper_nom = ?",
                                    new String[]{String.valueOf(operNomNew)});
                        }
                    }
                    strStep = "8";
                    cv = new ContentValues();
                    cv.put("name_nom", nameNom);
                    cv.put("date", AppUtils.toSqlDateTime(dateEdit.getText().toString(), false));
                    // An empty mileage is stored as "0".
                    cv.put("kilometrazh", AppUtils.defaultIfEmpty(kmEdit.getText().toString(), "0"));
                    strStep = "8";
                    cv.put("comment", commentEdit.getText()
                            .toString().trim());
                    cv.put("auto_nom", autoNom);
                    cv.put("fix", F_Fix ? 1 : 0);
                    strStep = "9";
                    // A new entry is inserted with the fetched number as nom; an edit updates the
                    // existing row in place by operId.
                    if (extraOperId == -100) {
                        cv.put("nom", operNomNew);
                        db.insert("StaticOpers", null, cv);
                    } else {
                        db.update("StaticOpers", cv, "nom = ?",
                                new String[]{String.valueOf(operNomNew)});
                    }
                    strStep = "10";
                    // добавление доп полей
                    if(AppUtils.isNotNullOrEmpty(priceEdit.getText().toString())) {

                        strStep = "11.1";
                        String text = priceEdit.getText().toString().trim();
                        cv = new ContentValues();
                        cv.put("oper_nom", operNomNew);
                        cv.put("param_name", "Цена за литр");
                        cv.put("value_number", text);
                        cv.put("prioritet", 30);
                        cv.put("auto_nom", autoNom);
                        strStep = "11.2";
                        db.insert("StaticDetails", null, cv);
                    }

                    strStep = "12";
                    if(AppUtils.isNotNullOrEmpty(litrEdit.getText().toString())) {

                        strStep = "12.1";
                        String text = litrEdit.getText().toString().trim();
                        cv = new ContentValues();
                        cv.put("oper_nom", operNomNew);
                        cv.put("param_name", "Литры");
                        cv.put("value_number", text);
                        cv.put("prioritet", 40);
                        cv.put("auto_nom", autoNom);
                        strStep = "12.2";
                        db.insert("StaticDetails", null, cv);
                    }

                    strStep = "13";
                    if(AppUtils.isNotNullOrEmpty(azsEdit.getText().toString())) {

                        strStep = "13.1";
                        cv = new ContentValues();
                        cv.put("oper_nom", operNomNew);
                        cv.put("param_name", "Название АЗС");
                        // Only the record number is stored for the station; getOperaion turns it
                        // back into text through queryValue.
                        cv.put("value_nom", azsNom);
                        cv.put("prioritet", 91);
                        cv.put("auto_nom", autoNom);
                        strStep = "13.2";
                        db.insert("StaticDetails", null, cv);
                    }

                    strStep = "14";
                    // Type and view are saved as a single row, named by the type text and holding
                    // viewNom, and only when both fields are filled. getOperaion recognises the
                    // row by that name.
                    if(AppUtils.isNotNullOrEmpty(typeEdit.getText().toString()) &&
                            AppUtils.isNotNullOrEmpty(viewEdit.getText().toString())) {

                        strStep = "14.1";
                        String text = typeEdit.getText().toString().trim();
                        cv = new ContentValues();
                        cv.put("oper_nom", operNomNew);
                        cv.put("param_name", text);
                        cv.put("value_nom", viewNom);
                        cv.put("prioritet", 90);
                        cv.put("auto_nom", autoNom);
                        strStep = "14.2";
                        db.insert("StaticDetails", null, cv);
                    }

                    strStep = "15";
                    if(AppUtils.isNotNullOrEmpty(ballEdit.getText().toString())) {

                        strStep = "15.1";
                        String text = ballEdit.getText().toString().trim();
                        cv = new ContentValues();
                        cv.put("oper_nom", operNomNew);
                        cv.put("param_name", "Баллы");
                        cv.put("value_number", text);
                        cv.put("prioritet", 20);
                        cv.put("auto_nom", autoNom);
                        strStep = "15.2";
                        db.insert("StaticDetails", null, cv);
                    }

                    strStep = "16";
                    if(AppUtils.isNotNullOrEmpty(amountEdit.getText().toString())) {
                        strStep = "16.1";
                        String text = amountEdit.getText().toString().trim();
                        cv = new ContentValues();
                        cv.put("oper_nom", operNomNew);
                        cv.put("param_name", "Сумма");
                        cv.put("value_number", text);
                        cv.put("prioritet", 10);
                        cv.put("auto_nom", autoNom);
                        strStep = "16.2";
                        db.insert("StaticDetails", null, cv);
                    }

                    strStep = "17";
                    String operName;
                    // An additional field becomes a detail row when its hint, text and type tag
                    // are all present. The tag picks the column, so a tag containing more than one
                    // type string fills more than one column.
                    for (int i = 0; i < additionalBlock
                            .getChildCount(); i++) {
                        strStep = "17.1";
                        TextInputLayout layout0 = (TextInputLayout) additionalBlock
                                .getChildAt(i);
                        strStep = "17.2";
                        EditText editText0 = (EditText) layout0
                                .findViewById(R.id.oper_edit_additional);
                        strStep = "17.3";
                        if (editText0 == null) {
                            continue;
                        }
                        param = layout0.getHint().toString();
                        comment = editText0.getText().toString();
                        if (editText0.getTag() != null) {
                            operName = "" + editText0.getTag().toString();
                        } else {
                            operName = "";
                        }
                        strStep = "17.4";
                        if (!AppUtils.isNotNullOrEmpty(param) || !AppUtils.isNotNullOrEmpty(comment)
                                || !AppUtils.isNotNullOrEmpty(operName)) {
                            continue;
                        }
                        strStep = "17.5";
                        String str = comment.trim();
                        param = param.trim();
                        cv = new ContentValues();
                        cv.put("oper_nom", operNomNew);
                        cv.put("param_name", param);
                        cv.put("auto_nom", autoNom);
                        cv.put("prioritet", 99);
                        strStep = "17.6";
                        if (operName.contains(numType)) {
                            // число
                            cv.put("value_number", str);
                        }
                        if (operName.contains(strType)) {
                            // строка
                            cv.put("value_text", str);
                        }
                        if (operName.contains(dateType)) {
                            // дата-время
                            cv.put("value_date", AppUtils.toSqlDate(str));
                        }
                        strStep = "17.7";
                        db.insert("StaticDetails", null, cv);
                    }

                    strStep = "18";
                    // конец
                    db.setTransactionSuccessful();
                    strStep = "19";
                    // завершить транзакцию
                    db.endTransaction();

                    strStep = "20";

                    // перепланировать напоминания
                    String km_value_str = AppUtils.defaultIfEmpty(kmEdit.getText().toString(), "0");
                    // Reminders are rescheduled from the new mileage after the commit. An
                    // exception here, for example Integer.valueOf on "12345.6", leaves the saved
                    // rows in place but skips the message and closing steps.
                    dictionary.scheduleReminders(autoNom, Integer.valueOf(km_value_str));

                    String result = "";
                    // уведомление
                    strStep = "21";
                    // Message choice: a repeat save in this fragment gets add_fuels_saved; a new
                    // entry whose previous refuel has litres gets a consumption line; anything
                    // else gets add_fuel_saved.
                    if (AppUtils.isNotNullOrEmpty(resultText)) {
                        result = resources
                                .getString(R.string.add_fuels_saved);

                    } else if (extraOperId == -100 && litres > 0) {
                        // расчет
                        litres0 = litres * 100;
                        priceLitr = (Integer.valueOf(kmEdit.getText()
                                .toString()) - startKm);
                        litres0 = litres0 / priceLitr;
                        // сообщение в уведомление

                        resultText = resources
                                .getString(R.string.add_fuel_saved)
                                + ".\n "
                                + resources
                                .getString(R.string.add_fuel_consumption)
                                + " "
                                + String.format(Locale.getDefault(),
                                "%.2f", litres0) + " л/100"
                                + units;
                        result = resultText;
                    } else {
                        result = resources
                                .getString(R.string.add_fuel_saved);
                    }
                    // Storing the message makes later saves in this fragment take the first branch
                    // above.
                    resultText = result;
                    // сохранение имени и значения для проверки при изменении
                    strStep = "22";
                    snapshot();
                    boolean diplayed = false;
                    // принудительная посылка настроек
                    strStep = "23";
                    // When enabled_reserve is above zero and the period setting is 0, each save
                    // sends the settings XML through SyncExporter and then calls
                    // settings.rescheduleAll.
                    if ((enableReserve > 0)
                            && (period_reserve == 0)) {
                        strStep = "23.1";
                        SyncExporter syncExporter = new SyncExporter(
                                context);
                        strStep = "23.2";
                        syncExporter.sendSettingsXml();
                        strStep = "23.3";
                        settings.rescheduleAll();
                    }
                    // уведовление
                    strStep = "24";
                    // With the close box checked, a help dialog may open first: help 1 when
                    // isHelpShown(1) is true and nextInt(10) hits 5, or otherwise help 55 when
                    // nextInt(15) hits 5. The message then goes back with RESULT_OK under entry
                    // 283 and the activity finishes. With the box cleared, the message appears in
                    // a snackbar and the form stays open.
                    if (closeCheck.isChecked()) {
                        strStep = "24.1";
                        String Str = strings.decodeEntry(52);
                        if (settings
                                .isHelpShown(1)) {
                            int idHelp = 1;
                            strStep = "24.2";
                            int ii = (new Random()).nextInt(10);
                            strStep = "24.3";
                            if (ii == 5) {
                                openDialog = new Intent(
                                        context,
                                        ActivityDialogs.class);
                                openDialog.putExtra(Type,
                                        202);
                                openDialog.putExtra(
                                        Str, idHelp);
                                strStep = "24.4";
                                startActivity(openDialog);
                                diplayed = true;
                            }
                        }
                        strStep = "25.1";

                        if (!diplayed && settings
                                .isHelpShown(55)) {
                            int idHelp = 55;
                            strStep = "24.2";
                            int ii = (new Random()).nextInt(15);
                            strStep = "24.3";
                            if (ii == 5) {
                                openDialog = new Intent(
                                        context,
                                        ActivityDialogs.class);
                                openDialog.putExtra(Type,
                                        202);
                                openDialog.putExtra(
                                        Str, idHelp);
                                strStep = "24.4";
                                startActivity(openDialog);
                            }
                        }
                        Intent intent = new Intent();
                        strStep = "26.1";
                        intent.putExtra(copyImage, result);
                        strStep = "26.2";
                        activity.setResult(Activity.RESULT_OK,
                                intent);
                        activity.finish();
                    } else {
                        settings.showSnackbar(rootView, result, 1);
                    }
                }
            }
        } catch (Exception e) {
            // An error between beginTransaction and the commit rolls the transaction back.
            if (db.inTransaction()) db.endTransaction();
            settings.reportError(methodName, strStep, e);
        }
    }

    // добавить слушаель на изменение содерживого полей
    private void addTextChangeListener() {
        String methodName = logPrefix + strings.decodeEntry(53);
        String strStep = "1";
        try {

            if (kmEdit != null) {
                // The mileage watcher only revalidates its own field.
                kmEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String methodName = logPrefix + strings.decodeEntry(188);
                        String nullable = null;
                        try {
                            nullable = "1";
                            checkFields(2);
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }
                });
            }

            strStep = "2";
            if (priceEdit != null) {
                priceEdit.addTextChangedListener(new TextWatcher() {

                    String oldS = "";

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                        String methodName = logPrefix + strings.decodeEntry(190);
                        String nullable = null;
                        try {
                            nullable = "1";
                            oldS = s.toString();

                            // Price takes focus code 3. The code it replaces becomes
                            // previousFocus, which names the field the user set before price.
                            if (currentFocus != 3 & priceEdit.isFocused()) {
                                nullable = "2";
                                previousFocus = currentFocus;
                                currentFocus = 3;
                            }
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String methodName = logPrefix + strings.decodeEntry(189);
                        String nullable = null;
                        try {
                            nullable = "1";
                            checkFields(3);
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String methodName = logPrefix + strings.decodeEntry(191);
                        String nullable = null;
                        try {
                            nullable = "1";
                            if (s.toString().equals(oldS)) {
                                return;
                            }
                            nullable = "2";

                            // Chooses the field to recompute: an empty amount selects 2, an empty
                            // litres selects 1, and both empty selects 0, so nothing is computed.
                            // With both filled, previousFocus keeps the field edited before price,
                            // and that field's value is kept. Case 1 recomputes litres and case 2
                            // recomputes amount.
                            if (currentFocus != 0 & previousFocus != 0 & priceEdit.isFocused()) {
                                nullable = "3";
                                if (!AppUtils.isNotNullOrEmpty(amountEdit.getText().toString())) {
                                    previousFocus = 2;
                                }
                                if (!AppUtils.isNotNullOrEmpty(litrEdit.getText().toString())) {
                                    previousFocus = 1;
                                }

                                if (!AppUtils.isNotNullOrEmpty(amountEdit.getText().toString())
                                        & !AppUtils.isNotNullOrEmpty(litrEdit.getText().toString())) {
                                    previousFocus = 0;
                                }
                                nullable = "4";

                                switch (previousFocus) {
                                    case 1:
                                        float float1, float2, float3;
                                        nullable = "5";
                                        if (AppUtils.isValidNumberText(amountEdit.getText().toString(), true)) {
                                            float1 = Float.valueOf(amountEdit
                                                    .getText().toString());
                                        } else {
                                            float1 = 0;
                                        }
                                        nullable = "6";
                                        if (AppUtils.isValidNumberText(ballEdit.getText().toString(), true)) {
                                            float2 = Float.valueOf(ballEdit
                                                    .getText().toString());
                                        } else {
                                            float2 = 0;
                                        }
                                        nullable = "7";
                                        if (AppUtils.isValidNumberText(priceEdit.getText().toString(), true)) {
                                            float3 = Float.valueOf(priceEdit
                                                    .getText().toString());
                                        } else {
                                            float3 = 0;
                                        }
                                        nullable = "8";
                                        if (float3 == 0) {
                                            nullable = "9.1";
                                            litrEdit.setText("");
                                        } else {
                                            nullable = "9";
                                            // Litres = (amount + balls) / price, rounded up to two
                                            // places. For example, amount 2000, balls 100 and
                                            // price 52.5 give 40.0. A zero price or a zero result
                                            // empties litres.
                                            float result = (float1+float2)/float3;
                                            result = (float) new BigDecimal(result).setScale(
                                                    2, RoundingMode.UP).doubleValue();

                                            if (result == 0) {
                                                litrEdit.setText("");
                                            } else {
                                                litrEdit
                                                        .setText(String
                                                                .valueOf(result));
                                            }
                                        }
                                        break;

                                    case 2:
                                        nullable = "10";
                                        float float1_1, float2_1, float3_1;
                                        if (AppUtils.isValidNumberText(litrEdit.getText().toString(), true)) {
                                            float1_1 = Float.valueOf(litrEdit
                                                    .getText().toString());
                                        } else {
                                            float1_1 = 0;
                                        }
                                        nullable = "11";
                                        if (AppUtils.isValidNumberText(ballEdit.getText().toString(), true)) {
                                            float2_1 = Float.valueOf(ballEdit
                                                    .getText().toString());
                                        } else {
                                            float2_1 = 0;
                                        }
                                        nullable = "12";
                                        if (AppUtils.isValidNumberText(priceEdit.getText().toString(), true)) {
                                            float3_1 = Float.valueOf(priceEdit
                                                    .getText().toString());
                                        } else {
                                            float3_1 = 0;
                                        }
                                        // Amount = litres × price − balls, floored at 0 and
                                        // rounded up. For example, 40 litres at 52.5 with 100
                                        // balls gives 2000.0, shown as "2000.0" by String.valueOf;
                                        // a result of 0 empties the field.
                                        float result1 = float1_1*float3_1 - float2_1;
                                        if (result1 < 0) {
                                            result1 = 0;
                                        }
                                        nullable = "13";
                                        result1 = (float) new BigDecimal(
                                                result1).setScale(2,
                                                RoundingMode.UP).doubleValue();

                                        if (result1 != 0) {
                                            amountEdit
                                                    .setText(String.valueOf(result1));
                                        } else {
                                            amountEdit.setText("");
                                        }
                                        break;

                                }
                            }
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }
                });
            }

            strStep = "3";
            if (litrEdit != null) {
                litrEdit.addTextChangedListener(new TextWatcher() {

                    String oldS = "";

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                        String methodName = logPrefix + strings.decodeEntry(193);
                        String nullable = null;
                        try {
                            nullable = "1";
                            oldS = s.toString();

                            // Litres takes focus code 2, shifting the previous code into
                            // previousFocus.
                            if (currentFocus != 2 & litrEdit.isFocused()) {
                                nullable = "2";
                                previousFocus = currentFocus;
                                currentFocus = 2;
                            }
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String methodName = logPrefix + strings.decodeEntry(192);
                        String nullable = null;
                        try {
                            nullable = "1";
                            checkFields(5);
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String methodName = logPrefix + strings.decodeEntry(194);
                        String nullable = null;
                        try {
                            nullable = "1";
                            if (s.toString().equals(oldS)) {
                                return;
                            }
                            nullable = "2";

                            // An empty amount selects 3, an empty price selects 1, and both empty
                            // selects 0. With both filled, previousFocus keeps the earlier field:
                            // 1 (amount or balls) recomputes price, and 3 recomputes amount.
                            if (currentFocus != 0 & previousFocus != 0 & litrEdit.isFocused()) {
                                nullable = "3";
                                if (!AppUtils.isNotNullOrEmpty(amountEdit.getText().toString())) {
                                    previousFocus = 3;
                                }
                                if (!AppUtils.isNotNullOrEmpty(priceEdit.getText().toString())) {
                                    previousFocus = 1;
                                }

                                if (
                                        !AppUtils.isNotNullOrEmpty(amountEdit.getText().toString()) &
                                                !AppUtils.isNotNullOrEmpty(priceEdit.getText().toString())
                                        ) {
                                    previousFocus = 0;
                                }
                                nullable = "4";

                                switch (previousFocus) {
                                    case 1:
                                        float float1, float2, float3;
                                        nullable = "5";
                                        if (AppUtils.isValidNumberText(amountEdit.getText().toString(), true)) {
                                            float1 = Float.valueOf(amountEdit
                                                    .getText().toString());
                                        } else {
                                            float1 = 0;
                                        }
                                        nullable = "6";
                                        if (AppUtils.isValidNumberText(ballEdit.getText().toString(), true)) {
                                            float2 = Float.valueOf(ballEdit
                                                    .getText().toString());
                                        } else {
                                            float2 = 0;
                                        }
                                        nullable = "7";
                                        if (AppUtils.isValidNumberText(litrEdit.getText().toString(), true)) {
                                            float3 = Float.valueOf(litrEdit
                                                    .getText().toString());
                                        } else {
                                            float3 = 0;
                                        }
                                        nullable = "8";
                                        if (float3 == 0) {
                                            nullable = "9.1";
                                            priceEdit.setText("");} else {
                                            nullable = "9";
                                            // Price = (amount + balls) / litres. For example, 2000
                                            // plus 100 over 40 litres gives 52.5. Zero litres or a
                                            // zero result empties price.
                                            float result = (float1+float2)/float3;
                                            result = (float) new BigDecimal(result).setScale(
                                                    2, RoundingMode.UP).doubleValue();

                                            if (result == 0) {
                                                priceEdit.setText("");
                                            } else {
                                                priceEdit.setText(String.valueOf(result));
                                            }
                                        }
                                        break;

                                    case 3:
                                        nullable = "10";
                                        float float1_1, float2_1, float3_1;
                                        if (AppUtils.isValidNumberText(litrEdit.getText().toString(), true)) {
                                            float1_1 = Float.valueOf(litrEdit
                                                    .getText().toString());
                                        } else {
                                            float1_1 = 0;
                                        }
                                        nullable = "11";
                                        if (AppUtils.isValidNumberText(ballEdit.getText().toString(), true)) {
                                            float2_1 = Float.valueOf(ballEdit
                                                    .getText().toString());
                                        } else {
                                            float2_1 = 0;
                                        }
                                        nullable = "12";
                                        if (AppUtils.isValidNumberText(priceEdit.getText().toString(), true)) {
                                            float3_1 = Float.valueOf(priceEdit
                                                    .getText().toString());
                                        } else {
                                            float3_1 = 0;
                                        }
                                        // Same amount formula as in the price watcher: litres ×
                                        // price − balls, floored at 0.
                                        float result1 = float1_1*float3_1 - float2_1;
                                        if (result1 < 0) {
                                            result1 = 0;
                                        }
                                        nullable = "13";
                                        result1 = (float) new BigDecimal(result1).setScale(2,
                                                RoundingMode.UP).doubleValue();

                                        if(result1 != 0) {
                                            amountEdit.setText(String.valueOf(result1));
                                        } else {
                                            amountEdit.setText("");
                                        }
                                        break;

                                }
                            }
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }
                });
            }

            strStep = "4";
            if (amountEdit != null) {
                amountEdit.addTextChangedListener(new TextWatcher() {

                    String oldS = "";

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                        String methodName = logPrefix + strings.decodeEntry(196);
                        String nullable = null;
                        try {
                            nullable = "1";
                            oldS = s.toString();

                            // Amount takes focus code 1, which balls shares.
                            if (currentFocus != 1 & amountEdit.isFocused()) {
                                nullable = "2";
                                previousFocus = currentFocus;
                                currentFocus = 1;
                            }
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String methodName = logPrefix + strings.decodeEntry(195);
                        String nullable = null;
                        try {
                            nullable = "1";
                            checkFields(4);
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String methodName = logPrefix + strings.decodeEntry(197);
                        String nullable = null;
                        try {
                            nullable = "1";
                            if (s.toString().equals(oldS)) {
                                return;
                            }
                            nullable = "2";
                            // Any non-empty amount text is parsed with Float.valueOf, so text such
                            // as "." throws; the catch reports it, and neither the dependent field
                            // nor the label updates.
                            float float1, float2;
                            if (AppUtils.isNotNullOrEmpty(amountEdit.getText().toString())) {
                                float1 = Float.valueOf(amountEdit.getText().toString());
                            } else {
                                float1 = 0;
                            }
                            nullable = "3";
                            if (AppUtils.isNotNullOrEmpty(ballEdit.getText().toString())) {
                                float2 = Float.valueOf(ballEdit.getText().toString());
                            } else {
                                float2 = 0;
                            }
                            nullable = "4";

                            // An empty litres selects 3, an empty price selects 2, and both empty
                            // selects 0. With both filled, previousFocus keeps the earlier field:
                            // 2 recomputes price, and 3 recomputes litres.
                            if (currentFocus != 0 & previousFocus != 0 & amountEdit.isFocused()) {
                                nullable = "5";
                                if (!AppUtils.isNotNullOrEmpty(litrEdit.getText().toString())) {
                                    previousFocus = 3;
                                }
                                if (!AppUtils.isNotNullOrEmpty(priceEdit.getText().toString())) {
                                    previousFocus = 2;
                                }

                                if (
                                        !AppUtils.isNotNullOrEmpty(litrEdit.getText().toString()) &
                                                !AppUtils.isNotNullOrEmpty(priceEdit.getText().toString())
                                        ) {
                                    previousFocus = 0;
                                }
                                nullable = "6";

                                switch (previousFocus) {
                                    case 2:
                                        float float1_1, float2_1;
                                        nullable = "7";
                                        if (AppUtils.isValidNumberText(litrEdit.getText().toString(), true)) {
                                            float1_1 = Float.valueOf(litrEdit
                                                    .getText().toString());
                                        } else {
                                            float1_1 = 0;
                                        }
                                        nullable = "8";

                                        if (float1_1 == 0) {
                                            nullable = "9.1";
                                            priceEdit.setText("");
                                        } else {
                                            nullable = "9";
                                            // Price = (amount + balls) / litres, rounded up to two
                                            // places; zero litres empties price.
                                            float result = (float1+float2)/float1_1;
                                            result = (float) new BigDecimal(result).setScale(
                                                    2, RoundingMode.UP).doubleValue();

                                            if (result == 0) {
                                                priceEdit.setText("");
                                            } else {
                                                priceEdit
                                                        .setText(String
                                                                .valueOf(result));
                                            }
                                        }
                                        break;

                                    case 3:
                                        nullable = "10";
                                        if (AppUtils.isValidNumberText(priceEdit.getText().toString(), true)) {
                                            float2_1 = Float.valueOf(priceEdit
                                                    .getText().toString());
                                        } else {
                                            float2_1 = 0;
                                        }
                                        nullable = "11";
                                        if (float2_1 == 0) {
                                            nullable = "12.1";
                                            litrEdit.setText("");
                                        } else {
                                            nullable = "12";
                                            // Litres = (amount + balls) / price. For example, 2100
                                            // over 52.5 gives 40.0; a zero price empties litres.
                                            float result1 = (float1+float2)/float2_1;
                                            result1 = (float) new BigDecimal(result1).setScale(2,
                                                    RoundingMode.UP).doubleValue();

                                            if(result1 == 0) {
                                                litrEdit.setText("");
                                            } else {
                                                litrEdit.setText(String.valueOf(result1));
                                            }
                                        }
                                        break;

                                }
                            }
                            nullable = "13";
                            // The sum label is refreshed on every amount change, including while
                            // the balls row is hidden.
                            float result2 = float1 + float2;
                            result2 = (float) new BigDecimal(result2).setScale(2, RoundingMode.UP).doubleValue();
                            Spanned spanned;
                            nullable = "13.1";
                            if (AppUtils.isNougatOrLater()) {
                                spanned = Html.fromHtml(String.format(ballTemplate,appName,currentDate,
                                        settings.formatFloat(result2)), Html.FROM_HTML_MODE_LEGACY);
                            } else {
                                nullable = "13.2";
                                spanned = Html.fromHtml(String.format(ballTemplate,appName,currentDate,
                                        settings.formatFloat(result2)));
                            }

                            ballText.setText(spanned);
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }
                });
            }

            strStep = "5";
            if (ballEdit != null) {
                ballEdit.addTextChangedListener(new TextWatcher() {

                    String oldS = "";

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                        String methodName = logPrefix + strings.decodeEntry(199);
                        String nullable = null;
                        try {
                            nullable = "1";
                            oldS = s.toString();

                            // Balls shares focus code 1 with amount, so moving between those two
                            // fields does not shift previousFocus; both feed the formulas through
                            // amount + balls.
                            if (currentFocus != 1 & ballEdit.isFocused()) {
                                nullable = "2";
                                previousFocus = currentFocus;
                                currentFocus = 1;
                            }
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String methodName = logPrefix + strings.decodeEntry(198);
                        String nullable = null;
                        try {
                            nullable = "1";
                            checkFields(4);
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        String methodName = logPrefix + strings.decodeEntry(200);
                        String nullable = null;
                        try {
                            nullable = "1";
                            if (s.toString().equals(oldS)) {
                                return;
                            }
                            nullable = "2";
                            float float1, float2;
                            // Here both numbers are parsed only after isValidNumberText accepts
                            // them, so text that is not a number counts as 0 instead of throwing.
                            if (AppUtils.isValidNumberText(amountEdit.getText().toString(), true)) {
                                float1 = Float.valueOf(amountEdit.getText().toString());
                            } else {
                                float1 = 0;
                            }
                            nullable = "3";
                            if (AppUtils.isValidNumberText(ballEdit.getText().toString(), true)) {
                                float2 = Float.valueOf(ballEdit.getText().toString());
                            } else {
                                float2 = 0;
                            }
                            nullable = "4";

                            // An empty price selects 2, an empty litres selects 3, and both empty
                            // selects 0. With both filled, previousFocus keeps the field edited
                            // before amount or balls.
                            if (currentFocus != 0 & previousFocus != 0 & ballEdit.isFocused()) {
                                nullable = "5";
                                if (!AppUtils.isNotNullOrEmpty(priceEdit.getText().toString())) {
                                    previousFocus = 2;
                                }
                                if (!AppUtils.isNotNullOrEmpty(litrEdit.getText().toString())) {
                                    previousFocus = 3;
                                }

                                if (
                                        !AppUtils.isNotNullOrEmpty(litrEdit.getText().toString()) &
                                                !AppUtils.isNotNullOrEmpty(priceEdit.getText().toString())
                                        ) {
                                    previousFocus = 0;
                                }
                                nullable = "6";

                                switch (previousFocus) {
                                    case 2:
                                        float float1_1, float2_1;
                                        nullable = "7";
                                        if (AppUtils.isValidNumberText(litrEdit.getText().toString(), true)) {
                                            float1_1 = Float.valueOf(litrEdit
                                                    .getText().toString());
                                        } else {
                                            float1_1 = 0;
                                        }
                                        nullable = "8";

                                        if (float1_1 == 0) {
                                            nullable = "9.1";
                                            priceEdit.setText("");
                                        } else {
                                            nullable = "9";
                                            float result = (float1+float2)/float1_1;
                                            result = (float) new BigDecimal(result).setScale(
                                                    2, RoundingMode.UP).doubleValue();

                                            if (result == 0) {
                                                priceEdit.setText("");
                                            } else {
                                                priceEdit
                                                        .setText(String
                                                                .valueOf(result));
                                            }
                                        }
                                        break;

                                    case 3:
                                        nullable = "10";
                                        if (AppUtils.isValidNumberText(priceEdit.getText().toString(), true)) {
                                            float2_1 = Float.valueOf(priceEdit
                                                    .getText().toString());
                                        } else {
                                            float2_1 = 0;
                                        }
                                        nullable = "11";
                                        if (float2_1 == 0) {
                                            nullable = "12.1";
                                            litrEdit.setText("");
                                        } else {
                                            nullable = "12";
                                            float result1 = (float1+float2)/float2_1;
                                            result1 = (float) new BigDecimal(result1).setScale(2,
                                                    RoundingMode.UP).doubleValue();

                                            if(result1 == 0) {
                                                litrEdit.setText("");
                                            } else {
                                                litrEdit.setText(String.valueOf(result1));
                                            }
                                        }
                                        break;

                                }
                            }
                            nullable = "13";
                            // The label shows amount plus balls rounded up to two places,
                            // formatted by settings.formatFloat.
                            float result2 = float1 + float2;
                            result2 = (float) new BigDecimal(result2).setScale(2, RoundingMode.UP).doubleValue();
                            Spanned spanned;
                            nullable = "13.1";
                            if (AppUtils.isNougatOrLater()) {
                                spanned = Html.fromHtml(
                                        String.format(ballTemplate,appName,currentDate,
                                                settings.formatFloat(result2)),
                                        Html.FROM_HTML_MODE_LEGACY);

                                ballText.setText(spanned);
                            } else {
                                nullable = "13.2";
                                spanned = Html.fromHtml(String.format(ballTemplate,appName,currentDate,
                                        settings.formatFloat(result2)));
                                ballText.setText(spanned);
                            }
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }
                });
            }

            strStep = "6";
            if (typeEdit != null) {
                // The type watcher only revalidates its own field; the view is cleared by the type
                // click in onClick instead.
                typeEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String methodName = logPrefix + strings.decodeEntry(201);
                        String nullable = null;
                        try {
                            nullable = "1";
                            checkFields(7);
                        } catch (Exception e) {
                            settings.reportError(methodName, nullable, e);
                        }
                    }
                });
            }

        } catch (Exception e) {
            settings.reportError(methodName, strStep, e);
        }
    }

    // результат в колбеке
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String methodName = logPrefix + strings.decodeEntry(22);
        String strStep = "";
        String result = "";
        int nomRec = 0;
        try {
            strStep = "1";
            super.onActivityResult(requestCode, resultCode, data);
            strStep = "2";

            String copyImage = strings.decodeEntry(283);
            String nomRec2 = strings.decodeEntry(284);

            Bundle arguments;
            strStep = "3";
            if (data != null) {
                arguments = data.getExtras();
                if (arguments != null) {
                    result = arguments.getString(copyImage);
                    nomRec = arguments.getInt(nomRec2);
                }
            } else {
                return;
            }

            // АЗС
            strStep = "4";
            // Station: OK stores the text together with its record number; a cancel with data
            // empties both, so saveOper writes no station row.
            if (requestCode == 20004) {
                strStep = "4.1";
                if (resultCode == Activity.RESULT_OK) {
                    azsEdit.setText(result);

                    this.azsNom = nomRec;
                }
                strStep = "4.2";
                if (resultCode == Activity.RESULT_CANCELED) {
                    azsEdit.setText("");

                    this.azsNom = 0;
                }
            }
            // тип
            strStep = "5";
            // Type: only the text changes here, because the view field and viewNom were already
            // cleared when the type field was clicked.
            if (requestCode == 20005) {
                strStep = "5.1";
                if (resultCode == Activity.RESULT_OK) {
                    typeEdit.setText(result);
                }
                strStep = "5.2";
                if (resultCode == Activity.RESULT_CANCELED) {
                    typeEdit.setText("");
                }
            }
            // вид
            strStep = "6";
            // View: the text and viewNom change together, so the saved fuel row matches what the
            // form shows.
            if (requestCode == 20006) {
                strStep = "6.1";
                if (resultCode == Activity.RESULT_OK) {
                    viewEdit.setText(result);

                    this.viewNom = nomRec;
                }
                strStep = "6.2";
                if (resultCode == Activity.RESULT_CANCELED) {
                    viewEdit.setText("");

                    this.viewNom = 0;
                }
            }
            // дата
            strStep = "7";
            // An empty OK reply keeps the current date.
            if (requestCode == 20029) {
                strStep = "7.1";
                if (resultCode == Activity.RESULT_OK) {
                    if(AppUtils.isNotNullOrEmpty(result)) {
                        strStep = "7.2";
                        dateEdit.setText(result);
                    }
                }
            }
            // Доп поле
            strStep = "8";
            if (requestCode == 20030) {
                strStep = "8.1";
                if (resultCode == Activity.RESULT_OK) {
                    if(AppUtils.isNotNullOrEmpty(result)) {
                        strStep = "8.2";
                        ((EditText) clickedView).setText(result);
                    }
                }
            }

            strStep = "9";
            // сохранение операции
            if (requestCode == 10005) {
                strStep = "9.1";
                if (resultCode == Activity.RESULT_OK) {
                    compareEnabled = false;
                    saveOper();
                }
            }
            // Машина
            strStep = "10";
            // Car: a new entry refills itself from the new car's history through addOper. An
            // edited operation keeps its values and is moved to the new car only when it is saved.
            if (requestCode == 20018) {
                strStep = "10.1";
                if (resultCode == Activity.RESULT_OK) {
                    autoEdit.setText(result);
                    // машина
                    if (autoNom != nomRec) {
                        autoNom = nomRec;
                        strStep = "10.2";
                        if (extraOperId == -100) {
                            addOper();
                        }
                    }
                }
            }

            strStep = "20";

            // очистка полей, которые выпадают
            clearEdit();
        } catch (Exception e) {
            settings.reportError(methodName, strStep, e);
        }
    }

    /**
     * Empties the station and view fields when their text matches no stored value in the station
     * section or in any of the three fuel sections. The text is passed through AppUtils.escapeSql
     * before being placed in the query. azsNom and viewNom are left unchanged.
     */
    private void clearEdit() {
        String strMetod = logPrefix + strings.decodeEntry(91);
        String strStep = "2";
        try {
            Cursor query2;
            if (azsEdit != null) {
                query2 = db
                        .rawQuery(
                                "select count(v.nom) from StaticValues v, StaticRazdels r where r.name_razdel = 'Название АЗС' and v.razdel_nom = r.nom and v.value_razdel = '"
                                        + AppUtils.escapeSql(azsEdit.getText().toString().trim())
                                        + "' ", null);
                strStep = "1.1";
                if (query2.moveToFirst()) {
                    strStep = "1.2";
                    if (query2.getInt(0) == 0) {
                        azsEdit.setText("");
                    }
                }
                query2.close();
            }

            strStep = "2";
            if (viewEdit != null) {
                query2 = db
                        .rawQuery(
                                "select count(v.nom) from StaticValues v, StaticRazdels r where r.name_razdel in ('Газ', 'Бензин', 'ДТ') and v.razdel_nom = r.nom and v.value_razdel = '"
                                        + AppUtils.escapeSql(viewEdit.getText().toString().trim())
                                        + "' ", null);
                strStep = "2.1";
                if (query2.moveToFirst()) {
                    strStep = "2.2";
                    if (query2.getInt(0) == 0) {
                        viewEdit.setText("");
                    }
                }
                query2.close();
            }
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
    }

    // нажатие
    @Override
    public void onClick(View v) {
        String methodName = logPrefix + strings.decodeEntry(15);
        String strStep = null;
        try {
            strStep = "1";
            Cursor query = null;
            String key = strings.decodeEntry(27);
            String request = strings.decodeEntry(8);
            String requestSave = strings.decodeEntry(9);
            String Type = strings.decodeEntry(270);
            String ball = strings.decodeEntry(285);
            String oper = strings.decodeEntry(286);
            String dialogsListKey = strings.decodeEntry(9);
            String dialogsListKey2 = strings.decodeEntry(8);
            strStep = "2";
            int id = v.getId();

            switch (id) {

                // The current date text is sent as the starting value; the reply comes back under
                // 20029.
                case R.id.fuel_edit_date:
                    Intent openDialog;
                    strStep = "3";
                    String text = dateEdit.getText().toString();

                    openDialog = new Intent(context, ActivityDialogs.class);
                    openDialog.putExtra(Type, 228);
                    openDialog.putExtra(key, text);
                    openDialog.putExtra(dialogsListKey, 1);
                    strStep = "3.1";
                    startActivityForResult(openDialog, 20029);
                    break;

                case R.id.fuel_edit_auto:
                    strStep = "7.1";
                    openDialog = new Intent(context, ActivityDialogs.class);
                    openDialog.putExtra(Type, 208);
                    openDialog.putExtra(dialogsListKey, 20018);
                    openDialog.putExtra(dialogsListKey2, -1);
                    strStep = "7.2";
                    startActivityForResult(openDialog, 20018);
                    break;

                // Finds the station section and creates it through getOrInsertRazdel when it is
                // missing. A section number of 0 means nothing opens.
                case R.id.fuel_edit_azs:
                    strStep = "4.1";
                    query = db.query("StaticRazdels", new String[]{"nom"},
                            "name_razdel = ? ",
                            new String[]{"Название АЗС"}, null, null,
                            null);
                    int nom = 0;
                    strStep = "4.2";
                    if (query.moveToFirst()) {
                        strStep = "4.3";
                        nom = query.getInt(0);
                    } else {
                        nom = settings.getOrInsertRazdel(
                                "Название АЗС", "");
                    }
                    strStep = "4.4";
                    if (nom != 0) {
                        strStep = "4.5";
                        openDialog = new Intent(context, ActivityDialogs.class);
                        openDialog.putExtra(Type, 208);
                        openDialog.putExtra(requestSave, 20004);
                        openDialog.putExtra(request, nom);
                        openDialog.putExtra(ball, 1);
                        strStep = "4.6";
                        startActivityForResult(openDialog, 20004);
                    }

                    break;

                // The view list comes from the section named after the type text, so a type must
                // be chosen first; otherwise a snackbar asks for it.
                case R.id.fuel_edit_view:
                    String pole;
                    strStep = "6.1";
                    pole = typeEdit.getText().toString();
                    if (AppUtils.isNotNullOrEmpty(pole)) {
                        strStep = "6.2";
                        query = db.query("StaticRazdels", new String[]{"nom"},
                                "name_razdel = ? ",
                                new String[]{pole.trim()}, null, null, null);
                        int nom2 = 0;
                        if (query.moveToFirst()) {
                            strStep = "6.3";
                            nom2 = query.getInt(0);
                        } else {
                            nom2 = settings.getOrInsertRazdel(pole.trim(), "");
                        }
                        strStep = "6.4";
                        if (nom2 != 0) {
                            strStep = "6.5";
                            openDialog = new Intent(context,
                                    ActivityDialogs.class);
                            openDialog.putExtra(Type, 208);
                            openDialog.putExtra(requestSave, 20006);
                            openDialog.putExtra(request, nom2);
                            openDialog.putExtra(ball, 1);
                            strStep = "6.6";
                            startActivityForResult(openDialog, 20006);
                        }
                    } else {
                        settings.showSnackbar(rootView, resources
                                .getString(R.string.add_fuel_type_value_null),
                                0);
                    }
                    break;

                // Clears the view and viewNom first, because the view list depends on the type.
                // The "Тип топлива" section is only looked up, not created, so when it is missing
                // no dialog opens.
                case R.id.fuel_edit_type:
                    viewEdit.setText("");

                    this.viewNom = 0;
                    strStep = "5.1";
                    query = db.query("StaticRazdels", new String[]{"nom"},
                            "name_razdel = ? ",
                            new String[]{"Тип топлива"}, null, null, null);
                    nom = 0;
                    strStep = "5.2";
                    if (query.moveToFirst()) {
                        strStep = "5.3";
                        nom = query.getInt(0);
                    }
                    strStep = "5.4";
                    if (nom != 0) {
                        strStep = "5.5";
                        openDialog = new Intent(context, ActivityDialogs.class);
                        openDialog.putExtra(Type, 208);
                        openDialog.putExtra(requestSave, 20005);
                        openDialog.putExtra(request, nom);
                        openDialog.putExtra(ball, 1);
                        openDialog.putExtra(oper, 1);
                        strStep = "5.6";
                        startActivityForResult(openDialog, 20005);
                    }
                    break;
            }
            if (query != null)
                query.close();
        } catch (Exception e) {
            settings.reportError(methodName, strStep, e);
        }
    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the menu whose save item onOptionsItemSelected handles.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String strMetod = logPrefix + strings.decodeEntry(217);
        String strStep = null;
        try {
            strStep = "1";
            inflater.inflate(R.menu.menu_fragment_oper, menu);
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
    }

    /**
     * Inflates the layout without a parent and takes the context from the root view, which is cast
     * to Activity. strings, settings, resources and logPrefix are set before initial because every
     * method uses them for logging. Errors here are reported under the fixed tag "206".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String strStep = null;
        rootView = inflater.inflate(R.layout.fragment_add_fuel, null);
        this.context = rootView.getContext();
        activity = (Activity) context;
        try {
            strStep = "1";
            strings = new AppSignatureHelper(context);
            settings = new AutoStaticData(context);
            this.resources = getResources();
            strStep = "2";
            // логгирование
            logPrefix = strings.decodeEntry(277);
            strStep = "3";
            initial();

        } catch (Exception e) {
            settings.reportError("206", strStep, e);
        }
        return rootView;
    }

    /**
     * The save item sets saveRequested before calling saveOper, so checkFields validates now and
     * the watchers revalidate afterwards; the item is then passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String strMetod = logPrefix + strings.decodeEntry(7);
        String strStep = null;
        try {
            strStep = "1";
            // Handle item selection
            int i = item.getItemId();
            strStep = "2";
            if (i == R.id.menu_oper_save) {
                strStep = "3";
                saveRequested = true;
                saveOper();
            }
        } catch (Exception e) {
            settings.reportError(strMetod, strStep, e);
        }
        return super.onOptionsItemSelected(item);
    }
}
