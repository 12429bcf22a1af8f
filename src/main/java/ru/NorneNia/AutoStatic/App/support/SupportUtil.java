package ru.NorneNia.AutoStatic.App.support;

/**
 * The switch of the screen trail (AutoStaticApp.pushScreen/pushState) that error and crash
 * reports carry as AutoStaticApp.getPath().
 */
public final class SupportUtil {

    // След переходов ведётся всегда: он нужен отчётам об ошибках
    public static boolean isEnabled() {
        return true;
    }
}
