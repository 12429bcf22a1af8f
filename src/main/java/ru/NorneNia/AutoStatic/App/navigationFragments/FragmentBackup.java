/*
 * Handles the backup settings screen. onCreateView creates the helpers and calls initViews, which
 * binds the views, sets the checkboxes and the period spinner from stored number settings, and
 * attaches the listeners. Choosing spinner position 1 shows the first-date inputs and has
 * SyncExporter write a weekday and time, taken from the AllSyncs table or defaulting to now. Other
 * positions hide those inputs and clear the sync records. Tapping the date field starts
 * ActivityDialogs for a result, and onActivityResult stores the picked date the same way. Cloud
 * checkboxes are saved after an AdditionLimits check, and onDestroyView calls
 * settings.rescheduleAll.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.SyncExporter;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/** Фрагмент "Резервные копии" */
public class FragmentBackup extends Fragment implements View.OnClickListener {

    //Поля
    private AppSignatureHelper textLookup;
    private AutoStaticData settings;
    private Context context;
    private View rootView;
    private Resources resources;
    private String logPrefix = "";
    /**
     * Taken from the application instance in initViews; refreshBackupPeriod queries it.
     */
    private SQLiteDatabase database;
    // Доступ к опциям
    private AdditionLimits reserveAccess;

    // Параметры резервных копий
    private CheckBox enabledCheckBox;
    private LinearLayout backupBlock;
    private Spinner periodSpinner;
    private TextInputLayout firstDateLayout;
    private EditText firstDateEdit;
    private TextView periodText;
    private CheckBox googleCheckBox;
    private CheckBox yandexCheckBox;
    private CheckBox googleImgCheckBox;
    private CheckBox yandexImgCheckBox;
    // Карточка помощи
    private CardView helpsCard;

    // НАЙТРОЙКА ПАРАМЕТРОВ РЕЗЕРВНЫХ КОПИЙ
    /** Обновление даты в настройках РК */
    private void refreshBackupPeriod(boolean noDate) {
        // Дата след. синхр.
        String firstTime = "", firstDow = "";
        // With noDate true (from onPeriodSelected) and nothing usable stored, a default date is
        // made. With noDate false (from initViews), only a stored date is shown. In both cases the
        // exporter below receives whatever firstDow and firstTime hold, and these are still empty
        // strings if nothing was found or made.
        boolean hasDate = true;
        String step = "";
        String logTag = logPrefix + textLookup.decodeEntry(235);
        try {
            step = "1";
            // Reads the dat and tim columns of AllSyncs rows whose type_sync is 1. Only the first
            // row is used: dat becomes the weekday and tim the time.
            Cursor sd = database.query("AllSyncs", new String[] {"dat", "tim"},
                    "type_sync = ?", new String[] {String.valueOf(1)},
                    null, null, null);
            step = "2";
            if (sd.moveToFirst()) {
                step = "3";
                firstDow = sd.getString(0);
                firstTime = sd.getString(1);
                step = "4";
                // Both values must be non-empty. A row holding just one of them counts as having
                // no date.
                if (AppUtils.isNotNullOrEmpty(firstDow) && AppUtils.isNotNullOrEmpty(firstTime)) {
                    String periodText_str = resources.getString(R.string.backup_period) + ": " + firstDow + " в " + firstTime;
                    periodText.setText(periodText_str);
                } else {
                    hasDate = false;
                }
            } else {
                hasDate = false;
            }
            step = "5";
            // Дата по умолчанию, если сохранённой нет
            if (!hasDate && noDate) {
                step = "6";
                // The pattern yields a 16-character string in the form dd.MM.yyyy HH:mm.
                // substring(0, 10) takes the dd.MM.yyyy part, and substring(11) skips the space to
                // take HH:mm.
                String dateNow = AppUtils.formatDateWithOffset("dd.MM.yyyy HH:mm", 60000);
                step = "7";
                firstDow = dateNow.substring(0, 10);
                firstTime = dateNow.substring(11);
                step = "8";
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                sdf.applyPattern("dd.MM.yyyy");
                Date dow = sdf.parse(firstDow);
                step = "9";
                // "E" gives the short weekday name in Russian, upper-cased (ПН), as list_dni holds
                // it. The same form is stored and shown.
                firstDow = new SimpleDateFormat("E", new Locale("ru")).format(dow).toUpperCase();

                step = "10";
                String periodTemplate = resources.getString(R.string.backup_period);
                String periodText_str = periodTemplate + ": " + firstDow + " в " + firstTime;
                periodText.setText(periodText_str);
            }
            step = "11";
            // Writes the weekday and time whether they came from the table or from the default
            // above.
            SyncExporter exporter = new SyncExporter(context);
            step = "12";
            exporter.updateSyncRecord(firstDow, firstTime);
            step = "13";
            // The cursor is closed only when every step before it succeeds.
            sd.close();
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
        }
    }

