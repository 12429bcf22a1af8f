package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.PurchaseManager;
import ru.NorneNia.AutoStatic.R;

/**
 * Фрагмент, отображающий информацию о различных дополнениях к приложению
 */
public class AdditionFragment extends Fragment implements View.OnClickListener {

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
    /** Ресурсы приложения */
    private Resources resources;

    /** Тип данных фрагмента */
    private int additionType = 0;
    /** Служебный заголовок для событий */
    private String logPrefix = "";
    /** Открытие тэга цвета текста */
    private String appLabel;
    /** Закрытие тэга цвета текста */
    private String deviceInfo;
    /** Кнопка покупки */
    private Button onePayButton;
    /** Вью текста одного платежа */
    private TextView onePayText;
    /** Менеджер покупок */
    private PurchaseManager billingManager;
    /** Индикатор загрузки */
    private ProgressBar progressBar;

    /**
     * Обработка покупок
     * @param purchase Покупка
     */
    private void handlePurchase(Purchase purchase) {

        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(292);

        // Шаг выполнения, для возможной ошибки
        String current_step = null;

        // The buy button is enabled again first, so the button works even if a later step fails.
        try {

            current_step = "1";
            onePayButton.setEnabled(true);

            purchase.getSku();
            String jsonPurchasesDataSignature = purchase.getOriginalJson();
            String jsonPurchasesDataSignature2 = purchase.getSignature();

            // Ключ для расшифровки лицензии
            current_step = "2";
            // The verification key text is produced by decoding entry 294 with entry 293 as the
            // key.
            String LicenseDecryptedKey = stringLookup.decodeEntry(293);

            // Получение публичного ключа
            current_step = "3";
            String LicenseKeyModul = stringLookup.decodeText(stringLookup.getEncodedString(294), LicenseDecryptedKey);

            stringLookup.decodeEntry(283);
            // Тэг результата покупки
            String ResultTag = stringLookup.decodeEntry(284);
            // Тэг типа дополнения
            String AdditionTag = stringLookup.decodeEntry(9);

            // Намерение для отправки
            current_step = "4";
            // The result is sent as a local broadcast carrying the addition type and a result flag
            // of 1 or 0.
            Intent intent = new Intent("ru.NorneNia.AutoStatic.AdditionData");

            intent.putExtra(AdditionTag, additionType);

            current_step = "5";

            // Покупка верифицирована
            if (billingManager.verifyPurchase(LicenseKeyModul, jsonPurchasesDataSignature, jsonPurchasesDataSignature2)){

                current_step = "6";

                // Платеж верифицирован
                billingManager.consumePurchase(purchase.getPurchaseToken());
                current_step = "7";
                intent.putExtra(ResultTag, 1);
            }
            else {
                intent.putExtra(ResultTag, 0);
            }

            current_step = "8";
            // LocalBroadcastManager delivers only to receivers registered in this process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // Закрываем фрагмент
            activity.finish();
        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    /**
     * Устанавливаем вью
     */
    private void setupViews() {

        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(269);

        // Шаг выполнения, для возможной ошибки
        String current_step = null;

        try {

            current_step = "1";
            // The type is read under entry 52 here, while handlePurchase sends it under entry 9.
            String AdditionTag = stringLookup.decodeEntry(52);

            // Данные из намерения
            current_step = "2";
            Bundle b = activity.getIntent().getExtras();
            // Without extras additionType stays 0. That selects the first text in each array and
            // creates no billing.
            if (b != null)  {
                // получение типа дополнения
                additionType = b.getInt(AdditionTag);
            }

            // Найдем элементы фрагмента

            current_step = "3";
            TextView addText   = (TextView) rootView.findViewById(R.id.card_addition_text);

            Button closButton  = (Button) rootView.findViewById(R.id.card_button_close);
            Button installBut  = (Button) rootView.findViewById(R.id.card_button_install);

            onePayButton = (Button) rootView.findViewById(R.id.card_button_one_pay);
            onePayText = (TextView) rootView.findViewById(R.id.card_addition_text_one_pay);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

            current_step = "4";
            // appLabel holds the colour open tag and deviceInfo the close tag; the texts take them
            // as format arguments 1 and 2.
            appLabel = AppUtils.getTextColorOpenTag(context);
            deviceInfo = AppUtils.closeTextColorTag();

            // Получим тексты из массива
            current_step = "5";
            // additionType indexes this array directly. An index outside the array throws, and the
            // catch then skips billing setup and all click handlers.
            String[] additionTexts = resources.getStringArray(R.array.addition_texts);

            // Если устройство имеет версию андройда выше Нуги, нам нужно заменить метод fromHtml.
            Spanned spanned;

            current_step = "6";
            // Nougat and later use the flag overload of fromHtml; older versions fall back to the
            // single-argument form.
            if (AppUtils.isNougatOrLater()) {
                spanned = Html.fromHtml(String.format(additionTexts[additionType],
                        appLabel, deviceInfo), Html.FROM_HTML_MODE_LEGACY);
            }
            else{
                current_step = "7";
                spanned = Html.fromHtml(String.format(additionTexts[additionType],
                        appLabel, deviceInfo));
            }

            addText.setText(spanned);

            // Инициализация биллинга
            current_step = "8";
            // Billing is set up before the handlers are attached. Errors inside initBilling are
            // caught there, so the handlers are still attached.
            initBilling();

            current_step = "9";

            // Обработчик кнопки установки
            installBut.setOnClickListener(this);
            // Обработчик кнопки закрытия
            closButton.setOnClickListener(this);

            // Обработчик кнопки покупки
            onePayButton.setOnClickListener(this);

        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    /**
     * Метод инициализация биллинга
     */
    private void initBilling() {

        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(36);

        // Шаг выполнения, для возможной ошибки
        String current_step = null;

        try {

            // Only these types create billingManager. For any other type it stays null, and a buy
            // click ends in the catch below.
            current_step = "1";
            // В зависимости от выбранного экрана, мы задаем тип платежа
            if (additionType == 12 ||
                    additionType == 1 ||
                    additionType == 2 ||
                    additionType == 11 ||
                    additionType == 10) {

                // The spinner stays visible until showOnePayDetails gets non-null details.
                current_step = "2";
                // Сразу включаем загрузку платежа
                progressBar.setVisibility(View.VISIBLE);

                // настройка BillingManager
                // Служба биллинга
                billingManager = new PurchaseManager(
                        // контекст
                        activity,
                        // передаем фрагмент для обработки ответа
                        new FragmentBillingCallback(),
                        // тип дополнения
                        additionType);
            }
        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    /**
     * Вывод данных о разовом платеже
     */
    private void showOnePayDetails() {

        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(39);

        // Шаг выполнения, для возможной ошибки
        String current_step = null;

        try {

            current_step = "1";

            // получаем данные первой покупки и
            // обновляем кнопку
            current_step = "2";
            // Null details change nothing, so the spinner keeps running and the buy controls stay
            // hidden.
            SkuDetails details =
                    billingManager.getFirstPurchase();

            // Если покупки еще не пришли
            current_step = "3";
            if (details != null) {
                // цена покупки
                String price = details.getPrice() +
                        " (" + details.getTitle() + ")";

                // Получим тексты из массива
                current_step = "4";
                // This array is also indexed by additionType and takes open tag, close tag and
                // price as format arguments.
                String[] additionTexts = resources.getStringArray(R.array.addition_one_pay_texts);

                Spanned spanned;

                // Если устройство имеет версию андройда выше Нуги, нам нужно заменить метод fromHtml.
                current_step = "5";
                if (AppUtils.isNougatOrLater()) {
                    spanned = Html.fromHtml(String.format(additionTexts[additionType],
                            appLabel, deviceInfo, price), Html.FROM_HTML_MODE_LEGACY);
                }
                else{
                    current_step = "6";
                    spanned = Html.fromHtml(String.format(additionTexts[additionType],
                            appLabel, deviceInfo, price));
                }

                // Текст кнопки покупки
                String OnePayButText = resources.getString(R.string.but_one_pay) + " " + price;

                current_step = "7";
                onePayText.setText(spanned);
                onePayButton.setText(OnePayButText);

                // покажем кнопку
                onePayText.setVisibility(View.VISIBLE);
                // The buy text and button become visible only here, after details have arrived.
                onePayButton.setVisibility(View.VISIBLE);
                // скрываем спиннер
                progressBar.setVisibility(View.GONE);
            }
        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    /**
     * Обработчик нажатий
     *
     * @param v Вью
     */
    @Override
    public void onClick(View v) {

        // Шаг выполнения, для возможной ошибки
        String current_step = "1";

        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(15);

        try {
            switch (v.getId()) {

                // Кнопка закрытия фрагмента
                case R.id.card_button_close: {

                    // Close returns RESULT_CANCELED with "2" under the result key.
                    current_step = "3.2";
                    // Закрываем фрагмент
                    Intent data = new Intent();
                    // добавляем данные
                    data.putExtra(stringLookup.decodeEntry(283), "2");
                    // устанавливаем с помощью метода setResult() результат - код и само намерение
                    activity.setResult(Activity.RESULT_CANCELED, data);
                    // закрываем активность
                    activity.finish();

                    break;
                }

                // Кнопка установки
                case R.id.card_button_install: {

                    // Установка программы
                    current_step = "2.1";
                    // Install opens app_full_link, then returns RESULT_CANCELED with "1". If no
                    // activity can handle the link, startActivity throws, the catch logs the error
                    // and the screen stays open.
                    Uri link;

                    // Получаем ссылку на приложение
                    link = Uri.parse(resources.getString(R.string.app_full_link));
                    Intent market = new Intent(Intent.ACTION_VIEW, link);

                    current_step = "2.2";
                    // Переход на страницу программы
                    startActivity(market);

                    // Закрываем фрагмент
                    current_step = "2.3";
                    Intent data = new Intent();
                    // добавляем данные
                    data.putExtra(stringLookup.decodeEntry(283), "1");
                    // устанавливаем с помощью метода setResult() результат - код и само намерение
                    activity.setResult(Activity.RESULT_CANCELED, data);
                    // закрываем активность
                    activity.finish();

                    break;
                }

                case R.id.card_button_one_pay:{

                    // Дезактивируем кнопку покупки на время
                    current_step = "4.1";

                    // handlePurchase or onPurchaseError (a cancelled or failed purchase) enables
                    // the button again.
                    onePayButton.setEnabled(false);

                    // Получаем первую покупку
                    current_step = "4.2";
                    SkuDetails details =
                            billingManager.getFirstPurchase();

                    // Включим покупку
                    current_step = "4.3";

                    // If details have not loaded yet, this line throws; the catch logs the error
                    // and the button stays disabled.
                    String PurchaseSKU = details.getSku();

                    current_step = "4.4";
                    // вызываем обработчик покупок
                    billingManager.launchPurchaseFlow(PurchaseSKU, (ArrayList) null, "inapp");

                    break;
                }
            }
        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    /**
     * Запуск активности
     *
     * @param savedInstanceState Последние сохраненные данные фрагмента
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Создание вью фрагмента
     *
     * @param inflater           Разворачиватель элементов
     * @param container          Родительский лайоут
     * @param savedInstanceState Сохраненные значения фрагмента
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Обрабатываем представление
        rootView = inflater.inflate(R.layout.fragment_addition, null);

        // Получаем контекст фрагмента
        context = rootView.getContext();
        // Контекст фрагмента является активностью
        activity = (Activity) context;

        // Шаг выполнения, для возможной ошибки
        String current_step = null;

        // Helpers are created before logPrefix and setupViews because both use them.
        try {

            current_step = "1";

            // Хелпер для расшифровки
            stringLookup = new AppSignatureHelper(context);

            // Обработчик ошибок
            errorLogger = new AutoStaticData(context);

            // Вызываем ресурсы приложения
            resources = this.context.getResources();

            current_step = "2";

            // Служебный заголовок для событий
            logPrefix = stringLookup.decodeEntry(329);

            current_step = "3";

            // Настроим экранные виды
            setupViews();
        }
        catch (Exception error)
        {
            // Вывод сообщения об ошибки в лог
            errorLogger.reportError("220", current_step, error);
        }

        return rootView;
    }

    // Обратные вызовы для событий, к которым проявляет интерес этот фрагмент
    private class FragmentBillingCallback implements PurchaseManager.PurchaseListener {

        // Обработчика готовности, запрос о показе данных о разовой покупке
        @Override
        public void onSkuDetailsLoaded() {
            // Billing details arriving is the only thing that reveals the one-pay controls.
            showOnePayDetails();
        }

        @Override
        public void onBillingReady() {

        }

        /**
         * Обработчик покупок
         *
         * @param purchases Список покупок
         */
        @Override
        public void onPurchasesReceived(List<Purchase> purchases) {
            // Обрабатываем каждую покупку
            for (Purchase purchase : purchases) {
                // handlePurchase finishes the activity each time, so several purchases each send
                // their own broadcast and call finish again.
                handlePurchase(purchase);
            }
        }

        @Override
        public void onPurchaseError(String errorDescription, int errorCode) {
            onePayButton.setEnabled(true);
        }
    }
}
