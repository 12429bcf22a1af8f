package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/**
 * Окно с сообщением, которое закрывается автоматически по таймеру
 */
public class AutoCloseFragment extends Fragment {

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

    /** Вью времени */
    private TextView timerText;

    /** Таймер */
    private Timer closeTimer;

    /** Служебный заголовок для событий */
    private String logPrefix = "";

    /** Количество секунд до закрытия фрагмента */
    int secondsLeft = 2;

    /**
     * Вывод сообщения и запуск таймера закрытия
     */
    private void startCountdown() {

        // With no text in the intent, an empty message is shown.
        String SourceData = "";

        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(269);

        // Часть программы на которой возникла ошибка
        String current_step = null;

        try {

            current_step = "1";
            // Тэги данных намерения
            String SecondsTag = stringLookup.decodeEntry(95);
            String SourceTag = stringLookup.decodeEntry(283);

            current_step = "2";
            // Данные из намерения
            Bundle b = activity.getIntent().getExtras();
            if (b != null) {

                // The count defaults to 2 seconds. For example, a value of 3 shows 3, then 2 after
                // one second, 1 after two seconds, and the activity closes after three.
                secondsLeft = b.getInt(SecondsTag, 2);
                SourceData = b.getString(SourceTag, "");
            }

            current_step = "3";
            TextView closeText = (TextView) rootView.findViewById(R.id.card_close_text);
            timerText = (TextView) rootView.findViewById(R.id.card_close_timer);

            // Если устройство имеет версию андройда выше Нуги, нам нужно заменить метод fromHtml.
            Spanned spanned;

            // Цвет текста
            current_step = "4";
            String appLabel = AppUtils.getTextColorOpenTag(context);
            String deviceInfo = AppUtils.closeTextColorTag();

            // Замена в тексте
            current_step = "5";
            // Each « becomes the colour open tag and each » the close tag, so «x» is shown
            // coloured. Both characters have no special meaning in a regex, so replaceAll treats
            // them literally.
            if (AppUtils.isNotNullOrEmpty(SourceData))
                SourceData = SourceData.replaceAll("«", appLabel).
                        replaceAll("»", deviceInfo);

            current_step = "6";
            if (AppUtils.isNougatOrLater()) {
                spanned = Html.fromHtml(SourceData, Html.FROM_HTML_MODE_LEGACY);
            }
            else{
                current_step = "7";
                spanned = Html.fromHtml(SourceData);
            }
            current_step = "8";
            closeText.setText(spanned);
            timerText.setText(String.valueOf(secondsLeft));

            current_step = "9";

            // Создаем таймер обратного отсчета
            closeTimer = new Timer();

            current_step = "10";

            TimerTask myTimerTask = new CountdownTask();

            // Запускаем его с задержкой в 1 секунду, а затем раз в секунду
            current_step = "11";
            // The first tick comes 1000 ms after start, then one every 1000 ms.
            closeTimer.schedule(myTimerTask, 1000, 1000);
        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    class CountdownTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask runs on the timer's own thread, so view updates and finish are posted to
            // the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTick();
                }
            });
        }
    }

    private void onTick() {

        // Заголовок для ошибок
        String errorMessage = logPrefix + stringLookup.decodeEntry(61);

        // Часть программы с которой возникла ошибка
        String current_step = null;

        try {

            current_step = "1";
            // Вычитаем секунду
            secondsLeft--;

            current_step = "2";
            // Using <= 0 also closes at the first tick when the start value is 1, 0 or negative.
            if(secondsLeft <= 0) {

                current_step = "3";

                // Cancelling stops further ticks so finish is not called again.
                if (closeTimer != null)
                    closeTimer.cancel();

                activity.finish();
            }
            else{

                current_step = "4";
                // Выводим количество секунд
                timerText.setText(String.valueOf(secondsLeft));
            }
        }
        catch (Exception error)
        {
            errorLogger.reportError(errorMessage, current_step, error);
        }
    }

    //запуск активности
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (closeTimer != null)
            closeTimer.cancel();
        super.onDestroyView();
    }

    /**
     * Создание вью фрагмента
     * @param inflater Разворачиваем элементов
     * @param container Родительский лайоут
     * @param savedInstanceState Сохраненные значения фрагмента
     * @return Представление
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        // Обрабатываем представление
        rootView = inflater.inflate(R.layout.fragment_auto_close, null);

        // Получаем контекст фрагмента
        context = rootView.getContext();

        // Контекст фрагмента является активностью
        activity = (Activity) context;

        // Часть программы с которой возникла ошибка
        String current_step = null;

        // stringLookup and errorLogger are created before logPrefix and startCountdown because
        // both use them.
        try {
            current_step = "1";

            // Хелпер для расшифровки
            stringLookup = new AppSignatureHelper(context);

            // Обработчик ошибок
            errorLogger = new AutoStaticData(context);

            current_step = "2";

            // Служебный заголовок для событий
            logPrefix = stringLookup.decodeEntry(90);

            current_step = "3";

            // Запускаем таймер
            startCountdown();
        }
        catch (Exception error)
        {
            // Вывод сообщения об ошибки в лог
            errorLogger.reportError("034", current_step, error);
        }

        return rootView;
    }
}
