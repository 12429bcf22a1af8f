package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        ActivityApp activity = Robolectric.buildActivity(ActivityApp.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof AutoStaticApp);
        assertTrue(AutoStaticApp.getInstance().getDatabase().isOpen());
        NavigationView navigation = activity.findViewById(R.id.app_navigation_view);
        TextView car = navigation.getHeaderView(0).findViewById(R.id.text_auto_name);
        assertEquals("Моя машина", car.getText().toString());
        assertEquals(20, countItems(navigation.getMenu()));
    }

    @Test
    public void opensACardAndAnEditorFromTheirScreenCodes() {
        Fragment card = hosted(ActivityDialogs.class, 227);
        assertTrue(card instanceof QuestionFragment);
        Fragment editor = hosted(ActivityNoNavigation.class, 206);
        assertTrue(editor instanceof AddFuelFragment);
        assertNotNull(editor.getView());
    }

    private static Fragment hosted(Class<? extends FragmentActivity> host, int screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), host);
        intent.putExtra(new StringDecoder(RuntimeEnvironment.getApplication()).decodeEntry(270), screen);
        FragmentActivity activity = Robolectric.buildActivity(host, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_win_container);
    }

    private static int countItems(android.view.Menu menu) {
        int count = 0;
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);
            count += item.hasSubMenu() ? countItems(item.getSubMenu()) : 1;
        }
        return count;
    }
}
