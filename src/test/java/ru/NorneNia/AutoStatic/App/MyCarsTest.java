/*
 * UI tests for the car list, run under Robolectric: adding a car, editing it, deleting it,
 * switching to another car, choosing the current car and reordering by drag. Extra cars are
 * inserted straight into StaticAuto through addCar before the main activity starts. The tests then
 * drive screens from the drawer or a row menu. Each child activity is built from the intent the
 * shadow recorded, and its result is handed back with receiveResult. pause().resume() then makes
 * the list reload. Every check reads both the visible rows and the database through Screens.count,
 * after Screens.idle has let the loads settle.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.clickPopupItem;
import static ru.NorneNia.AutoStatic.App.Screens.count;
import static ru.NorneNia.AutoStatic.App.Screens.drag;
import static ru.NorneNia.AutoStatic.App.Screens.indexOf;
import static ru.NorneNia.AutoStatic.App.Screens.layout;
import static ru.NorneNia.AutoStatic.App.Screens.names;
import static ru.NorneNia.AutoStatic.App.Screens.rowNamed;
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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.cards.AutoCloseFragment;
import ru.NorneNia.AutoStatic.App.cards.DialogFragment208;
import ru.NorneNia.AutoStatic.App.history.AddAutoFragment;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment;
import ru.NorneNia.AutoStatic.App.history.PriorityListFragment;
import ru.NorneNia.AutoStatic.R;

@RunWith(RobolectricTestRunner.class)
public class MyCarsTest {

    /**
     * Controller of the main activity. It is null until startApp or openMyCars runs, and JUnit
     * gives each test a fresh instance, so every test launches its own app.
     */
    private ActivityController<ActivityApp> app;

    @Before
    public void runListLoadsInPlace() {
        // The lists load in an AsyncTask: run its background part in place, its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void addsASecondCarThroughTheEditorAndRefusesAnEmptyName() {
        // Exactly one row named "Моя машина" is shown at first. The other tests treat that car as
        // the one already stored and current.
        RecyclerView list = openMyCars();
        assertEquals(1, rowsNamed(list, "Моя машина"));

        // The first press shows help 29, the next opens the car editor 212.
        shadowOf(app.get()).clickMenuItem(R.id.menu_add_record);
        // getNextStartedActivity removes the intent it returns. The 202 intent from the first
        // press is taken here, so the next call yields the editor's intent.
        assertEquals(202, shadowOf(app.get()).getNextStartedActivity().getIntExtra(Screens.key(270), 0));
        shadowOf(app.get()).clickMenuItem(R.id.menu_add_record);
        Intent editorIntent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(212, editorIntent.getIntExtra(Screens.key(270), 0));

        // Robolectric records started activities without running them, so the editor is built by
        // hand from the captured intent; setup() takes it through to resumed.
        ActivityNoNavigation editor = Robolectric.buildActivity(ActivityNoNavigation.class, editorIntent).setup().get();
        Screens.idle();
        Fragment form = Screens.hosted(editor);
        assertTrue(form instanceof AddAutoFragment);

        // Saving with an empty name must leave the editor open, set an error on the name's input
        // layout and insert nothing, so the row count stays 1.
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        Screens.idle();
        assertFalse(editor.isFinishing());
        assertNotNull(((TextInputLayout) editor.findViewById(R.id.auto_input_name)).getError());
        assertEquals(1, count("select count(*) from StaticAuto"));

        ((EditText) editor.findViewById(R.id.auto_edit_name)).setText("Вторая");

        // An attribute row takes its name from the handbook through the picker card (mode 20012).
        editor.findViewById(R.id.card_button_attr).performClick();
        LinearLayout attrRows = editor.findViewById(R.id.block_for_attr);
        // The add-attribute button appends a row, so the last child of the block is the new, still
        // empty row.
        View attrRow = attrRows.getChildAt(attrRows.getChildCount() - 1);
        attrRow.findViewById(R.id.attr_edit_name).performClick();
        Intent pickerIntent = shadowOf(editor).getNextStartedActivity();
        assertEquals(20012, pickerIntent.getIntExtra(Screens.key(9), 0));
        ActivityDialogs picker = Robolectric.buildActivity(ActivityDialogs.class, pickerIntent).setup().get();
        Screens.idle();
        textNamed(rowNamed((RecyclerView) picker.findViewById(R.id.recycler_list), "Год выпуска"), "Год выпуска").performClick();
        Screens.idle();
        // The picker's result intent is passed to the editor by hand, as Robolectric does not
        // deliver results between separately built activities.
        shadowOf(editor).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ((EditText) attrRow.findViewById(R.id.attr_edit_value)).setText("2020");
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        Screens.idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(1, count("select count(*) from StaticAuto where name = 'Вторая'"));
        // Screens.count reads the query's single value as an int here, so the joined value_text
        // stored for "Год выпуска" must read back as 2020.
        assertEquals(2020, count("select aa.value_text from StaticAutoAttr aa, StaticAuto a, StaticValues v"
                + " where aa.auto_nom = a.nom and a.name = 'Вторая' and aa.value_nom = v.nom and v.value_razdel = 'Год выпуска'"));

        // Passing the editor's result back and then pausing and resuming the app makes the list
        // reload. carList() is then fetched again rather than reusing the old view.
        shadowOf(app.get()).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        app.pause().resume();
        Screens.idle();
        list = carList();
        assertEquals(1, rowsNamed(list, "Вторая"));

        // Editing through the row menu opens 212 on the stored car.
        rowNamed(list, "Вторая").findViewById(R.id.card_menu).performClick();
        clickPopupItem(R.id.menu_list_value_edit);
        editorIntent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(212, editorIntent.getIntExtra(Screens.key(270), 0));
        editor = Robolectric.buildActivity(ActivityNoNavigation.class, editorIntent).setup().get();
        Screens.idle();
        EditText name = editor.findViewById(R.id.auto_edit_name);
        assertEquals("Вторая", name.getText().toString());
        name.setText("Вторая машина");
        shadowOf(editor).clickMenuItem(R.id.menu_oper_save);
        Screens.idle();
        assertEquals(1, count("select count(*) from StaticAuto where name = 'Вторая машина'"));
        // Editing updates the stored car in place: the total stays at 2, the seeded car plus the
        // renamed one.
        assertEquals(2, count("select count(*) from StaticAuto"));
        shadowOf(app.get()).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        app.pause().resume();
        assertEquals(1, rowsNamed(carList(), "Вторая машина"));
    }

    @Test
    public void changeCarSwitchesToTheOnlyOtherCarOrOffersThePickerForSeveral() {
        // The second car is inserted before launch, so at startup there is exactly one car other
        // than the current one.
        int second = addCar("Вторая");
        startApp();

        Screens.drawer(app.get(), R.id.menu_nav_change_auto);
        Intent card = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(237, card.getIntExtra(Screens.key(270), 0));
        // With only one other car, the change-car item opens card 237 rather than a picker. That
        // card is opened with the extra under key 283 copied from the intent, and by the time it
        // is shown the current car is already the second one.
        assertTrue(Screens.hosted(Screens.open(ActivityDialogs.class, 237, 283, card.getStringExtra(Screens.key(283))))
                instanceof AutoCloseFragment);
        assertEquals(second, currentCar());
        app.pause().resume();
        assertEquals("Вторая", headerName());

        // Adding a third car while the app runs leaves two other cars, so the same drawer item now
        // opens picker 208 in mode 20007.
        int third = addCar("Третья");
        Screens.drawer(app.get(), R.id.menu_nav_change_auto);
        Intent pickerIntent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(208, pickerIntent.getIntExtra(Screens.key(270), 0));
        assertEquals(20007, pickerIntent.getIntExtra(Screens.key(9), 0));

        ActivityDialogs picker = Robolectric.buildActivity(ActivityDialogs.class, pickerIntent).setup().get();
        Screens.idle();
        assertTrue(Screens.hosted(picker) instanceof DialogFragment208);
        RecyclerView rows = picker.findViewById(R.id.recycler_list);
        textNamed(rowNamed(rows, "Третья"), "Третья").performClick();
        Screens.idle();
        assertTrue(picker.isFinishing());
        // The picker returns the chosen car's nom under key 284 and also stores it as the current
        // car.
        assertEquals(third, shadowOf(picker).getResultIntent().getIntExtra(Screens.key(284), 0));
        assertEquals(third, currentCar());
        app.pause().resume();
        assertEquals("Третья", headerName());
    }

    @Test
    public void deletesACarThroughTheQuestionCard() {
        addCar("Вторая");
        startApp();
        RecyclerView list = openMyCars();

        View row = rowNamed(list, "Вторая");
        row.findViewById(R.id.card_menu).performClick();
        clickPopupItem(R.id.menu_list_value_delete);
        Intent question = shadowOf(app.get()).getNextStartedActivity();
        // The delete item only opens question card 227. The car is removed when that card's delete
        // button is pressed.
        assertEquals(227, question.getIntExtra(Screens.key(270), 0));

        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, question).setup().get();
        Screens.idle();
        card.findViewById(R.id.card_button_delete).performClick();
        Screens.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        assertEquals(0, count("select count(*) from StaticAuto where name = 'Вторая'"));

        shadowOf(app.get()).receiveResult(question, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        app.pause().resume();
        Screens.idle();
        assertEquals(0, rowsNamed(carList(), "Вторая"));
        // Deleting one car leaves the others: the seeded car is still listed.
        assertEquals(1, rowsNamed(carList(), "Моя машина"));
    }

    @Test
    public void choosingACarInTheListMakesItCurrent() {
        int second = addCar("Вторая");
        startApp();
        RecyclerView list = openMyCars();

        CheckBox box = rowNamed(list, "Вторая").findViewById(R.id.card_value_current);
        // Ticking the row's checkbox stores the car as current, and the drawer header shows its
        // name without a pause and resume.
        box.performClick();
        Screens.idle();
        assertEquals(second, currentCar());
        assertEquals("Вторая", headerName());
    }

    @Test
    public void reorderingCarsAndTheCarsAttributesByDragIsSaved() {
        int second = addCar("Вторая");
        // Before any change, the current car is the seeded one, which is the first row of the
        // list.
        int car = currentCar();
        startApp();
        RecyclerView list = openMyCars();
        assertEquals(List.of("Моя машина", "Вторая"), names(list, R.id.card_value_name));

        // Dragging the first row onto the second's place must raise the second car's prioritet
        // above the first's. It must not change which car is current.
        drag(list, indexOf(list, "Моя машина"), indexOf(list, "Вторая"));
        assertTrue(prioritet("StaticAuto", second) > prioritet("StaticAuto", car));
        assertEquals(car, currentCar());
        app.pause().resume();
        assertEquals(List.of("Вторая", "Моя машина"), names(carList(), R.id.card_value_name));

        // The second tab lists the current car's attributes in reorder mode (argument 2).
        ViewPager pager = app.get().findViewById(R.id.main_viewpager);
        pager.setCurrentItem(1, false);
        Screens.idle();
        Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        assertTrue(tab instanceof HistoryFragment);
        // Screens.layout lays the list out so its rows exist as child views before names() reads
        // them.
        RecyclerView attrList = layout((RecyclerView) tab.getView().findViewById(R.id.recycler_history), 4000);
        List<String> attrs = names(attrList, R.id.card_attr_name);
        assertTrue(attrs.size() > 1);
        // Attribute rows are dragged by their card_auto_attr_move handle rather than by the whole
        // row.
        drag(attrList, indexOf(attrList, attrs.get(0)), indexOf(attrList, attrs.get(1)),
                R.id.card_auto_attr_move);
        assertTrue(attrPrioritet(car, attrs.get(1)) > attrPrioritet(car, attrs.get(0)));
        app.pause().resume();
        attrList = layout((RecyclerView) tab.getView().findViewById(R.id.recycler_history), 4000);
        // Only the first two attributes are compared, since only those two were swapped.
        assertEquals(List.of(attrs.get(1), attrs.get(0)), names(attrList, R.id.card_attr_name).subList(0, 2));
    }

    // --- helpers

    private static int prioritet(String table, int nom) {
        // Builds the query by concatenation and returns the prioritet of row nom in the given
        // table, read through count.
        return count("select prioritet from " + table + " where nom = " + nom);
    }

    private static int attrPrioritet(int car, String name) {
        // Finds the attribute by joining StaticAutoAttr to StaticValues on value_nom and matching
        // the handbook name in value_razdel, for the given car.
        return count("select aa.prioritet from StaticAutoAttr aa, StaticValues v where aa.value_nom = v.nom"
                + " and aa.auto_nom = " + car + " and v.value_razdel = '" + name + "'");
    }

    private void startApp() {
        app = Screens.launcher();
    }

    private RecyclerView openMyCars() {
        // Tests that seed cars call startApp first. The others get the app launched here on first
        // use.
        if (app == null) startApp();
        Screens.drawer(app.get(), R.id.menu_nav_auto);
        return carList();
    }

    /**
     * Searches the children of each fragment under the navigation host for a PriorityListFragment
     * that has a view. It throws if none is found, so calling it before the drawer has shown the
     * car list fails the test.
     */
    private RecyclerView carList() {
        Screens.idle();
        for (Fragment f : navHostFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof PriorityListFragment && c.getView() != null) {
                    return layout((RecyclerView) c.getView().findViewById(R.id.recycler_history), 4000);
                }
            }
        }
        throw new AssertionError("the car list is not shown");
    }

    private List<Fragment> navHostFragments() {
        Fragment host = app.get().getSupportFragmentManager().findFragmentById(R.id.app_navigation_host_fragment);
        return host.getChildFragmentManager().getFragments();
    }

    private String headerName() {
        NavigationView navigation = app.get().findViewById(R.id.app_navigation_view);
        // The navigation header's text_auto_name shows the current car's name. The tests compare
        // it after switching cars.
        return ((TextView) navigation.getHeaderView(0).findViewById(R.id.text_auto_name)).getText().toString();
    }

    private static int rowsNamed(RecyclerView list, String name) {
        int n = 0;
        // Counts only the row views currently attached. A row scrolled out of the laid-out area is
        // not counted; textNamed gives null when a row holds no such text.
        for (int i = 0; i < list.getChildCount(); i++) if (textNamed(list.getChildAt(i), name) != null) n++;
        return n;
    }

    private static int addCar(String name) {
        // The new nom is one above the largest stored one: if the largest is 1, the new car gets
        // 2.
        int nom = count("select max(nom) from StaticAuto") + 1;
        ContentValues values = new ContentValues();
        values.put("nom", nom);
        values.put("name", name);
        values.put("prioritet", 0);
        // The insert bypasses the UI, so the car shows up only once the app loads or reloads its
        // list.
        Screens.db().insert("StaticAuto", null, values);
        return nom;
    }

    private static int currentCar() {
        // The current car is the value_nom of the StaticSetting row named "Машина".
        return count("select value_nom from StaticSetting where name = 'Машина'");
    }
}
