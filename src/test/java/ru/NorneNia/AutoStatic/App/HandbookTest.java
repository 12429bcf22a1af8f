/*
 * Exercises the handbook screen's tabs (petrol values, currency, categories, folders, spare parts)
 * through the real activities, checking both the visible rows and the database tables behind them.
 * Each test launches the app, opens a tab from the drawer and presses a toolbar or row action.
 * That action starts a card or editor activity, which the test builds from the captured intent,
 * fills in and saves. The result is then passed back to the main activity, and a pause and resume
 * makes the list reload. The helpers at the bottom seed folders and categories straight into the
 * database and find the latest started intent by its screen code.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.clickPopupItem;
import static ru.NorneNia.AutoStatic.App.Screens.count;
import static ru.NorneNia.AutoStatic.App.Screens.drag;
import static ru.NorneNia.AutoStatic.App.Screens.indexOf;
import static ru.NorneNia.AutoStatic.App.Screens.names;
import static ru.NorneNia.AutoStatic.App.Screens.rowNamed;
import static ru.NorneNia.AutoStatic.App.Screens.text;
import static ru.NorneNia.AutoStatic.App.Screens.textNamed;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.cards.AddSectionValueFragment;
import ru.NorneNia.AutoStatic.App.history.AddCategoryFragment;
import ru.NorneNia.AutoStatic.R;

@RunWith(RobolectricTestRunner.class)
public class HandbookTest {

    /**
     * Kept so tests can deliver card results to the main activity and cycle pause/resume, which
     * reloads the current tab.
     */
    private ActivityController<ActivityApp> app;

    @Before
    public void startTheApp() {
        // The lists load in an AsyncTask: run its background part in place, its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Launched after the executor override, so the very first list load already runs through
        // it.
        app = Screens.launcher();
    }

    @Test
    public void addsAPetrolValueThroughTheCardRefusesADuplicateAndThePickerHandsItBack() {
        RecyclerView list = openTab("Бензин");
        assertNotNull(rowNamed(list, "АИ-95"));

        Intent cardIntent = pressAdd();
        // The screen code sits under key(270); the add press must lead to 210, which is built here
        // as the card activity hosting AddSectionValueFragment.
        assertEquals(210, cardIntent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, cardIntent).setup().get();
        Screens.idle();
        assertTrue(Screens.hosted(card) instanceof AddSectionValueFragment);

        ((EditText) card.findViewById(R.id.edit_value_name)).setText("АИ-95");
        // A duplicate name must keep the card open, set an error on the name input and leave a
        // single АИ-95 row.
        card.findViewById(R.id.value_save).performClick();
        assertFalse(card.isFinishing());
        assertNotNull(((TextInputLayout) card.findViewById(R.id.input_value_name)).getError());
        assertEquals(1, count("select count(*) from StaticValues where value_razdel = 'АИ-95'"));

        ((EditText) card.findViewById(R.id.edit_value_name)).setText("АИ-100");
        card.findViewById(R.id.value_save).performClick();
        assertTrue(card.isFinishing());
        // count reads the first number of the query, so it serves here to fetch the section's nom,
        // which then narrows the new value's lookup.
        int petrol = count("select nom from StaticRazdels where name_razdel = 'Бензин'");
        int nom = count("select nom from StaticValues where value_razdel = 'АИ-100' and razdel_nom = " + petrol);
        assertTrue(nom > 0);

        // Handing the card's result to the main activity and then pausing and resuming it makes
        // the tab reload, so the new row appears.
        shadowOf(app.get()).receiveResult(cardIntent, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        app.pause().resume();
        assertNotNull(rowNamed(currentList(), "АИ-100"));

        // The refuel form chooses its fuel from this section through the picker card (mode 20006).
        ActivityDialogs picker = Screens.open(ActivityDialogs.class, 208, 9, 20006, 8, petrol);
        RecyclerView values = picker.findViewById(R.id.recycler_list);
        // Clicking the value's name finishes the picker with the name under key(283) and its nom
        // under key(284).
        textNamed(rowNamed(values, "АИ-100"), "АИ-100").performClick();
        Screens.idle();
        assertTrue(picker.isFinishing());
        assertEquals("АИ-100", shadowOf(picker).getResultIntent().getStringExtra(Screens.key(283)));
        assertEquals(nom, shadowOf(picker).getResultIntent().getIntExtra(Screens.key(284), 0));
    }

    @Test
    public void aValueNameWithAQuoteIsStoredAsTyped() {
        openTab("Бензин");
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, pressAdd()).setup().get();
        Screens.idle();
        ((EditText) card.findViewById(R.id.edit_value_name)).setText("Shell's V-Power");
        card.findViewById(R.id.value_save).performClick();
        assertTrue(card.isFinishing());
        // The doubled quote is SQL escaping in the query itself, so this checks that the single
        // apostrophe was stored exactly as typed.
        assertEquals(1, count("select count(*) from StaticValues where value_razdel = 'Shell''s V-Power'"));
    }

    @Test
    public void dragOrderOfSectionValuesIsSavedAndDeletingAValueGoesThroughTheQuestionCard() {
        RecyclerView list = openTab("Бензин");
        List<String> before = names(list, R.id.card_value_name);
        // Drags the first row onto the second; after the reload the first two must be swapped, and
        // later rows are not checked.
        drag(list, indexOf(list, before.get(0)), indexOf(list, before.get(1)));
        app.pause().resume();
        list = currentList();
        assertEquals(List.of(before.get(1), before.get(0)), names(list, R.id.card_value_name).subList(0, 2));

        // АИ-80 is expected among the section's values from the start.
        deleteThroughTheQuestionCard(list, "АИ-80");
        assertEquals(0, count("select count(*) from StaticValues where value_razdel = 'АИ-80'"));
    }

    @Test
    public void choosingACurrencyMarksItForTheCurrentCarAndHidingItsHelpStoresItsOwnKey() {
        RecyclerView list = openTab("Валюта");
        // The section's help card (19) is the first row; "hide" keeps it hidden under its own key.
        rowNamed(list, list.getContext().getResources().getStringArray(R.array.new_funcs)[19])
                .findViewById(R.id.card_button_hide).performClick();
        // Hiding the help card stores galka_19 = 1, and galka_0 must not be set, so the key
        // follows the card's index.
        assertEquals(1, count("select setting_number from StaticSetting where name = 'galka_19'"));
        assertEquals(0, count("select count(*) from StaticSetting where name = 'galka_0' and setting_number = 1"));
        list = currentList();
        // max(nom) picks the most recently added currency value, and its name then locates its
        // row.
        int rub = count("select max(v.nom) from StaticValues v, StaticRazdels r"
                + " where r.nom = v.razdel_nom and r.name_razdel = 'Валюта'");
        String name = text("select value_razdel from StaticValues where nom = " + rub);
        CheckBox box = rowNamed(list, name).findViewById(R.id.card_value_current);
        box.performClick();
        Screens.idle();
        int car = count("select value_nom from StaticSetting where name = 'Машина'");
        // Ticking the box stores the value's nom under "Валюта" followed by the current car's nom;
        // for car 3 the setting is named "Валюта3".
        assertEquals(rub, count("select value_nom from StaticSetting where name = 'Валюта" + car + "'"));
    }

    @Test
    public void addsACategoryWithAKmIntervalUnderItsFolderThroughTheEditor() {
        // Seeded before the tab opens, so the first load already lists the folder.
        addFolder("Двигатель", 0);
        RecyclerView list = openTab("Категории");
        // Folder mode groups categories under folder headers, which the checks after saving rely
        // on.
        setFolderMode(true);

        Intent editorIntent = pressAdd();
        assertEquals(213, editorIntent.getIntExtra(Screens.key(270), 0));
        ActivityNoNavigation editor = Robolectric.buildActivity(ActivityNoNavigation.class, editorIntent).setup().get();
        Screens.idle();
        assertTrue(Screens.hosted(editor) instanceof AddCategoryFragment);
        ((EditText) editor.findViewById(R.id.categ_edit_name)).setText("Свечи");

        // The folder comes from the picker card.
        editor.findViewById(R.id.categ_edit_folder).performClick();
        // The folder field starts picker 208; with no real activity stack, the test builds the
        // picker itself and passes its result back to the editor.
        Intent pickerIntent = lastStarted(editor, 208);
        ActivityDialogs picker = Robolectric.buildActivity(ActivityDialogs.class, pickerIntent).setup().get();
        Screens.idle();
        textNamed(rowNamed((RecyclerView) picker.findViewById(R.id.recycler_list), "Двигатель"), "Двигатель").performClick();
        Screens.idle();
        shadowOf(editor).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Screens.idle();
        assertEquals("Двигатель", ((EditText) editor.findViewById(R.id.categ_edit_folder)).getText().toString());

        LinearLayout kmRows = editor.findViewById(R.id.block_for_replay_km);
        ((EditText) kmRows.getChildAt(0).findViewById(R.id.card_categ_edit_value)).setText("15000");
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        Screens.idle();
        assertTrue(editor.isFinishing());
        // type_oper 1 marks categories, as in addCategory; the spare-parts tab uses 2.
        int nom = count("select nom from StaticNames where oper = 'Свечи' and type_oper = 1");
        assertTrue(nom > 0);
        assertEquals(15000, count("select value_number from StaticOperSet where type_oper = 4 and oper_nom = " + nom));

        shadowOf(app.get()).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        app.pause().resume();
        list = currentList();
        // In folder mode the new category stays hidden until its folder header's card_values is
        // pressed; after that it sits right below the header, and its attribute text shows the
        // interval.
        assertNull(rowNamed(list, "Свечи"));
        textNamed(rowNamed(list, "Двигатель"), "Двигатель");
        rowNamed(list, "Двигатель").findViewById(R.id.card_values).performClick();
        Screens.idle();
        View row = rowNamed(list, "Свечи");
        assertNotNull(row);
        assertTrue(((TextView) row.findViewById(R.id.card_value_attr)).getText().toString().contains("15"));
        assertEquals(indexOf(list, "Двигатель") + 1, indexOf(list, "Свечи"));
    }

    @Test
    public void dragOrderInAFolderIsSavedAndKeptAfterReloadAndFoldersWithSimilarNamesStayApart() {
        // "Двигатель" is a prefix of the second folder's name, so header lookup and folder
        // membership are checked for each folder separately.
        int engine = addFolder("Двигатель", 2);
        int gearbox = addFolder("Двигатель и КПП", 1);
        int first = addCategory("Альфа", 9, engine);
        int second = addCategory("Бета", 8, engine);
        int third = addCategory("Гамма", 7, gearbox);
        openTab("Категории");
        setFolderMode(true);

        RecyclerView list = currentList();
        // Each folder has its own header, even when its name contains another folder's name.
        assertNotNull(rowNamed(list, "Двигатель"));
        assertNotNull(rowNamed(list, "Двигатель и КПП"));
        rowNamed(list, "Двигатель").findViewById(R.id.card_values).performClick();
        Screens.idle();
        // Higher prioritet comes first, so Альфа (9) is listed before Бета (8).
        assertEquals(List.of("Альфа", "Бета"), namesAfter(list, "Двигатель", 2));

        // Dragging Альфа below Бета must lift Бета's prioritet above Альфа's, while every category
        // keeps its folder link in StaticOperSet.
        drag(list, indexOf(list, "Альфа"), indexOf(list, "Бета"));
        assertTrue(count("select prioritet from StaticNames where nom = " + second)
                > count("select prioritet from StaticNames where nom = " + first));
        assertEquals(gearbox, folderOf(third));
        assertEquals(engine, folderOf(first));

        // After the reload the folder has to be opened again before its order is read.
        app.pause().resume();
        list = currentList();
        rowNamed(list, "Двигатель").findViewById(R.id.card_values).performClick();
        Screens.idle();
        assertEquals(List.of("Бета", "Альфа"), namesAfter(list, "Двигатель", 2));
    }

    @Test
    public void deletesACategoryThroughTheQuestionCard() {
        // Folder 0 writes no StaticOperSet link, so the category is not in any folder.
        int nom = addCategory("Мойка", 50, 0);
        RecyclerView list = openTab("Категории");
        // Flat mode lists every category in one list, so Мойка is visible without opening a
        // folder.
        setFolderMode(false);
        list = currentList();

        deleteThroughTheQuestionCard(list, "Мойка");
        assertEquals(0, count("select count(*) from StaticNames where nom = " + nom));
    }

    @Test
    public void sortsCategoriesAlphabeticallyThroughTheQuestionCard() {
        // Priorities 99 and 0 put Яблоко first before the sort, so "Ааа" on top proves the
        // alphabetical sort ran.
        addCategory("Яблоко", 99, 0);
        addCategory("Ааа", 0, 0);
        openTab("Категории");
        setFolderMode(false);
        assertEquals("Яблоко", firstCategory(currentList()));

        // The sort item's first press shows help 57; the second opens question card 227, whose
        // delete button confirms the sort.
        Intent question = pressMenu(R.id.menu_sort_records, 57);
        assertEquals(227, question.getIntExtra(Screens.key(270), 0));
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, question).setup().get();
        Screens.idle();
        card.findViewById(R.id.card_button_delete).performClick();
        Screens.idle();
        shadowOf(app.get()).receiveResult(question, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        app.pause().resume();
        assertEquals("Ааа", firstCategory(currentList()));
    }

    @Test
    public void addsASparePartOnItsTabWithinTheUnpaidLimit() {
        openTab("Запчасти");

        Intent editorIntent = pressAdd();
        assertEquals(213, editorIntent.getIntExtra(Screens.key(270), 0));
        ActivityNoNavigation editor = Robolectric.buildActivity(ActivityNoNavigation.class, editorIntent).setup().get();
        Screens.idle();
        ((EditText) editor.findViewById(R.id.categ_edit_name)).setText("Масляный фильтр");
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        Screens.idle();
        assertTrue(editor.isFinishing());
        assertEquals(1, count("select count(*) from StaticNames where oper = 'Масляный фильтр' and type_oper = 2"));

        shadowOf(app.get()).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        app.pause().resume();
        assertNotNull(rowNamed(currentList(), "Масляный фильтр"));

        // At the unpaid limit the add button offers the purchase card instead of the editor.
        int limit = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.count_zapch);
        for (int i = count("select count(*) from StaticNames where type_oper = 2"); i < limit; i++) {
            ContentValues values = new ContentValues();
            values.put("nom", 1000 + i);
            values.put("oper", "Деталь " + i);
            values.put("type_oper", 2);
            values.put("prioritet", 0);
            Screens.db().insert("StaticNames", null, values);
        }
        shadowOf(app.get()).clickMenuItem(R.id.menu_add_record);
        Screens.idle();
        Intent offer = lastStarted(app.get(), 220);
        assertEquals(2, offer.getIntExtra(Screens.key(52), 0));
    }

    // --- helpers
    @Test
    public void deletingAFolderFreesItsCategories() {
        // Deleting the folder from the Папки tab must remove its StaticValues row and the belt's
        // folder link (type_oper 3); the category row itself is not checked.
        int folder = addFolder("Ходовая", 50);
        int belt = addCategory("Ремень ГРМ", 50, folder);
        RecyclerView list = openTab("Папки");

        deleteThroughTheQuestionCard(list, "Ходовая");
        assertEquals(0, count("select count(*) from StaticValues where nom = " + folder));
        assertEquals(0, count("select count(*) from StaticOperSet where type_oper = 3 and oper_nom = " + belt));
    }

    /** Deletes a row through its menu and the question card 227; the card's answer removes it from the reloaded list. */
    private void deleteThroughTheQuestionCard(RecyclerView list, String name) {
        // Row menu, then the popup's delete item, then question card 227; the card's result goes
        // back to the main activity before the reload.
        rowNamed(list, name).findViewById(R.id.card_menu).performClick();
        clickPopupItem(R.id.menu_list_value_delete);
        Intent question = lastStarted(app.get(), 227);
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, question).setup().get();
        Screens.idle();
        card.findViewById(R.id.card_button_delete).performClick();
        Screens.idle();
        shadowOf(app.get()).receiveResult(question, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        app.pause().resume();
        assertNull(rowNamed(currentList(), name));
    }

    /** Opens the handbook from the drawer and selects the tab with this title. */
    private RecyclerView openTab(String title) {
        Screens.drawer(app.get(), R.id.menu_nav_handbook);
        ViewPager pager = app.get().findViewById(R.id.main_viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // contentEquals compares the CharSequence title; switching without smooth scroll and
            // then idling lets the page's view exist before currentList reads it, and an unmatched
            // title fails the test.
            if (title.contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
                Screens.idle();
                return currentList();
            }
        }
        throw new AssertionError("no tab " + title);
    }

    private Fragment currentTab() {
        ViewPager pager = app.get().findViewById(R.id.main_viewpager);
        // The pager adapter's fragment for the selected page supplies the view that holds the list
        // and the folder-mode checkbox.
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private RecyclerView currentList() {
        // Idles first, so pending loads reach the list before it is read.
        Screens.idle();
        return currentTab().getView().findViewById(R.id.recycler_history);
    }

    /** Presses "add" in the toolbar; the first press shows help 29, the next opens the editor. */
    private Intent pressAdd() {
        return pressMenu(R.id.menu_add_record, 29);
    }

    /** Presses a toolbar item; the first press shows its help card, the next does the work. */
    private Intent pressMenu(int id, int help) {
        shadowOf(app.get()).clickMenuItem(id);
        Screens.idle();
        // -1 accepts any screen code; if the first press opened help screen 202, the help number
        // is checked and the item is pressed again to reach the real screen.
        Intent intent = lastStarted(app.get(), -1);
        if (intent.getIntExtra(Screens.key(270), 0) == 202) {
            assertEquals(help, intent.getIntExtra(Screens.key(52), 0));
            shadowOf(app.get()).clickMenuItem(id);
            Screens.idle();
            intent = lastStarted(app.get(), -1);
        }
        return intent;
    }

    private static String firstCategory(RecyclerView list) {
        return names(list, R.id.card_value_name).get(0);
    }

    /** The latest activity started (with this screen code, or any for -1); older ones are dropped. */
    private static Intent lastStarted(Activity activity, int screen) {
        // Fails the test when no started intent matches.
        Intent found = Screens.lastStarted(activity, null, screen);
        assertNotNull(found);
        return found;
    }

    private void setFolderMode(boolean on) {
        CheckBox box = currentTab().getView().findViewById(R.id.card_categ_folder_enabled);
        // Clicks only when the state differs, so asking for the current mode just idles.
        if (box.isChecked() != on) box.performClick();
        Screens.idle();
    }

    private static List<String> namesAfter(RecyclerView list, String folder, int n) {
        List<String> names = new ArrayList<>();
        int start = indexOf(list, folder);
        for (int i = 1; i <= n; i++) {
            // The rows after the header must already be laid out, since the holder lookup gives
            // null for positions that are not.
            View row = list.findViewHolderForAdapterPosition(start + i).itemView;
            names.add(((TextView) row.findViewById(R.id.card_value_name)).getText().toString());
        }
        return names;
    }

    private static int addFolder(String name, int priority) {
        // The folder section's nom comes from getOrInsertRazdel; the new value takes max(nom) + 1,
        // so with a maximum of 41 the folder gets 42.
        int section = new AutoStaticData(RuntimeEnvironment.getApplication())
                .getOrInsertRazdel(RuntimeEnvironment.getApplication().getString(R.string.handbook_folder), "");
        int nom = count("select max(nom) from StaticValues") + 1;
        ContentValues values = new ContentValues();
        values.put("nom", nom);
        values.put("razdel_nom", section);
        values.put("value_razdel", name);
        values.put("prioritet", priority);
        Screens.db().insert("StaticValues", null, values);
        return nom;
    }

    private static int addCategory(String name, int priority, int folder) {
        // Takes the next free nom in StaticNames; a folder above 0 also adds a StaticOperSet link
        // with type_oper 3 and the folder's nom as value_number.
        int nom = count("select max(nom) from StaticNames") + 1;
        ContentValues values = new ContentValues();
        values.put("nom", nom);
        values.put("oper", name);
        values.put("type_oper", 1);
        values.put("prioritet", priority);
        Screens.db().insert("StaticNames", null, values);
        if (folder > 0) {
            values = new ContentValues();
            values.put("nom", count("select max(nom) from StaticOperSet") + 1);
            values.put("oper_nom", nom);
            values.put("type_oper", 3);
            values.put("value_number", folder);
            Screens.db().insert("StaticOperSet", null, values);
        }
        return nom;
    }

    private static int folderOf(int category) {
        // Reads the folder nom from the category's type_oper 3 link.
        return count("select value_number from StaticOperSet where type_oper = 3 and oper_nom = " + category);
    }
}
