package ru.NorneNia.AutoStatic.App.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.NorneNia.AutoStatic.App.AutoStaticApp;
import ru.NorneNia.AutoStatic.R;

/**
 * Static helpers shared by the app: error logging, date string conversion, theme lookup, default
 * tab JSON, API level checks and number formatting.
 */
public final class AppUtils
{
	// Сформировать файл журнала
	public static void logError(Context ASContext, String ErrorPrefix, String DebugVersion, Exception E)
	{
		// Every failure, including a missing resource or unwritable storage, is swallowed, so
		// logging from a caller's catch block never raises a second exception.
		try
		{
			Resources res = ASContext.getResources();
			String VersDbg = res.getString(R.string.vers_dbg);
			String StrStack = res.getString(R.string.stack);
			String StrErrorFooter = res.getString(R.string.Err_file_2) + "\n";
			StrErrorFooter += AppUtils.formatCurrentDate("dd.MM.yyyy HH:mm") + "\n";
			StrErrorFooter += ErrorPrefix + VersDbg + DebugVersion + "\n" + StrStack + "\n" + stackTraceToString(E);
			String StrErrorPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			StrErrorPath += String.format(res.getString(R.string.app_folder_data), ASContext.getPackageName());
			// The file name holds only the date, so all errors of one day go to the same file.
			// Append mode keeps the earlier entries.
			String StrErrorFileName = String.format("err-%s", formatCurrentDate("dd.MM.yyyy"));
			File f = new File(StrErrorPath);
			// mkdirs() returns false when the folder already exists, so exists() is checked as
			// well. Without it nothing would be written after the first run.
			if (f.mkdirs() || f.exists())
			{
				FileWriter fw = null;
				try
				{
					f = new File(StrErrorPath, StrErrorFileName);
					fw = new FileWriter(f, true);
					fw.write(StrErrorFooter);
				}
				catch (IOException IOEx) {}
				finally
				{
					// An IOException from close() is caught by the outer catch.
					if (fw != null) fw.close();
				}
			}
		}
		catch (Exception ExFile) {}
	}

