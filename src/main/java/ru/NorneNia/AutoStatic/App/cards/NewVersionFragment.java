/*
 * Shows a card with the last entries of the version_list and version_text_list array resources,
 * plus a close button that finishes the host activity. onCreateView inflates the layout, creates
 * the string helper and error reporter, stores the error-code prefix in tag and calls
 * showVersionInfo. That method does several things: it sizes the card to 90% of the shorter screen
 * side, shows the last version code, formats the matching last text with colour tags as HTML, and
 * registers onClick for the close button. Every step sets method_name, so a caught exception is
 * reported with its code and the step reached.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

public class NewVersionFragment extends Fragment implements View.OnClickListener {

    private View rootView; // Корневое представление диалоговой карты
    private Context context; // Контекст для выполнения операций
    private Activity activity;
    private AppSignatureHelper strings; // Класс для урощения обращения к строковым константам
    private AutoStaticData logger;

    /**
     * Error-code prefix filled in onCreateView and put in front of the codes used by onClick and
     * showVersionInfo.
     */
    private String tag = "";

    @Override
    public void onCreate(Bundle savedInstanceState) { // Вызывается при создании фрагмента

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) { // Вызывается при инициализации фрагмента

        // Inflated without a parent, so the XML layout attributes of the root are lost;
        // showVersionInfo later sets new layout params on it. The context comes from this view and
        // is cast to Activity.
        rootView = inflater.inflate(R.layout.fragment_new_version, null);

        // This is a fixed code because tag is only decoded at step 2.
        String Error_code = "202";
        String method_name = null;

        context = rootView.getContext();
        activity = (Activity) context;

        try {

            // 1. Инициализация вспомогательных объектов
            method_name = "1";
            strings = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);


            // 2. Получаем префикс кода ошибки
            method_name = "2";
            // This must come before showVersionInfo, whose error code starts with tag.
            tag =  strings.decodeEntry(273);


            // 3. Вывод данных
            method_name = "3";
            showVersionInfo();

        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e); // Обработка исключений
        }

        return rootView;

    }

    @Override
    public void onClick(View v) {

        // The code is built before the try, so it relies on strings created in onCreateView.
        String Error_code = tag + strings.decodeEntry(15);
        String method_name = null;

        try {

            // 1.2. Получаем номер идентификатора, который является нажатой кнопкой
            method_name = "1";
            int id = v.getId();

            // 3. Обработка нажатий на кнопки
            switch (id) {

                // The close button is the only view handled; other ids fall through the switch
                // with no effect.
                case R.id.card_button_close:

                    // 3.2. Завершение текущей активности
                    method_name = "3.2";
                    // The card closes by finishing its host activity.
                    activity.finish();
                    break;

            }

        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e); // Обработка исключений
        }

    }

    private void showVersionInfo () { // Функция вывода данных

        String Error_code = tag + strings.decodeEntry(269);
        String method_name = null;

        try {

            // 1. Получение данных хранилищ приложения
            method_name = "1";
            strings.decodeEntry(52);
            // The two arrays are read as a pair and only their last elements are shown, so the
            // newest entry must be the last in each. Both must be non-empty, or the indexing below
            // throws and the error is reported under step 4 or 5.
            String[] updateVersionList = getResources().getStringArray(R.array.version_list);
            String[] updateVersionText = getResources().getStringArray(R.array.version_text_list);


            // 2. Инициализация интерфейса
            method_name = "2";
            TextView textView_code = (TextView) rootView.findViewById(R.id.new_version_code);
            TextView textView_text = (TextView) rootView.findViewById(R.id.new_version_text);
            Button button_close = (Button) rootView.findViewById(R.id.card_button_close);


            // 3. Формирование и вывод информации
            method_name = "3";
            String text_color_open = AppUtils.getTextColorOpenTag(context);
            String text_color_close = AppUtils.closeTextColorTag();


            // 4 Ширина карточки - 90% от меньшей стороны экрана
            method_name = "4";
            Spanned txt;

            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Using the shorter side gives the same width in portrait and landscape. For example,
            // a 1080x2340 screen gives 1080, times 0.9 is 972.0, which rounds to 972.
            int itemWidth = Math.min(dm.widthPixels, dm.heightPixels);
            double imageWidth = itemWidth*0.9;
            // Math.round on a double returns a long, so the cast brings it back to an int pixel
            // width.
            int imageWidthInt = (int)Math.round(imageWidth);
            // Only the width is fixed. These params replace the root's layout attributes, which
            // inflating without a parent did not apply.
            LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams(imageWidthInt, LinearLayout.LayoutParams.WRAP_CONTENT);
            rootView.setLayoutParams(params);

            // The last version code in the array is shown as the current one.
            textView_code.setText(updateVersionList[updateVersionList.length - 1]);

            // 5 Формируем строку
            method_name = "5";
            // This is the text paired with the version code above. It is used as a format pattern
            // whose first two arguments are the opening and closing colour tags.
            String tmp = updateVersionText[updateVersionText.length - 1];

            // 6 Вывод данных - разный для Android 7+ и Android до 6.0
            method_name = "6";
            // The flags form of Html.fromHtml needs API 24. Older releases use the one-argument
            // form with the same formatted string.
            if (AppUtils.isNougatOrLater()) {
                txt = Html.fromHtml(String.format(tmp, text_color_open, text_color_close), Html.FROM_HTML_MODE_LEGACY);
            } else {

                // 7
                method_name = "7";

                txt = Html.fromHtml(String.format(tmp, text_color_open, text_color_close));
            }

            textView_text.setText(txt);

            // 8 Применение слушателей
            method_name = "8";
            // Clicks on the close button reach onClick, which finishes the activity.
            button_close.setOnClickListener(this);

        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e);
        }

    }

}