    /** Запрос элементов ввода */
    private void initViews() {
        String step = null;
        String logTag = logPrefix + textLookup.decodeEntry(269);
        EditText folderPathEdit;
        // Declared outside the try blocks because the later blocks read it too.
        int selectedPeriod;
        try {
            step = "1";
            // Помощь
            helpsCard = rootView.findViewById(R.id.card_helps);

            // Параметры РК
            enabledCheckBox = rootView.findViewById(R.id.backup_enabled);
            backupBlock = rootView.findViewById(R.id.backup_block);
            periodSpinner = rootView.findViewById(R.id.backup_period_value);
            firstDateLayout = rootView.findViewById(R.id.backup_input_first_date);
            firstDateEdit = rootView.findViewById(R.id.backup_edit_first_date);
            periodText = rootView.findViewById(R.id.backup_period_text);
            folderPathEdit = rootView.findViewById(R.id.backup_edit_path);
            googleCheckBox = rootView.findViewById(R.id.cloud_google_enabled);
            yandexCheckBox = rootView.findViewById(R.id.cloud_yandex_enabled);
            googleImgCheckBox = rootView.findViewById(R.id.cloud_img_google_enabled);
            yandexImgCheckBox = rootView.findViewById(R.id.cloud_img_yandex_enabled);

            // Загрузка настроек
            step = "2";
            // These keys are the same ones onPeriodSelected and onClick write, so this screen
            // reads back what it saved.
            selectedPeriod = settings.getSettingNumber("Периодичность копирования");
            int backupCloud = settings.getSettingNumber("enabled_reserve");
            int backupGoogle = settings.getSettingNumber("bugoogle");
            int backupYandex = settings.getSettingNumber("buyandex");
            int backupGoogleImg = settings.getSettingNumber("buimggoogle");
            int backupYandexImg = settings.getSettingNumber("buimgyandex");

            // Доступ к опциям
            step = "3";
            reserveAccess = new AdditionLimits(context, settings);
            step = "3.1";
            database = AutoStaticApp.getInstance().getDatabase();

            // Отметка флажков
            step = "4";
            // A checkbox is only checked when its stored value is above 0; otherwise it keeps the
            // state from the layout.
            if (backupCloud > 0) enabledCheckBox.setChecked(true);
            if (backupGoogle > 0) googleCheckBox.setChecked(true);
            if (backupYandex > 0) yandexCheckBox.setChecked(true);
            if (backupGoogleImg > 0) googleImgCheckBox.setChecked(true);
            if (backupYandexImg > 0) yandexImgCheckBox.setChecked(true);

            // Видимость блока
            step = "6";
            // Runs after enabledCheckBox has been set, so the block's visibility matches the
            // stored setting.
            updateBackupBlock();

            // Заполнение списка периодичностей
            step = "7";
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                    R.array.PeriodSaved, android.R.layout.simple_spinner_item);
            step = "7.1";
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            step = "7.2";
            periodSpinner.setAdapter(adapter);
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
            return;
        }

