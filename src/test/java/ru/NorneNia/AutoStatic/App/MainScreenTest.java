/*
 * Robolectric tests of the main screen on a window 3000dp tall. The tabs come from the
 * main_tabs_json setting, written by tabs. Data is added either through the real refuel and plan
 * editors or by inserting StaticOperSet and StaticOpers rows directly. Editors are captured as
 * intents, built as activities, and their results are handed back through Screens.answer. Tab
 * pages load in the background, so waitForText and shownIn poll, idling the looper and sleeping,
 * until the text appears or the tries run out.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.count;
import static ru.NorneNia.AutoStatic.App.Screens.settings;
import static ru.NorneNia.AutoStatic.App.Screens.settle;
import static ru.NorneNia.AutoStatic.App.Screens.texts;

import android.content.ContentValues;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.adapters.TabPagerAdapter;
import ru.NorneNia.AutoStatic.App.cards.QuestionFragment;
import ru.NorneNia.AutoStatic.App.history.AddEventFragment;
import ru.NorneNia.AutoStatic.App.history.AddOperFragment;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment3;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment6;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentMain;
import ru.NorneNia.AutoStatic.R;

/** The main screen, its tabs and menu, and the maintenance, summary and plans tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MainScreenTest {

    /**
     * The setting lists (id, visible, alias) triples. Here it lists id 3 with an alias, id 2, id 3
     * again and id 0 hidden, and the expected screen shows three titles.
     */
    @Test
    public void showsTheTabsInTheOrderVisibilityAndNamesOfTheSetting() throws Exception {
        settings().saveSetting("main_tabs_json", tabs(3, 1, "Планы", 2, 1, null, 3, 1, "Дубль", 0, 0, null));

        ActivityApp activity = Screens.startApp();

        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.app_navigation_host_fragment);
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof FragmentMain);
        assertEquals("[Планы, Сводка, История]", titles(activity));
        TabPagerAdapter pages = (TabPagerAdapter) pager(activity).getAdapter();
        // The pages follow the setting's order: the first page, titled by the alias, is
        // HistoryFragment6, and the second is HistoryFragment3.
        assertTrue(pages.getItem(0) instanceof HistoryFragment6);
        assertTrue(pages.getItem(1) instanceof HistoryFragment3);
        // the duplicate of tab 3 is neither shown nor saved back
        assertEquals(1, settings().getSettingText("main_tabs_json").split("\"tab_title_id\":3").length - 1);
        // the plans tab gets "add record", not the history filter
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_add_record).isVisible());
        assertFalse(menu.findItem(R.id.menu_history_filter).isVisible());

        // with every tab hidden, the screen says so
        settings().saveSetting("main_tabs_json", tabs(0, 0, null, 1, 0, null, 2, 0, null, 3, 0, null, 4, 0, null,
                5, 0, null, 6, 0, null, 7, 0, null, 8, 0, null));
        ActivityApp empty = Screens.startApp();
        assertEquals("[]", titles(empty));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.text_info).getVisibility());
    }

    @Test
    public void menuAddsARefuelThroughItsFormAndOpensTheOperationForm() throws Exception {
        ActivityController<ActivityApp> app = Screens.launcher();
        ShadowActivity screen = shadowOf(app.get());

        // the first press shows the help card 13 instead of the form
        screen.clickMenuItem(R.id.menu_add_fuel);
        Intent help = screen.getNextStartedActivity();
        assertEquals(202, help.getIntExtra(Screens.key(270), 0));
        assertEquals(13, help.getIntExtra(Screens.key(52), 0));

        // The second press, made inside refuel, opens the real form. The refuel is made at 1000 km
        // for 2000 at 40 for 50 litres.
        refuel(app, daysAgo(6) + " 10:00", "1000", "2000", "40", "50");

        assertTrue(shownIn(app.get().getWindow().getDecorView(), "Заправка сохранена"));
        // Exactly one StaticOpers row with name_nom 1 has the mileage that was entered.
        assertEquals(1, count("select count(*) from StaticOpers where kilometrazh = 1000 and name_nom = 1"));

        // Add operation works the same way: the first press starts the 202 card, and the second
        // opens the form with 207 and -100, hosted as AddOperFragment.
        screen.clickMenuItem(R.id.menu_add_operation);
        assertEquals(202, screen.getNextStartedActivity().getIntExtra(Screens.key(270), 0));
        screen.clickMenuItem(R.id.menu_add_operation);
        ShadowActivity.IntentForResult form = screen.getNextStartedActivityForResult();
        assertEquals(207, form.intent.getIntExtra(Screens.key(270), 0));
        assertEquals(-100, form.intent.getIntExtra(Screens.key(68), 0));
        assertTrue(Screens.hosted(Robolectric.buildActivity(ActivityNoNavigation.class, form.intent).setup().get())
                instanceof AddOperFragment);
    }

    @Test
    public void maintenanceTabListsOperationsDueByMileageMostUrgentFirst() throws Exception {
        // Help 13 is stored as done before launch, so each refuel call opens the form on its first
        // press.
        settings().saveSettingNumber("galka_13", 1);
        ActivityController<ActivityApp> app = Screens.launcher();
        twoRefuels(app);
        // The current car id is read from the 'Машина' setting and used for every row added below.
        int car = settings().getSettingValue("Машина");
        // oil every 800 km and plugs every 400 km, both last done at 1000 km; now at 1500 km
        interval(2, 800, car, 4);
        interval(4, 400, car, 4);
        operation(2, "2020-12-01 10:00:00", 1000, car);
        operation(4, "2020-12-01 11:00:00", 1000, car);
        // and the cabin filter every 12 months, last changed on 01.12.2020
        interval(3, 12, car, 5);
        operation(3, "2020-12-01 12:00:00", 1000, car);
        // The filter is due 12 months after its last change. late counts the days from that due
        // date to today, which must match the overdue figure shown.
        long late = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(2021, 12, 1), java.time.LocalDate.now());

        ActivityApp activity = Screens.startApp();
        String shown = waitForText(activity, 0, "Замена свечей");
        assertTrue(shown, shown.contains("Замена фильтра салона|просрочено на " + late + " "));

        // Plugs are due at 1000 + 400 = 1400 km, so at 1500 they are 100 km over. Oil is due at
        // 1000 + 800 = 1800 km, so 300 km remain. The overdue plugs must come first.
        String plugs = "Замена свечей|просрочено на 100 км";
        String oil = "Замена масла в двигателе|через 300 км";
        assertTrue(shown, shown.contains(plugs) && shown.contains(oil));
        assertTrue(shown, shown.indexOf(plugs) < shown.indexOf(oil));
    }

    @Test
    public void elapsedTabShowsTimeAndMileageSinceAnOperationWasLastDone() throws Exception {
        int car = settings().getSettingValue("Машина");
        // oil (flagged "elapsed", StaticOperSet type 7) changed 10 days ago at 1000 km; now at 1500 km
        interval(2, 0, 0, 7);
        operation(2, sqlDaysAgo(10), 1000, car);
        // The operation done today at 1500 km sets the current mileage, so 1500 - 1000 gives the
        // 500 km shown.
        operation(5, sqlDaysAgo(0), 1500, car);
        // Only tab 1 is listed and visible, so page 0 is that tab.
        settings().saveSetting("main_tabs_json", tabs(1, 1, null));

        String shown = waitForText(Screens.startApp(), 0, "Замена масла в двигателе");

        assertTrue(shown, shown.contains("Замена масла в двигателе|прошло 10 "));
        assertTrue(shown, shown.contains("; 500 км|"));
    }

    @Test
    public void summaryTabShowsTheLastRefuelAndTheTotals() throws Exception {
        settings().saveSettingNumber("galka_13", 1);
        ActivityController<ActivityApp> app = Screens.launcher();
        twoRefuels(app);

        ActivityApp activity = Screens.startApp();
        // Page 1 is read once "Всего:" appears.
        String shown = waitForText(activity, 1, "Всего:");

        // the last refuel, then its report and the costs: 50 l used over 500 km, 2000 + 2600 spent
        assertTrue(shown, shown.contains("Последняя заправка|Заправка|" + daysAgo(1)));
        assertTrue(shown, shown.contains("|1 500 км|Сумма: 2 600.0"));
        assertTrue(shown, shown.contains("Бензин: Литры: 50.00; \nПробег 500.00 км\nРасход: 10.00 л/100 км"));
        assertTrue(shown, shown.contains("|Пробег: 500  км\nОперации: 4 600.00  руб.\nВсего: 4 600.00  руб."));
    }

    @Test
    public void plansTabAddsAPlanThroughItsEditorAndDeletesItThroughTheQuestion() throws Exception {
        // Only the plans tab is listed, so page 0 is HistoryFragment6. galka_0 is set so that only
        // the cards this test answers are started.
        settings().saveSetting("main_tabs_json", tabs(3, 1, null));
        // (the calendar's own first-time help would answer in its place: Robolectric matches results by intent)
        settings().saveSettingNumber("galka_0", 1);
        ActivityController<ActivityApp> app = Screens.launcher();
        ShadowActivity screen = shadowOf(app.get());
        // The text is that of the plans help card's button, so the list has finished loading.
        waitForText(app.get(), 0, "Больше не показывать");
        HistoryFragment6 plans = (HistoryFragment6) ((TabPagerAdapter) pager(app.get()).getAdapter()).getItem(0);

        // the help card of the plans tab is hidden for good under its own id
        plans.getView().findViewById(R.id.card_button_hide).performClick();
        assertEquals(1, settings().getSettingNumber("galka_7"));

        // The first press starts help 27, and the second opens the editor with 223, which hosts
        // AddEventFragment.
        screen.clickMenuItem(R.id.menu_add_record);
        assertEquals(27, screen.getNextStartedActivity().getIntExtra(Screens.key(52), 0));
        screen.clickMenuItem(R.id.menu_add_record);
        ShadowActivity.IntentForResult form = screen.getNextStartedActivityForResult();
        assertEquals(223, form.intent.getIntExtra(Screens.key(270), 0));
        ActivityNoNavigation editor = Robolectric.buildActivity(ActivityNoNavigation.class, form.intent).setup().get();
        assertTrue(Screens.hosted(editor) instanceof AddEventFragment);

        // an empty name is refused
        ((EditText) editor.findViewById(R.id.event_edit_km)).setText("5000");
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        assertFalse(editor.isFinishing());
        assertNotNull(((TextInputLayout) editor.findViewById(R.id.event_input_name)).getError());
        assertEquals(0, count("select count(*) from StaticPlan"));

        // the date comes from the calendar card 228
        editor.findViewById(R.id.event_edit_date).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(228, pick.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs calendar = Robolectric.buildActivity(ActivityDialogs.class, pick.intent).setup().get();
        // The calendar is answered with its default selection. Its result code and intent are
        // handed to the editor, and the date field must then start with today in dd.MM.yyyy.
        calendar.findViewById(R.id.card_button_select).performClick();
        shadowOf(editor).receiveResult(pick.intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
        String date = ((EditText) editor.findViewById(R.id.event_edit_date)).getText().toString();
        assertTrue(date, date.startsWith(daysAgo(0)));

        ((EditText) editor.findViewById(R.id.event_edit_name)).setText("Техосмотр");
        returnFrom(app, form, editor, R.id.menu_oper_save);
        // The plan is stored with its dat in yyyy-MM-dd form, and only for today's date does the
        // count come to 1.
        assertEquals(1, count("select count(*) from StaticPlan where oper = 'Техосмотр' and kilometrazh = 5000 and dat = '"
                + new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date()) + "'"));
        waitForText(app.get(), 0, "Техосмотр");

        // delete through the question card 227 (the plan's row menu; the help row is gone)
        plans.onMenuAction(new RoboMenuItem(R.id.menu_plan_delete), 0);
        ShadowActivity.IntentForResult question = screen.getNextStartedActivityForResult();
        assertEquals(227, question.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, question.intent).setup().get();
        assertTrue(Screens.hosted(card) instanceof QuestionFragment);
        Screens.answer(app, question.intent, card, () -> card.findViewById(R.id.card_button_delete).performClick());
        assertEquals(0, count("select count(*) from StaticPlan"));
        // Once the plan is deleted the tab shows "Нет данных", and a snackbar reports the
        // deletion.
        String shown = waitForText(app.get(), 0, "Нет данных");
        assertFalse(shown, shown.contains("Техосмотр"));
        assertTrue(shownIn(app.get().getWindow().getDecorView(), "Запись удалена"));
    }

    // ---- helpers ----

    /** The editor saves and closes; the launcher comes back with its result, as Android does it. */
    private static void returnFrom(ActivityController<ActivityApp> app, ShadowActivity.IntentForResult form,
                                   android.app.Activity editor, int saveItem) throws Exception {
        Screens.answer(app, form.intent, editor, () -> shadowOf(editor).clickMenuItem(saveItem));
        assertTrue(editor.isFinishing());
        // settle lets the launcher finish handling the result before the caller checks the
        // database or the screen.
        settle();
    }

    private static void refuel(ActivityController<ActivityApp> app, String date, String km, String amount,
                               String price, String litres) throws Exception {
        // The first press must already open the form, so help 13 has to be past: either pressed
        // once before, or stored as done.
        shadowOf(app.get()).clickMenuItem(R.id.menu_add_fuel);
        ShadowActivity.IntentForResult form = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(206, form.intent.getIntExtra(Screens.key(270), 0));
        assertEquals(-100, form.intent.getIntExtra(Screens.key(68), 0));
        ActivityNoNavigation editor = Robolectric.buildActivity(ActivityNoNavigation.class, form.intent).setup().get();
        // Idles so that the form's setup work has run before the fields are filled in.
        Screens.idle();
        ((EditText) editor.findViewById(R.id.fuel_edit_date)).setText(date);
        ((EditText) editor.findViewById(R.id.fuel_edit_km)).setText(km);
        ((EditText) editor.findViewById(R.id.fuel_edit_amount)).setText(amount);
        ((EditText) editor.findViewById(R.id.fuel_edit_price)).setText(price);
        ((EditText) editor.findViewById(R.id.fuel_edit_litr)).setText(litres);
        ((EditText) editor.findViewById(R.id.fuel_edit_type)).setText("Бензин");
        ((EditText) editor.findViewById(R.id.fuel_edit_view)).setText("АИ-95");
        returnFrom(app, form, editor, R.id.menu_oper_save);
    }

    private static void twoRefuels(ActivityController<ActivityApp> app) throws Exception {
        // Refuels six days ago at 1000 km (2000 paid, 50 l) and yesterday at 1500 km (2600 paid,
        // 52 l), so the current mileage is 1500.
        refuel(app, daysAgo(6) + " 10:00", "1000", "2000", "40", "50");
        refuel(app, daysAgo(1) + " 10:00", "1500", "2600", "50", "52");
    }

    /** An interval for a category (StaticOperSet type 4 km, 5 months), as the category editor writes it. */
    private static void interval(int category, int value, int car, int type) {
        ContentValues row = new ContentValues();
        // getNextNom picks the row id so it does not clash with rows the app or earlier calls have
        // written.
        row.put("nom", settings().getNextNom("StaticOperSet"));
        row.put("oper_nom", category);
        row.put("type_oper", type);
        row.put("value_number", value);
        row.put("auto_nom", car);
        row.put("enabled", 1);
        Screens.db().insert("StaticOperSet", null, row);
    }

    private static void operation(int category, String date, int km, int car) {
        ContentValues row = new ContentValues();
        // Rows are given the next free nom, and fix is 0 as in rows the editor writes.
        row.put("nom", settings().getNextNom("StaticOpers"));
        row.put("name_nom", category);
        row.put("date", date);
        row.put("kilometrazh", km);
        row.put("auto_nom", car);
        row.put("fix", 0);
        Screens.db().insert("StaticOpers", null, row);
    }

    private static String daysAgo(int days) {
        // Gives a local date in the dd.MM.yyyy form that the forms accept and the tabs show.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -days);
        return new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(day.getTime());
    }

    private static String sqlDaysAgo(int days) {
        // Gives the same day in the database's date form, with a fixed time of 10:00:00.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_MONTH, -days);
        return new java.text.SimpleDateFormat("yyyy-MM-dd 10:00:00", java.util.Locale.US).format(day.getTime());
    }

    private static String tabs(Object... entries) throws Exception {
        JSONArray list = new JSONArray();
        // entries must be a multiple of three long, or entries[i + 1] or entries[i + 2] runs past
        // the end. A null alias is left out of the JSON.
        for (int i = 0; i < entries.length; i += 3) {
            JSONObject tab = new JSONObject();
            tab.put("tab_title_id", entries[i]);
            tab.put("tab_visibled", entries[i + 1]);
            if (entries[i + 2] != null) tab.put("tab_name_alias", entries[i + 2]);
            list.put(tab);
        }
        return new JSONObject().put("setting_tabs", list).toString();
    }

    private static ViewPager pager(ActivityApp activity) {
        return activity.findViewById(R.id.main_viewpager);
    }

    private static String titles(ActivityApp activity) {
        StringBuilder b = new StringBuilder("[");
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.main_tabs);
        // Titles are joined as List.toString would join them, so an empty strip gives "[]".
        for (int i = 0; i < tabs.getTabCount(); i++) b.append(i > 0 ? ", " : "").append(tabs.getTabAt(i).getText());
        return b.append("]").toString();
    }

    /** What a tab's page shows once its background load is done. */
    private static String waitForText(ActivityApp activity, int page, String expected) throws Exception {
        ViewPager pager = pager(activity);
        pager.setCurrentItem(page);
        String shown = "";
        // Tries up to 250 times at 20 ms, about five seconds. The page is fetched again on each
        // try, and its view may still be null. The last text is returned even without a match, so
        // the caller's assertion prints it.
        for (int i = 0; i < 250 && !shown.contains(expected); i++) {
            Screens.idle();
            Thread.sleep(20);
            Fragment fragment = ((TabPagerAdapter) pager.getAdapter()).getItem(page);
            shown = fragment.getView() == null ? "" : texts(fragment.getView());
        }
        return shown;
    }

    /** Whether a view comes to show a text (a snackbar is added by posted work). */
    private static boolean shownIn(View view, String expected) throws Exception {
        // Tries up to 100 times at 20 ms, then checks the text once more for the answer.
        for (int i = 0; i < 100 && !texts(view).contains(expected); i++) {
            Screens.idle();
            Thread.sleep(20);
        }
        return texts(view).contains(expected);
    }
}
