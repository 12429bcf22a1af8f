/*
 * Shows a saved engine-run info card, or shuts the engine service down and closes, depending on
 * the extras of the hosting activity's intent. onCreateView inflates the layout, creates the
 * string decoder and the error reporter, then calls bindCloseButton, which runs showSavedMotoInfo
 * before it attaches the click listener. When the mode extra is not 1, a local broadcast carries
 * the number and state 1, the AutoStaticMoto service is stopped and the activity finishes.
 * Otherwise a MotoTimer may be started and the HTML info shown. Each method sets a step label so
 * reportError can name the stage that threw.
 */
package ru.NorneNia.AutoStatic.App.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.MotoTimer;
import ru.NorneNia.AutoStatic.App.services.AutoStaticMoto;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

public class SavedMotoFragment extends Fragment implements View.OnClickListener {
    /**
     * Empty until onCreateView decodes it; every method prefixes its log tag with it.
     */
    private String logPrefix = "";
    private View rootView;
    private Activity activity;
    private Context context;

    /**
     * Decodes indexed text entries used both as log tags and as intent extra keys.
     */
    private AppSignatureHelper strings;
    private AutoStaticData logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Инициализация фрагмента
    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // With a null parent, the layout_* attributes of the XML root are not applied.
        rootView = inflater.inflate(R.layout.fragment_saved_moto, null);

        // Необходимые установки
        context = rootView.getContext();
        // Assumes the view's context is the hosting Activity, because finish() and getIntent() are
        // called on it later.
        activity = (Activity) context;

        // Advanced before each stage, so the reported step shows how far setup got, e.g. "2" if
        // decoding the prefix threw.
        String step = null;
        try {
            step = "1";
            strings = new AppSignatureHelper(context);
            logger = new AutoStaticData(context);

            // Префикс для лога
            step = "2";
            logPrefix = strings.decodeEntry(338);

            step = "3";
            bindCloseButton();
        } catch (Exception e) {
            // Uses a fixed tag because logPrefix may not be set yet when this fires.
            logger.reportError("225", step, e);
        }

        return rootView;
    }

    // Обработчики кнопок на экране
    // Набор методов и объектов для обработки действий по нажатию на кнопку

    // Обработчик нажатия на кнопку
    @Override
    public void onClick(View v) {
        String step = null;

        String LOG_TAG = logPrefix + strings.decodeEntry(15);

        try {
            step = "1";
            int id = v.getId();

            // Only the close button is handled; clicks from any other view do nothing.
            if (id == R.id.card_button_close) {
                step = "2";
                activity.finish();
            }
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

    // Контролы экрана
    // Общие контролы
    private void bindCloseButton() {
        String LOG_TAG = logPrefix + strings.decodeEntry(269);

        String step = null;
        try {
            step = "1";
            Button closeButton = (Button) rootView.findViewById(R.id.card_button_close);

            step = "2";
            // Runs before the listener is attached and may already call finish(), so the card can
            // close without the button ever being pressed.
            showSavedMotoInfo();

            step = "3";
            closeButton.setOnClickListener(SavedMotoFragment.this);
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

    // Вывести данные о работе двигателя
    private void showSavedMotoInfo() {
        String step = "";
        String LOG_TAG = logPrefix + strings.decodeEntry(165);

        try {
            step = "1";
            String KEY_NOM = strings.decodeEntry(9);
            String KEY_MODE = strings.decodeEntry(23);
            String KEY_STATE = strings.decodeEntry(239);
            String KEY_INFO = strings.decodeEntry(241);

            // Принятые параметры
            Bundle arguments = activity.getIntent().getExtras();

            // Defaults used when the intent has no extras: mode 0 is not 1, so missing extras lead
            // to the shutdown branch.
            int currentNom = 0;
            int currentMode = 0;
            int currentState = 0;
            String currentInfo = "";

            step = "2";
            if (arguments != null) {
                currentNom = arguments.getInt(KEY_NOM);
                currentMode = arguments.getInt(KEY_MODE);
                currentState = arguments.getInt(KEY_STATE);
                currentInfo = arguments.getString(KEY_INFO);
            }
            // -<<< Параметры

            step = "3";
            // Состояние
            if (currentMode != 1) {
                // Оповестить сервис и выключить его

                // -3.1. Запуск соответствующей задачи
                step = "3.1";
                // Receivers must be registered under this exact action with LocalBroadcastManager;
                // the broadcast stays inside this app's process.
                Intent intent = new Intent("ru.NorneNia.AutoStatic.AutoStaticMotoService");

                // -3.1.1 Передать номер операции и состояние
                intent.putExtra(KEY_NOM, currentNom);
                // The state sent is always 1, whatever currentState holds.
                intent.putExtra(KEY_STATE, 1);

                // Сообщить о подаче сигнала
                LocalBroadcastManager.getInstance(activity.getBaseContext()).sendBroadcast(intent);

                // Выключить сервис
                step = "3.2";
                Intent serviceIntent = new Intent(context, AutoStaticMoto.class);
                step = "3.3";
                context.stopService(serviceIntent);

                // Закрыть окно информации
                step = "3.4";
                activity.finish();
            } else {
                // Вывести информацию о работе двигателя
                step = "5";

                // -5.1. Инициализация класса таймера
                MotoTimer timer = new MotoTimer(context, logger);

                // -5.2. Запустить таймер
                step = "6";
                step = "7";
                // Only number 1 starts the timer, in mode 3; any other number just shows or closes
                // the card.
                if (currentNom == 1) {
                    timer.setMode(3);
                    timer.startMotoTimer();
                }

                // -5.3. Обновление информации
                step = "8";
                // A state of 0 or below closes the card; a positive state with empty or null info
                // keeps the layout's default text.
                if (currentState > 0) {
                    if (AppUtils.isNotNullOrEmpty(currentInfo)) {
                        step = "9";
                        TextView infoText = (TextView) rootView.findViewById(R.id.saved_moto_title_info);
                        // currentInfo is parsed as HTML, so tags in it are rendered rather than
                        // shown as text.
                        infoText.setText(Html.fromHtml(currentInfo));
                    }
                } else {
                    // Закрыть окно информации
                    activity.finish();
                }
            }
        } catch (Exception e) {
            logger.reportError(LOG_TAG, step, e);
        }
    }

}
