/*
 * Shows a card whose text comes from the str_text_qr string resource, with a close button that
 * finishes the host activity. onCreateView inflates the layout, creates the string helper and
 * error reporter, stores the error-code prefix in tag and then calls showQrInfo. showQrInfo fills
 * in the colour tags, parses the result as HTML and routes the button's clicks back to onClick.
 * Each method sets method_name before each step, so any caught exception is reported with its
 * error code and the last step started.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

public class LinkQrFragment extends Fragment implements View.OnClickListener {

    private View rootView; // Корневое представление диалоговой карты
    private Context context; // Контекст для выполнения операций
    private Activity activity;
    private Resources resources;
    private AppSignatureHelper strings; // Класс для урощения обращения к строковым константам
    /**
     * Error reporter created in onCreateView and shared by the catch blocks of all three methods.
     */
    private AutoStaticData logger;

    /**
     * Error-code prefix set in onCreateView; onClick and showQrInfo put it in front of their own
     * codes.
     */
    private String tag = "";

    @Override
    public void onCreate(Bundle savedInstanceState) { // Вызывается при создании фрагмента

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) { // Вызывается при инициализации фрагмента
        // Inflated without a parent, so the XML layout attributes of the root are not applied. The
        // context is then read from this view and cast to Activity, which requires the fragment to
        // sit in an Activity context.
        rootView = inflater.inflate(R.layout.fragment_link_qr, null);

        // This is a fixed code rather than one built on tag, because tag is not known until step
        // 2.
        String Error_code = "205";
        // Set before each step so a report shows the last step started; it is still null if the
        // failure comes before step 1.
        String method_name = null;

        context = rootView.getContext();
        activity = (Activity) context;

        try {

            // 1. Инициализация вспомогательных объектов
            method_name = "1";
            strings = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);

            // Kept in a field so that showQrInfo can read the format string.
            resources = getResources();

            // 2. Получаем префикс кода ошибки
            method_name = "2";
            // This must run before showQrInfo, because that method builds its error code from tag.
            tag =  strings.decodeEntry(276);

            // 3. Вывод данных
            method_name = "3";
            showQrInfo();

        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e); // Обработка исключений
        }

        return rootView;

    }

    @Override
    public void onClick(View v) {

        // The code is built outside the try, so it depends on strings having been created in
        // onCreateView.
        String Error_code = tag + strings.decodeEntry(15);
        String method_name = null;

        try {

            // 1.2. Получаем номер идентификатора, который является нажатой кнопкой
            method_name = "1";
            int id = v.getId();

            // 3. Обработка нажатий на кнопки
            switch (id) {

                // Only the close button is handled; a click from any other view matches no case
                // and does nothing.
                case R.id.card_button_close:

                    // 3.2. Завершение текущей активности
                    method_name = "3.2";
                    // Finishing the host activity closes the whole card, not just this fragment.
                    activity.finish();
                    break;

            }

        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e); // Обработка исключений
        }

    }

    private void showQrInfo () { // Функция вывода кодовых данных

        String Error_code = tag + strings.decodeEntry(269);
        String method_name = null;

        try {

            // 1 Инициализация интерфейса
            method_name = "1";
            TextView textView = (TextView) rootView.findViewById(R.id.link_qr_info);
            // Used as a format pattern whose first two arguments are the opening and closing
            // colour tags.
            String name_t = resources.getString(R.string.str_text_qr);


            // 2 Инициализация интерфейса
            method_name = "2";
            Button button_close = (Button) rootView.findViewById(R.id.card_button_close);


            // 3 Формирование и вывод информации
            method_name = "3";
            String text_color_open = AppUtils.getTextColorOpenTag(context);
            String text_color_close = AppUtils.closeTextColorTag();
            Spanned linkText;

            // 5 Вывод данных - разный для Android 7+ и Android до 6.0
            method_name = "5";
            // Html.fromHtml with a flags argument exists only from API 24. Older releases use the
            // one-argument form, and both branches format the same text.
            if (AppUtils.isNougatOrLater()) {

                linkText = Html.fromHtml(String.format(name_t, text_color_open, text_color_close), Html.FROM_HTML_MODE_LEGACY);

            } else {

                // A separate label marks the pre-API-24 branch in error reports.
                method_name = "7";
                linkText = Html.fromHtml(String.format(name_t, text_color_open, text_color_close));

            }

            textView.setText(linkText);


            // 8 Применение слушателей
            method_name = "8";
            // Clicks come back to this fragment's onClick, which dispatches on the view id.
            button_close.setOnClickListener(this);

        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e);
        }

    }

}
