/*
 * Drives the app's history screens through Robolectric. Each test launches the main screen and
 * enters refuels and operations through the real editor screens. It then opens tab 5, tab 4 or the
 * per-category history and checks the rows, the filter and totals cards and the row menu, both on
 * screen and against the StaticOpers and StaticDetails tables. A screen started for a result is
 * built as its own activity from the captured intent, and its answer goes back through answer with
 * the original request code. Tab settings are written into main_tabs_json before a fresh launch,
 * and lists are read only after Screens.idle and a layout pass.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.count;
import static ru.NorneNia.AutoStatic.App.Screens.layout;
import static ru.NorneNia.AutoStatic.App.Screens.setText;
import static ru.NorneNia.AutoStatic.App.Screens.text;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.adapters.TabPagerAdapter;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment2;
import ru.NorneNia.AutoStatic.App.history.OperHistoryFragment;
import ru.NorneNia.AutoStatic.App.history.OperationListFragment;
import ru.NorneNia.AutoStatic.R;

/** The history lists (tab 5, one category's history 200) with their filter, totals and row menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void runBackgroundWorkInline() {
        // The lists load in AsyncTasks: run them in place, their results come back through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void tabFiveListsRefuelsAndOperationsNewestFirst() {
        ActivityController<ActivityApp> app = Screens.launcher();
        enterData();

        // enterData adds rows dated 10.01, 20.01, 05.02 and 15.02, so newest first puts the 15.02
        // refuel on top and the 10.01 refuel at the bottom, with the two operations between them
        // in date order.
        List<String> names = shownNames(openTabFive(app));

        assertEquals(names.toString(), 4, names.size());
        assertTrue(names.get(0).startsWith("Заправка"));
        assertEquals("Замена фильтра салона", names.get(1));
        assertEquals("Замена масла в двигателе", names.get(2));
        assertTrue(names.get(3).startsWith("Заправка"));
    }

    @Test
    public void theFilterCardNarrowsTabFiveToADateRangeAndOneCategory() {
        ActivityController<ActivityApp> app = Screens.launcher();
        enterData();
        openTabFive(app);

        // The first press of the filter item shows its help once (202), the second opens the card 230.
        shadowOf(app.get()).clickMenuItem(R.id.menu_history_filter);
        shadowOf(app.get()).clickMenuItem(R.id.menu_history_filter);
        // The second press starts the filter card for a result, and the captured intent is
        // replayed here to build that card as an activity of its own.
        ShadowActivity.IntentForResult asked = shadowOf(app.get()).getNextStartedActivityForResult();
        ActivityDialogs filter = Robolectric.buildActivity(ActivityDialogs.class, asked.intent).setup().get();
        Screens.idle();
        View card = Screens.hosted(filter).getView();
        Spinner period = card.findViewById(R.id.filter_list_period);
        // The last period entry is chosen before the dates are typed; the filtered list below
        // keeps only the 15.02 row, which shows the typed range is applied.
        period.setSelection(period.getCount() - 1);
        // The dates as the calendar card 228 writes them back into the fields.
        setText(card, R.id.filter_edit_date_from, "01.02.2026");
        setText(card, R.id.filter_edit_date_to, "28.02.2026");
        // The switch turns on the category filter, which chooseInPicker then fills with the refuel
        // category.
        card.findViewById(R.id.oper_list_enabled).performClick();
        chooseInPicker(filter, card, "Заправка");
        card.findViewById(R.id.value_save).performClick();
        // The card finishes only when its fields pass their checks; in the refusal test below the
        // same save keeps it open.
        assertTrue(filter.isFinishing());

        // The answer goes to the main screen under the filter's request code, and a pause and
        // resume cycle runs before the tab is read again.
        answer(app.get(), asked, shadowOf(filter).getResultIntent());
        app.pause().resume();
        Screens.idle();

        HistoryFragment2 tab = openTabFive(app);
        List<String> names = shownNames(tab);
        // Of the four rows, only the 15.02 refuel is both inside 01.02–28.02 and in the chosen
        // category; the 05.02 filter change is in range but belongs to another category.
        assertEquals(names.toString(), 1, names.size());
        assertTrue(names.get(0).startsWith("Заправка"));
        assertEquals("15.02.2026", text(firstCard(tab), R.id.card_oper_date));

        // The totals card counts the filtered rows only.
        app.get().findViewById(R.id.fab).performClick();
        View totals = Screens.hosted(Robolectric.buildActivity(ActivityDialogs.class,
                shadowOf(app.get()).getNextStartedActivity()).setup().get()).getView();
        assertTrue(texts(totals.findViewById(R.id.total_fuel_count)).contains("Заправок: 1"));
        // With no operation rows left after the filter, the operations block shows the
        // total_oper_null string instead of counts.
        assertEquals(app.get().getString(R.string.total_oper_null), text(totals, R.id.total_oper_count));
    }

    @Test
    public void theTotalsCardShowsTheSumsAndConsumptionOfTheRows() {
        ActivityController<ActivityApp> app = Screens.launcher();
        enterData();
        openTabFive(app);

        app.get().findViewById(R.id.fab).performClick();
        Intent asked = shadowOf(app.get()).getNextStartedActivity();
        // The intent carries the card number under Screens.key(270), and 229 is the totals card.
        assertEquals(229, asked.getIntExtra(Screens.key(270), 0));
        View card = Screens.hosted(Robolectric.buildActivity(ActivityDialogs.class, asked).setup().get()).getView();

        // Operations: 3000 + 500 over 1200..1400 km.
        String opers = texts(card.findViewById(R.id.total_oper_count)) + texts(card.findViewById(R.id.total_oper_text_minus));
        assertTrue(opers, opers.contains("Операций: 2") && opers.contains("Пробег: 200 км"));
        assertTrue(opers, opers.contains("Сумма: 3 500.00") && opers.contains("Итого: 3 500.00"));
        // Refuels: 40 + 30 litres over 1000..1500 km, consumption = litres * 100 / distance;
        // without "last amount" the sum leaves out the oldest fill's 2000.
        String fuels = texts(card.findViewById(R.id.total_fuel_count)) + texts(card.findViewById(R.id.total_type_fuel_block));
        // The fills are at 1000 and 1500 km, giving 500 km, and 40 + 30 = 70 litres, so 70 * 100 /
        // 500 = 14.00; the sum 1500 is the newer fill alone.
        assertTrue(fuels, fuels.contains("Заправок: 2") && fuels.contains("Пробег: 500 км"));
        assertTrue(fuels, fuels.contains("Литры: 70.00") && fuels.contains("Средний расход: 14.00"));
        assertTrue(fuels, fuels.contains("Сумма: 1 500.00"));

        // With the tab's "last amount" switch on, every fill counts.
        setTabFive("tab_amount_enabled", true);
        ActivityController<ActivityApp> again = Screens.launcher();
        openTabFive(again);
        again.get().findViewById(R.id.fab).performClick();
        card = Screens.hosted(Robolectric.buildActivity(ActivityDialogs.class,
                shadowOf(again.get()).getNextStartedActivity()).setup().get()).getView();
        assertTrue(texts(card.findViewById(R.id.total_type_fuel_block)).contains("Сумма: 3 500.00"));
    }

    @Test
    public void theFilterCardRefusesAnEmptyDateAndAnEmptyCategoryList() {
        Screens.launcher();
        // The filter card is opened directly with screen number 230 and handed the stored
        // main_tabs_json text, without going through the main screen's menu.
        ActivityDialogs filter = Screens.open(ActivityDialogs.class, 230,
                283, new AutoStaticData(RuntimeEnvironment.getApplication()).getSettingText("main_tabs_json"));
        View card = Screens.hosted(filter).getView();
        Spinner period = card.findViewById(R.id.filter_list_period);
        period.setSelection(period.getCount() - 1);
        // Emptying the from date while the last period entry is chosen, and enabling the category
        // filter with nothing picked, makes two fields invalid at once.
        setText(card, R.id.filter_edit_date_from, "");
        card.findViewById(R.id.oper_list_enabled).performClick();

        card.findViewById(R.id.value_save).performClick();

        // Save must leave the card open and put an error on both invalid fields; the to date field
        // was never touched, so its layout stays without an error.
        assertFalse(filter.isFinishing());
        assertNotNull(((TextInputLayout) card.findViewById(R.id.filter_input_date_from)).getError());
        assertNotNull(((TextInputLayout) card.findViewById(R.id.filter_input_oper)).getError());
        assertNull(((TextInputLayout) card.findViewById(R.id.filter_input_date_to)).getError());
    }

    @Test
    public void tappingACardOpensTheHistoryOfItsCategoryAndDeleteRemovesARow() {
        ActivityController<ActivityApp> app = Screens.launcher();
        enterData();
        HistoryFragment2 tab = openTabFive(app);

        // The first visible history card is the 15.02 refuel, and tapping it starts screen 200 for
        // that category only.
        firstCard(tab).findViewById(R.id.card_oper_view).performClick();
        Intent asked = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(200, asked.getIntExtra(Screens.key(270), 0));
        ActivityNoNavigation host = Robolectric.buildActivity(ActivityNoNavigation.class, asked).setup().get();
        Screens.idle();
        OperHistoryFragment history = (OperHistoryFragment) Screens.hosted(host);
        // Only the two refuels belong to that category, so both rows must be refuels.
        List<String> names = shownNames(history);
        assertEquals(names.toString(), 2, names.size());
        assertTrue(names.get(0).startsWith("Заправка"));
        assertTrue(names.get(1).startsWith("Заправка"));

        // Row menu: delete asks 227, whose confirmation deletes the operation and removes its row.
        history.onMenuAction(new RoboMenuItem(R.id.menu_oper_delete), 0);
        ShadowActivity.IntentForResult question = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(227, question.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs dialog = Robolectric.buildActivity(ActivityDialogs.class, question.intent).setup().get();
        Screens.idle();
        Screens.hosted(dialog).getView().findViewById(R.id.card_button_delete).performClick();
        // The delete button must finish the dialog with RESULT_OK before that answer is passed on
        // to the history screen.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        answer(host, question, shadowOf(dialog).getResultIntent());
        Screens.idle();

        assertEquals(1, shownNames(history).size());
        // Four rows were entered, so one delete leaves 3. The last query checks that no
        // StaticDetails row with oper_nom above 0 still points to an operation that no longer
        // exists.
        assertEquals(3, count("select count(*) from StaticOpers"));
        assertEquals(0, count("select count(*) from StaticOpers where date = '2026-02-15'"));
        assertEquals(0, count("select count(*) from StaticDetails d where not exists (select 1 from StaticOpers a where a.nom = d.oper_nom) and d.oper_nom > 0"));
    }

    @Test
    public void theRowMenuFixesUnfixesCopiesAndEditsAnOperation() {
        Screens.launcher();
        enterData();
        // Tab 4 is made visible after the data is entered, so a second launch is needed for the
        // pager to include it.
        showTab(4);
        ActivityController<ActivityApp> app = Screens.launcher();
        HistoryFragment2 tab = openTabFive(app);

        // Fixing the 20.01 oil change sets its fix column to 1, which is checked directly in the
        // table.
        tab.onMenuAction(new RoboMenuItem(R.id.menu_oper_fix), position(tab, "Замена масла в двигателе"));
        assertEquals(1, count("select fix from StaticOpers where date = '2026-01-20'"));
        tab.onMenuAction(new RoboMenuItem(R.id.menu_oper_copy), position(tab, "Замена масла в двигателе"));
        ClipboardManager clipboard = (ClipboardManager) app.get().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text begins with the km (thousands grouped), the name and the date of the
        // row.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("1 200 км: Замена масла в двигателе (20.01.2026)"));

        // Edit opens the refuel editor 206 on that operation.
        tab.onMenuAction(new RoboMenuItem(R.id.menu_oper_edit), position(tab, "Заправка"));
        ShadowActivity.IntentForResult edit = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(206, edit.intent.getIntExtra(Screens.key(270), 0));
        ActivityNoNavigation editor = Robolectric.buildActivity(ActivityNoNavigation.class, edit.intent).setup().get();
        Screens.idle();
        assertEquals("1500", text(Screens.hosted(editor).getView(), R.id.fuel_edit_km));

        // Tab 4 lists the fixed operations (after a swipe down: it was loaded beside tab 5); unfix takes the row out.
        OperationListFragment fixed = openTab(app, 4, OperationListFragment.class);
        fixed.onRefresh();
        Screens.idle();
        assertEquals(Arrays.asList("Замена масла в двигателе"), shownNames(fixed));
        // Unfix sets the column back to 0, and the list must drop the row without another refresh.
        fixed.onMenuAction(new RoboMenuItem(R.id.menu_oper_unfix), position(fixed, "Замена масла в двигателе"));
        Screens.idle();
        assertEquals(0, count("select fix from StaticOpers where date = '2026-01-20'"));
        assertEquals(0, shownNames(fixed).size());
    }

    @Test
    public void aListWithoutMatchingOperationsShowsNoCard() {
        Screens.launcher();
        enterData();
        showTab(4);
        // No operation is fixed here, so tab 4 has no operation to list.
        OperationListFragment fixed = openTab(Screens.launcher(), 4, OperationListFragment.class);
        fixed.onRefresh();
        Screens.idle();
        // Only the tab's help card is listed.
        RecyclerView list = recycler(fixed, R.id.recycler_history);
        assertEquals(1, list.getAdapter().getItemCount());
        // The single child must be the help card, identified by its view id.
        assertEquals(R.id.card_help_view, list.getChildAt(0).getId());
    }

    @Test
    public void aCategoryWhoseNameContainsAnothersKeepsItsOwnGroup() {
        Screens.launcher();
        // Screen 213 creates a new category; its nom is then read back from StaticNames and used
        // as the category of the second operation.
        ActivityNoNavigation editor = Screens.open(ActivityNoNavigation.class, 213);
        setText(Screens.hosted(editor).getView(), R.id.categ_edit_name, "Замена свечей зажигания");
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        Screens.idle();
        int longer = count("select nom from StaticNames where oper = 'Замена свечей зажигания'");
        assertTrue(longer > 0);
        // Category 4 has a name that the new category's name starts with, and each operation is
        // entered under its own category number.
        enterOper(4, "Замена свечей", "10.01.2026", "1000", "100");
        enterOper(longer, "Замена свечей зажигания", "11.01.2026", "1010", "200");
        // Tab 5 grouped by category (the filter card's "categories" switch, kept in the tab settings).
        setTabFive("tab_categ_enabled", true);

        HistoryFragment2 tab = openTab(Screens.launcher(), 5, HistoryFragment2.class);

        RecyclerView list = recycler(tab, R.id.recycler_history);
        List<String> groups = new ArrayList<>();
        // Group header rows are recognised by their icon_tree view, and the two names must appear
        // as two separate groups in this order.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.icon_tree) != null) {
                groups.add(text(list.getChildAt(i), R.id.card_oper_name));
            }
        }
        assertEquals(Arrays.asList("Замена свечей", "Замена свечей зажигания"), groups);
    }

    /** Makes a main-screen tab visible, as the tab settings screen 239 stores it. */
    private static void showTab(int id) {
        // The flag is written as 1 into that tab's entry of main_tabs_json.
        setTab(id, "tab_visibled", 1);
    }

    /** A setting of tab 5 as the filter card keeps it when its parameters are saved with the tab. */
    private static void setTabFive(String key, Object value) {
        setTab(5, key, value);
    }

    /**
     * Reads main_tabs_json and sets key on every entry of setting_tabs whose tab_title_id equals
     * id, then saves the whole text back. An id with no match saves the text unchanged, and a JSON
     * error fails the test as an AssertionError.
     */
    private static void setTab(int id, String key, Object value) {
        AutoStaticData settings = new AutoStaticData(RuntimeEnvironment.getApplication());
        try {
            JSONObject tabs = new JSONObject(settings.getSettingText("main_tabs_json"));
            JSONArray list = tabs.getJSONArray("setting_tabs");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getInt("tab_title_id") == id) list.getJSONObject(i).put(key, value);
            }
            settings.saveSetting("main_tabs_json", tabs.toString());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The adapter position of the first history card with this operation name. */
    private static int position(Fragment f, String name) {
        // Only rows that exist as child views are searched, after recycler has called
        // Screens.layout with 20000. The per-category history uses recycler_oper_hist; every other
        // list uses recycler_history.
        RecyclerView list = recycler(f, f instanceof OperHistoryFragment ? R.id.recycler_oper_hist : R.id.recycler_history);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.card_oper_name);
            if (view != null && view.getText().toString().equals(name)) return list.getChildAdapterPosition(list.getChildAt(i));
        }
        throw new AssertionError(name + " not shown");
    }

    /** Two refuels and two operations of two categories, entered through the editors 206 and 207. */
    private static void enterData() {
        // The four entries are in date order with the km and amounts the totals test relies on:
        // refuels at 1000 and 1500 km, and operations at 1200 and 1400 km.
        enterRefuel("10.01.2026", "1000", "40", "2000");
        enterOper(2, "Замена масла в двигателе", "20.01.2026", "1200", "3000");
        enterOper(3, "Замена фильтра салона", "05.02.2026", "1400", "500");
        enterRefuel("15.02.2026", "1500", "30", "1500");
    }

    private static void enterRefuel(String date, String km, String litres, String amount) {
        ActivityNoNavigation editor = Screens.open(ActivityNoNavigation.class, 206);
        View view = Screens.hosted(editor).getView();
        setText(view, R.id.fuel_edit_date, date);
        setText(view, R.id.fuel_edit_km, km);
        setText(view, R.id.fuel_edit_litr, litres);
        setText(view, R.id.fuel_edit_amount, amount);
        setText(view, R.id.fuel_edit_price, "50");
        // The fuel type and kind come from the value picker 208: it answers with the text and the value's nom.
        pick(editor, view, R.id.fuel_edit_type, "Бензин", 0);
        pick(editor, view, R.id.fuel_edit_view, "АИ-95", 10);
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        Screens.idle();
    }

    private static void enterOper(int categ, String name, String date, String km, String amount) {
        ActivityNoNavigation editor = Screens.open(ActivityNoNavigation.class, 207);
        View view = Screens.hosted(editor).getView();
        setText(view, R.id.oper_edit_date, date);
        setText(view, R.id.oper_edit_km, km);
        EditText oper = view.findViewById(R.id.oper_edit_oper);
        oper.setText(name);
        // The category number is stored on the field's tag, next to the name typed as its text.
        oper.setTag(categ);
        setText(view, R.id.oper_edit_amount, amount);
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        Screens.idle();
    }

    private static void chooseInPicker(ActivityDialogs filter, View card, String name) {
        // Tapping the category field starts picker 231 for a result; the picker is built from that
        // intent, and the checkbox labelled with the name is ticked.
        card.findViewById(R.id.filter_edit_oper).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(filter).getNextStartedActivityForResult();
        assertEquals(231, asked.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs picker = Robolectric.buildActivity(ActivityDialogs.class, asked.intent).setup().get();
        Screens.idle();
        View view = Screens.hosted(picker).getView();
        RecyclerView list = view.findViewById(R.id.recycler_list);
        layout(list, 20000);
        boolean found = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.many_value_enabled);
            if (box != null && name.equals(box.getText().toString())) {
                box.performClick();
                found = true;
            }
        }
        // Every matching box is clicked, and the test fails if no row offered the name.
        assertTrue(name + " not offered", found);
        view.findViewById(R.id.value_save).performClick();
        // The picker's answer goes back to the filter card that asked for it, not to the main
        // screen.
        answer(filter, asked, shadowOf(picker).getResultIntent());
    }

    /** All texts under a view, lines joined by " / ", spaces made plain. */
    private static String texts(View v) {
        // A TextView ends the recursion with its text and a " ; " separator. Non-breaking spaces
        // become plain ones so the assertions can write 3 500.00 with a normal space. Any other
        // non-group view adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString().replace('\u00a0', ' ').replace("\n", " / ") + " ; ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** The first history card of a list (a help card may stand above it). */
    private static View firstCard(Fragment f) {
        RecyclerView list = recycler(f, f instanceof OperHistoryFragment ? R.id.recycler_oper_hist : R.id.recycler_history);
        for (int i = 0; i < list.getChildCount(); i++) {
            View date = list.getChildAt(i).findViewById(R.id.card_oper_date);
            // Help cards are skipped: only a row whose card_oper_date view is visible counts as a
            // history card.
            if (date != null && date.getVisibility() == View.VISIBLE) return list.getChildAt(i);
        }
        throw new AssertionError("no history card");
    }

    /**
     * Hands a card's answer to the screen that asked for it, under the request code it used (Robolectric's own
     * receiveResult looks the code up by the intent without its extras, and all cards share ActivityDialogs).
     */
    private static void answer(Activity host, ShadowActivity.IntentForResult asked, Intent data) {
        // onActivityResult is called by reflection with RESULT_OK in every case, and idle then
        // runs whatever the host posted in response.
        ReflectionHelpers.callInstanceMethod(host, "onActivityResult",
                ClassParameter.from(int.class, asked.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, data));
        Screens.idle();
    }

    private static void pick(Activity editor, View view, int field, String text, int nom) {
        view.findViewById(field).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        // The answer carries the text under key 283 and the nom under key 284, in the form the
        // editor expects from the picker.
        Intent answer = new Intent().putExtra(Screens.key(283), text).putExtra(Screens.key(284), nom);
        answer(editor, asked, answer);
    }

    private static HistoryFragment2 openTabFive(ActivityController<ActivityApp> app) {
        return openTab(app, 5, HistoryFragment2.class);
    }

    /** Selects a tab of the main screen by its tab id and returns its fragment once its list is shown. */
    private static <F extends Fragment> F openTab(ActivityController<ActivityApp> app, int id, Class<F> type) {
        ViewPager pager = app.get().findViewById(R.id.main_viewpager);
        TabPagerAdapter tabs = (TabPagerAdapter) pager.getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            // Every page is checked, so if several pages share the id the last one is selected;
            // with no match the current page stays.
            if (tabs.getTabId(i) == id) pager.setCurrentItem(i);
        }
        Screens.idle();
        // The idle call runs the page change and the list's background load before the fragment is
        // looked up.
        F tab = Screens.fragment(app.get().getSupportFragmentManager(), type);
        assertNotNull("tab " + id + " not shown", tab);
        return tab;
    }

    private static RecyclerView recycler(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        // Lists are laid out through Screens.layout with 20000 before any caller walks their child
        // views.
        layout(list, 20000);
        return list;
    }

    /** The operation names shown by the history cards, top to bottom. */
    private static List<String> shownNames(Fragment fragment) {
        RecyclerView list = recycler(fragment, fragment instanceof OperHistoryFragment ? R.id.recycler_oper_hist : R.id.recycler_history);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.card_oper_name);
            View card = list.getChildAt(i).findViewById(R.id.card_oper_view);
            // A row counts only if it has a name view, a visible card_oper_view and a
            // card_oper_date view; a row lacking any of these is left out.
            if (name != null && card != null && card.getVisibility() == View.VISIBLE
                    && list.getChildAt(i).findViewById(R.id.card_oper_date) != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
