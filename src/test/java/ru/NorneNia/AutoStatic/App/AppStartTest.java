/*
 * Robolectric tests that start the program as its manifest does and check the first state it
 * reaches: the application class, the open database, the drawer header naming the default car, and
 * the number of leaf menu items. A second test opens screens by their codes in two host activities
 * and checks which fragment each one hosts. A third sets the stored database version back to 84
 * with month-named dates, reopens the database through DatabaseHelper and checks that the upgrade
 * rewrote each date.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.activities.ActivityNoNavigation;
import ru.NorneNia.AutoStatic.App.cards.QuestionFragment;
import ru.NorneNia.AutoStatic.App.history.AddFuelFragment;
import ru.NorneNia.AutoStatic.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheManifestWithTheDefaultCarInTheDrawerHeader() {
        ActivityApp activity = Screens.startApp();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AutoStaticApp);
        assertTrue(Screens.db().isOpen());
        NavigationView navigation = activity.findViewById(R.id.app_navigation_view);
        TextView car = navigation.getHeaderView(0).findViewById(R.id.text_auto_name);
        assertEquals("Моя машина", car.getText().toString());
        // countItems counts the items inside a submenu instead of its header, so 20 is the number
        // of leaf items across all groups.
        assertEquals(20, countItems(navigation.getMenu()));
    }

    @Test
    public void opensACardAndAnEditorFromTheirScreenCodes() {
        Fragment card = Screens.hosted(Screens.open(ActivityDialogs.class, 227));
        assertTrue(card instanceof QuestionFragment);
        Fragment editor = Screens.hosted(Screens.open(ActivityNoNavigation.class, 206));
        assertTrue(editor instanceof AddFuelFragment);
        // A non-null view shows that the editor's layout was built, not only that the fragment was
        // attached.
        assertNotNull(editor.getView());
    }

    @Test
    public void anUpgradeFromVersion84WritesEachMonthNameAsItsNumber() {
        Screens.startApp();
        Screens.db().execSQL("insert into StaticOpers (nom, name_nom, date, auto_nom) values (90, 1, '24 мая 2018', 1), (91, 1, '3 июля 2018', 1),"
                + " (92, 1, '15 августа 2018', 1), (93, 1, '20 декабря 2018', 1), (94, 1, '10 января 2018', 1)");
        // The rows are inserted before the version is lowered, so the upgrade run at the next open
        // finds them.
        Screens.db().setVersion(84);

        // A fresh helper sees the stored version 84 when it opens the database, so
        // getWritableDatabase runs the upgrade; closing it right away is enough.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();

        // The month name becomes its two-digit number and the day keeps its own form: '24 мая
        // 2018' gives '24 05 2018', and '3 июля 2018' gives '3 07 2018' with no leading zero on
        // the day.
        assertEquals("24 05 2018", Screens.text("select date from StaticOpers where nom = 90"));
        assertEquals("3 07 2018", Screens.text("select date from StaticOpers where nom = 91"));
        assertEquals("15 08 2018", Screens.text("select date from StaticOpers where nom = 92"));
        assertEquals("20 12 2018", Screens.text("select date from StaticOpers where nom = 93"));
        assertEquals("10 01 2018", Screens.text("select date from StaticOpers where nom = 94"));
    }

    /**
     * Walks the menu recursively, and an item with a submenu adds the count of that submenu
     * instead of 1.
     */
    private static int countItems(Menu menu) {
        int count = 0;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            count += item.hasSubMenu() ? countItems(item.getSubMenu()) : 1;
        }
        return count;
    }
}
