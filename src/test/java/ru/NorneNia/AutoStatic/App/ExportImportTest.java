/*
 * Robolectric tests under Russian resources that use the export, import and backup screens from
 * the drawer. An export is queued for AutoStaticSaved, which the test starts itself from the
 * recorded service intent and then polls for until the file is written. seed writes a known set of
 * cars, operations, details, a part, engine hours and a note. snapshot reads every table in TABLES
 * into sorted text rows, so the state before an export and after a restore can be compared whole.
 * The weekly-backup tests take the alarm scheduled by ServiceSettings and fire its broadcast by
 * hand.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.drawer;
import static ru.NorneNia.AutoStatic.App.Screens.nextService;
import static ru.NorneNia.AutoStatic.App.Screens.number;
import static ru.NorneNia.AutoStatic.App.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentBackup;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentExport;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentImport;
import ru.NorneNia.AutoStatic.App.services.AutoStaticSaved;
import ru.NorneNia.AutoStatic.App.services.ServiceSettings;
import ru.NorneNia.AutoStatic.R;

/** JSON export and restore, CSV export, a bad file, the weekly backup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru")
public class ExportImportTest {

    /**
     * The tables snapshot compares; a table left out here goes unchecked.
     */
    private static final String[] TABLES = {"StaticNames", "StaticOperSet", "StaticOpers", "StaticDetails",
            "StaticRazdels", "StaticValues", "StaticAuto", "StaticAutoAttr", "StaticSetting", "AllSyncs",
            "StaticZapch", "StaticPlan", "MotoAll", "StaticNotes", "image_data"};

    private Application app;
    private File folder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted permissions and a mounted state let the screens write to the emulated external
        // storage, where the Backups folder receives exports.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "Backups");
        folder.mkdirs();
    }

    @Test
    public void jsonExportThenImportRestoresEveryTable() throws Exception {
        ActivityApp activity = Screens.startApp();
        seed();
        // Taken after seeding and before the export, so this is what the restore must bring back.
        Map<String, List<String>> before = snapshot();

        File backup = exportBackup(activity);
        assertEquals(folder, backup.getParentFile());

        // the data changes after the backup
        SQLiteDatabase db = Screens.db();
        // The doubled quote is SQL's escape for the apostrophe in Kia Cee'd.
        db.execSQL("delete from StaticAuto where name = 'Kia Cee''d'");
        db.execSQL("update MotoAll set hh_val = 0");
        db.execSQL("delete from StaticZapch");
        db.execSQL("insert into StaticNotes (title, text) values ('new', 'note')");
        // Makes sure the changes differ from the backup, so an equal snapshot later means the
        // restore undid them.
        assertNotEquals(before, snapshot());

        FragmentImport restore = (FragmentImport) drawer(activity, R.id.menu_nav_import);
        importFile(activity, restore.getView(), backup);

        assertShown(activity, app.getString(R.string.import_ok));
        assertEquals(View.GONE, activity.findViewById(R.id.import_text).getVisibility());
        // Equal snapshots show that every table came back, including rows deleted and the note
        // added after the backup.
        assertEquals(before, snapshot());
        assertEquals("Kia Cee'd", text("select name from StaticAuto where name like 'Kia%'"));
        assertEquals("12", text("select hh_val from MotoAll where value_text = 'hours'"));
        // a status row per step
        ViewGroup statuses = restore.getView().findViewById(R.id.import_status_block);
        // One status row for each entry in import_statuses.
        assertEquals(app.getResources().getStringArray(R.array.import_statuses).length, statuses.getChildCount());
        // images come only through the companion app, which the add-on unlocks
        TextView images = statuses.getChildAt(statuses.getChildCount() - 1).findViewById(R.id.iport_status_value);
        assertEquals(app.getString(R.string.import_img_no_addition), images.getText().toString());
    }

    @Test
    // only the verified exchange with the companion sets the add-on flag: a restored file leaves it as it was
    public void importLeavesTheAddOnFlagAsItWas() throws Exception {
        ActivityApp activity = Screens.startApp();
        // The flag is 1 when the backup is written and 0 before it is restored.
        Screens.settings().saveSettingNumber("Дополнения", 1);
        File backup = exportBackup(activity);
        Screens.settings().saveSettingNumber("Дополнения", 0);

        FragmentImport restore = (FragmentImport) drawer(activity, R.id.menu_nav_import);
        importFile(activity, restore.getView(), backup);
        assertShown(activity, app.getString(R.string.import_ok));
        // group_concat over every row of that name gives "0" only if a single row holds 0, so the
        // restore neither set the flag nor added a second row.
        assertEquals("0", text("select group_concat(setting_number) from StaticSetting where name = 'Дополнения'"));
    }

    @Test
    public void csvExportWithSemicolonAndPeriodHoldsOnlyThoseRows() throws Exception {
        ActivityApp activity = Screens.startApp();
        seed();

        FragmentExport export = (FragmentExport) drawer(activity, R.id.menu_nav_export);
        View root = export.getView();
        click(root, R.id.export_format_excel);
        click(root, R.id.export_period_enabled);
        // Of the seeded dates (30.12.2023, 15.03.2024, 20.04.2024, 01.06.2024), only the middle
        // two fall between 01.03 and 30.04.2024, so the file holds the header and two lines.
        pick(activity, root, R.id.export_edit_active_from, "01.03.2024");
        pick(activity, root, R.id.export_edit_active_to, "30.04.2024");
        // The separator spinner starts at position 1, the semicolon the header check expects.
        assertEquals(1, ((Spinner) root.findViewById(R.id.export_separator_column_value)).getSelectedItemPosition());
        chooseFolder(activity, root, R.id.export_edit_path, folder.getAbsolutePath() + "/");
        click(root, R.id.export_button);
        File csv = runExport(".csv");

        // The CSV is read in the windows-1251 charset.
        List<String> lines = Files.readAllLines(csv.toPath(), Charset.forName("windows-1251"));
        assertTrue(lines.get(0).startsWith("Автомобиль;Дата;Операция;Пробег;"));
        assertEquals(3, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains(";15.03.2024;"));
        assertTrue(lines.get(2), lines.get(2).contains(";20.04.2024;"));
        // No line may come from the dates outside the period.
        for (String line : lines) assertFalse(line, line.contains("2023") || line.contains(".06.2024"));

        // the period is required once it is checked
        click(root, R.id.export_period_enabled);
        // After the period is turned off and on again, export refuses with export_date_null on the
        // from field.
        click(root, R.id.export_period_enabled);
        click(root, R.id.export_button);
        assertEquals(app.getString(R.string.export_date_null),
                ((TextInputLayout) root.findViewById(R.id.export_input_active_from)).getError().toString());
    }

    @Test
    public void aFileThatIsNotABackupReportsAnErrorAndAGoodOneImportsAfterIt() throws Exception {
        ActivityApp activity = Screens.startApp();
        seed();
        Map<String, List<String>> before = snapshot();
        File backup = exportBackup(activity);

        // A plain text file with the backup's ending, so only its content is wrong.
        File bad = new File(folder, "notes.asc");
        try (PrintWriter out = new PrintWriter(bad)) {
            out.println("this is not a backup");
        }
        FragmentImport restore = (FragmentImport) drawer(activity, R.id.menu_nav_import);
        View root = restore.getView();
        importFile(activity, root, bad);
        assertShown(activity, app.getString(R.string.import_err));
        // The failed import leaves every table as it was.
        assertEquals(before, snapshot());

        // a damaged backup: the tables are emptied and the cars fail
        File damaged = new File(folder, "damaged.asc");
        try (PrintWriter out = new PrintWriter(damaged)) {
            // Parses as JSON but holds one malformed object under key 7. The status row tagged 7
            // shows import_proc_err.
            out.println("{\"v0\":4,\"7\":[{\"v1\":\"x\"}]}");
        }
        importFile(activity, root, damaged);
        assertEquals(0, number("select count(*) from StaticAuto"));
        assertEquals(app.getString(R.string.import_proc_err), ((TextView) root.findViewWithTag(7)).getText().toString());

        // A good backup after both failures still restores everything and hides the error view.
        importFile(activity, root, backup);
        assertShown(activity, app.getString(R.string.import_ok));
        assertEquals(View.GONE, activity.findViewById(R.id.import_text).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.import_err).getVisibility());
        assertEquals(before, snapshot());
    }

    @Test
    public void aWorkCodeBroadcastQueuesABackup() {
        Screens.startApp();
        // An empty intent is enough to queue one backup row of sync type 2 at priority 1, the type
        // that runExport expects to be gone once an export is done.
        new ReceiverWorkCodes().onReceive(app, new Intent());
        assertEquals(1, number("select count(*) from AllSyncs where type_sync = 2 and prioritet = 1"));
        nextService(AutoStaticSaved.class);
    }

    @Test
    // the receiver reads the clock that the test moves to the alarm's time
    @Config(instrumentedPackages = "ru.NorneNia.AutoStatic.App.ReceiverSettings")
    public void weeklyBackupAlarmRunsTheExport() throws Exception {
        ActivityApp activity = Screens.startApp();
        seed();
        // 20.01.2025 is a Monday, so the stored day is "ПН" and the alarm falls on a Monday at
        // 10:30.
        ShadowAlarmManager.ScheduledAlarm alarm = weeklyBackup(activity, "20.01.2025 10:30");
        assertEquals("ПН", text("select dat from AllSyncs where type_sync = 1"));
        // the next Monday, 10:30
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));

        // Moves the fake clock to 1 s past the alarm's trigger time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() + 1000 - ShadowSystem.currentTimeMillis()));
        // the alarm's broadcast names its receiver (which has no filter): Android delivers it there
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReceiverSettings.class.getName(), fired.getComponent().getClassName());
        // The alarm's broadcast is delivered by hand, since the shadow alarm manager doesn't fire
        // it.
        new ReceiverSettings().onReceive(app, fired);
        Screens.idle();
        // The weekly backup goes to the StrReserve_folder folder, not the Backups folder the
        // export screen uses.
        File reserve = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.StrReserve_folder));
        File file = runExportIn(reserve, ".asc");
        // the backup is written in lines of 100 characters
        assertTrue(String.join("", Files.readAllLines(file.toPath())).contains("Kia Cee'd"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    // today's weekday at a time already past: the same weekday next week, whatever the phone's language
    public void weeklyBackupOnTodayAtAPastTimeIsSetForNextWeek() throws Exception {
        ActivityApp activity = Screens.startApp();
        // Midnight of today has already passed, so the alarm must be at midnight seven days on.
        // The day is stored as the list_dni entry at the DayOfWeek ordinal (Monday is 0), and this
        // is checked under English resources.
        LocalDate today = LocalDate.now();
        ShadowAlarmManager.ScheduledAlarm alarm = weeklyBackup(activity,
                today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " 00:00");
        assertEquals(app.getResources().getStringArray(R.array.list_dni)[today.getDayOfWeek().ordinal()],
                text("select dat from AllSyncs where type_sync = 1"));
        assertEquals(today.plusDays(7).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                alarm.getTriggerAtMs());
    }

    /** Turns on the weekly backup from the given first date, leaves the screen and returns the alarm it sets. */
    private ShadowAlarmManager.ScheduledAlarm weeklyBackup(ActivityApp activity, String first) throws Exception {
        FragmentBackup backup = (FragmentBackup) drawer(activity, R.id.menu_nav_backup);
        View root = backup.getView();
        click(root, R.id.backup_enabled);
        Spinner period = root.findViewById(R.id.backup_period_value);
        // Position 1 is the period the callers rely on as weekly.
        period.setSelection(1);
        Screens.idle();
        pick(activity, root, R.id.backup_edit_first_date, first);
        assertEquals(first, ((EditText) root.findViewById(R.id.backup_edit_first_date)).getText().toString());

        // leaving the screen reschedules the alarms
        drawer(activity, R.id.menu_nav_main);
        // Leaving the screen only queues ServiceSettings, so the test starts it from that intent.
        Intent reschedule = nextService(ServiceSettings.class);
        Robolectric.buildService(ServiceSettings.class, reschedule).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Scheduling may happen off the main thread, so the test polls up to 200 times, 25 ms
        // apart.
        for (int i = 0; i < 200 && alarm == null; i++) {
            Thread.sleep(25);
            Screens.idle();
            alarm = alarms.peekNextScheduledAlarm();
        }
        assertNotNull(alarm);
        return alarm;
    }

    // --- data entered before the export ---

    private void seed() {
        SQLiteDatabase db = Screens.db();
        ContentValues v = new ContentValues();
        // Car 2 sits beside the default car 1, and its apostrophe tests quoting in the export.
        v.put("nom", 2);
        v.put("name", "Kia Cee'd");
        v.put("year", 2012);
        v.put("prioritet", 2);
        db.insert("StaticAuto", null, v);
        int refuel = (int) number("select nom from StaticNames where oper = 'Заправка'");
        int oil = (int) number("select nom from StaticNames where oper = 'Замена масла в двигателе'");
        v = new ContentValues();
        // A handbook name with quotes, used as the part of operation 3.
        v.put("nom", 900);
        v.put("oper", "Фильтр 'Mann'");
        v.put("type_oper", 1);
        v.put("prioritet", 1);
        db.insert("StaticNames", null, v);
        // Operations on two cars and four dates, with comments that hold quotes, Cyrillic text or
        // nothing at all.
        operation(1, refuel, 1, "2023-12-30", 1000, "Лукойл");
        detail(1, 1, 0, "Литры", 40.5);
        detail(1, 1, 0, "Сумма", 2100.0);
        operation(2, refuel, 2, "2024-03-15", 1500, "it's full");
        detail(2, 2, 0, "Литры", 30.0);
        operation(3, oil, 2, "2024-04-20", 2000, "масло");
        v = new ContentValues();
        v.put("oper_nom", 3);
        v.put("zapch_nom", 900);
        v.put("auto_nom", 2);
        v.put("img_id", 0);
        // The new row id becomes the zapch_nom of the part's sum detail, so the restore must keep
        // that id.
        long part = db.insert("StaticZapch", null, v);
        detail(3, 2, (int) part, "Сумма", 850.0);
        operation(4, oil, 1, "2024-06-01", 3000, null);
        v = new ContentValues();
        v.put("nom", 1);
        v.put("auto_nom", 2);
        v.put("date", "2024-04-20");
        v.put("hh_val", 12);
        v.put("mm_val", 30);
        // 'hours' lets the restore check find this row after the hours were zeroed.
        v.put("value_text", "hours");
        db.insert("MotoAll", null, v);
        v = new ContentValues();
        v.put("title", "Don't forget");
        v.put("text", "O'Neil");
        v.put("dat", "2024-04-21");
        db.insert("StaticNotes", null, v);
    }

    private void operation(int nom, int name, int car, String date, int km, String comment) {
        ContentValues v = new ContentValues();
        v.put("nom", nom);
        v.put("name_nom", name);
        v.put("date", date);
        v.put("kilometrazh", km);
        v.put("comment", comment);
        v.put("auto_nom", car);
        v.put("fix", 0);
        // fix 0 and no picture (img_id 0) for every seeded operation.
        v.put("img_id", 0);
        Screens.db().insert("StaticOpers", null, v);
    }

    private void detail(int oper, int car, int part, String param, double value) {
        ContentValues v = new ContentValues();
        v.put("oper_nom", oper);
        v.put("auto_nom", car);
        // part 0 marks a detail of the operation itself, not of a part.
        v.put("zapch_nom", part);
        v.put("param_name", param);
        v.put("value_number", value);
        v.put("prioritet", 1);
        Screens.db().insert("StaticDetails", null, v);
    }

    // --- the screens ---

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Each click is followed by Screens.idle so its effects apply before the next step.
        Screens.idle();
    }

    /** Taps a field that opens a card for a result, and answers the card with a value under entry 283. */
    private static Intent pick(Activity activity, View root, int field, String value) {
        click(root, field);
        // The field must have started an ActivityDialogs card.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertNotNull(request);
        assertEquals(ActivityDialogs.class.getName(), request.getComponent().getClassName());
        // The card's answer is RESULT_OK with the value under Screens.key(283), as the card would
        // send.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(Screens.key(283), value));
        Screens.idle();
        return request;
    }

    /** The file picker 226: the field opens it, and it answers with the chosen path. */
    private static void chooseFolder(Activity activity, View root, int field, String path) {
        // The field must have opened card 226, going by its code under entry 270.
        assertEquals(226, pick(activity, root, field, path).getIntExtra(Screens.key(270), 0));
    }

    /** A JSON backup from the export screen into the chosen folder. */
    private File exportBackup(ActivityApp activity) throws Exception {
        FragmentExport export = (FragmentExport) drawer(activity, R.id.menu_nav_export);
        chooseFolder(activity, export.getView(), R.id.export_edit_path, folder.getAbsolutePath() + "/");
        click(export.getView(), R.id.export_button);
        return runExport(".asc");
    }

    /** Runs the queued export in its foreground service and returns the file it wrote in the chosen folder. */
    private File runExport(String ending) throws Exception {
        return runExportIn(folder, ending);
    }

    private File runExportIn(File dir, String ending) throws Exception {
        Intent start = nextService(AutoStaticSaved.class);
        AutoStaticSaved service = Robolectric.buildService(AutoStaticSaved.class, start).create().startCommand(0, 1).get();
        // the export runs on its own thread; the service may stop before the copy into the folder
        File reserve = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.StrReserve_folder));
        String temporary = app.getString(R.string.StrReserve_tmp);
        File[] files = null;
        // Polls up to 400 times, 25 ms apart, until the service has stopped itself, exactly one
        // file with the ending is in the folder, and no temporary file is left in the reserve
        // folder.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);
            files = dir.listFiles((d, name) -> name.endsWith(ending));
            File[] left = reserve.listFiles((d, name) -> name.startsWith(temporary));
            if (shadowOf(service).isStoppedBySelf() && files != null && files.length == 1 && (left == null || left.length == 0)) break;
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The queued export row is removed once the export has run.
        assertEquals(0, number("select count(*) from AllSyncs where type_sync = 2"));
        assertNotNull(files);
        assertEquals(1, files.length);
        return files[0];
    }

    /** Picks the file in 226 and restores it, once the message of the step before has gone. */
    private static void importFile(Activity activity, View root, File file) throws Exception {
        chooseFolder(activity, root, R.id.import_edit_path, file.getAbsolutePath());
        // Five seconds of fake time let a message from the previous step go away first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(root, R.id.import_button);
        View button = root.findViewById(R.id.import_button);
        // The import runs in the background, and it has finished when the button is back and the
        // progress bar is hidden.
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);
            Screens.idle();
            if (button.getVisibility() == View.VISIBLE && root.findViewById(R.id.progress_import).getVisibility() != View.VISIBLE) break;
        }
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /** The clock runs on until the message shows. */
    private static void assertShown(Activity activity, String text) {
        // Up to 50 steps of 200 ms of fake time.
        for (int i = 0; i < 50 && !find(activity.getWindow().getDecorView(), text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(text + " not in " + texts(activity.getWindow().getDecorView()), find(activity.getWindow().getDecorView(), text));
    }

    private static String texts(View view) {
        // Invisible subtrees are left out, and each text ends with "|".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static boolean find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        // Unlike texts, this needs an exact match of the whole text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    // --- the database ---

    private static Map<String, List<String>> snapshot() {
        // A TreeMap keeps the tables in name order, so two snapshots compare equal regardless of
        // insertion order.
        Map<String, List<String>> tables = new TreeMap<>();
        for (String table : TABLES) {
            List<String> rows = new ArrayList<>();
            try (Cursor c = Screens.db().rawQuery("select * from " + table, null)) {
                while (c.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        // the restore numbers these rows anew; their own keys (nom, ...) are compared
                        if (c.getColumnName(i).equals("_id") && !keepsId(table)) continue;
                        // the format writes an empty text for NULL, and priority 1 where none is set
                        String value = c.getString(i) == null ? "" : c.getString(i);
                        if (value.isEmpty() && c.getColumnName(i).equals("prioritet")) value = "1";
                        row.append(c.getColumnName(i)).append('=').append(value).append('|');
                    }
                    rows.add(row.toString());
                }
            }
            // Sorted rows make the comparison independent of the order in which the restore
            // inserts them.
            Collections.sort(rows);
            tables.put(table, rows);
        }
        return tables;
    }

    private static boolean keepsId(String table) {
        // These tables' _id values are compared, since other rows point at them; the part's _id,
        // for example, is the zapch_nom of its detail.
        return table.equals("StaticDetails") || table.equals("StaticZapch") || table.equals("StaticPlan")
                || table.equals("StaticNotes");
    }
}
