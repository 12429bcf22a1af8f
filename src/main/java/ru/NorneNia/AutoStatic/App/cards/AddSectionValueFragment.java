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
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Фрагмент добавления и редактирования значения справочника
 */
public class AddSectionValueFragment extends Fragment implements View.OnClickListener{

    /** Вью фрагмента */
    private View rootView;

    /** Контекст Активити фрагмента */
    private Context context;
    /** Активити фрагмента */
    private Activity activity;
    /** Хелпер для расшифровки сообщений */
    private AppSignatureHelper stringLookup;
    /** Обработчик ошибок приложения */
    private AutoStaticData errorLogger;
    /** Ресурсы приложения (для вызова строк из ресурсов программы) */
    private Resources resources;

    /** Вью текста слайдера */
    private TextView priorityText;
    /** Вью ввода значения */
    private EditText nameInput;
    /** Вью ошибки ввода */
    private TextInputLayout nameLayout;
    /** Вью слайдера редактирования */
    private SeekBar prioritySeekBar;

    /** Номер редактируемого раздела */
    private int razdelNom;
    /** Номер редактируемого значения */
    private int nom;

    /** Режим работы (2 - редактирование, -100 - добавление) */
    private int sourceType = -100;
    /** Текст приоритета значения */
    String priorityPrefix;
    /** Служебный заголовок для событий */
    private String logPrefix = "";

