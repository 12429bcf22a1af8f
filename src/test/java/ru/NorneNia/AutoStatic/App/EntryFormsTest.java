/*
 * Robolectric tests that fill in the refuel and operation forms as a user would and check what
 * gets stored. A press on a main-screen menu item starts ActivityNoNavigation for a result, and
 * the test builds that activity itself from the recorded intent. Picker fields are filled through
 * an ActivityDialogs list card whose result is handed back. After save, the test reads the
 * database rows and the message the form returns, and can pass that result on to the main screen.
 * settle moves the main looper forward in small steps, and the waiting helpers call it in bounded
 * loops until a view appears.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.count;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.history.HistoryFragment2;
import ru.NorneNia.AutoStatic.R;

/** The refuel (206) and operation (207) entry forms, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class EntryFormsTest {

    /** A form the main screen started for a result, and the request it was started with. */
    private static final class Form {
        /**
         * Kept so the form's result can be handed back to the main screen with receiveResult, as
         * Android would on return.
         */
        ShadowActivity.IntentForResult asked;
        /**
         * Built by the test from the recorded intent, since Robolectric only records a start for a
         * result and does not run it.
         */
        ActivityNoNavigation activity;

        <T extends View> T view(int id) {
            return activity.findViewById(id);
        }

        /** The save item of the form's toolbar menu. */
        void save() {
            // Presses the save item of the toolbar menu, then lets the work the save posted run.
            shadowOf(activity).clickMenuItem(R.id.menu_oper_save);
            settle();
        }

        /** The message the form returns to its caller. */
        String message() {
            // A successful save finishes the form with RESULT_OK, and its message travels as a
            // string extra under Screens.key(283).
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            return shadowOf(activity).getResultIntent().getStringExtra(Screens.key(283));
        }
    }

    @Test
    public void refuelIsRefusedWithoutLitresThenStoredWithItsDetails() {
        ActivityApp app = Screens.startApp();
        Form form = open(app, R.id.menu_add_fuel);
        // Read up front so the count below covers only refuel rows.
        int refuel = refuelNom();

        choose(form.activity, form.view(R.id.fuel_edit_type), "Бензин");
        choose(form.activity, form.view(R.id.fuel_edit_view), "АИ-95");
        type(form.view(R.id.fuel_edit_km), "10000");
        type(form.view(R.id.fuel_edit_price), "50");
        // The apostrophe checks that the comment is stored with its quote intact.
        type(form.view(R.id.fuel_edit_comment), "Карта O'Key");
        // The first save has no litres, so it must be refused.
        form.save();

        TextInputLayout litres = form.view(R.id.fuel_input_litr);
        // The refusal shows as an error on the litres field, keeps the form open and writes no
        // refuel row.
        assertEquals(text(R.string.add_fuel_litr_null), String.valueOf(litres.getError()));
        assertFalse(form.activity.isFinishing());
        assertEquals(0, count("select count(*) from StaticOpers where name_nom = " + refuel));

        // With the price given, typing the litres works out the sum.
        type(form.view(R.id.fuel_edit_litr), "40");
        // 40 l at 50 per litre gives 40 × 50 = 2000, shown as the double "2000.0". Typing the
        // litres also clears the earlier error.
        assertEquals("2000.0", ((EditText) form.view(R.id.fuel_edit_amount)).getText().toString());
        assertEquals(null, litres.getError());
        form.save();

        assertEquals(text(R.string.add_fuel_saved), form.message());
        // count reads the single number the query returns, here the nom of the only refuel row.
        int nom = count("select nom from StaticOpers where name_nom = " + refuel);
        // auto_nom 1 is the default car the form writes to.
        assertEquals("10000|Карта O'Key|1", row("select kilometrazh, comment, auto_nom from StaticOpers where nom = " + nom));
        // Rows come in prioritet order. The fuel-type row carries a value_nom, which details
        // prints in place of a number, so it reads Бензин=10.
        assertEquals("Сумма=2000|Цена за литр=50|Литры=40|Бензин=10",
                details("select param_name, value_number, value_nom from StaticDetails where oper_nom = " + nom
                        + " order by prioritet"));
    }

    @Test
    public void secondRefuelIsFilledFromTheFirstAndReportsTheConsumption() {
        ActivityApp app = Screens.startApp();
        assertEquals(text(R.string.add_fuel_saved), refuel(app, "10000", "40", "50"));

        // The settings ask for the price, fuel type and kind of the car's last refuel.
        AutoStaticData settings = new AutoStaticData(app);
        // Each of the three settings is set to 1 before the second form opens, so that form starts
        // from the last refuel.
        settings.saveSettingNumber("Цена за литр", 1);
        settings.saveSettingNumber("Топливо", 1);
        settings.saveSettingNumber("Вид топлива", 1);
        Form form = open(app, R.id.menu_add_fuel);
        // The price, type and kind come from the first refuel, while litres stay empty for a fresh
        // entry.
        assertEquals("50", ((EditText) form.view(R.id.fuel_edit_price)).getText().toString());
        assertEquals("Бензин", ((EditText) form.view(R.id.fuel_edit_type)).getText().toString());
        assertEquals("АИ-95", ((EditText) form.view(R.id.fuel_edit_view)).getText().toString());
        assertEquals("", ((EditText) form.view(R.id.fuel_edit_litr)).getText().toString());
        type(form.view(R.id.fuel_edit_km), "10500");
        type(form.view(R.id.fuel_edit_litr), "30");
        // 30 l × 50 = 1500, shown as "1500.0".
        assertEquals("1500.0", ((EditText) form.view(R.id.fuel_edit_amount)).getText().toString());
        form.save();

        // 40 l filled at 10000 km and burnt by 10500 km: 40 × 100 / (10500 − 10000) = 8.00 l per 100 km.
        String expected = text(R.string.add_fuel_saved) + ".\n " + text(R.string.add_fuel_consumption)
                + " 8.00 л/100 км";
        assertEquals(expected, form.message());
        // Handing the result to the main screen makes it show the message in a snackbar.
        shadowOf(app).receiveResult(form.asked.intent, Activity.RESULT_OK, shadowOf(form.activity).getResultIntent());
        settle();
        assertEquals(expected, snackbar(app));
        // Joins the latest refuel with its 'Бензин' detail and that detail's value row, checking
        // 10500 km and the kind АИ-95.
        assertEquals("10500|АИ-95", row("select a.kilometrazh, v.value_razdel from StaticOpers a, StaticDetails d, StaticValues v"
                + " where d.oper_nom = a.nom and d.param_name = 'Бензин' and v.nom = d.value_nom and a.nom = "
                + count("select max(nom) from StaticOpers where name_nom = " + refuelNom())));
    }

    @Test
    public void editingARefuelFromItsHistoryRowChangesThatRow() {
        ActivityApp app = Screens.startApp();
        refuel(app, "10000", "40", "50");
        int nom = count("select nom from StaticOpers where name_nom = " + refuelNom());

        HistoryFragment2 history = historyTab(app);
        // The row's card menu opens a popup, and its edit item starts the same form for that
        // operation.
        View row = waitForRow(history, "Заправка");
        row.findViewById(R.id.card_menu).performClick();
        settle();
        Screens.clickPopupItem(R.id.menu_oper_edit);
        settle();
        Form form = started(app);

        // The form opens filled from the stored row.
        assertEquals("10000", ((EditText) form.view(R.id.fuel_edit_km)).getText().toString());
        assertEquals("40", ((EditText) form.view(R.id.fuel_edit_litr)).getText().toString());
        type(form.view(R.id.fuel_edit_km), "10100");
        type(form.view(R.id.fuel_edit_litr), "35");
        form.save();

        assertEquals(text(R.string.add_fuel_saved), form.message());
        // Still one refuel row with the same nom, so the edit updated it in place.
        assertEquals(1, count("select count(*) from StaticOpers where name_nom = " + refuelNom()));
        assertEquals("10100", row("select kilometrazh from StaticOpers where nom = " + nom));
        assertEquals("35", row("select value_number from StaticDetails where param_name = 'Литры' and oper_nom = " + nom));
        // Only one litres detail remains, so the old detail was replaced and not added to.
        assertEquals(1, count("select count(*) from StaticDetails where param_name = 'Литры'"));
    }

    @Test
    public void operationWithAPartAGalleryPictureAndEngineHoursIsInTheHistory() throws Exception {
        // The storage permissions the program asks for at its start, granted by the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A part name from the handbook.
        Screens.db().execSQL("insert into StaticNames (nom, oper, type_oper, prioritet)"
                + " select max(nom) + 1, 'Масляный фильтр', 2, 1 from StaticNames");
        // max(nom) + 1 gives the new handbook name the next free number, which is read back here.
        int part = count("select nom from StaticNames where oper = 'Масляный фильтр'");
        ActivityApp app = Screens.startApp();
        // The engine-hours timer is on and has counted 125 h 30 min for the car.
        new AutoStaticData(app).saveSettingNumber("enabled_moto", 1);
        // 125 h 30 min recorded for car 1, which the operation is expected to copy.
        Screens.db().execSQL("insert into MotoAll (nom, auto_nom, hh_val, mm_val) values (1, 1, 125, 30)");
        Form form = open(app, R.id.menu_add_operation);

        // The first operation card's fields are looked up inside that card.
        View card = form.view(R.id.block_for_first_oper);
        choose(form.activity, card.findViewById(R.id.oper_edit_oper), "Замена масла в двигателе");
        choose(form.activity, card.findViewById(R.id.oper_edit_service), "Сервис 1");
        type(card.findViewById(R.id.oper_edit_amount), "1500");
        type(card.findViewById(R.id.oper_edit_work), "800");
        type(form.view(R.id.oper_edit_km), "12000");
        // The parts button adds a part card to oper_zapch_block, and child 0 is that first part.
        card.findViewById(R.id.card_button_zapch).performClick();
        View partCard = ((ViewGroup) card.findViewById(R.id.oper_zapch_block)).getChildAt(0);
        choose(form.activity, partCard.findViewById(R.id.zapch_edit_name), "Масляный фильтр");
        type(partCard.findViewById(R.id.zapch_edit_amount), "700");
        type(partCard.findViewById(R.id.zapch_edit_comment), "Mann's");

        // The first press shows the picture help once; the second opens the gallery.
        card.findViewById(R.id.card_button_image).performClick();
        settle();
        card.findViewById(R.id.card_button_image).performClick();
        // Started activities are skipped until the gallery pick, since a help card may be queued
        // ahead of it.
        ShadowActivity.IntentForResult pick = shadowOf(form.activity).getNextStartedActivityForResult();
        while (pick != null && !Intent.ACTION_PICK.equals(pick.intent.getAction())) {
            pick = shadowOf(form.activity).getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery answers with a content Uri of a small picture written here.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "filter.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8×8 PNG is written to the cache so the content resolver can serve real image
            // bytes.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://gallery.test/images/7");
        // From here on, the resolver returns this file's stream for the Uri, as a gallery provider
        // would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new FileInputStream(picture));
        // The pick result carries the Uri as its data, which is how the form receives the chosen
        // picture.
        shadowOf(form.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        form.save();

        assertEquals(text(R.string.add_oper_saved), form.message());
        int nom = count("select a.nom from StaticOpers a, StaticNames b where a.name_nom = b.nom"
                + " and b.oper = 'Замена масла в двигателе'");
        // A positive img_id means the picture was stored; image_data holds the file name under
        // that id.
        int image = count("select img_id from StaticOpers where nom = " + nom);
        assertTrue(image > 0);
        String file = row("select img_name from image_data where img_id = " + image);
        // ImageStore keeps pictures in its folder on the external storage.
        File folder = new File(Environment.getExternalStorageDirectory(),
                text(R.string.StrReserve_folder) + text(R.string.image_folder));
        // The picture must exist as a file under that name in the ImageStore folder.
        assertTrue(new File(folder, file).isFile());
        assertEquals("12000", row("select kilometrazh from StaticOpers where nom = " + nom));
        // In prioritet order: sum, work, the chosen service as its value_nom (20), and the
        // engine-hours row with 125 as its number.
        assertEquals("Сумма=1500|Работа=800|Сервис=20|" + text(R.string.moto_title) + "=125",
                details("select param_name, value_number, value_nom from StaticDetails where oper_nom = " + nom
                        + " order by prioritet"));
        // The engine-hours detail keeps the minutes, 30, in value_number2.
        assertEquals("125|30", row("select value_number, value_number2 from StaticDetails where oper_nom = " + nom
                + " and param_name = '" + text(R.string.moto_title) + "'"));
        // The StaticZapch row links the operation to the part, and its _id is the zapch_nom of the
        // part's own details.
        int zapch = count("select _id from StaticZapch where oper_nom = " + nom + " and zapch_nom = " + part);
        assertTrue(zapch > 0);
        // Joins two detail rows of the same part: the sum, 700, and the comment stored under the
        // StrPrim name.
        assertEquals("700|Mann's", row("select d.value_number, c.value_text from StaticDetails d, StaticDetails c"
                + " where d.zapch_nom = " + zapch + " and d.param_name = 'Сумма' and c.zapch_nom = " + zapch
                + " and c.param_name = '" + text(R.string.StrPrim) + "'"));

        shadowOf(app).receiveResult(form.asked.intent, Activity.RESULT_OK, shadowOf(form.activity).getResultIntent());
        settle();
        HistoryFragment2 history = historyTab(app);
        View row = waitForRow(history, "Замена масла в двигателе");
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_view_block).getVisibility());
        // The part has its own card under the operation's.
        RecyclerView list = history.getView().findViewById(R.id.recycler_history);
        // Scrolling to the last item makes the list lay out the part card, since find only sees
        // children that are attached.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
        // On failure the message lists every text in the list.
        assertNotNull(texts(list), find(list, R.id.card_zapch_title, "Масляный фильтр"));

        // Edited from its history row, the operation comes back with its part and picture.
        list.scrollToPosition(0);
        row = waitForRow(history, "Замена масла в двигателе");
        row.findViewById(R.id.card_menu).performClick();
        settle();
        Screens.clickPopupItem(R.id.menu_oper_edit);
        settle();
        Form edit = started(app);
        card = edit.view(R.id.block_for_first_oper);
        partCard = ((ViewGroup) card.findViewById(R.id.oper_zapch_block)).getChildAt(0);
        assertEquals("Масляный фильтр", ((EditText) partCard.findViewById(R.id.zapch_edit_name)).getText().toString());
        assertEquals("Mann's", ((EditText) partCard.findViewById(R.id.zapch_edit_comment)).getText().toString());
        // The picture block shows when the edited operation is loaded.
        assertEquals(View.VISIBLE, card.findViewById(R.id.image_view_block).getVisibility());
        type(card.findViewById(R.id.oper_edit_work), "900");
        edit.save();

        assertEquals(text(R.string.add_oper_saved), edit.message());
        // Still one operation with the same img_id, so the edit neither duplicated the row nor
        // stored the picture again.
        assertEquals("1|" + image, row("select count(*), max(img_id) from StaticOpers"));
        assertEquals("900", row("select value_number from StaticDetails where param_name = 'Работа' and oper_nom = " + nom));
        // The part link is still single after the second save.
        assertEquals("1", row("select count(*) from StaticZapch where oper_nom = " + nom + " and zapch_nom = " + part));
    }

    @Test
    public void pictureBeyondTheUnpaidLimitOffersTheAdditionInsteadOfTheGallery() {
        // Inserting count_image_add image rows brings the stored pictures up to the limit before
        // the app starts.
        int limit = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.count_image_add);
        for (int i = 0; i < limit; i++) {
            Screens.db().execSQL("insert into image_data (img_name) values ('p" + i + "')");
        }
        ActivityApp app = Screens.startApp();
        Form form = open(app, R.id.menu_add_operation);
        View button = form.view(R.id.block_for_first_oper).findViewById(R.id.card_button_image);
        // The first press shows the picture help; the second reaches the limit check.
        button.performClick();
        settle();
        button.performClick();
        settle();

        // The offer is an ActivityDialogs card whose extras hold 220 under entry 270 and 12 under
        // entry 52.
        ShadowActivity.IntentForResult offer = next(form.activity, ActivityDialogs.class, true);
        assertNotNull(offer);
        assertEquals(220, offer.intent.getIntExtra(Screens.key(270), 0));
        assertEquals(12, offer.intent.getIntExtra(Screens.key(52), 0));
        ShadowActivity.IntentForResult other;
        // Drains every remaining started activity and checks that none of them is a gallery pick.
        while ((other = shadowOf(form.activity).getNextStartedActivityForResult()) != null) {
            assertFalse(Intent.ACTION_PICK.equals(other.intent.getAction()));
        }
        // The picture button stays visible after the offer.
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    // ----- helpers -----

    /** Saves one refuel through the main screen's menu and returns the message the form gives back. */
    private static String refuel(ActivityApp app, String km, String litres, String price) {
        Form form = open(app, R.id.menu_add_fuel);
        choose(form.activity, form.view(R.id.fuel_edit_type), "Бензин");
        choose(form.activity, form.view(R.id.fuel_edit_view), "АИ-95");
        type(form.view(R.id.fuel_edit_km), km);
        type(form.view(R.id.fuel_edit_litr), litres);
        type(form.view(R.id.fuel_edit_price), price);
        form.save();
        String message = form.message();
        // Returning the result lets the main screen settle before the caller's next step.
        shadowOf(app).receiveResult(form.asked.intent, Activity.RESULT_OK, shadowOf(form.activity).getResultIntent());
        settle();
        return message;
    }

    /** Presses a main screen menu item (the first press of each shows its help once). */
    private static Form open(ActivityApp app, int item) {
        shadowOf(app).clickMenuItem(item);
        settle();
        // Pressing an item for the first time opens help instead of the form. If peeking finds no
        // form, the item is pressed again. Note that next drops non-matching entries even when it
        // only peeks.
        if (next(app, ActivityNoNavigation.class, false) == null) {
            shadowOf(app).clickMenuItem(item);
            settle();
        }
        return started(app);
    }

    private static Form started(FragmentActivity caller) {
        Form form = new Form();
        // take is true, so the matching request is removed from the queue and later lookups don't
        // see it again.
        form.asked = next(caller, ActivityNoNavigation.class, true);
        assertNotNull(form.asked);
        // setup runs the activity through create, start and resume, as a real launch would.
        form.activity = Robolectric.buildActivity(ActivityNoNavigation.class, form.asked.intent).setup().get();
        settle();
        return form;
    }

    /** The next activity the caller started of this class, passing over the help cards it opened. */
    private static ShadowActivity.IntentForResult next(FragmentActivity caller, Class<?> type, boolean take) {
        ShadowActivity shadow = shadowOf(caller);
        ShadowActivity.IntentForResult started;
        // Drops from the queue each entry that has no component, names another class, or carries
        // 202 under entry 270. It stops at the first match, or returns null once the queue is
        // empty.
        while ((started = shadow.peekNextStartedActivityForResult()) != null
                && (started.intent.getComponent() == null
                || !type.getName().equals(started.intent.getComponent().getClassName())
                || started.intent.getIntExtra(Screens.key(270), 0) == 202)) {
            shadow.getNextStartedActivityForResult();
        }
        // With take false the match is only peeked, so a later call can still take it.
        return take ? shadow.getNextStartedActivityForResult() : started;
    }

    /** Clicks a picker field, picks the row with this text in the list card and hands its result back. */
    private static void choose(FragmentActivity host, View field, String value) {
        field.performClick();
        // The picker field starts an ActivityDialogs card, which is built from its intent.
        ShadowActivity.IntentForResult asked = next(host, ActivityDialogs.class, true);
        ActivityDialogs dialog = Robolectric.buildActivity(ActivityDialogs.class, asked.intent).setup().get();
        TextView row = null;
        // The list may load late, so up to 1000 settles are spent looking for a row whose text
        // starts with the value.
        for (int i = 0; i < 1000 && row == null; i++) {
            settle();
            row = find(dialog.getWindow().getDecorView(), R.id.card_list_name, value);
        }
        assertNotNull("no row " + value, row);
        row.performClick();
        settle();
        // Whatever code and intent the card finished with are passed back to the host field.
        shadowOf(host).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        settle();
    }

    private static void type(EditText field, String value) {
        // Focus is taken first, so the text goes into the focused field as when a user types.
        field.requestFocus();
        field.setText(value);
    }

    /** The main screen's history tab, once its list is loaded. */
    private static HistoryFragment2 historyTab(ActivityApp app) {
        HistoryFragment2 history = Screens.fragment(app.getSupportFragmentManager(), HistoryFragment2.class);
        ViewPager pager = app.findViewById(R.id.main_viewpager);
        // If the tab has no view yet, the test steps through each page of the pager until one of
        // them creates it.
        if (history == null || history.getView() == null) {
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                pager.setCurrentItem(i);
                settle();
                history = Screens.fragment(app.getSupportFragmentManager(), HistoryFragment2.class);
                if (history != null && history.getView() != null) break;
            }
        }
        assertNotNull(history);
        return history;
    }

    private static View waitForRow(Fragment list, String name) {
        View row = null;
        for (int i = 0; i < 1000 && row == null; i++) {
            settle();
            TextView title = find(list.getView(), R.id.card_oper_name, name);
            if (title != null) {
                // Climbs from the title to its card_oper_view ancestor, and then one parent more,
                // to the row that holds the card menu.
                row = title;
                while (row.getParent() instanceof View && row.getId() != R.id.card_oper_view) row = (View) row.getParent();
                row = (View) row.getParent();
            }
        }
        assertNotNull("no history row " + name, row);
        return row;
    }

    /** The first TextView with this id whose text starts with the given text. */
    private static TextView find(View view, int id, String text) {
        // An invisible view hides its whole subtree. The search is depth-first in child order, and
        // a match needs only a prefix, so "Заправка" also matches a longer title.
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id && view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // Includes TextViews whatever their visibility, one per line, for failure messages.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private static String snackbar(Activity activity) {
        // Looks up the Material snackbar's text view anywhere in the window.
        TextView shown = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(shown);
        return shown.getText().toString();
    }

    private static int refuelNom() {
        // The handbook name 'Заправка' of type_oper 1.
        return count("select nom from StaticNames where oper = 'Заправка' and type_oper = 1");
    }

    private static String row(String sql) {
        try (Cursor cursor = Screens.db().rawQuery(sql, null)) {
            // The query must return a row. Only its first row is read, NULL becomes an empty text,
            // and columns are joined by "|".
            assertTrue(sql, cursor.moveToFirst());
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (i > 0) values.append('|');
                values.append(cursor.isNull(i) ? "" : cursor.getString(i));
            }
            return values.toString();
        }
    }

    /** Detail rows as name=number-or-nom, joined by "|". */
    private static String details(String sql) {
        StringBuilder values = new StringBuilder();
        try (Cursor cursor = Screens.db().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                if (values.length() > 0) values.append('|');
                // Column 2 (value_nom) wins when it is not null, otherwise the number in column 1
                // is used, as in Бензин=10.
                String number = cursor.isNull(1) ? "" : cursor.getString(1);
                values.append(cursor.getString(0)).append('=').append(cursor.isNull(2) ? number : cursor.getString(2));
            }
        }
        return values.toString();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void settle() {
        // Advances the main looper by 20 ms of fake time, sleeps 5 ms of real time for background
        // threads, then runs Screens.idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(5);
        } catch (InterruptedException ignored) {
        }
        Screens.idle();
    }
}