        // Each try block returns when it fails, so a failure skips all wiring after it.
        try {
            // Значение выбранной единицы периодичности
            step = "12";
            // The stored index is applied before the listener below is attached.
            periodSpinner.setSelection(selectedPeriod);

            // Слушатель выбора периодичности
            step = "9";
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
            return;
        }

        try {
            periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                    // Every selection goes through onPeriodSelected, which saves the position and
                    // shows or clears the date settings.
                    onPeriodSelected();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // Настройка папки
            step = "11";
            // The path is built from the external storage root plus the folder name from
            // resources. The field is disabled, so it only displays the path.
            folderPathEdit.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.StrReserve_folder) + "/");
            folderPathEdit.setEnabled(false);
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
            return;
        }

        try {
            // Дата резервных копий
            step = "12";
            // Passing false shows a stored date without making a default one.
            if (selectedPeriod == 1) refreshBackupPeriod(false);

            // Помощь
            step = "13";
            String[] helpsArray = getResources().getStringArray(R.array.new_funcs);
            Spanned fillHtmlText;
            if (AppUtils.isNougatOrLater()) {
                // Index 45 of new_funcs is the help text for this screen. isHelpShown(45) below
                // and the galka_45 key in onClick use the same number.
                fillHtmlText = Html.fromHtml(helpsArray[45], Html.FROM_HTML_MODE_LEGACY);
            } else {
                step = "13.1";
                fillHtmlText = Html.fromHtml(helpsArray[45]);
            }
            TextView helpText = rootView.findViewById(R.id.card_help_text);
            helpText.setText(fillHtmlText);
            step = "14";
            if (!settings.isHelpShown(45)) helpsCard.setVisibility(View.GONE);

            // Слушатели кликов
            step = "15";
            // All these views share this fragment as their listener; onClick tells them apart by
            // view id.
            rootView.findViewById(R.id.card_button_hide).setOnClickListener(this);
            rootView.findViewById(R.id.card_button_close).setOnClickListener(this);
            helpsCard.setOnClickListener(this);
            enabledCheckBox.setOnClickListener(this);
            firstDateEdit.setOnClickListener(this);
            googleCheckBox.setOnClickListener(this);
            yandexCheckBox.setOnClickListener(this);
            googleImgCheckBox.setOnClickListener(this);
            yandexImgCheckBox.setOnClickListener(this);
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
        }
    }

    /** Выбор периодичности копирования */
    private void onPeriodSelected() {
        String logTag = logPrefix + textLookup.decodeEntry(87);
        String step = null;
        try {
            step = "1";
            // The position is saved under the key initViews reads at startup.
            int position = periodSpinner.getSelectedItemPosition();
            step = "2";
            settings.saveSettingNumber("Периодичность копирования", position);
            step = "3";
            // Position 1 is the only one that uses a first date. Passing true makes a default date
            // when none is stored.
            if (position == 1) {
                firstDateLayout.setVisibility(View.VISIBLE);
                periodText.setVisibility(View.VISIBLE);
                step = "3.1";
                refreshBackupPeriod(true);
            } else {
                firstDateLayout.setVisibility(View.GONE);
                periodText.setVisibility(View.GONE);
                step = "4";
                SyncExporter exporter = new SyncExporter(context);
                step = "5";
                // Every other position removes the sync records and hides the date inputs.
                exporter.clearSyncRecords();
            }
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
        }
    }

    /** Обновление видимости блока настроек резервного копирования */
    private void updateBackupBlock() {
        String step = null;
        String logTag = logPrefix + textLookup.decodeEntry(139);
        try {
            step = "1";
            // The block is shown only while the enable checkbox is checked.
            if (enabledCheckBox.isChecked()) backupBlock.setVisibility(View.VISIBLE);
            else backupBlock.setVisibility(View.GONE);
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
        }
    }

    // ОБРАБОТЧИКИ СОБЫТИЙ
    // Activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String step = null;
        String logTag = logPrefix + textLookup.decodeEntry(22);
        try {
            step = "1";
            super.onActivityResult(requestCode, resultCode, data);
            step = "2";
            // This key reads the picked date from the returned extras.
            String keyName = textLookup.decodeEntry(283);

            String resultDate = "";
            step = "3";
            // A null Intent, such as from a back press with no data, returns before the request
            // code is checked.
            if (data == null) return;
            Bundle extras = data.getExtras();
            if (extras != null) resultDate = extras.getString(keyName);

            // Первая дата резервных копий
            switch (requestCode) {
                // Matches the request code passed to startActivityForResult in onClick for the
                // date field.
                case 20029: {
                    switch (resultCode) {
                        case Activity.RESULT_OK: {
                            step = "4.1";
                            if (AppUtils.isNotNullOrEmpty(resultDate)) {
                                step = "4.2";
                                // Uses the same dd.MM.yyyy HH:mm split as refreshBackupPeriod. A
                                // string shorter than 11 characters throws, and the catch below
                                // reports it.
                                String firstDow = resultDate.substring(0, 10);
                                String firstTime = resultDate.substring(11);
                                step = "4.3";
                                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                                sdf.applyPattern("dd.MM.yyyy");
                                Date dow = sdf.parse(firstDow);
                                step = "4.4";
                                // Converts the date to the same upper-case short Russian weekday
                                // that refreshBackupPeriod stores.
                                firstDow = new SimpleDateFormat("E", new Locale("ru")).format(dow).toUpperCase();

                                // Экспорт в БД затем на вью
                                step = "4.5";
                                SyncExporter exporter = new SyncExporter(context);
                                step = "4.6";
                                exporter.updateSyncRecord(firstDow, firstTime);
                                step = "4.7";
                                firstDateEdit.setText(resultDate);
                                String periodTemplate = resources.getString(R.string.backup_period);
                                String periodText_str = periodTemplate + ": " + firstDow + " в " + firstTime;
                                periodText.setText(periodText_str);
                            }
                            break;
                        }
                        case Activity.RESULT_CANCELED:
                            step = "4.2";
                            // On cancel only the field's tag changes; the stored date and texts
                            // stay as they were.
                            firstDateEdit.setTag(0);
                            break;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
        }
    }

    // Клик по кнопкам
    @Override
    public void onClick(View v) {
        String step = null;
        String logTag = logPrefix + textLookup.decodeEntry(15);
        try {
            step = "1";
            switch (v.getId()) {

                // КАРТОЧКА ПОМОЩИ
                case R.id.card_button_hide: {
                    // Убрать помощь
                    step = "3.1";
                    // Saving galka_45 makes the hide permanent. card_button_close only hides the
                    // card in the current view.
                    settings.saveSettingNumber("galka_45", 1);
                    step = "3.2";
                    helpsCard.setVisibility(View.GONE);
                    break;
                }
                case R.id.card_button_close: {
                    // Свернуть помощь
                    step = "2.1";
                    helpsCard.setVisibility(View.GONE);
                    break;
                }

                // ПАРАМЕТРЫ РК
                case R.id.backup_edit_first_date: {
                    // Дата резервных копий
                    step = "8";
                    String dateKey = textLookup.decodeEntry(27);
                    String typeKey = textLookup.decodeEntry(9);
                    String requestKey = textLookup.decodeEntry(270);
                    step = "8.1";
                    Intent intent = new Intent(context, ActivityDialogs.class);
                    // The dialog activity reads these extras under keys from the text lookup.
                    intent.putExtra(requestKey, 228);
                    step = "8.2";
                    // If the field is empty, the dialog opens at the current date and time instead
                    // of a saved value.
                    String dateString = firstDateEdit.getText().toString();
                    if (!AppUtils.isNotNullOrEmpty(dateString)) {
                        step = "8.3";
                        dateString = AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm");
                    }
                    step = "8.4";
                    intent.putExtra(dateKey, dateString);
                    intent.putExtra(typeKey, 1);
                    step = "8.5";
                    startActivityForResult(intent, 20029);
                    break;
                }
                case R.id.backup_enabled: {
                    // Включить РК
                    step = "4";
                    boolean isChecked = enabledCheckBox.isChecked();
                    // Saved with AppUtils.toInt under the key initViews reads, where a value above
                    // 0 means checked.
                    settings.saveSettingNumber("enabled_reserve", AppUtils.toInt(isChecked));
                    step = "4.1";
                    updateBackupBlock();
                    step = "4.2";
                    // Turning backups off also removes the sync records. It empties the date field
                    // and cuts the period text back to its label, with no weekday or time.
                    if (!isChecked) {
                        SyncExporter exporter = new SyncExporter(context);
                        step = "4.3";
                        exporter.clearSyncRecords();
                        // Очистка полей и типа
                        firstDateEdit.setText("");
                        periodText.setText(resources.getString(R.string.backup_period));
                    }
                    break;
                }
                case R.id.cloud_google_enabled: {
                    // Google включено/выключено
                    step = "9.1";
                    // If the AdditionLimits check fails, the box is unchecked before saving. The
                    // stored value always matches the checkbox after the check.
                    if (!reserveAccess.checkAddition(true, 14)) {
                        googleCheckBox.setChecked(false);
                    }
                    step = "9.2";
                    settings.saveSettingNumber("bugoogle", AppUtils.toInt(googleCheckBox.isChecked()));
                    break;
                }
                case R.id.cloud_yandex_enabled: {
                    // Yandex включено/выключено
                    step = "10.1";
                    // The same check and save order as the Google cloud checkbox, for its own key.
                    if (!reserveAccess.checkAddition(true, 14)) {
                        yandexCheckBox.setChecked(false);
                    }
                    step = "10.2";
                    settings.saveSettingNumber("buyandex", AppUtils.toInt(yandexCheckBox.isChecked()));
                    break;
                }
                case R.id.cloud_img_google_enabled: {
                    // Google включено/выключено
                    step = "11.1";
                    // The same check and save order, applied to the image backup option.
                    if (!reserveAccess.checkAddition(true, 14)) {
                        googleImgCheckBox.setChecked(false);
                    }
                    step = "11.2";
                    settings.saveSettingNumber("buimggoogle", AppUtils.toInt(googleImgCheckBox.isChecked()));
                    break;
                }
                case R.id.cloud_img_yandex_enabled: {
                    // Yandex включено/выключено
                    step = "12.1";
                    // The same check and save order as the other image backup option, for its own
                    // key.
                    if (!reserveAccess.checkAddition(true, 14)) {
                        yandexImgCheckBox.setChecked(false);
                    }
                    step = "12.2";
                    settings.saveSettingNumber("buimgyandex", AppUtils.toInt(yandexImgCheckBox.isChecked()));
                    break;
                }
            }
        } catch (Exception e) {
            settings.reportError(logTag, step, e);
        }
    }

    // СТАНДАРТНЫЕ МЕТОДЫ
    /** Создание фрагмента */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /** Отрисовка фрагмента */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Создание объекта
        rootView = inflater.inflate(R.layout.fragment_backup, null, false);
        // Получение контекста
        context = rootView.getContext();
        String step = "1";

        // Отрисовка фрагмента
        try {
            textLookup = new AppSignatureHelper(context);
            settings = new AutoStaticData(context);
            resources = getResources();
            step = "2";
            // Must be set before initViews and the methods it triggers build their log tags.
            logPrefix = textLookup.decodeEntry(323);
            step = "3";
            initViews();
        } catch (Exception e) {
            // A fixed tag is used because logPrefix may not have been set when the failure
            // happened.
            settings.reportError("035", step, e);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs every time the view is destroyed, after this screen has saved its changes to
        // settings.
        settings.rescheduleAll();
    }

}
