/*
 * Sets the colour theme saved in shared preferences before subclasses inflate their layouts. It
 * reapplies the font scale when the device orientation differs from the orientation last stored in
 * the application object.
 */
package ru.NorneNia.AutoStatic.App.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.App.support.AppUtils;

/**
 * Расширение класса AppCompatActivity: добавлена функция переключения цвета приложения
 */

public class BaseThemedActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Установка цветовой темы приложения
        SharedPreferences colorTheme = getSharedPreferences("AutoStaticTheme", MODE_PRIVATE);
        // A missing preference gives style index 0; the second argument is 0 here and 1 in
        // ThemedActivity.
        int currentTheme = AppUtils.getThemeStyle(colorTheme.getInt("currentTheme",0), 0);
        setTheme(currentTheme);
        try {
            // If the application is not AutoStaticApp, the cast throws a ClassCastException, which
            // is caught below and skips the adjustment.
            AutoStaticApp appState = (AutoStaticApp)getApplication();
            int newOrientation = getResources().getConfiguration().orientation;
            // The stored orientation is application-wide, so after a rotation only the first
            // activity created sees the mismatch and updates it.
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
