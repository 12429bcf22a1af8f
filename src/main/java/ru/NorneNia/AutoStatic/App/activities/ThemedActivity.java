/*
 * Sets the saved colour theme, passing 1 as the second argument to AppUtils.getThemeStyle, and
 * applies the font scale on every creation. On an orientation change it stores the new orientation
 * and applies the scale again.
 */
package ru.NorneNia.AutoStatic.App.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

/**
 * Класс для установки тем в активити
 */

public class ThemedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Установка цветовой темы приложения
        SharedPreferences colorTheme = getSharedPreferences("AutoStaticTheme", MODE_PRIVATE);
        int currentTheme = AppUtils.getThemeStyle(colorTheme.getInt("currentTheme",0), 1);
        setTheme(currentTheme);
        // Unlike BaseThemedActivity, the font scale is applied here on every onCreate, not only
        // after an orientation change.
        AppUtils.applyFontScale(this);
        try {
            AutoStaticApp appState = (AutoStaticApp)getApplication();
            int newOrientation = getResources().getConfiguration().orientation;
            // Compared with the application-wide orientation; a mismatch updates that value for
            // activities created later.
            if(newOrientation != appState.getOrientation()){
                // Ориентация изменилась
                appState.setOrientation(newOrientation);
                appState.setCoefficient(appState.getCoefficient());
                AppUtils.applyFontScale(this);
            }
        } catch (Exception ig){
            //Не получилось адаптировать коэффициенты из-за ошибки
        }
    }
}