    /**
     * Заполнить экран опциями
     */
    private void setupScreen(){
        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(269);

        // Шаг выполнения, для возможной ошибки
        String current_step = "";

        // Any exception here is caught and logged with current_step, so the screen keeps whatever
        // views were already filled.
        try{

            current_step = "1";
            current_step = "1.1";

            // Тэги данных намерения
            String ValNom = stringLookup.decodeEntry(52);
            // These are the extra keys under which the launching intent passes mode, section,
            // value number and section type.
            String SourceType = stringLookup.decodeEntry(68);
            String AllTypeRazdelTag = stringLookup.decodeEntry(101);
            String RazdelType = stringLookup.decodeEntry(302);

            current_step = "1.2";
            // Установка текста приоритета
            priorityPrefix = getResources().getString(R.string.StrRazdelPrior_title) + ": ";

            current_step = "2";

            int tempTypeRazdel = 0;

            // Данные из намерения
            Bundle b = activity.getIntent().getExtras();
            // Without extras, sourceType keeps its field default of -100 (add mode), while
            // razdelNom, nom and the section type stay 0.
            if (b != null) {
                // получение данных о режиме работы
                sourceType = AppUtils.defaultIfZero(b.getInt(SourceType), -100);
                // Bundle.getInt returns 0 for an absent key, so a missing section or value number
                // reads as 0.
                razdelNom = b.getInt(AllTypeRazdelTag);
                // A zero value number forces add mode just below, whatever mode the intent asked
                // for.
                nom = b.getInt(ValNom);
                tempTypeRazdel = b.getInt(RazdelType);

                // Без номера значения - режим добавления
                if (nom == 0)
                    sourceType = -100;
            }

            current_step = "3";

            // Заголовок фрагмента
            TextView title = (TextView) rootView.findViewById(R.id.add_values_title);
            // Заголовок слайдера
            priorityText = (TextView) rootView.findViewById(R.id.add_values_priop_values);
            // Текст ввода значения
            nameInput = (EditText) rootView.findViewById(R.id.edit_value_name);
            // Текст ошибки ввода
            nameLayout = (TextInputLayout) rootView.findViewById(R.id.input_value_name);
            // Слайдер приоритета
            prioritySeekBar = (SeekBar) rootView.findViewById(R.id.add_values_seek_bar);
            // Кнопка сохранения
            Button addButton = (Button) rootView.findViewById(R.id.value_save);

            // Название фрагмента
            current_step = "4";
            String title_val = "";
            // Only codes 0 to 7 and 10 set a title; any other code leaves the title empty.
            switch (tempTypeRazdel){
                case 0: title_val = "Валюта"; break;
                case 1: title_val = "Расстояние"; break;
                case 2: title_val = "Бензин"; break;
                case 3: title_val = "Газ"; break;
                case 4: title_val = "ДТ"; break;
                case 5: title_val = "Название АЗС"; break;
                case 6: title_val = "Сервис"; break;
                case 7: title_val = "Атрибуты авто"; break;
                case 10: title_val = resources.getString(R.string.handbook_folder); break;
            }
            title.setText(title_val);

            // Положение слайдера
            current_step = "5";
            // The slider starts at 1 in add mode and when the edited row is not found.
            int seek_value = 1;

            SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();

            current_step = "6";
            // Only mode 2 loads the stored row; every other mode, including -100, counts as
            // adding.
            if (sourceType == 2) {

                current_step = "7";

                Cursor c;
                // A value row is identified by its section number and value number together.
                c = db.query("StaticValues", new String[]{"value_razdel", "prioritet"}, "razdel_nom = ? and nom = ?",
                        new String[]{String.valueOf(razdelNom), String.valueOf(nom)},
                        null, null, null);

                current_step = "9";

                // ставим позицию курсора на первую строку выборки
                // если в выборке нет строк, вернется false
                if (c.moveToFirst()) {

                    // Column indexes follow the projection order: 0 is value_razdel, 1 is
                    // prioritet.
                    nameInput.setText(c.getString(0));

                    // Приоритет из базы
                    seek_value = c.getInt(1);
                    current_step = "10";
                }
                else {
                    // If the edited row is missing, the field is cleared and a later save runs an
                    // update that matches no row.
                    nameInput.setText("");

                    current_step = "11";
                }

                c.close();
            }

            current_step = "8";
            // The listener is attached only after this call, so the label is set by hand on the
            // next lines rather than by onProgressChanged.
            prioritySeekBar.setProgress(seek_value);

            String PriorityText = priorityPrefix + seek_value;
            priorityText.setText(PriorityText);

            // Устанавливаем обработчик слайдера
            prioritySeekBar.setOnSeekBarChangeListener(

                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {

                            // The label follows every progress change, whether it comes from the
                            // user or from code.
                            String StrPriority = priorityPrefix + progress;
                            priorityText.setText(StrPriority);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            // Устанавливаем обработчик нажатия
            addButton.setOnClickListener(this);
        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    // Определяем слушатель нажатия на кнопку сохранения значения. По окончанию - закрываем активность
    @Override
    public void onClick(View v) {

        String current_step = "";

        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(15);

        try{
            current_step = "1";

            // Only the save button is handled; clicks from other views do nothing.
            if (v.getId() == R.id.value_save) {

                current_step = "2.1";

                // Данные из полей ввода
                String valueForCheck = nameInput.getText().toString().trim();
                int PriorityValue = prioritySeekBar.getProgress();

                current_step = "2.2";

                // The result message is returned to the caller under this extra key.
                String ReturnMessTag = stringLookup.decodeEntry(283);

                // Проверка полей ввода
                if (AppUtils.isNotNullOrEmpty(valueForCheck)) {

                    // получаем объект базы данных
                    current_step = "2.3";
                    SQLiteDatabase db = AutoStaticApp.getInstance().getDatabase();

                    // Курсор по базе данных
                    Cursor cursor;

                    // Names are compared after trim, the same form that is written to value_razdel,
                    // so the stored name and the checked name match.
                    current_step = "2.4";
                    // Проверяем, нет ли записей с таким же названием
                    if (sourceType == 2) {
                        current_step = "2.5";
                        // In edit mode the row's own number is excluded, so saving an unchanged
                        // name does not count as a duplicate.
                        cursor = db.query("StaticValues", new String[]{"count(1)"},
                                "razdel_nom = ? and value_razdel = ? and nom != ?",
                                new String[]{String.valueOf(razdelNom), valueForCheck.trim(), String.valueOf(nom)},
                                null, null, null);

                    }
                    else {
                        current_step = "2.6";
                        cursor = db.query("StaticValues", new String[]{"count(1)"},
                                "razdel_nom = ? and value_razdel = ?",
                                new String[]{String.valueOf(razdelNom), valueForCheck.trim()},
                                null, null, null);
                    }

                    current_step = "2.9";

                    // ставим позицию курсора на первую строку выборки
                    // если в выборке нет строк, вернется false
                    if (!cursor.moveToFirst() || cursor.getInt(0) <= 0) {

                        // закрываем курсор
                        cursor.close();

                        current_step = "2.10";
                        // Insert and update share this set, so an edit changes only the name and
                        // the priority, never nom or razdel_nom.
                        ContentValues values = new ContentValues();
                        values.put("value_razdel", valueForCheck.trim());
                        values.put("prioritet", PriorityValue);

                        current_step = "2.11";

                        String returnMessage;

                        // Добавляем запись
                        if (sourceType == -100) {
                            current_step = "2.12";

                            // The new number comes from getNextNom called with only the table
                            // name, without the section.
                            values.put("nom", errorLogger.getNextNom("StaticValues"));
                            values.put("razdel_nom", razdelNom);

                            current_step = "2.13";
                            // вставляем запись
                            db.insert("StaticValues", null, values);

                            returnMessage = resources.getString(R.string.list_value_add_ok);
                        }
                        else {
                            current_step = "2.15";

                            // The success message is set even when this update matches no row.
                            db.update("StaticValues", values, "nom = ? and razdel_nom = ?",
                                    new String[]{String.valueOf(nom), String.valueOf(razdelNom)});

                            returnMessage = resources.getString(R.string.list_value_edit_ok);
                        }

                        current_step = "2.20";
                        // Добавляем раздел в таблицу
                        errorLogger.getOrInsertRazdel(getResources().getString(R.string.handbook_folder), "");

                        current_step = "2.21";
                        // Обновляем все платежи, где находится это значение
                        ContentValues values_update_payment = new ContentValues();
                        // Payment rows with type_oper 3 and value_number equal to nom get the new
                        // text. In add mode no payment rows are updated.
                        // Section number is not part of this filter.
                        values_update_payment.put("value_text", valueForCheck.trim());
                        current_step = "2.22";
                        // обновляем записи в таблице
                        if (sourceType != -100) {
                            db.update("StaticOperSet", values_update_payment,
                                    "value_number = ? and type_oper = ?",
                                    new String[]{String.valueOf(nom), String.valueOf(3)});
                        }

                        // Закрываем фрагмент
                        current_step = "4";
                        // The caller receives RESULT_OK with the message, then the hosting
                        // activity closes.
                        Intent data = new Intent();
                        // добавляем данные
                        current_step = "5";
                        data.putExtra(ReturnMessTag, returnMessage);
                        // устанавливаем с помощью метода setResult() результат - код и само намерение
                        current_step = "6";
                        activity.setResult(Activity.RESULT_OK, data);
                        // закрываем активность
                        activity.finish();
                    }
                    // имя уже занято
                    else{

                        // закрываем курсор
                        cursor.close();

                        // The activity stays open so the user can change the name.
                        nameLayout.setError(resources.getString(R.string.list_value_double));
                    }
                }
                // Поле пустое
                else{

                    // The activity stays open with an input error when the field is empty.
                    nameLayout.setError(resources.getString(R.string.list_value_null));
                }
            }
        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The host context is cast to Activity, so this fragment must be shown inside an Activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Обрабатываем представление
        rootView = inflater.inflate(R.layout.fragment_add_section_val, null);

        // Получаем контекст фрагмента
        context = rootView.getContext();
        // Контекст фрагмента является активностью
        activity = (Activity) context;

        // Шаг выполнения, для возможной ошибки
        String current_step = null;

        // stringLookup and errorLogger are created before logPrefix and setupScreen because both
        // use them.
        try {

            current_step = "1";

            // Хелпер для расшифровки
            stringLookup = new AppSignatureHelper(context);

            // Обработчик ошибок
            errorLogger = new AutoStaticData(context);

            // Вызываем ресурсы приложения
            resources = this.getResources();

            current_step = "2";

            // Служебный заголовок для событий
            logPrefix = stringLookup.decodeEntry(300);

            current_step = "3";

            // Настроим экранные виды
            setupScreen();
        }
        catch (Exception error)
        {
            // Вывод сообщения об ошибки в лог
            errorLogger.reportError("210", current_step, error);
        }

        // The view is returned even if setup failed, leaving it only partly filled.
        return rootView;
    }
}
