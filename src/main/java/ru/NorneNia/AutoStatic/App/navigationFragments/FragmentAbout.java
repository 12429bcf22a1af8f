/*
 * Shows the app's "About" screen. onCreateView inflates the layout and creates the text lookup,
 * the settings object and the resources, then sets the log prefix and calls loadVersionInfo.
 * loadVersionInfo fills a header from a formatted template and the installed package's version,
 * then appends one inflated card per entry of the version list. Each method updates a local step
 * string as it goes, and its catch block passes that string to the settings error reporter. All
 * fields must be assigned in onCreateView before loadVersionInfo reads them.
 */
package ru.NorneNia.AutoStatic.App.navigationFragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.NorneNia.AutoStatic.App.AutoStaticData;
import ru.NorneNia.AutoStatic.App.AppSignatureHelper;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.R;

/** Фрагмент "О программе" */
public class FragmentAbout extends Fragment {

    //Поля
    private AppSignatureHelper textLookup;
    private AutoStaticData settings;
    private View rootView;
    private LayoutInflater inflater;
    private Resources resources;
    private Context context;
    /**
     * Stays empty until onCreateView fills it, so a log tag built before that point has no prefix.
     */
    private String logPrefix = "";

    // НАСТРОЙКА СПРАВКИ
    private void loadVersionInfo() {
        String step = "";
        // Built outside the try block, so a failure here goes up to the catch in onCreateView
        // rather than the one below.
        String logTag = logPrefix + textLookup.decodeEntry(269);
        try {
            step = "1";
            TextView helpVersion = rootView.findViewById(R.id.help_text_version);
            LinearLayout historyContainer = rootView.findViewById(R.id.version_history);
            step = "2";

            // Загрузка данных
            String infoFormat = resources.getString(R.string.app_info_version);
            String updateUrl = resources.getString(R.string.app_update);
            // versions and versionTexts are read with the same index in the loop below, so
            // versionTexts needs at least as many entries as versions. Otherwise the outer catch
            // reports the error and no more cards are added.
            String[] versions = getResources().getStringArray(R.array.version_list);
            String[] versionTexts = getResources().getStringArray(R.array.version_text_list);

            // Подготовка цветов
            String colorTag1 = AppUtils.getTextColorOpenTag(context);
            String colorTag2 = AppUtils.closeTextColorTag();

            // Получение информации о версии приложения
            step = "3";
            String appVersion = "";
            PackageInfo pInfo = null;
            // Has its own try so that a failed package lookup is reported through sendErrorReport
            // while the screen still fills, with an empty version string.
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                settings.sendErrorReport(logTag, step, e);
            }

            if (pInfo != null) {
                // The app_version template gets versionName and versionCode, with the code turned
                // into a string first.
                appVersion += String.format(resources.getString(R.string.app_version), pInfo.versionName, String.valueOf(pInfo.versionCode));
            }

            // Заполнение справки
            step = "4";
            Spanned textFillVersion;
            // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24. Older
            // devices use the one-argument overload on the same formatted text.
            if (AppUtils.isNougatOrLater()) {
                textFillVersion = Html.fromHtml(
                        String.format(infoFormat, colorTag1, colorTag2, appVersion, updateUrl), Html.FROM_HTML_MODE_LEGACY);
            } else {
                step = "7";
                textFillVersion = Html.fromHtml(String.format(infoFormat, colorTag1, colorTag2, appVersion, updateUrl));
            }
            helpVersion.setText(textFillVersion);
            // LinkMovementMethod makes link spans in the text, such as the update link, respond to
            // taps.
            helpVersion.setMovementMethod(LinkMovementMethod.getInstance());

            // История версий
            step = "8";
            // Runs from the last index down to 0, so the last array entry shows first. With three
            // versions, cards are added for indices 2, 1 and 0 in that order.
            for (int i = versions.length-1; i>=0; i--) {
                step = "8.1";
                // Passing the container with attachToRoot false gives the card its layout params
                // without attaching it; addView at the end of each pass does that.
                View item = inflater.inflate(R.layout.item_card_version_history, historyContainer, false);
                step = "8.2";
                ((TextView) item.findViewById(R.id.version_title)).setText(versions[i]);
                TextView textView = item.findViewById(R.id.version_text);
                String infoText = versionTexts[i];
                step = "8.3";
                Spanned textFill;
                if (AppUtils.isNougatOrLater()) {
                    textFill = Html.fromHtml(
                            String.format(infoText, colorTag1, colorTag2), Html.FROM_HTML_MODE_LEGACY);
                } else {
                    step = "8.4";
                    textFill = Html.fromHtml(String.format(infoText, colorTag1, colorTag2));
                }
                textView.setText(textFill);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                step = "8.5";
                historyContainer.addView(item);
            }
        } catch (Exception e) {
            // Cards added before a failure stay on screen.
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
        rootView = inflater.inflate(R.layout.fragment_about, null, false);
        // Получение контекста
        context = rootView.getContext();
        Activity activity = (Activity) context;
        this.inflater = inflater;
        String step = null;

        // Отрисовка фрагмента
        try {
            step = "1";
            textLookup = new AppSignatureHelper(context);
            settings = new AutoStaticData(context);
            resources = getResources();
            step = "2";
            // Must be set before loadVersionInfo, which builds its log tag from this prefix.
            logPrefix = textLookup.decodeEntry(272);
            step = "3";
            loadVersionInfo();
        } catch (Exception e) {
            // A fixed tag is used here because logPrefix may not have been set when the failure
            // happened.
            settings.reportError("201", step, e);
        }
        return rootView;
    }

}
