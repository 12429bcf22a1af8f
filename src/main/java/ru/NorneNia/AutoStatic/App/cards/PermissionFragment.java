/*
 * Shows a permission card driven by the extras of the host activity's intent: a text, a mode flag,
 * and a count followed by that many permission names. In mode 0 the main button asks the system
 * for those permissions and the settings button opens the app's details page. Any other mode
 * targets battery optimisation instead, through the ignore-request screen or the optimisation
 * settings list. onCreateView sets up the helpers and tag, then calls showPermissionInfo, which
 * fills mode and permissions that onClick later reads. After acting, the handled buttons finish
 * the host activity.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

public class PermissionFragment extends Fragment implements View.OnClickListener {

    private View rootView; // Корневое представление диалоговой карты
    private Context context; // Контекст для выполнения операций
    private Activity activity;
    private AppSignatureHelper strings; // Класс для урощения обращения к строковым константам
    private AutoStaticData logger;

    private String tag = ""; // Префикс кода ошибки

    /**
     * Filled by showPermissionInfo from extras whose keys are a decoded prefix plus the indexes 0
     * to count-1.
     */
    private String[] permissions; // Массив запрашиваемых разрешений
    /**
     * A value of 0 selects runtime permission requests; any other value selects
     * battery-optimisation handling in onClick. It stays 0 when the extra is missing, because
     * Bundle.getInt returns 0 for absent keys.
     */
    private int mode; // Индикатор окна
    /**
     * Passed with the permission request so that the activity's result callback can recognise it.
     */
    private static int permissionRequestCode = 10000; // Код запроса разрешений



    @Override
    public void onCreate(Bundle savedInstanceState) { // Вызывается при создании фрагмента

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) { // Вызывается при инициализации фрагмента
        // Inflated without a parent. The context is taken from this view and cast to Activity,
        // which onClick uses for requests and finishing.
        rootView = inflater.inflate(R.layout.fragment_permission, null);

        // This is a fixed code because tag is only available after step 2.
        String Error_code = "221";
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
            // This must come before showPermissionInfo, whose error code begins with tag.
            tag =  strings.decodeEntry(331);


            // 3. Вывод данных
            method_name = "3";
            // Reads the intent extras into mode and permissions, so onClick depends on this call
            // having run.
            showPermissionInfo();

        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e); // Обработка исключений
        }

        return rootView;

    }

    @Override
    public void onClick(View v) {

        // The code is built outside the try, so it relies on strings being set in onCreateView.
        String Error_code = tag + strings.decodeEntry(15);
        String method_name = null;

        try {

            // 1.2. Получаем номер идентификатора, который является нажатой кнопкой
            method_name = "1";
            int id = v.getId();

            // 2. Обработка нажатий на кнопки
            switch (id) {

                // 3. Кнопка разрешения
                case R.id.card_button_permission:

                    //3.1 В случае, если разрешения не получены - активируем системный диалог разрешений
                    method_name = "3.1";
                    // In mode 0 with an empty permissions array, no request is made, but the
                    // activity is still finished below.
                    if (mode == 0) {

                        if (permissions.length > 0) {

                            // The request is issued through the activity, so the activity's
                            // permission-result callback gets the outcome.
                            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);

                        }

                    } else {

                        // Any failure to build or start the battery-optimisation request is caught
                        // here. Instead of being reported as an error, it is recorded as 1 under
                        // check_batter, and the activity is still finished.
                        try {

                            method_name = "3.2";
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // Gives the package URI of this app as the data that the request
                            // action expects.
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            method_name = "3.3";
                            startActivity(intent);

                        } catch (Exception er) {

                            logger.saveSettingNumber("check_batter", 1);

                        }

                    }

                    // Завершение текущей активности, далее - как для кнопки закрытия
                    activity.finish();

                // 4. Завершение работы активности
                case R.id.card_button_close:

                    // 4.2. Завершение текущей активности
                    method_name = "4.2";
                    // Reached from the close button, and also by falling through from the
                    // permission case after it has already called finish, so finish runs twice on
                    // that path.
                    activity.finish();

                    break;

                // 5. Кнопка настроек
                case R.id.permission_button_setting:

                    // 5.2 В случае отсутствия разрешений отправляем пользователя на страничку приложения для получения разрешений
                    method_name = "2.1";
                    // The labels in this case start with 2 even though the step is numbered 5, so
                    // reports from this button carry 2.x codes. Mode 0 opens the app's system
                    // details page, where permissions can be granted by hand.
                    if (mode == 0) {

                        Uri uri = Uri.parse("package:" + context.getPackageName());
                        method_name = "2.2";
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
                        method_name = "2.3";
                        // This has no inner try, so a failure here goes to the outer catch and
                        // skips the finish call below.
                        startActivity(intent);

                    } else {

                        // Non-zero mode opens the battery-optimisation list. On failure it stores
                        // the same check_batter setting as the permission button's fallback.
                        try {

                            method_name = "2.4";
                            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));

                        } catch (Exception er) {

                            logger.saveSettingNumber("check_batter", 1);

                        }

                    }

                    // Завершение текущей активности
                    activity.finish();

                    break;

            }

        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e); // Обработка исключений
        }

    }

    private void showPermissionInfo () { // Функция вывода сведений о разрешениях

        // Uses a different suffix than onClick, so the two methods report under separate codes.
        String Error_code = tag + strings.decodeEntry(269);
        String method_name = null;

        try {

            // 1 Получюение данных
            method_name = "1";
            // The bundle keys come from the helper, so the code that fills the intent must use
            // these same four keys.
            String permissions_count = strings.decodeEntry(42);
            String permission_code = strings.decodeEntry(43);
            String permission_text = strings.decodeEntry(57);
            String permission_mode = strings.decodeEntry(68);

            // 2
            method_name = "2";
            // Extras of the activity hosting this card. Without them the text stays empty and mode
            // stays 0.
            Bundle bundle = activity.getIntent().getExtras();
            String applicationText = "";


            if (bundle != null) {

                // getString gives null for a missing key. The isNotNullOrEmpty checks below cover
                // both null and empty text.
                applicationText = bundle.getString(permission_text);
                // A missing count reads as 0 and gives an empty array, so the permission button
                // then requests nothing.
                int permissionCount = bundle.getInt(permissions_count);

                // Обработка данных
                method_name = "2.1";
                mode = bundle.getInt(permission_mode);

                permissions = new String[permissionCount];

                // Читаем названия разрешений
                method_name = "2.2";
                for (int i = 0; i < permissionCount; i++) {

                    // Each name is stored under the code key with its index appended. For example,
                    // a count of 2 reads the keys permission_code + "0" and permission_code + "1".
                    permissions[i] = bundle.getString(permission_code + i);

                }

            }

            // 3 Инициализация данных разметки
            method_name = "3";
            TextView permisText = (TextView) rootView.findViewById(R.id.card_permission_text);
            TextView permisTitle = (TextView) rootView.findViewById(R.id.card_permission_button);
            Button button_close = (Button) rootView.findViewById(R.id.card_button_close);
            Button button_setting = (Button) rootView.findViewById(R.id.permission_button_setting);
            Button button_permission = (Button) rootView.findViewById(R.id.card_button_permission);

            // 4 Формирование и вывод информации
            method_name = "4";
            String text_color_open = AppUtils.getTextColorOpenTag(context);
            String text_color_close = AppUtils.closeTextColorTag();

            Spanned permisTxt;
            Spanned permisTtl;

            // 6 Вывод данных - разный для Android 7+ и Android до 6.0
            method_name = "6";
            // The title always comes from the Title_Permis_end resource, formatted through
            // getString with the colour tags as arguments. Only the flags form of fromHtml depends
            // on API 24.
            if (AppUtils.isNougatOrLater()) {
                permisTtl = Html.fromHtml(getResources().getString(R.string.Title_Permis_end, text_color_open, text_color_close), Html.FROM_HTML_MODE_LEGACY);

                // Empty or missing text leaves permisTxt null, so the text view is cleared.
                if (AppUtils.isNotNullOrEmpty(applicationText)) {

                    permisTxt = Html.fromHtml(String.format(applicationText, text_color_open, text_color_close), Html.FROM_HTML_MODE_LEGACY);

                } else permisTxt = null;
            } else {

                // 7
                method_name = "7";
                // Same title and text formatting as above, using the one-argument fromHtml
                // available before API 24.
                permisTtl = Html.fromHtml(getResources().getString(R.string.Title_Permis_end, text_color_open, text_color_close));

                if (AppUtils.isNotNullOrEmpty(applicationText)) {

                    permisTxt = Html.fromHtml(String.format(applicationText, text_color_open, text_color_close));
                } else permisTxt = null;

            }

            permisTitle.setText(permisTtl);
            permisText.setText(permisTxt);

            // 11 Применение слушателей
            method_name = "11";
            // All three buttons share onClick, which dispatches by view id.
            button_setting.setOnClickListener(this);
            button_close.setOnClickListener(this);
            button_permission.setOnClickListener(this);


        } catch (Exception e) {
            logger.reportError(Error_code, method_name, e);
        }

    }

}
