/*
 * Shows one image full screen in a WebView. onCreate sets the layout and helper fields, then
 * loadImage reads a string from the launching intent's extras, turns it into a Uri through
 * DbBackup.getUri, and loads that Uri on a dark background with zoom and wide-viewport settings.
 * Exceptions in either method are logged through ErrorLogger with a step label instead of being
 * thrown.
 */
package ru.NorneNia.AutoStatic.activitis;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import ru.NorneNia.AutoStatic.AppHelper;
import ru.NorneNia.AutoStatic.ErrorLogger;
import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.support.DbBackup;

public class ActivityImageView extends BaseActivity
{
    //region Объявление переменных
    private String className;
    private AppHelper strings;
    private ErrorLogger logger;
    private Resources resources;
    //endregion

    //region Процедуры класса
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String value_param_18 = "";
        // The suffix "033" is fixed text, since strings, which builds the other source names, does
        // not exist until step "2".
        String value_source_classname_16 = getLocalClassName() + "033";
        String value_param_17 = "1";
        try
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_image_view);

            //region Инициализация служебных переменных
            value_param_17 = "2";
            strings = new AppHelper(this);
            logger = new ErrorLogger(this);
            className = getLocalClassName();
            resources = getResources();
            //_endregion

            //region Загрузка изображения
            value_param_17 = "3";

            loadImage();
            //_endregion
        }
        catch(Exception e)
        {
            logger.logError(value_source_classname_16, value_param_17, e);
        }
    }

    //endregion

    //region Загрузка изображения
    private void loadImage()
    {
        String value_param_12 = "";
        String value_source_classname_10 = className + strings.getString(269);
        try
        {
            value_param_12 = "1";
            // The extras key comes from AppHelper index 283, the same index ActivityHandbook uses
            // to read result text.
            String key0001 = strings.getString(283);
            value_param_12 = "2";
            Bundle extras = getIntent().getExtras();

            // Stays "" when there are no extras and, per Bundle.getString, becomes null when the
            // key is missing; either value goes to getUri unchecked.
            String img_data = "";
            if (extras != null) {
                img_data = extras.getString(key0001);
            }
            //формируем ссылку на файл

            value_param_12 = "3";
            DbBackup dbBackup = new DbBackup(this);
            value_param_12 = "4";
            Uri uri = dbBackup.getUri(img_data);

            // When getUri returns null nothing is configured or loaded, and the WebView stays as
            // the layout left it.
            if(uri != null)
            {
                value_param_12 = "5";
                final WebView webV = (WebView) findViewById(R.id.webView);
                // заполняем фоновый цвет сразу
                value_param_12 = "6";
                webV.setBackgroundColor(resources.getColor(R.color.dark_fab));

                // настраиваем вывод с учётом масштаба
                value_param_12 = "7";
                // Built-in zoom together with overview mode and a wide viewport opens a large
                // image scaled to the screen width and lets the user zoom into it.
                webV.getSettings().setBuiltInZoomControls(true);
                webV.getSettings().setLoadWithOverviewMode(true);
                webV.getSettings().setUseWideViewPort(true);
                webV.setPadding(0, 0, 0, 0);

                // применяем скроллы
                value_param_12 = "8";
                webV.setScrollbarFadingEnabled(true);
                webV.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

                // выполняем загрузку
                value_param_12 = "9";
                webV.loadUrl(uri.toString());
            }
        }
        catch(Exception e)
        {
            logger.logError(value_source_classname_10, value_param_12, e);
        }
    }
    //endregion
}
