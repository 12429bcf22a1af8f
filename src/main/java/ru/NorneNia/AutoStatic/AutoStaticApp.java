/*
 * Process-wide application object that, at process start, builds version text for a crash handler,
 * restores a font-size step from preferences and applies it to the resources, and creates an
 * in-memory bitmap cache. Other code reaches it through the static instance, which is set at the
 * start of onCreate, so the instance, the cache and the font values are only usable after onCreate
 * has run. It also keeps a short text trail of step keys plus the last message, which getLog
 * renders and reset clears.
 */
package ru.NorneNia.AutoStatic;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import ru.NorneNia.AutoStatic.support.AppUtils;

public final class AutoStaticApp extends Application {

    /**
     * Set at the start of onCreate; getInstance returns null before then.
     */
    private static AutoStaticApp instance;

    private LruCache<String, Bitmap> imageCache;
    private String            dataFolder    = "";
    private int               coefficient;
    private float             scale         = 1.0f;
    private final float       baseFontScale = 0.7f;
    private final float       fontScaleStep = 0.15f;
    private int               orientation   = Configuration.ORIENTATION_PORTRAIT;
    private StringBuilder     log           = new StringBuilder();
    private String            lastMessage   = "";
    private String            lastKey       = "*";

    public static AutoStaticApp getInstance() {
        return instance;
    }

    public Bitmap getBitmap(String key) {
        return imageCache.get(key);
    }
    
    /**
     * A zero factor skips the resource update, so a call can only store a new coefficient; nothing
     * is written to preferences here.
     */
    public void applyFontScale(float newFactor, int coeff) {

        if (newFactor != 0) {

            Resources(newFactor);
        }

        if (coeff != coefficient) {

            coefficient = coeff;
        }
    }

    /**
     * Copies the current configuration, changes only fontScale and pushes the copy back through
     * updateConfiguration.
     */
    private void Resources(float newFactor) {
        Resources myResources = getResources();
        Configuration myConfiguration = new Configuration(myResources.getConfiguration());
        myConfiguration.fontScale = newFactor;
        myResources.updateConfiguration(myConfiguration, myResources.getDisplayMetrics());
    }
    
    public int getOrientation() { return orientation; }

    public void setOrientation(int _v) {

        // Any other value, such as ORIENTATION_UNDEFINED, falls back to portrait.
        if ((_v == Configuration.ORIENTATION_PORTRAIT) || (_v == Configuration.ORIENTATION_LANDSCAPE))

            orientation = _v;

        else

            orientation = Configuration.ORIENTATION_PORTRAIT;
    }

    public void putBitmap(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept; a later put for the same key is ignored.
        if (getBitmap(key) == null) {

            imageCache.put(key, bitmap);
        }
    }

    // Adds the key to the step trail (when tracing is on) and remembers the last message
    public void logStep(String key, String msg) {

        if (AppUtils.isTraceEnabled()) {
            if (AppUtils.isTraceKey(key)) {
                // A key repeated in consecutive calls is added only once, e.g. keys A, A, B give
                // the trail A->B; lastMessage is still updated on every call, even with tracing
                // off.
                if (!key.equals(lastKey)) {
                    if (log.length() > 0) {

                        log.append("->");
                    }
                    log.append(key);
                    lastKey = key;
                }
            }
        }
        lastMessage = msg;
    }

    public void logAndFlag(String key) {
        logEvent(key, true);
    }

    public void logEvent(String key, boolean withFlag) {

        if (AppUtils.isTraceEnabled()) {
            if (log.length() > 0) {

                log.append("=>");
            }
            log.append(key);
        }
        // lastKey changes even when tracing is off, so a following logStep with the same key is
        // not appended.
        lastKey = key;
        if (withFlag) {

            lastMessage = "0";
        }
    }

    public int getCoefficient() { return coefficient; }

    public float getScale() { return scale; }

    public float getBaseFontScale() { return baseFontScale; }

    public float getFontScaleStep() { return fontScaleStep; }
    
    /**
     * lastKey is kept, so a first logStep after reset that repeats it is skipped.
     */
    public void reset() {
        log = new StringBuilder();
        lastMessage = "";
    }

    public String getLog() {

        // The result looks like A->B=>C: msg; with an empty trail the last message is dropped and
        // an empty string is returned.
        if (log.length() > 0)

            return log.toString() + ": " + lastMessage;

        else

            return "";
    }

    public String getDataFolder() { return dataFolder; }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        String txtInfo = "";
        PackageInfo packInfo;
        // If the package lookup fails, the two version lines are left out of the crash text.
        try {
            packInfo = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (Exception ex) {

            txtInfo += "";
            packInfo = null;
        }
        if (packInfo != null) {

            txtInfo += instance.getString(R.string.vers_pril) + " " + packInfo.versionName + " (" + getString(R.string.app_update) + ")\n";
            txtInfo += instance.getString(R.string.vers_cod) + " " + packInfo.versionCode + "\n";
        }

        txtInfo += instance.getString(R.string.vers_bd) + " 78\n";

        txtInfo += instance.getString(R.string.vers_andr) + " " + Build.VERSION.RELEASE + " (" + instance.getString(R.string.vers_sdk) + " " + Build.VERSION.SDK_INT + ")\n";
        dataFolder = String.format(getString(R.string.app_folder_data), getPackageName());

        // Installed before the preference and cache setup, so uncaught exceptions from the rest of
        // this method already go to the crash reporter along with the collected text.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(dataFolder, txtInfo, this));
        SharedPreferences settings = getSharedPreferences("AutoStatic_fonts", 0);
        try {
            coefficient = settings.getInt("coefficient", 2);
        } catch (Exception ex) {
            coefficient = 2;
        }
        // The default coefficient 2 gives 0.7 + 0.15 * 2 = 1.0, the unscaled size; coefficient 3
        // gives 1.15.
        scale = baseFontScale + fontScaleStep * coefficient;
        applyFontScale(scale, coefficient);
        orientation = getResources().getConfiguration().orientation;
        final int maxMemory = (int) (double) Runtime.getRuntime().maxMemory();
        // The capacity is in bytes because sizeOf returns the bitmap byte count. A 256 MB heap
        // limit gives a 32 MB cache, beyond which the least recently used bitmaps are evicted.
        final int cacheSize = maxMemory / 8;
        imageCache = new LruCache<String, Bitmap>(cacheSize) {

            protected int bitmapSize(String k, Bitmap b) {
                return b.getByteCount();
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }
        };
    }
}
