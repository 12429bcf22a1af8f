/*
 * Opens the settings screens from the launcher's drawer and checks each saved value where another
 * part of the app reads it. The theme and font preferences are checked in the next activity and
 * the general-tab flags in the refuel form and date format. The daily-mileage time is checked in
 * the ServiceSettings alarm, the engine-hours switch at the next app start, and the tab editor's
 * JSON in the main and handbook tab strips. settingsPage starts ActivityApp, opens the settings
 * item, turns its pager and returns the tab's fragment. The other helpers find check boxes by tag,
 * editor rows by their enable box and tabs in the stored JSON.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.layout;
import static ru.NorneNia.AutoStatic.App.Screens.nextService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.adapters.DragHandler;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.history.DayKmSettingsFragment;
import ru.NorneNia.AutoStatic.App.history.InterfaceSettingsFragment;
import ru.NorneNia.AutoStatic.App.history.MotoSettingsFragment;
import ru.NorneNia.AutoStatic.App.history.ObchieSettingsFragment;
import ru.NorneNia.AutoStatic.App.items.ItemTouchCallback;
import ru.NorneNia.AutoStatic.App.services.AutoStaticMoto;
import ru.NorneNia.AutoStatic.App.services.ServiceSettings;
import ru.NorneNia.AutoStatic.R;

/** The four settings tabs from the drawer, the refused paid theme and the tab editor 239. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void runBackgroundWorkInPlace() {
        // The screens load in AsyncTasks: run them where they are started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void interfaceTabSavesAFreeThemeThatTheNextScreenOpensInAndAppliesTheTextSize() {
        // Pager position 1 holds the interface page.
        InterfaceSettingsFragment page = settingsPage(InterfaceSettingsFragment.class, 1);
        View view = page.getView();

        ((Spinner) view.findViewById(R.id.interface_color_value)).setSelection(2);
        // The spinner's selection listener is posted, so the looper must run before the save
        // button reads the choice.
        Screens.idle();
        view.findViewById(R.id.card_button_color).performClick();
        ((SeekBar) view.findViewById(R.id.interface_size_seek_bar)).setProgress(4);
        view.findViewById(R.id.card_button_size).performClick();
        Screens.idle();

        // The spinner position is stored as currentTheme; 0 is the fallback when nothing is saved.
        assertEquals(2, prefs("AutoStaticTheme").getInt("currentTheme", 0));
        assertEquals(4, prefs("AutoStatic_fonts").getInt("coefficient", 2));
        // The scale grows by 0.15 per step from 0.7, so step 4 gives 1.3.
        assertEquals(0.7f + 4 * 0.15f, AutoStaticApp.getInstance().getFontScale(), 0.001f);
        // the help cards come back after the reset; the data layout is stored for the lists
        view.findViewById(R.id.card_button_hide).performClick();
        // The hide button sets galka_41 to 1, and the default-help button puts it back to 0.
        assertEquals(1, setting("galka_41"));
        view.findViewById(R.id.card_button_default_help).performClick();
        assertEquals(0, setting("galka_41"));
        view.findViewById(R.id.interface_data_horizontal).performClick();
        assertEquals(1, setting("data_horizontal"));
        // the next screen: the main-tab editor opened from this page
        view.findViewById(R.id.card_interface_tab_main).performClick();
        // The editor's intent is the next start recorded on the page's host activity.
        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(ActivityNoNavigation.class, next).setup().get();
        // The editor must resolve colorBG to ThemeLime's value and differ from ThemeGrey's, so the
        // check fails if the new theme is not applied.
        assertEquals(colorBG(R.style.ThemeLime), colorBG(editor.getTheme()));
        assertNotEquals(colorBG(R.style.ThemeGrey), colorBG(editor.getTheme()));
        // The editor's configuration carries the same 1.3 scale.
        assertEquals(0.7f + 4 * 0.15f, editor.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void paidThemeWithoutTheAddOnOpensTheAddOnCardAndLeavesTheThemeUnchanged() {
        InterfaceSettingsFragment page = settingsPage(InterfaceSettingsFragment.class, 1);
        View view = page.getView();
        // Earlier starts on the host are cleared before the paid-theme click.
        shadowOf(page.requireActivity()).clearNextStartedActivities();

        ((Spinner) view.findViewById(R.id.interface_color_value)).setSelection(1);
        Screens.idle();
        // Spinner position 1 is the theme that needs the add-on.
        view.findViewById(R.id.card_button_color).performClick();

        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(offer);
        assertEquals(ActivityDialogs.class.getName(), offer.getComponent().getClassName());
        // The add-on card is screen 220 on ActivityDialogs, opened with the key(52) extra set to
        // 10.
        assertEquals(220, offer.getIntExtra(Screens.key(270), 0));
        assertEquals(10, offer.getIntExtra(Screens.key(52), 0));
        // currentTheme keeps its fallback 0, so the refused choice was not saved.
        assertEquals(0, prefs("AutoStaticTheme").getInt("currentTheme", 0));
        // the refused theme's preview doesn't stay on for the next drawer screen
        Activity app = page.requireActivity();
        Screens.drawer((FragmentActivity) app, R.id.menu_nav_main);
        // After moving to the main screen, the host theme again resolves to ThemeGrey's
        // background.
        assertEquals(colorBG(R.style.ThemeGrey), colorBG(app.getTheme()));
    }

    @Test
    public void generalTabFlagsAreReadBackByTheirReaders() {
        // Pager position 0 holds the general page.
        ObchieSettingsFragment page = settingsPage(ObchieSettingsFragment.class, 0);
        // Box 0 starts checked.
        CheckBox points = paramBox(page.getView(), 0);
        assertTrue(points.isChecked());

        // refuelForm opens a new form (screen 206) on each call, so it reflects the flag as it
        // stands after each click.
        points.performClick();
        assertEquals(View.GONE, refuelForm().findViewById(R.id.fuel_input_ball).getVisibility());

        points.performClick();
        assertEquals(View.VISIBLE, refuelForm().findViewById(R.id.fuel_input_ball).getVisibility());

        // box 7 (fuel) gates box 8 (fuel kind): clearing 7 clears, saves and locks 8
        View root = page.getView();
        CheckBox fuel = paramBox(root, 7);
        CheckBox kind = paramBox(root, 8);
        fuel.performClick();
        kind.performClick();
        assertEquals(1, setting("Вид топлива"));
        fuel.performClick();
        // Box 8 ends both unchecked and disabled once box 7 is cleared.
        assertFalse(kind.isChecked() || kind.isEnabled());
        assertEquals(0, setting("Вид топлива"));
        // boxes 13 and 14 choose one formula under one key
        paramBox(root, 14).performClick();
        assertEquals(1, setting("Новая формула"));
        assertFalse(paramBox(root, 13).isChecked());
        paramBox(root, 13).performClick();
        assertEquals(0, setting("Новая формула"));
        assertFalse(paramBox(root, 14).isChecked());
        // the date format, read by the export file names
        ((Spinner) root.findViewById(R.id.backup_date_format_value)).setSelection(1);
        // Advances the main looper clock by 100 ms so work posted with a delay also runs; idle
        // alone would run only work that is already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Spinner position 1 gives the pattern yyyy-MM-dd.
        assertEquals("yyyy-MM-dd", new AutoStaticData(RuntimeEnvironment.getApplication()).getDateFormat(false));
    }

    @Test
    @Config(qualifiers = "ru") // the schedule finds today among list_dni by the device's own day name
    public void dailyMileageTimeSavedIsWhatTheReminderScheduleUses() {
        DayKmSettingsFragment page = settingsPage(DayKmSettingsFragment.class, 2);
        View view = page.getView();
        Activity host = page.requireActivity();
        int oper;
        // Takes whichever type_oper 1 operation the query returns first; an empty result would
        // fail at getInt.
        try (Cursor c = Screens.db().rawQuery("select nom from StaticNames where type_oper = 1 limit 1", null)) {
            c.moveToFirst();
            oper = c.getInt(0);
        }

        view.findViewById(R.id.day_km_enabled).performClick();
        // The picker is screen 208, answered with the operation's name under key(283) and its nom
        // under key(284).
        view.findViewById(R.id.day_km_edit_oper).performClick();
        Intent pick = shadowOf(host).getNextStartedActivity();
        assertEquals(208, pick.getIntExtra(Screens.key(270), 0));
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(Screens.key(283), "Заправка").putExtra(Screens.key(284), oper));
        // The time picker is screen 228, answered with "07:45" under key(283).
        view.findViewById(R.id.day_km_edit_date).performClick();
        Intent time = shadowOf(host).getNextStartedActivity();
        assertEquals(228, time.getIntExtra(Screens.key(270), 0));
        shadowOf(host).receiveResult(time, Activity.RESULT_OK, new Intent().putExtra(Screens.key(283), "07:45"));
        view.findViewById(R.id.card_button_save).performClick();
        Screens.idle();

        assertEquals("07:45", ((EditText) view.findViewById(R.id.day_km_edit_date)).getText().toString());
        // nextService drops other starts and fails if ServiceSettings was never started.
        Intent reschedule = nextService(ServiceSettings.class);
        Robolectric.buildService(ServiceSettings.class, reschedule).create().startCommand(0, 1);
        Screens.idle();
        try (Cursor c = Screens.db().rawQuery("select millis from AlarmAll where type = 3", null)) {
            assertTrue(c.moveToFirst());
            // the next 07:45: today, or tomorrow once it has passed
            Calendar at = Calendar.getInstance();
            at.set(Calendar.HOUR_OF_DAY, 7);
            at.set(Calendar.MINUTE, 45);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            // With <=, a run at exactly 07:45:00.000 also expects tomorrow.
            if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(at.getTime(), new java.util.Date(c.getLong(0)));
        }
    }

    @Test
    public void motoTabSwitchesEngineHoursOnWithAutostartAtTheNextStart() {
        MotoSettingsFragment page = settingsPage(MotoSettingsFragment.class, 3);
        View view = page.getView();
        // The engine-hours block stays hidden until the switch is on.
        assertEquals(View.GONE, view.findViewById(R.id.moto_block).getVisibility());

        view.findViewById(R.id.moto_enabled).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.moto_block).getVisibility());
        view.findViewById(R.id.moto_app_enabled).performClick();
        // Services started so far are cleared, so the check below only sees what the new launch
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        Screens.startApp();
        // nextService throws unless the new start launched AutoStaticMoto.
        assertNotNull(nextService(AutoStaticMoto.class));
    }

    @Test
    public void tabEditorHidesRenamesAndReordersMainTabsAndKeepsTheHistoryFilter() throws Exception {
        Screens.startApp();
        JSONObject tabs = new JSONObject(new AutoStaticData(RuntimeEnvironment.getApplication()).getSettingText("main_tabs_json"));
        // The history tab (tab_title_id 5) is given a filter before the editor opens, to check
        // that editing keeps it.
        JSONObject history = tabById(tabs, 5);
        history.put("tab_period_id", -1).put("tab_period_from", "01.01.2026").put("tab_period_to", "31.01.2026")
                .put("tab_selected_oper", "3").put("tab_selected_section", "2");
        new AutoStaticData(RuntimeEnvironment.getApplication()).saveSetting("main_tabs_json", tabs.toString());
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.page_titles);

        // Editor screen 239 opens with the key(52) extra set to 1; the handbook card opens it with
        // 2.
        FragmentActivity editor = Screens.open(ActivityNoNavigation.class, 239, 52, 1);
        RecyclerView list = editor.findViewById(R.id.recycler_history);
        // A 20000-pixel height binds every row, so tabCard can reach all the cards.
        layout(list, 20000);
        View first = tabCard(list, 0);
        ((CheckBox) first.findViewById(R.id.card_sett_main_enabled)).performClick();
        View third = tabCard(list, 2);
        ((EditText) third.findViewById(R.id.card_sett_main_edit_name)).setText("Расходы");
        // drag the history tab (id 5) to the top, as ItemTouchHelper does with the handle
        RecyclerView.ViewHolder dragged = list.getChildViewHolder(tabCard(list, 5));
        // A new ItemTouchCallback is built over the adapter instead of taking the attached one.
        // onMove moves the row to the top, and clearView ends the drag like a drop.
        ItemTouchCallback drag = new ItemTouchCallback((DragHandler) list.getAdapter());
        drag.onMove(list, dragged, list.getChildViewHolder(first));
        drag.clearView(list, dragged);
        // Runs the posted work that follows the drop before the stored JSON is read back.
        Screens.idle();

        JSONObject saved = new JSONObject(new AutoStaticData(RuntimeEnvironment.getApplication()).getSettingText("main_tabs_json"));
        assertEquals(-1, tabById(saved, 5).getInt("tab_period_id"));
        assertEquals("01.01.2026", tabById(saved, 5).getString("tab_period_from"));
        assertEquals("31.01.2026", tabById(saved, 5).getString("tab_period_to"));
        assertEquals("3", tabById(saved, 5).getString("tab_selected_oper"));
        assertEquals("2", tabById(saved, 5).getString("tab_selected_section"));
        // the history tab's own option: a period chosen in the editor
        layout(list, 20000);
        ((Spinner) list.findViewById(R.id.set_list_period)).setSelection(2);
        // The list is laid out again and the looper run, so the spinner selection is handled and
        // saved.
        layout(list, 20000);
        Screens.idle();
        saved = new JSONObject(new AutoStaticData(RuntimeEnvironment.getApplication()).getSettingText("main_tabs_json"));
        // The history tab's period id becomes spinner position 2.
        assertEquals(2, tabById(saved, 5).getInt("tab_period_id"));

        ActivityApp app = Screens.startApp();
        TabLayout strip = app.findViewById(R.id.main_tabs);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < strip.getTabCount(); i++) shown.add(String.valueOf(strip.getTabAt(i).getText()));
        // The strip must show exactly these two tabs: the history tab moved to the front, then the
        // renamed third tab. The first card's tab is now hidden.
        assertEquals(Arrays.asList(titles[5], "Расходы"), shown);
    }

    @Test
    public void tabEditorInHandbookModeChangesTheHandbookTabs() {
        InterfaceSettingsFragment page = settingsPage(InterfaceSettingsFragment.class, 1);
        page.getView().findViewById(R.id.card_interface_tab_handbook).performClick();
        Intent next = shadowOf(page.requireActivity()).getNextStartedActivity();
        // The handbook card opens the editor with the key(52) extra set to 2.
        assertEquals(2, next.getIntExtra(Screens.key(52), 0));
        Activity editor = Robolectric.buildActivity(ActivityNoNavigation.class, next).setup().get();
        Screens.idle();
        RecyclerView list = editor.findViewById(R.id.recycler_history);
        layout(list, 20000);
        ((CheckBox) tabCard(list, 0).findViewById(R.id.card_sett_main_enabled)).performClick();
        ((EditText) tabCard(list, 1).findViewById(R.id.card_sett_main_edit_name)).setText("Единицы");
        Screens.idle();

        ActivityApp app = Screens.startApp();
        Screens.drawer(app, R.id.menu_nav_handbook);
        TabLayout strip = app.findViewById(R.id.main_tabs);
        String[] titles = app.getResources().getStringArray(R.array.page_handbooks);
        // The renamed second tab comes first once the first is hidden, and the first handbook
        // title appears nowhere in the strip.
        assertEquals("Единицы", String.valueOf(strip.getTabAt(0).getText()));
        for (int i = 0; i < strip.getTabCount(); i++) assertNotEquals(titles[0], String.valueOf(strip.getTabAt(i).getText()));
    }

    /** Opens the drawer's settings screen from ActivityApp and turns its pager to a tab. */
    private static <T extends Fragment> T settingsPage(Class<T> type, int position) {
        // Passing false to setCurrentItem turns the page without animation. The tab is searched
        // among the navigation host's child fragments, and an AssertionError is thrown if the
        // pager has not created it.
        ActivityApp app = Screens.startApp();
        Fragment host = Screens.drawer(app, R.id.menu_nav_setting);
        ViewPager pager = app.findViewById(R.id.main_viewpager);
        pager.setCurrentItem(position, false);
        Screens.idle();
        for (Fragment page : host.getChildFragmentManager().getFragments())
            if (type.isInstance(page)) return type.cast(page);
        throw new AssertionError("no " + type.getSimpleName() + " in " + host);
    }

    /**
     * Searches every view under the root. Tags are compared as strings, so an Integer or a String
     * tag matches the same index.
     */
    private static CheckBox paramBox(View root, int index) {
        List<View> found = new ArrayList<>();
        collect(root, found);
        for (View v : found)
            if (v.getId() == R.id.param_value_enabled && String.valueOf(index).equals(String.valueOf(v.getTag(R.id.tag_param_id))))
                return (CheckBox) v;
        throw new AssertionError("no box " + index);
    }

    /**
     * Adds a view, then its children depth-first, in layout order.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static View refuelForm() {
        // Screen 206 opens with the key(68) extra set to -100; the form's root view is returned.
        return Screens.hosted(Screens.open(ActivityNoNavigation.class, 206, 68, -100)).getView();
    }

    /** The card of the i-th tab of the list (the help card, if shown, comes first). */
    private static View tabCard(RecyclerView list, int i) {
        // Only rows holding an enable box count, so a help card at the top is skipped. seen++
        // compares before incrementing, so i = 0 returns the first tab row.
        int seen = 0;
        for (int p = 0; p < list.getChildCount(); p++) {
            View row = list.getChildAt(p);
            if (row.findViewById(R.id.card_sett_main_enabled) != null && seen++ == i) return row;
        }
        throw new AssertionError("no tab row " + i);
    }

    private static JSONObject tabById(JSONObject json, int id) throws Exception {
        // Tabs are matched by tab_title_id in the setting_tabs array, not by their position in it.
        JSONArray arr = json.getJSONArray("setting_tabs");
        for (int i = 0; i < arr.length(); i++)
            if (arr.getJSONObject(i).getInt("tab_title_id") == id) return arr.getJSONObject(i);
        throw new AssertionError("no tab " + id);
    }

    private static int setting(String name) {
        return new AutoStaticData(RuntimeEnvironment.getApplication()).getSettingNumber(name);
    }

    private static android.content.SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A new theme built from just this style gives that style's colorBG for comparison.
     */
    private static int colorBG(int style) {
        android.content.res.Resources.Theme theme = RuntimeEnvironment.getApplication().getResources().newTheme();
        theme.applyStyle(style, true);
        return colorBG(theme);
    }

    /**
     * resolveAttribute with resolveRefs true follows references, so data holds the final colour
     * value.
     */
    private static int colorBG(android.content.res.Resources.Theme theme) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.colorBG, value, true);
        return value.data;
    }
}
