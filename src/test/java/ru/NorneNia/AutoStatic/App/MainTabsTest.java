/*
 * Robolectric tests that drive the main screen's engine-hours, attributes and notes tabs, one at a
 * time. Each test makes a single tab visible through the "main_tabs_json" setting, so page 0 of
 * the main pager is the tab under test. Rows are seeded straight into the database before the
 * launcher activity starts. The tests then click menu items or row menus, build the
 * ActivityDialogs card the screen asked for from its recorded intent, and hand the card's result
 * back to the launcher. Tabs load in the background, so waitForText polls their shown text.
 * Database counts check what each step stored or removed.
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
import static ru.NorneNia.AutoStatic.App.Screens.textNamed;
import static ru.NorneNia.AutoStatic.App.Screens.texts;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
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
import ru.NorneNia.AutoStatic.App.adapters.TabPagerAdapter;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment;
import ru.NorneNia.AutoStatic.App.history.MainNotesFragment;
import ru.NorneNia.AutoStatic.App.history.MotoHistoryFragment;
import ru.NorneNia.AutoStatic.R;

/** The main screen's engine-hours, attributes and notes tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MainTabsTest {

    @Test
    public void attributesAddedThroughTheirCardAreListedAndKeepTheOrderOfADrag() throws Exception {
        // The section is looked up by its title so that the two values below land in the section
        // the attribute card lists names from.
        int section = settings().getRazdelNom("Атрибуты авто");
        value(section, "Шины");
        value(section, "Страховка");
        // Entry 7 alone is visible, so it becomes page 0 of the pager that page(app.get(), 0)
        // reads.
        settings().saveSetting("main_tabs_json", tabs(7));
        ActivityController<ActivityApp> app = Screens.launcher();

        ShadowActivity screen = shadowOf(app.get());
        screen.clickMenuItem(R.id.menu_add_record);
        // The first add click starts a plain activity, and getNextStartedActivity takes it off the
        // queue. The for-result starts in addAttribute are read through a separate queue.
        assertEquals(28, screen.getNextStartedActivity().getIntExtra(Screens.key(52), 0));
        addAttribute(app, "Шины", "Зимние");
        addAttribute(app, "Страховка", "ОСАГО");

        // The checks expect each row's texts joined with "|", with Страховка listed above Шины
        // before any drag.
        String shown = waitForText(page(app.get(), 0), "ОСАГО");
        assertTrue(shown, shown.contains("Страховка|ОСАГО|") && shown.contains("Шины|Зимние|"));
        assertTrue(shown, shown.indexOf("Страховка") < shown.indexOf("Шины"));

        // the same list in the reorder mode of "My cars": drag "Шины" above "Страховка"
        ActivityApp cars = Screens.startApp();
        Screens.drawer(cars, R.id.menu_nav_auto);
        ViewPager pager = cars.findViewById(R.id.main_viewpager);
        // Page 1 of this pager holds the attributes list, as the instanceof check below asserts.
        pager.setCurrentItem(1);
        Fragment attrs = ((TabPagerAdapter) pager.getAdapter()).getItem(1);
        assertTrue(attrs instanceof HistoryFragment);
        waitForText(attrs, "Шины");
        RecyclerView list = attrs.getView().findViewById(R.id.recycler_history);
        // Moves the Шины row by its handle onto the Страховка row above it.
        drag(list, row(list, "Шины"), row(list, "Страховка"));

        // A fresh launch reloads the list from the database, so the new order must have been
        // stored, not only drawn.
        shown = waitForText(page(Screens.startApp(), 0), "ОСАГО");
        assertTrue(shown, shown.indexOf("Шины") < shown.indexOf("Страховка"));

        // delete one through its row menu and the question card
        HistoryFragment tab = (HistoryFragment) page(app.get(), 0);
        // The second argument is the adapter position of the row whose menu was used.
        tab.onMenuAction(new RoboMenuItem(R.id.menu_list_value_delete), position(tab, "Страховка"));
        confirm(app);
        // Zero means no attribute row still joins to a value titled Страховка.
        assertEquals(0, count("select count(*) from StaticAutoAttr a, StaticValues v where a.value_nom = v.nom"
                + " and v.value_razdel = 'Страховка'"));
        assertFalse(texts(tab.getView()).contains("Страховка"));
    }

    @Test
    public void notesAreAddedAndEditedThroughTheirCardWithinTheUnpaidLimit() throws Exception {
        // Entry 8 alone is visible, so the notes tab is page 0.
        settings().saveSetting("main_tabs_json", tabs(8));
        ActivityController<ActivityApp> app = Screens.launcher();
        ShadowActivity screen = shadowOf(app.get());
        screen.clickMenuItem(R.id.menu_add_record);
        assertEquals(51, screen.getNextStartedActivity().getIntExtra(Screens.key(52), 0));

        // The second add click is expected to open the note card for a result; the test builds it
        // from that intent.
        screen.clickMenuItem(R.id.menu_add_record);
        ShadowActivity.IntentForResult form = screen.getNextStartedActivityForResult();
        assertEquals(234, form.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, form.intent).setup().get();
        // a note without text is refused
        ((EditText) card.findViewById(R.id.note_edit_name)).setText("Шиномонтаж");
        // The title is set but the text is empty, so saving must leave the card open, flag the
        // text field and store nothing.
        card.findViewById(R.id.value_save).performClick();
        assertFalse(card.isFinishing());
        assertNotNull(((TextInputLayout) card.findViewById(R.id.note_input_text)).getError());
        assertEquals(0, count("select count(*) from StaticNotes"));

        ((EditText) card.findViewById(R.id.note_edit_text)).setText("Записаться на 10 число в 'Колесо'");
        // With the text filled in, the save goes through and the launcher receives the card's
        // result.
        returnFrom(app, form, card);
        String shown = waitForText(page(app.get(), 0), "Шиномонтаж");
        assertTrue(shown, shown.contains("Записаться на 10 число в 'Колесо'|"));

        // edit it through the row menu
        MainNotesFragment notes = (MainNotesFragment) page(app.get(), 0);
        // The edit card is expected to come back filled with the stored text.
        notes.onMenuAction(new RoboMenuItem(R.id.menu_plan_edit), position(notes, "Шиномонтаж"));
        form = screen.getNextStartedActivityForResult();
        card = Robolectric.buildActivity(ActivityDialogs.class, form.intent).setup().get();
        EditText text = card.findViewById(R.id.note_edit_text);
        assertEquals("Записаться на 10 число в 'Колесо'", text.getText().toString());
        text.setText("Записаться на 12 число");
        returnFrom(app, form, card);
        shown = waitForText(page(app.get(), 0), "12 число");
        assertFalse(shown, shown.contains("10 число"));
        // Still one row, so the edit updated the note in place rather than adding one.
        assertEquals(1, count("select count(*) from StaticNotes"));

        // and delete it through the question card
        notes.onMenuAction(new RoboMenuItem(R.id.menu_plan_delete), position(notes, "Шиномонтаж"));
        confirm(app);
        assertEquals(0, count("select count(*) from StaticNotes"));
        assertFalse(texts(notes.getView()).contains("Шиномонтаж"));

        // unpaid, the sixth note opens the add-on card instead of the editor
        for (int i = 1; i <= 5; i++) Screens.db().execSQL("insert into StaticNotes (title, text, dat) values (?, ?, ?)",
                new Object[]{"Заметка " + i, "Текст", "16.12.2026 10:00"});
        screen.clickMenuItem(R.id.menu_add_record);
        // Read as a plain start, not a for-result start: the add-on card opens instead of the
        // editor.
        Intent offer = screen.getNextStartedActivity();
        assertEquals(220, offer.getIntExtra(Screens.key(270), 0));
        assertEquals(11, offer.getIntExtra(Screens.key(52), 0));
    }

    @Test
    public void engineHoursLogShowsAReadingEditedThroughItsCardAndResetsAndDeletes() throws Exception {
        // Readings are stored for the current car, whose number is held in the "Машина" setting.
        int car = settings().getSettingValue("Машина");
        settings().saveSettingNumber("enabled_moto", 1);
        // Two readings: 10 h 00 m and 12 h 30 m. The log is expected to show the later one.
        moto(car, "2026-12-10", 10, 0);
        moto(car, "2026-12-12", 12, 30);
        settings().saveSetting("main_tabs_json", tabs(6));
        ActivityController<ActivityApp> app = Screens.launcher();
        MotoHistoryFragment log = (MotoHistoryFragment) page(app.get(), 0);
        waitForText(log, "12 ч 30 м");

        // ButEdit opens card 218, filled with the latest reading's hours (12).
        log.getView().findViewById(R.id.ButEdit).performClick();
        ShadowActivity.IntentForResult form = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(218, form.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, form.intent).setup().get();
        EditText hours = card.findViewById(R.id.edit_value_hh);
        assertEquals("12", hours.getText().toString());
        hours.setText("13");
        ((EditText) card.findViewById(R.id.edit_value_mm)).setText("75");
        returnFrom(app, form, card);
        String shown = waitForText(log, "Исправлено");
        assertTrue(shown, shown.contains("12.12.2026: 14 ч 15 мин|+ 4 ч + 15 мин Исправлено, было 12 ч 30 мин|"));
        assertTrue(shown, shown.contains("Всего: 14 ч 15 мин"));

        // reset: the last reading becomes the new starting point
        log.getView().findViewById(R.id.ButNull).performClick();
        confirm(app);
        shown = waitForText(log, "С последнего сброса: 00 ч 00 мин");
        assertTrue(shown, shown.contains("С последнего сброса: 00 ч 00 мин"));
        // Expects the 14-hour reading's value_number to be 1 after the reset; the readings were
        // seeded with 0.
        assertEquals(1, count("select value_number from MotoAll where hh_val = 14"));

        // delete the first reading through its row menu
        log.onMenuAction(new RoboMenuItem(R.id.menu_list_value_delete), position(log, "10.12.2026"));
        confirm(app);
        // Read without polling, since confirm has already settled the screen.
        shown = texts(log.getView());
        assertEquals(0, count("select count(*) from MotoAll where hh_val = 10"));
        assertFalse(shown, shown.contains("10.12.2026"));
    }

    // ---- helpers ----

    /** The card saves and closes; the launcher comes back with its result, as Android does it. */
    private static void returnFrom(ActivityController<ActivityApp> app, ShadowActivity.IntentForResult form,
                                   Activity card) throws Exception {
        Screens.answer(app, form.intent, card, () -> card.findViewById(R.id.value_save).performClick());
        // The card must finish itself after saving. A refused save, as with an empty note, fails
        // here.
        assertTrue(card.isFinishing());
        // Lets the launcher handle the result and redraw before the caller reads the tab.
        settle();
    }

    /** Answers "yes" on the question card 227 that the screen opened. */
    private static void confirm(ActivityController<ActivityApp> app) throws Exception {
        ShadowActivity.IntentForResult question = shadowOf(app.get()).getNextStartedActivityForResult();
        // The question card must be the next for-result start; any other start queued before it
        // fails this check.
        assertEquals(227, question.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, question.intent).setup().get();
        // card_button_delete is the button that answers "yes".
        Screens.answer(app, question.intent, card, () -> card.findViewById(R.id.card_button_delete).performClick());
        settle();
    }

    private static void addAttribute(ActivityController<ActivityApp> app, String name, String text) throws Exception {
        shadowOf(app.get()).clickMenuItem(R.id.menu_add_record);
        // The form 211 is started by the launcher, while the name list 208 below is started by the
        // form itself.
        ShadowActivity.IntentForResult form = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(211, form.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, form.intent).setup().get();
        // the attribute's name is picked from its section in the list card 208
        card.findViewById(R.id.attr_edit_name).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(208, pick.intent.getIntExtra(Screens.key(270), 0));
        ActivityDialogs list = Robolectric.buildActivity(ActivityDialogs.class, pick.intent).setup().get();
        // Lets the list card load its names before one is searched for by text.
        settle();
        textNamed(list.getWindow().getDecorView(), name).performClick();
        assertTrue(list.isFinishing());
        // The list was built as a separate activity, so its result code and intent are passed to
        // the form by hand.
        shadowOf(card).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        ((EditText) card.findViewById(R.id.attr_edit_value)).setText(text);
        returnFrom(app, form, card);
    }

    /**
     * Adds a value titled text to the given section, using the next free nom and priority 0.
     */
    private static void value(int section, String text) {
        ContentValues row = new ContentValues();
        row.put("nom", settings().getNextNom("StaticValues"));
        row.put("razdel_nom", section);
        row.put("value_razdel", text);
        row.put("prioritet", 0);
        Screens.db().insert("StaticValues", null, row);
    }

    /**
     * Adds a reading of hh hours and mm minutes for the car, with value_number 0.
     */
    private static void moto(int car, String date, int hh, int mm) {
        ContentValues row = new ContentValues();
        row.put("nom", settings().getNextNom("MotoAll"));
        row.put("auto_nom", car);
        row.put("date", date);
        row.put("hh_val", hh);
        row.put("mm_val", mm);
        row.put("value_number", 0);
        Screens.db().insert("MotoAll", null, row);
    }

    /** Drags a row by its handle onto another row, with the touches a finger makes. */
    private static void drag(RecyclerView list, View row, View target) throws Exception {
        View handle = row.findViewById(R.id.card_auto_attr_move);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The handle's centre in the list's own coordinates: window positions minus the list's
        // window position.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The end point moves by the gap between the two rows' tops, then back up a quarter of the
        // target's height. Example: rows 100 px high with the target 100 px above gives to = y -
        // 100 - 25.
        float to = y + (target.getTop() - row.getTop()) - target.getHeight() / 4f;
        long down = SystemClock.uptimeMillis();
        // All events share the down time; the moves are spaced 20 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten steps of a tenth of the distance each, with a frame after each, so the list can lay
        // out and swap rows as the finger passes.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x,
                    y + (to - y) * i / 10, 0));
            frame();
        }
        // The finger lifts at 300 ms, after the last move at 200 ms, at the end point.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, to, 0));
        settle();
    }

    /** Lets the next frames be drawn (layout passes run on the frame callbacks). */
    private static void frame() {
        // Advances the main looper's clock 20 ms and runs what falls due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    /**
     * Searches only the rows currently laid out as children; when no row matches, the error lists
     * what the list shows.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private static int position(Fragment fragment, String text) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_history);
        // Maps the row's view to its adapter position, the index the row menus take.
        return list.getChildAdapterPosition(row(list, text));
    }

    /**
     * Nine entries, ids 0 to 8. Only the one numbered visible gets tab_visibled 1; for example,
     * tabs(7) shows just entry 7.
     */
    private static String tabs(int visible) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < 9; i++) {
            list.put(new JSONObject().put("tab_title_id", i).put("tab_visibled", i == visible ? 1 : 0));
        }
        return new JSONObject().put("setting_tabs", list).toString();
    }

    private static Fragment page(ActivityApp activity, int page) {
        ViewPager pager = activity.findViewById(R.id.main_viewpager);
        // Reads a page's fragment through the adapter's getItem.
        return ((TabPagerAdapter) pager.getAdapter()).getItem(page);
    }

    /** What a tab shows once its background load is done. */
    private static String waitForText(Fragment fragment, String expected) throws Exception {
        String shown = "";
        // Up to 250 rounds of idling plus 20 ms of real sleep, about 5 s in all. The last text is
        // returned even when the expected text never appears, so the caller's assertion message
        // shows what was there.
        for (int i = 0; i < 250 && !shown.contains(expected); i++) {
            Screens.idle();
            Thread.sleep(20);
            // The view is null until the fragment is created; it counts as no text.
            shown = fragment.getView() == null ? "" : texts(fragment.getView());
        }
        return shown;
    }
}
