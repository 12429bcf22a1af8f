/*
 * Robolectric tests that start the app through Screens, put cars, operations and pictures straight
 * into its database, then open drawer screens and check what they show and which activities they
 * start. Cards that open as separate activities are built by hand from the captured intent, and
 * their results are passed back with receiveResult, in the order the app would get them. The
 * helper row idles the main looper before each lookup, so changes made by a click are laid out
 * before the row is read.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.count;
import static ru.NorneNia.AutoStatic.App.Screens.drawer;
import static ru.NorneNia.AutoStatic.App.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityImageView;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.cards.LinkQrFragment;
import ru.NorneNia.AutoStatic.App.cards.NewVersionFragment;
import ru.NorneNia.AutoStatic.App.cards.QuestionFragment;
import ru.NorneNia.AutoStatic.App.history.AddOperFragment;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentAbout;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentImage;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentStatistic;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentThanks;
import ru.NorneNia.AutoStatic.App.support.ImageStore;
import ru.NorneNia.AutoStatic.R;

/** Statistics, help, about, what's new, the stored pictures and the drawer's small actions. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * The executor override is static in Robolectric, so every AsyncTask started during the test
     * runs in place, including those of activities built later in it.
     */
    @Before
    public void runBackgroundWorkInline() {
        // Help and pictures load in AsyncTasks: run them in place, their results come back through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Adds a second car and four operations so that each total has its own value: three refuels
     * split two to one between the cars, and one oil change.
     */
    @Test
    public void statisticsCountTheCarsAndRefuelsPerCar() {
        ActivityApp app = Screens.startApp();
        // The value read back is used as the id of the car already present, and on the next two
        // lines as the ids of the refuel and oil change names.
        int car = count("select nom from StaticAuto");
        int refuel = count("select nom from StaticNames where oper = 'Заправка' and type_oper = 1");
        int oil = count("select nom from StaticNames where oper = 'Замена масла в двигателе'");
        ContentValues v = new ContentValues();
        // The new car takes id car + 1, which operation 3 below uses as its car.
        v.put("nom", car + 1);
        v.put("name", "Лада Веста");
        v.put("prioritet", 2);
        Screens.db().insert("StaticAuto", null, v);
        // Operations 1 and 2 refuel the first car, 3 refuels the new one and 4 is an oil change.
        // The expected totals are 2 cars, 3 refuels and 1 other operation, with 2 and 1 refuels
        // per car.
        operation(1, refuel, car, 10000, 0);
        operation(2, refuel, car, 10500, 0);
        operation(3, refuel, car + 1, 5000, 0);
        operation(4, oil, car, 11000, 0);

        Fragment screen = drawer(app, R.id.menu_nav_statistic);

        assertTrue(screen instanceof FragmentStatistic);
        String text = ((TextView) screen.getView().findViewById(R.id.statistic_text)).getText().toString();
        // Only the label and its space are checked, because the test does not fix the date that
        // follows.
        assertTrue(text, text.contains(app.getString(R.string.statistic_install_date) + " "));
        assertTrue(text, text.contains(app.getString(R.string.statistic_auto_count) + " 2"));
        assertTrue(text, text.contains(app.getString(R.string.statistic_fuel_count) + " 3"));
        assertTrue(text, text.contains(app.getString(R.string.statistic_oper_count) + " 1"));
        // statistic_fuel_auto_count is a format string that takes the car name, so the expected
        // label is built the same way and followed by that car's count.
        assertTrue(text, text.contains(app.getString(R.string.statistic_fuel_auto_count, "Моя машина") + " 2"));
        assertTrue(text, text.contains(app.getString(R.string.statistic_fuel_auto_count, "Лада Веста") + " 1"));
    }

    /**
     * Car and section names that contain % go into the statistics text. The checks pass only if
     * they come out unchanged, as in 'Ока 100%' followed by ' 1'.
     */
    @Test
    public void statisticsShowNamesWithAPercentSignAsTheyAre() {
        ActivityApp app = Screens.startApp();
        // With no where clause, this renames every row of StaticAuto.
        Screens.db().execSQL("update StaticAuto set name = 'Ока 100%'");
        Screens.db().execSQL("update StaticRazdels set name_razdel = 'Бензин 5%' where name_razdel = 'Бензин'");
        // One refuel for the renamed car, so its line must read 1.
        operation(1, count("select nom from StaticNames where oper = 'Заправка' and type_oper = 1"),
                count("select nom from StaticAuto"), 10000, 0);

        Fragment screen = drawer(app, R.id.menu_nav_statistic);
        String text = ((TextView) screen.getView().findViewById(R.id.statistic_text)).getText().toString();
        assertTrue(text, text.contains(app.getString(R.string.statistic_fuel_auto_count, "Ока 100%") + " 1"));
        assertTrue(text, text.contains("Бензин 5%: "));
    }

    /**
     * Covers the help screen's first row, a card taken from new_funcs entry 48, then opening a
     * block and a question, then hiding the card for good.
     */
    @Test
    public void helpTreeOpensABlockAndTheNewFunctionCardHidesForGood() {
        ActivityApp app = Screens.startApp();
        RecyclerView list = drawer(app, R.id.menu_nav_help).getView().findViewById(R.id.recycler_history);
        String[] blocks = app.getResources().getStringArray(R.array.faq_block_name);
        // Before anything is opened the list holds the help card followed by one row per FAQ
        // block, so it has 1 + blocks.length rows.
        assertEquals(1 + blocks.length, list.getAdapter().getItemCount());
        String newFunc = app.getResources().getStringArray(R.array.new_funcs)[48];
        assertEquals(newFunc, text(row(list, 0), R.id.card_help_text));
        assertEquals(blocks[0], text(row(list, 1), R.id.card_faq_name));

        // A tap on a block puts its questions under it; a tap on a question shows its answer.
        row(list, 1).findViewById(R.id.card_faq_view).performClick();
        Screens.idle();
        // Opening block 0 puts its questions right after it, so row 2 is the first question.
        assertTrue(list.getAdapter().getItemCount() > 1 + blocks.length);
        View question = row(list, 2);
        // The question's view is kept, so the same view must switch its answer from GONE to
        // VISIBLE after the tap.
        assertEquals(View.GONE, question.findViewById(R.id.card_faq_value).getVisibility());
        question.findViewById(R.id.card_faq_view).performClick();
        Screens.idle();
        assertEquals(View.VISIBLE, question.findViewById(R.id.card_faq_value).getVisibility());

        row(list, 0).findViewById(R.id.card_button_hide).performClick();
        Screens.idle();
        // The hide button records entry 48 as not shown, and AutoStaticData reads that back.
        assertFalse(new AutoStaticData(app).isHelpShown(48));
        // Going to the main screen and back builds the help screen again. It now has blocks.length
        // rows and block 0 in row 0, so the card stays hidden after a reload.
        drawer(app, R.id.menu_nav_main);
        list = drawer(app, R.id.menu_nav_help).getView().findViewById(R.id.recycler_history);
        assertEquals(blocks.length, list.getAdapter().getItemCount());
        assertEquals(blocks[0], text(row(list, 0), R.id.card_faq_name));
    }

    @Test
    public void aboutListsTheVersionsNewestFirst() {
        ActivityApp app = Screens.startApp();
        Fragment screen = drawer(app, R.id.menu_nav_about);

        assertTrue(screen instanceof FragmentAbout);
        String[] versions = app.getResources().getStringArray(R.array.version_list);
        LinearLayout history = screen.getView().findViewById(R.id.version_history);
        // The list has one child per version_list entry. Its first child shows the last entry, so
        // the versions are shown in reverse order of the array.
        assertEquals(versions.length, history.getChildCount());
        assertEquals(versions[versions.length - 1], text(history.getChildAt(0), R.id.version_title));
        assertTrue(text(screen.getView(), R.id.help_text_version).contains("1.0"));
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        ActivityApp first = Screens.startApp();
        // The first launch starts ActivityDialogs with 203, and a second launch with nothing
        // changed does not.
        Intent card = Screens.lastStarted(first, ActivityDialogs.class, 203);
        assertNotNull(card);
        assertNull(Screens.lastStarted(Screens.startApp(), ActivityDialogs.class, 203));
        // An update: the stored version is an older one.
        RuntimeEnvironment.getApplication().getSharedPreferences(Screens.key(4), Context.MODE_PRIVATE)
                .edit().putString(Screens.key(5), "0.9").commit();
        assertNotNull(Screens.lastStarted(Screens.startApp(), ActivityDialogs.class, 203));

        // The intent captured from the first launch is replayed into a real ActivityDialogs. It
        // must host NewVersionFragment showing the last version_list entry, and its close button
        // must finish the host.
        Activity host = Robolectric.buildActivity(ActivityDialogs.class, card).setup().get();
        Screens.idle();
        Fragment shown = Screens.hosted((ActivityDialogs) host);
        assertTrue(shown instanceof NewVersionFragment);
        String[] versions = host.getResources().getStringArray(R.array.version_list);
        assertEquals(versions[versions.length - 1], text(shown.getView(), R.id.new_version_code));
        shown.getView().findViewById(R.id.card_button_close).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void pictureWithAnOperationIsListedOpensAndIsDeletedForGood() {
        // Storage permissions are granted before the app starts, so ImageStore can write the
        // picture under external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityApp app = Screens.startApp();
        int car = count("select nom from StaticAuto");
        int oil = count("select nom from StaticNames where oper = 'Замена масла в двигателе'");
        ImageStore store = new ImageStore(app);
        store.setDatabase(Screens.db());
        // savePicture returns the image id. getImageName then gives the file name, which is used
        // both to find the file and to check the viewer's URL.
        int image = savePicture(app, store, 3);
        String name = store.getImageName();
        // Operation 7 refers to the picture through its img_id, so the card can show the
        // operation's name.
        operation(7, oil, car, 12000, image);
        // The expected path is the external storage root, then StrReserve_folder plus
        // image_folder, then the name. isFile shows the picture was written before the screen
        // opens.
        File file = new File(new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.StrReserve_folder) + app.getString(R.string.image_folder)), name);
        assertTrue(file.isFile());

        RecyclerView list = pictures(app);
        // The screen's help card comes first, then the pictures.
        String help = app.getResources().getStringArray(R.array.new_funcs)[53];
        assertEquals(help, text(row(list, 0), R.id.card_help_text));
        // The picture is the last row. at keeps that position, and after the delete the item count
        // must equal it.
        int at = list.getAdapter().getItemCount() - 1;
        View card = row(list, at);
        assertTrue(text(card, R.id.card_image_info).contains("Замена масла в двигателе"));

        // A tap on the picture opens the viewer on its file.
        card.findViewById(R.id.image_view).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityImageView.class.getName(), view.getComponent().getClassName());
        // The viewer intent carries the file name under key 283, and the WebView's last loaded URL
        // must end with it.
        assertEquals(name, view.getStringExtra(Screens.key(283)));
        Activity viewer = Robolectric.buildActivity(ActivityImageView.class, view).setup().get();
        assertTrue(shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl().endsWith(name));

        // Edit opens the operation editor on the picture's operation.
        card.findViewById(R.id.card_menu).performClick();
        Screens.clickPopupItem(R.id.menu_image_edit);
        Intent edit = shadowOf(app).getNextStartedActivityForResult().intent;
        // The edit intent carries 207 and operation nom 7, and ActivityNoNavigation built from it
        // hosts AddOperFragment.
        assertEquals(207, edit.getIntExtra(Screens.key(270), 0));
        assertEquals(7, edit.getIntExtra(Screens.key(64), 0));
        assertTrue(Screens.hosted(Robolectric.buildActivity(ActivityNoNavigation.class, edit).setup().get())
                instanceof AddOperFragment);
        // The editor's request is answered with RESULT_CANCELED, so nothing changes and the next
        // captured request is the delete question.
        shadowOf(app).receiveResult(edit, Activity.RESULT_CANCELED, null);

        // Delete asks through card 227 and removes the picture for good.
        card.findViewById(R.id.card_menu).performClick();
        Screens.clickPopupItem(R.id.menu_image_del);
        ShadowActivity.IntentForResult ask = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(227, ask.intent.getIntExtra(Screens.key(270), 0));
        // The question card runs in its own ActivityDialogs. Its delete button sets RESULT_OK, and
        // that code and result intent are handed back to the app as Android would.
        ActivityDialogs question = Robolectric.buildActivity(ActivityDialogs.class, ask.intent).setup().get();
        assertTrue(Screens.hosted(question) instanceof QuestionFragment);
        Screens.hosted(question).getView().findViewById(R.id.card_button_delete).performClick();
        Screens.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());
        shadowOf(app).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(question).getResultIntent());
        Screens.idle();
        assertEquals(at, list.getAdapter().getItemCount());

        // The delete is checked in three places: no image_data row is left, operation 7's img_id
        // reads back as 0, and the file is gone.
        assertEquals(0, count("select count(*) from image_data where img_id = " + image));
        assertEquals(0, count("select img_id from StaticOpers where nom = 7"));
        assertFalse(file.exists());
        // Leaving the screen and opening it again reloads the list from the database, so the
        // shorter count is not only the old adapter's.
        drawer(app, R.id.menu_nav_main);
        assertEquals(at, pictures(app).getAdapter().getItemCount());
    }

    @Test
    public void drawerSharesRatesAndShowsTheQrCard() {
        ActivityApp app = Screens.startApp();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        NavigationView navigation = app.findViewById(R.id.app_navigation_view);

        navigation.getMenu().performIdentifierAction(R.id.menu_nav_link, 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, and that intent carries
        // AppUrl as its text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.AppUrl), share.getStringExtra(Intent.EXTRA_TEXT));

        navigation.getMenu().performIdentifierAction(R.id.menu_nav_evaluation, 0);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(app.getString(R.string.app_link), rate.getDataString());

        navigation.getMenu().performIdentifierAction(R.id.menu_nav_link_qr, 0);
        // The QR item starts ActivityDialogs with 205, which hosts LinkQrFragment. Its info text
        // is only checked to contain "QR".
        Intent qr = Screens.lastStarted(app, ActivityDialogs.class, 205);
        assertNotNull(qr);
        Fragment card = Screens.hosted(Robolectric.buildActivity(ActivityDialogs.class, qr).setup().get());
        assertTrue(card instanceof LinkQrFragment);
        assertTrue(text(card.getView(), R.id.link_qr_info).contains("QR"));
    }

    @Test
    public void helpCardHidesForGoodAndCard55OpensTheThanksScreen() {
        Screens.startApp();
        // Opens ActivityDialogs with 202, 52 and 16, then checks that the card shows new_funcs
        // entry 16.
        ActivityDialogs plain = Screens.open(ActivityDialogs.class, 202, 52, 16);
        String[] funcs = plain.getResources().getStringArray(R.array.new_funcs);
        // The expected text is funcs[16] formatted with two empty arguments and rendered from HTML
        // to plain text, the same form the TextView holds.
        assertEquals(android.text.Html.fromHtml(String.format(funcs[16], "", ""), 0).toString(),
                text(Screens.hosted(plain).getView(), R.id.card_help_text));
        Screens.hosted(plain).getView().findViewById(R.id.card_button_hide).performClick();
        assertTrue(plain.isFinishing());
        assertFalse(new AutoStaticData(plain).isHelpShown(16));

        // Card 55 is opened the same way. Its close button starts ActivityNoNavigation with 209,
        // which hosts FragmentThanks, and 55 still counts as shown, unlike 16 above.
        ActivityDialogs thanks = Screens.open(ActivityDialogs.class, 202, 52, 55);
        Screens.hosted(thanks).getView().findViewById(R.id.card_button_close).performClick();
        Intent next = shadowOf(thanks).getNextStartedActivity();
        assertEquals(ActivityNoNavigation.class.getName(), next.getComponent().getClassName());
        assertEquals(209, next.getIntExtra(Screens.key(270), 0));
        assertTrue(Screens.hosted(Robolectric.buildActivity(ActivityNoNavigation.class, next).setup().get())
                instanceof FragmentThanks);
        assertTrue(new AutoStaticData(thanks).isHelpShown(55));
    }

    // --- helpers

    private static void operation(int nom, int name, int car, int km, int image) {
        // One StaticOpers row with fix 0. The date is built by appending nom as a single digit, so
        // it is well formed only for nom 1 to 9; the calls here pass 1 to 8. image is 0 when no
        // picture is linked.
        ContentValues v = new ContentValues();
        v.put("nom", nom);
        v.put("name_nom", name);
        v.put("date", "2024-05-0" + nom);
        v.put("kilometrazh", km);
        v.put("auto_nom", car);
        v.put("fix", 0);
        v.put("img_id", image);
        Screens.db().insert("StaticOpers", null, v);
    }

    /**
     * Two pictures belong to operations 7 and 8. Closing the help card moves both rows up by one,
     * and each row's edit must still open its own operation. Sorting makes the check independent
     * of the order of the rows.
     */
    @Test
    public void closingTheHelpCardLeavesEachPictureMenuOnItsOwnOperation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityApp app = Screens.startApp();
        int car = count("select nom from StaticAuto");
        int oil = count("select nom from StaticNames where oper = 'Замена масла в двигателе'");
        ImageStore store = new ImageStore(app);
        store.setDatabase(Screens.db());
        operation(7, oil, car, 12000, savePicture(app, store, 3));
        operation(8, oil, car, 13000, savePicture(app, store, 4));

        RecyclerView list = pictures(app);
        row(list, 0).findViewById(R.id.card_button_close).performClick();
        List<Integer> opened = new ArrayList<>();
        // With the help card gone, rows 0 and 1 are the two pictures.
        for (int at = 0; at < 2; at++) {
            row(list, at).findViewById(R.id.card_menu).performClick();
            Screens.clickPopupItem(R.id.menu_image_edit);
            Intent edit = shadowOf(app).getNextStartedActivityForResult().intent;
            opened.add(edit.getIntExtra(Screens.key(64), 0));
            shadowOf(app).receiveResult(edit, Activity.RESULT_CANCELED, null);
        }
        Collections.sort(opened);
        assertEquals(Arrays.asList(7, 8), opened);
    }

    /** Stores a picture through the app's ImageStore, as the operation editor does, and returns its id. */
    private static int savePicture(ActivityApp app, ImageStore store, int n) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is registered as the content of a URI ending in n, so each call within a test
        // gives ImageStore its own source when n differs.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://gallery.test/images/" + n);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        return store.saveImageFromUri(picked, 0);
    }

    /**
     * Opens the pictures screen from the drawer, checks that it is FragmentImage and returns its
     * list.
     */
    private static RecyclerView pictures(ActivityApp app) {
        Fragment screen = drawer(app, R.id.menu_nav_image_edit);
        assertTrue(screen instanceof FragmentImage);
        return screen.getView().findViewById(R.id.recycler_history);
    }

    /**
     * Idles first, so pending adapter changes are laid out. A position that is not laid out, or is
     * past the end, gives a null holder and fails with the position in the message.
     */
    private static View row(RecyclerView list, int position) {
        Screens.idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }
}