	// Преобразовать stack trace в строку
	public static String stackTraceToString(Exception E)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		E.printStackTrace(ps);
		ps.close();
		return baos.toString();
	}

	// Проверка на информативность строки (не NULL, не "null" и не пустая)
	public static boolean isNotNullOrEmpty(String StrIn)
	{
		// The literal text "null" also counts as empty, not only null and "".
		return !TextUtils.isEmpty(StrIn) && !"null".equals(StrIn) && !"".equals(StrIn);
	}

	// Сохранить целочисленное значение в SharedPreferences
	public static void saveIntPref(SharedPreferences SettingsIn, String KeyPref, int ValuePref)
	{
		SharedPreferences.Editor SettingsEditor = SettingsIn.edit();
		SettingsEditor.putInt(KeyPref, ValuePref);
		// apply() writes in the background and reports no failure. The new value is visible in
		// memory at once.
		SettingsEditor.apply();
	}

	// Сравнение с 1 (Integer = Boolean)
	public static boolean isFlagOne(int CheckInt)
	{
		return CheckInt == 1;
	}

	// Преобразование boolean в числовое значение (0/1)
	public static int toInt(boolean BoolVar)
	{
		return ((BoolVar) ? 1 : 0);
	}

	// Получить стиль темы по её номеру (0 - стиль диалога, иначе - стиль активности)
	public static int getThemeStyle(int ThemeNum, int ThemeKind)
	{
		// Numbers outside 1..8, including 0 and negatives, get the grey style. ThemeKind 0 picks
		// the dialog variant and any other value the activity variant.
		int StyleId;
		if (ThemeKind == 0)
		{
			switch (ThemeNum)
			{
				case 1:
					StyleId = R.style.ThemeDialogDark;
					break;
				case 2:
					StyleId = R.style.ThemeDialogLime;
					break;
				case 3:
					StyleId = R.style.ThemeDialogBlueGrey;
					break;
				case 4:
					StyleId = R.style.ThemeDialogPurple;
					break;
				case 5:
					StyleId = R.style.ThemeDialogGreen;
					break;
				case 6:
					StyleId = R.style.ThemeDialogDarkGreen;
					break;
				case 7:
					StyleId = R.style.ThemeDialogDarkBlue;
					break;
				case 8:
					StyleId = R.style.ThemeDialogDarkBlue2;
					break;
				default:
					StyleId = R.style.ThemeDialogGrey;
					break;
			}
		}
		else
		{
			switch (ThemeNum)
			{
				case 1:
					StyleId = R.style.ThemeDark;
					break;
				case 2:
					StyleId = R.style.ThemeLime;
					break;
				case 3:
					StyleId = R.style.ThemeBlueGrey;
					break;
				case 4:
					StyleId = R.style.ThemePurple;
					break;
				case 5:
					StyleId = R.style.ThemeGreen;
					break;
				case 6:
					StyleId = R.style.ThemeDarkGreen;
					break;
				case 7:
					StyleId = R.style.ThemeDarkBlue;
					break;
				case 8:
					StyleId = R.style.ThemeDarkBlue2;
					break;
				default:
					StyleId = R.style.ThemeGrey;
					break;
			}
		}
		return StyleId;
	}

	// Заглушка
	public static void noOp(String Val)
	{
	}

	// Проверка на информативность строки
	// Если Nullable = true, то строка также не должна быть , или .
	public static boolean isValidNumberText(String TextIn, boolean Nullable)
	{
		boolean isNumberText = isNotNullOrEmpty(TextIn);
		// With Nullable true, a lone "." or "," (spaces ignored) is also rejected. " , " gives
		// false with Nullable true and true with Nullable false.
		isNumberText = (isNumberText && (Nullable)) ? (!".".equals(TextIn.trim()) && !",".equals(TextIn.trim())) : isNumberText;
		return isNumberText;

	}

	// Проверка на вхождение в список с разными разделителями
	public static boolean containsListItem(String ItemsListIn, String ItemIn)
	{
		boolean BoolResult = isNotNullOrEmpty(ItemsListIn) && isNotNullOrEmpty(ItemIn);
		if (BoolResult)
		{
			// "-" marks the list boundary. The four checks catch the item first, last, in the
			// middle, or as the whole list. With list "3,5,7": "3" matches the first, "7" the
			// second, "5" the third, and list "5" with item "5" matches the last.
			BoolResult = ("-" + ItemsListIn).contains("-" + ItemIn + ",");
			BoolResult = BoolResult || (ItemsListIn + "-").contains("," + ItemIn + "-");
			BoolResult = BoolResult || ItemsListIn.contains("," + ItemIn + ",");
			BoolResult = BoolResult || ("-" + ItemsListIn + "-").equals("-" + ItemIn + "-");
		}
		return BoolResult;
	}

	// Долна отображаться или нет вкладка
	private static int isTabVisibled(String TabsKey, int TabId)
	{
		// Returns 0 (hidden) only for tabs 1, 3, 4, 6, 7 and 8 under "main_tabs_json". Any other
		// id or key gives 1 (visible).
		return ((TabsKey.equals("main_tabs_json")) && (TabId == 1 || TabId == 3 || TabId == 4 || TabId == 6 || TabId == 7 || TabId == 8)) ? 0 : 1;
	}

	// Заполнить вкладки в JSON по умолчанию
	public static JSONObject createTabsJson(int TabsCnt, String TabsKey)
	{
		// Builds {"setting_tabs": [...]} with ids 0..TabsCnt-1 in order. A TabsCnt of 0 or less
		// gives an empty array, and an exception leaves the object without the key.
		JSONObject TabsJson = new JSONObject();
		JSONArray TabsArray = new JSONArray();
		int TabsVisible;
		JSONObject SomeTabJson;

		try
		{
			for (int i = 0; i < TabsCnt; i++)
			{
				TabsVisible = isTabVisibled(TabsKey, i);
				SomeTabJson = new JSONObject();
				SomeTabJson.put("tab_title_id", i);
				SomeTabJson.put("tab_visibled", TabsVisible);
				SomeTabJson.put("tab_name_alias", "");
				TabsArray.put(SomeTabJson);
			}

			TabsJson.put("setting_tabs", TabsArray);
		}
		catch (Exception Ex) {}

		return TabsJson;

	}

	// Добавить недостающие вкладки в JSON по умолчанию
	public static JSONObject addMissingTabs(JSONObject TabsJsonIn, int TabsCnt, String TabsKey)
	{
		JSONObject TabsJson = new JSONObject();
		JSONArray TabsInArray;
		JSONArray TabsArray;
		JSONObject TabsItemIn;
		int TabsVisible;
		boolean ItemFound;
		JSONObject SomeTabJson;

		try
		{
			TabsInArray = TabsJsonIn.getJSONArray("setting_tabs");
			// Both variables hold the same JSONArray taken from TabsJsonIn, so appended tabs
			// change the input's own array too, and the inner search also sees tabs added earlier
			// in the outer loop. Existing entries keep their order, and missing ids go at the end.
			TabsArray = TabsJsonIn.getJSONArray("setting_tabs");
			for (int i = 0; i < TabsCnt; i++)
			{
				ItemFound = false;
				for (int TabItem = 0; TabItem < TabsInArray.length(); TabItem++)
				{
					TabsItemIn = TabsInArray.getJSONObject(TabItem);
					// An entry without "tab_title_id" makes getInt throw. This aborts the whole
					// merge and returns an empty object, as does an input without "setting_tabs".
					if (i == TabsItemIn.getInt("tab_title_id"))
					{
						ItemFound = true;
						break;
					}
				}

				if (!ItemFound)
				{
					TabsVisible = isTabVisibled(TabsKey, i);
					SomeTabJson = new JSONObject();
					SomeTabJson.put("tab_title_id", i);
					SomeTabJson.put("tab_visibled", TabsVisible);
					// Entries added here carry no "tab_name_alias", unlike those from
					// createTabsJson.
					TabsArray.put(SomeTabJson);
				}
			}

			TabsJson.put("setting_tabs", TabsArray);
		}
		catch (Exception Ex) {}

		return TabsJson;
	}
 
	// Заменить одинарные кавычки
	public static String escapeSql(String QueryText)
	{
		// Doubling single quotes is the SQL literal escape: it's becomes it''s.
		return QueryText.replaceAll("'", "''");
	}

	// Получить объём использования памяти в виде строки с разными единицами измерения
	public static String getMemoryUsage()
	{
		String StrSizeTotal, StrSizeMax;
		byte sizeEd;
		byte sizeMaxEd;
		// Единицы измерения
		String[] units = {"Б", "КБ", "МБ", "ГБ"};

		double sizeTotal = Runtime.getRuntime().totalMemory();
		double sizeMax = Runtime.getRuntime().maxMemory();

		// Получаем первоначальную размерность объема использования памяти
		sizeEd = 0;
		// Strict ">" keeps exactly 1024 in the lower unit. Example: 3,145,728 bytes gives 3072 KB,
		// then 3.00 MB. totalMemory is the heap currently reserved and maxMemory the limit it may
		// grow to.
		while (sizeTotal > 1024)
		{
			sizeTotal = sizeTotal / 1024;
			sizeEd++;
			sizeEd = (byte) sizeEd;
		}
		StrSizeTotal = formatTwoDecimals(sizeTotal) + " " + units[sizeEd];

		// Получаем первоначальную размерность выделенного объема памяти
		sizeMaxEd = 0;
		while (sizeMax > 1024)
		{
			sizeMax = sizeMax / 1024;
			sizeMaxEd++;
			sizeMaxEd = (byte) sizeMaxEd;
		}
		StrSizeMax = " из " + formatTwoDecimals(sizeMax) + " " + units[sizeMaxEd];

		return StrSizeTotal + StrSizeMax;
	}

	// Проверка на версию Платформы API (KitKat)
	public static boolean isKitKat()
	{
		// Exact match: true on API 19 only, not on later versions.
		return (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT);
	}
 
	// Вернуть предоставленное значение, если поданное - пустое или некорректное значение
	public static int defaultIfZero(int ValIn, int DefaultVal)
	{
		// Only 0 triggers the default. Negative values pass through.
		return ((ValIn == 0) ? DefaultVal : ValIn);
	}
	// Вернуть предоставленное значение, если поданное - пустое
	public static String defaultIfEmpty(String ValIn, String DefaultVal)
	{
		return ((!isNotNullOrEmpty(ValIn)) ? DefaultVal : ValIn);
	}

	// Проверка на версию Платформы API (Lollipop и выше)
	public static boolean isLollipopOrLater()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
	}

	// Проверка на версию Платформы API (Marshmallow и выше)
	public static boolean isMarshmallowOrLater()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

	// Проверка на версию Платформы API (Nougat и выше)
	public static boolean isNougatOrLater()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
	}

	// Проверка на версию Платформы API (Oreo и выше)
	public static boolean isOreoOrLater()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
	}

	// Проверка на версию Платформы API (от Jelly Bean до Lollipop)
	public static boolean isJellyBeanToLollipop()
	{
		int ApiVersion = Build.VERSION.SDK_INT;
		// Inclusive range from API 17 (JELLY_BEAN_MR1) to API 21 (LOLLIPOP). API 16 and API 22 are
		// excluded.
		return (ApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) && (ApiVersion <= Build.VERSION_CODES.LOLLIPOP);
	}

	// Преобразовать дату в формат SQL
	public static String toSqlDate(String DateIn)
	{
		String StrDate = "";
		if (isNotNullOrEmpty(DateIn))
		{
			// Fixed positions: "DD.MM.YYYY" becomes "YYYY-MM-DD". Separators are not checked, and
			// input shorter than 10 characters throws StringIndexOutOfBoundsException.
			StrDate = DateIn.substring(6, 10) + "-" + DateIn.substring(3, 5) + "-" + DateIn.substring(0, 2);
		}

		return StrDate;
	}

	// Преобразовать дату в точечный формат
	public static String formatDateDotted(String DateIn)
	{
		String StrDate = "";
		if (isNotNullOrEmpty(DateIn))
		{
			// Reverse of toSqlDate: "YYYY-MM-DD" becomes "DD.MM.YYYY".
			StrDate = DateIn.substring(8, 10) + "." + DateIn.substring(5, 7) + "." + DateIn.substring(0, 4);
		}

		return StrDate;
	}

	// Текущая дата в указанном формате
	public static String formatCurrentDate(String DateFormat)
	{
		return formatDateWithOffset(DateFormat, 0);
	}

	// Преобразовать дату и время в формат SQL (время 00:00 выводится только при ShowIsNull = true)
	public static String toSqlDateTime(String DateIn, boolean ShowIsNull)
	{
		String StrDate = "";
		if (isNotNullOrEmpty(DateIn))
		{
			StrDate = DateIn.substring(6, 10);
			StrDate += "-" + DateIn.substring(3, 5);
			StrDate += "-" + DateIn.substring(0, 2);

			// Input longer than 10 characters must carry "HH:mm" at positions 11-16, as in
			// "DD.MM.YYYY HH:mm". Otherwise substring throws.
			String StrTime = ((DateIn.length() > 10) ? (" " + DateIn.substring(11, 16)) : " 00:00");
			String StrTimeForDB = ((DateIn.length() > 10) ? (" " + DateIn.substring(11, 16) + ":00") : " 00:00:00");

			// Midnight is dropped unless ShowIsNull is set, whether it came from a missing time or
			// an explicit "00:00". Seconds ":00" are appended for the database form.
			StrDate = StrDate + ((ShowIsNull || !(StrTime.equals(" 00:00"))) ? StrTimeForDB : "");
		}

		return StrDate;
	}

	// Преобразовать дату и время из формата SQL в точечный формат (всегда со временем)
	public static String formatDateTimeShort(String DateIn)
	{
		return formatDateTime(DateIn, true);
	}
	// Преобразовать дату и время из формата SQL в точечный формат (время 00:00 выводится только при ShowIsNull = true)
	public static String formatDateTime(String DateIn, boolean ShowIsNull)
	{
		String StrDate = "";
		if (isNotNullOrEmpty(DateIn))
		{
			StrDate = DateIn.substring(8, 10);
			StrDate += "." + DateIn.substring(5, 7);
			StrDate += "." + DateIn.substring(0, 4);

			// Anything past position 16, such as seconds, is dropped.
			String StrTime = ((DateIn.length() > 10) ? (" " + DateIn.substring(11, 16)) : " 00:00");

			StrDate = StrDate + ((ShowIsNull || !(StrTime.equals(" 00:00"))) ? StrTime : "");
		}

		return StrDate;
	}

	// Отнять от текущего времени x миллисекунд, вернуть дату в виде строки в указанном формате
	public static String formatDateWithOffset(String DateFormat, int OffsetMillis)
	{
		String CurrentDate;
		SimpleDateFormat SimpleFormat;
		Date DateValue;
		// Only these patterns are honoured. Any other pattern silently falls back to "dd.MM.yyyy",
		// so a new pattern must be added here before callers use it.
		if (DateFormat.equals("dd.MM.yyyy") || DateFormat.equals("dd.MM.yyyy HH:mm") ||
			DateFormat.equals("dd.MM.yyyy HH:mm:ss") || DateFormat.equals("yyyyMMddHHmmss_S") ||
			DateFormat.equals("HH:mm") ||
			DateFormat.equals("yyyy-MM-dd") || DateFormat.equals("yyyy-MM-dd HH:mm:ss") ||
			DateFormat.equals("E"))
		{
			SimpleFormat = new SimpleDateFormat(DateFormat, Locale.getDefault());
		}
		else
		{
			SimpleFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		}
		// The offset is subtracted, so a positive value gives an earlier time. An int limits it to
		// about 24.8 days (2^31 ms).
		DateValue = new Date(System.currentTimeMillis() - OffsetMillis);
		CurrentDate = SimpleFormat.format(DateValue);

		return CurrentDate;
	}

	// Прибавить к текущей дате x дней, вернуть дату в виде строки
	public static String formatDateShifted(int OffsetWeek)
	{
		String StartDate;

		StartDate = formatCurrentDate("dd.MM.yyyy");

		// GregorianCalendar is lenient, so a day past the month end rolls over. Day 30 plus 5 in a
		// 31-day month gives day 4 of the next month. The month is passed 0-based, hence the -1.
		GregorianCalendar Date = new GregorianCalendar(Integer.valueOf(StartDate.substring(6, 10)),
			Integer.valueOf(StartDate.substring(3, 5)) - 1,
			Integer.valueOf(StartDate.substring(0, 2)) + (OffsetWeek), 0, 0, 0);
		// Day and month are padded to two digits. The year is printed as is.
		StartDate = (Date.get(GregorianCalendar.DAY_OF_MONTH) >= 10) ? "" : "" +  "0";
		StartDate += Date.get(GregorianCalendar.DAY_OF_MONTH) + ".";
		int StartMonth = Date.get(GregorianCalendar.MONTH) + 1;
		StartDate += ((StartMonth >= 10) ? "" : "" +  "0") + StartMonth + ".";
		StartDate += Date.get(GregorianCalendar.YEAR);

		return StartDate;
	}
	// Отнять от текущей даты x месяцев, вернуть дату в виде строки
	public static String formatDateShiftedBack(int OffsetWeek)
	{
		String StartDate;

		StartDate = formatCurrentDate("dd.MM.yyyy");

		// Month arithmetic is also lenient: a negative month moves into earlier years. A day
		// missing from the target month rolls forward, so going back one month from day 31 into a
		// 30-day month gives day 1 of the following month.
		GregorianCalendar Date = new GregorianCalendar(Integer.valueOf(StartDate.substring(6, 10)),
			Integer.valueOf(StartDate.substring(3, 5)) - 1 - OffsetWeek, Integer.valueOf(StartDate.substring(0, 2)), 0, 0, 0);
		StartDate = (Date.get(GregorianCalendar.DAY_OF_MONTH) >= 10) ? "" : "" +  "0";
		StartDate += Date.get(GregorianCalendar.DAY_OF_MONTH) + ".";
		int StartMonth = Date.get(GregorianCalendar.MONTH) + 1;
		StartDate += ((StartMonth >= 10) ? "" : "" +  "0") + StartMonth + ".";
		StartDate += Date.get(GregorianCalendar.YEAR);

		return StartDate;
	}

	// Вернуть строку, если проверяемая строка информативна (не NULL, не "null" и не пустая)
	public static String ifNotEmpty(String DateIn, String ResString)
	{
		return (isNotNullOrEmpty(DateIn)) ? ResString : "";
	}

	// Добавить префикс к строке, если она информативна
	public static String prefixIfNotEmpty(String Prefix, String ValIn)
	{
		return (isNotNullOrEmpty(ValIn)) ? Prefix + ValIn : "";
	}

	// Посчитать вхождения переменных
	public static int countMatches(String SeekMatch, String StrRegEx)
	{
		// StrRegEx is a regular expression, not literal text. find() counts non-overlapping
		// matches, so "aaa" with "aa" gives 1. An invalid pattern throws PatternSyntaxException.
		Pattern pattern = Pattern.compile(StrRegEx);
		Matcher matcher = pattern.matcher(SeekMatch);
		int totalMatches = 0;
		while (matcher.find())
		{
			totalMatches++;
		}

		return totalMatches;
	}

	// Открыть тэг смены цвета текста (ссылка)
	public static String getTextColorOpenTag(Context ASContext)
	{
		TypedValue hyperlinkClr = new TypedValue();
		ASContext.getTheme().resolveAttribute(R.attr.colorText900, hyperlinkClr, true);
		// The returned text opens both <font> and <b>, and closeTextColorTag() closes them in
		// reverse order.
		return "<font color=\"" + hyperlinkClr.string.toString() + "\"><b>";
	}

	// Закрыть тэг смены цвета текста (ссылка)
	public static String closeTextColorTag()
	{
		return "</b></font>";
	}

	// Применить параметры шрифта
	public static void applyFontScale(Context ASContext)
	{

		// ASContext must be an Activity whose application is AutoStaticApp, otherwise the casts
		// throw ClassCastException.
		Activity CurActivity = (Activity) ASContext;
		AutoStaticApp A = (AutoStaticApp) CurActivity.getApplication();

		Configuration conf = ASContext.getResources().getConfiguration();
		conf.fontScale = A.getFontScale();
		DisplayMetrics metrics = ASContext.getResources().getDisplayMetrics();
		WindowManager wm = (WindowManager) ASContext.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null)
		{
			Display display = wm.getDefaultDisplay();
			display.getMetrics(metrics);
			// sp sizes are computed from scaledDensity, so it must follow the new fontScale for
			// text to change size.
			metrics.scaledDensity = conf.fontScale * metrics.density;
			ASContext.getResources().updateConfiguration(conf, metrics);
		}
	}

	// Получить название месяца + год
	public static String formatMonthYear(String DateForm, String[] StMonths)
	{
		int IntMonth = Integer.valueOf(DateForm.substring(5, 7));
		String IntYear = DateForm.substring(0, 4);
		// The month is read from "YYYY-MM..." and its value 1..12 indexes StMonths from 0, so
		// StMonths needs 12 entries.
		return StMonths[IntMonth - 1] + " " + IntYear;
	}

	// Проверка на доступность сети
	public static boolean isNetworkAvailable(Context ASContext) 
	{
		final ConnectivityManager cm = (ConnectivityManager) ASContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isNetwork = false;
		if (cm != null) 
		{
			final NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// A connection that is still being set up also counts as available.
			isNetwork = (netInfo != null && netInfo.isConnectedOrConnecting());
		}
		return isNetwork;
	}

	// Отформатировать число  с представлением в двумя десятичными знаками после запятой
	public static String formatTwoDecimals(Double Val)
	{
		// The default locale decides the decimal separator: a Russian locale gives "3,00".
		return String.format(Locale.getDefault(), "%.2f", Val);
	}

}
