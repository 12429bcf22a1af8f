/*
 * Keeps process-wide state behind a static instance set in onCreate: font scale, screen
 * orientation, a writable SQLite database, a bitmap cache measured in bytes, and a text trail of
 * visited screens. onCreate builds a version and device summary for the crash logger, reads the
 * font coefficient from preferences, sizes the cache and opens the database. Until onCreate runs,
 * getInstance, getDatabase and getBitmap have nothing to work with. pushScreen and pushState add
 * to the trail only while SupportUtil reports it enabled, and getPath renders that trail with the
 * current title.
 */
package ru.NorneNia.AutoStatic.App;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import ru.NorneNia.AutoStatic.R;
import ru.NorneNia.AutoStatic.App.support.AppUtils;
import ru.NorneNia.AutoStatic.App.support.SupportUtil;

public final class AutoStaticApp extends Application {
	
	private String appFolder = "", currentTitle = "";
	private String currentScreen = "*";
	private float fontScale = 1f;
	private int coefficient, orientation = Configuration.ORIENTATION_PORTRAIT;
	private SQLiteDatabase database;
	/**
	 * Assigned in onCreate, so it stays null until the framework creates the application object.
	 */
	private static AutoStaticApp instance;
	/**
	 * Nothing here ever clears this builder, so it grows for the life of the process: screen keys
	 * are joined by "->" and state keys by "=>".
	 */
	private StringBuilder pathBuilder = new StringBuilder();
	private LruCache<String, Bitmap> bitmapCache;
	
	public static AutoStaticApp getInstance() {
		return instance;
	}
	public float getLargeFontFactor() { return 0.7f; }
	public float getSmallFontFactor() { return 0.15f; } 
	public String getAppFolder() { return appFolder; }
	public float getFontScale() { return fontScale; }
	public int getOrientation() {return orientation; }
	public SQLiteDatabase getDatabase() {return database; }
	
	public Bitmap getBitmap(String key) { return bitmapCache.get(key);	}
	
	public String getPath() { 
		// Example: pushScreen("A","x") then pushScreen("B","Main") yields "A->B: Main"; an empty
		// trail returns "" even when a title is set.
		if (pathBuilder.length() > 0) return pathBuilder.toString() + ": " + currentTitle;
		return "";
		}
	
	public void setCoefficient(int coef) {
		// fontScale is coefficient * 0.15 + 0.7, so coefficient 2 gives 1.0 and 4 gives 1.3; it is
		// recomputed only when the value actually changes.
		if (coef != coefficient) { coefficient = coef; fontScale = coefficient * getSmallFontFactor() + getLargeFontFactor(); }
	}
	public void putBitmap(String key, Bitmap bitmap) {
        // The first bitmap stored under a key wins; a later put with the same key is ignored while
        // the entry is cached.
        if (getBitmap(key) == null) {
            bitmapCache.put(key, bitmap);
        }
		}
	public void pushScreen(String key, String name) {
		// An empty key or one equal to the current screen is not appended, so repeated pushes of
		// one screen don't lengthen the trail, but the title is updated either way.
		if(SupportUtil.isEnabled() && AppUtils.isNotNullOrEmpty(key) && !key.equals(currentScreen)) {
			if (pathBuilder.length() > 0) pathBuilder.append("->");
			pathBuilder.append(key);
			currentScreen = key;
		}
		currentTitle = name;
		}
	public void pushState(String key, boolean noAddTitle) {
		if(SupportUtil.isEnabled()) {
			// No empty or duplicate check here, and currentScreen is set even with logging off, so
			// a following pushScreen with the same key is skipped.
			if (pathBuilder.length() > 0) pathBuilder.append("=>");
			pathBuilder.append(key);
		}
		currentScreen = key;
		if (noAddTitle) currentTitle = "0";
	}
	
	public int getCoefficient() { return coefficient; }
	
	public void pushStateDefault(String key) {
		pushState(key, true);
		}

	public void setOrientation(int _orientation) {
		// Any other value, such as ORIENTATION_UNDEFINED, is stored as portrait; onCreate assigns
		// the field directly and bypasses this check.
		if (_orientation == Configuration.ORIENTATION_PORTRAIT || _orientation == Configuration.ORIENTATION_LANDSCAPE )
			orientation = _orientation;
		else orientation = Configuration.ORIENTATION_PORTRAIT;
		}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		String vers = "", str_error = "";
		PackageInfo packageInfo = null;
		try {
		    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception ex) {
		    vers += str_error;
		}
		if (packageInfo != null) {
		  vers +=  getString(R.string.vers_pril) + " " + packageInfo.versionName + " (" + getString(R.string.app_update) +")\n";
		  vers +=  getString(R.string.vers_cod) + " " + packageInfo.versionCode + "\n";
		}
		vers +=  getString(R.string.vers_bd) + " 87\n";
		vers +=  getString(R.string.vers_andr) + " " + Build.VERSION.RELEASE + " (" + getString(R.string.vers_sdk) + " " + Build.VERSION.SDK_INT + ")\n";
		appFolder = String.format(getString(R.string.app_folder_data), getPackageName());
		// Installed before the preferences, cache and database setup, so an uncaught failure in
		// those steps reaches the logger with the version text.
		Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(appFolder, vers, this));
		SharedPreferences preferences = getSharedPreferences("AutoStatic_fonts", MODE_PRIVATE);
		try {
			coefficient = preferences.getInt("coefficient", 2);
		} catch (Exception ex) {
			// Also covers a stored value that getInt cannot read as an int; the default 2 gives a
			// font scale of 1.0.
			coefficient = 2;
		}
		// Computed here because setCoefficient recomputes only when its argument differs from the
		// field, which it never does on the next line.
		fontScale = coefficient * getSmallFontFactor() + getLargeFontFactor();
		setCoefficient(coefficient);
		orientation = getResources().getConfiguration().orientation;
		// an eighth of the heap limit, capped at Integer.MAX_VALUE before dividing
        int memClass = (int) (double) Runtime.getRuntime().maxMemory() / 8;
        // sizeOf returns each bitmap's byte count, so memClass acts as a byte budget and the least
        // recently used bitmaps are evicted once it is exceeded.
        bitmapCache = new LruCache<String, Bitmap>(memClass) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
		        return bitmap.getByteCount();
			}
        };
        // Opened once at startup and held for the whole process; the receivers reach it through
        // getInstance().getDatabase().
        database = new DatabaseHelper(this).getWritableDatabase();
		}

	}
