/*
 * Tests of the paid features under Robolectric while nothing has been paid. At startup the stored
 * cloud settings are cleared and no activity of the full app's package is started. The add-on info
 * screen links to the add-on, and a note beyond the unpaid limit opens the offer card. Paying for
 * that offer, donating or ticking a cloud all end unpaid. A purchase with a signature the check
 * rejects still stores nothing. Tests share state through Screens.settings() and the static
 * BillingClient test purchase, which is reset after each test. Broadcast results are collected by
 * a local receiver.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.text;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.cards.AdditionFragment;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentClouds;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentInfoAddition;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentThanks;
import ru.NorneNia.AutoStatic.App.support.AdditionLimits;
import ru.NorneNia.AutoStatic.R;

/** The paid parts run in the unpaid state, and every check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class PaidPartsTest {

    /**
     * Setting that holds the add-on state. Every test expects it to stay 0.
     */
    private static final String ADDITION = "Дополнения";

    @After
    public void noTestPurchase() {
        // The test purchase is set through a static call. Clearing it after each test keeps one
        // test's purchase from reaching the next.
        BillingClient.setTestPurchase(null);
    }

    @Test
    public void atStartNoCompanionIsFoundAndTheCloudAccountsAreCleared() {
        // The cloud accounts and tokens are stored before launch, so startup has something to
        // clear.
        AutoStaticData settings = Screens.settings();
        settings.saveSetting("account_oblaco", "me@gmail.example");
        settings.saveSettingNumber("enabled_oblaco", 1);
        settings.saveSetting("yatok", "token");
        settings.saveSettingNumber("cloud_yandex", 1);

        ActivityApp activity = Screens.startApp();

        // The values are read only after reloadSettings, so they reflect what startup stored
        // rather than what this object held before.
        settings.reloadSettings();
        assertEquals("", settings.getSettingText("account_oblaco"));
        assertEquals(0, settings.getSettingNumber("enabled_oblaco"));
        assertEquals("", settings.getSettingText("yatok"));
        assertEquals(0, settings.getSettingNumber("cloud_yandex"));
        assertEquals(0, settings.getSettingNumber(ADDITION));
        // Every activity started so far is drained. Any whose component belongs to
        // ru.NorneNia.AutoStaticFull fails the test; intents without a component pass.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(started.toString(), started.getComponent() != null
                    && "ru.NorneNia.AutoStaticFull".equals(started.getComponent().getPackageName()));
        }
    }

    @Test
    public void theAddOnInfoShowsItAbsentAndLinksToIt() {
        ActivityApp activity = Screens.startApp();
        Fragment screen = Screens.drawer(activity, R.id.menu_nav_addition);
        assertTrue(screen instanceof FragmentInfoAddition);

        View root = screen.getView();
        // Without the add-on, the screen shows the "not exists" string, and its button starts an
        // ACTION_VIEW intent on app_full_link.
        assertEquals(activity.getString(R.string.addition_no_exists), text(root, R.id.inf_addit_value));
        Button install = root.findViewById(R.id.inf_addit_button);
        assertEquals(activity.getString(R.string.but_install), install.getText().toString());
        install.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getString(R.string.app_full_link), link.getDataString());
    }

    @Test
    public void aNoteBeyondTheUnpaidLimitOpensTheOfferWhosePurchaseEndsUnpaid() {
        Context context = RuntimeEnvironment.getApplication();
        AutoStaticData settings = Screens.settings();
        settings.saveSettingNumber("galka_51", 1);
        // the main screen shows its notes tab only (a setting of the interface screen)
        StringBuilder tabs = new StringBuilder("{\"setting_tabs\":[");
        // Builds JSON for nine tabs with ids 0 to 8, where only id 8 has tab_visibled 1. For
        // example, i = 8 appends "tab_visibled":1 and every other id appends 0.
        for (int i = 0; i < 9; i++) {
            tabs.append(i > 0 ? "," : "").append("{\"tab_title_id\":").append(i)
                    .append(",\"tab_visibled\":").append(i == 8 ? 1 : 0).append(",\"tab_name_alias\":\"\"}");
        }
        settings.saveSetting("main_tabs_json", tabs.append("]}").toString());
        int limit = context.getResources().getInteger(R.integer.count_note_add);
        // Inserts limit - 1 notes, so the first add press is still below the limit and opens card
        // 234.
        for (int i = 0; i < limit - 1; i++) {
            addNote(i);
        }

        // below the limit the note editor opens; at the limit, the add-on offer
        ActivityApp activity = Screens.startApp();
        assertEquals(234, openedByAdd(activity).getIntExtra(Screens.key(270), 0));
        // One more note brings the count to the limit, so the next press opens offer card 220 with
        // 11 under key 52.
        addNote(limit);
        Intent offer = openedByAdd(activity);
        assertEquals(220, offer.getIntExtra(Screens.key(270), 0));
        assertEquals(11, offer.getIntExtra(Screens.key(52), 0));

        // The receiver is registered before the card opens, so any result broadcast during the
        // purchase is caught.
        List<Intent> results = listenForAdditions(context);
        ActivityDialogs card = Screens.open(ActivityDialogs.class, 220, 52, 11);
        assertTrue(Screens.hosted(card) instanceof AdditionFragment);
        Button pay = card.findViewById(R.id.card_button_one_pay);
        assertEquals(View.VISIBLE, pay.getVisibility());
        pay.performClick();
        // The pay button is disabled while the purchase runs. After idle it must be usable again,
        // with the card still open, no broadcast and nothing stored.
        assertFalse(pay.isEnabled());
        Screens.idle();

        assertTrue(pay.isEnabled());
        assertFalse(card.isFinishing());
        assertTrue(results.isEmpty());
        assertEquals(0, new AdditionLimits(context, settings).getStoredAddition("addition_note"));
        settings.reloadSettings();
        assertEquals(0, settings.getSettingNumber(ADDITION));
    }

    @Test
    public void donationsAreListedAndADonationEndsUnpaidWithThePayButtonUsableAgain() {
        ActivityApp activity = Screens.startApp();
        Fragment screen = Screens.drawer(activity, R.id.menu_nav_thank);
        assertTrue(screen instanceof FragmentThanks);
        View root = screen.getView();

        Spinner amounts = root.findViewById(R.id.thanks_amount_value);
        // The amount spinner offers six entries, and the first one's text contains cash_bonus_01.
        assertEquals(6, amounts.getAdapter().getCount());
        assertTrue(String.valueOf(amounts.getAdapter().getItem(0)).contains("cash_bonus_01"));
        Button pay = root.findViewById(R.id.card_button_thanks);
        pay.performClick();
        assertFalse(pay.isEnabled());
        Screens.idle();
        assertTrue(pay.isEnabled());
        // A second press checks that the re-enabled button can start a purchase again and ends
        // enabled once more.
        pay.performClick();
        Screens.idle();
        assertTrue(pay.isEnabled());
    }

    @Test
    public void theCloudsShowBothOffAndTheirSwitchesRefuse() {
        ActivityApp activity = Screens.startApp();
        Fragment screen = Screens.drawer(activity, R.id.menu_nav_cloud);
        assertTrue(screen instanceof FragmentClouds);
        View root = screen.getView();
        // Intents started while opening the screen are cleared, so the first intent taken in the
        // loop is the offer.
        shadowOf(activity).clearNextStartedActivities();

        // For each cloud, a click must leave the box unchecked and open offer card 220 with 14
        // under key 52.
        for (int id : new int[]{R.id.cloud_google_enabled_id, R.id.cloud_yandex_enabled_id}) {
            CheckBox cloud = root.findViewById(id);
            assertFalse(cloud.isChecked());
            cloud.performClick();
            Screens.idle();
            assertFalse(cloud.isChecked());
            Intent offer = shadowOf(activity).getNextStartedActivity();
            assertEquals(220, offer.getIntExtra(Screens.key(270), 0));
            assertEquals(14, offer.getIntExtra(Screens.key(52), 0));
        }
        // Both cloud blocks stay hidden, and neither enabling setting is stored.
        assertEquals(View.GONE, root.findViewById(R.id.cloud_google_block).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.cloud_yandex_block).getVisibility());
        AutoStaticData settings = Screens.settings();
        assertEquals(0, settings.getSettingNumber("enabled_oblaco"));
        assertEquals(0, settings.getSettingNumber("cloud_yandex"));

        // the offer it opens tells of the clouds
        ActivityDialogs card = Screens.open(ActivityDialogs.class, 220, 52, 14);
        assertTrue(text(card.findViewById(android.R.id.content), R.id.card_addition_text).contains("облак"));
    }

    @Test
    public void aPurchaseThatTheStandInReportsIsStillRefusedByTheSignatureCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sets a purchase of one_pay_note whose signature the check rejects.
        BillingClient.setTestPurchase(new Purchase(
                "{\"productId\":\"one_pay_note\",\"purchaseToken\":\"token-1\"}", "bm90IGEgc2lnbmF0dXJl"));
        List<Intent> results = listenForAdditions(context);

        ActivityDialogs card = Screens.open(ActivityDialogs.class, 220, 52, 11);
        Button pay = card.findViewById(R.id.card_button_one_pay);
        pay.performClick();
        Screens.idle();

        // Any result broadcast must carry 0 under key 284. If none was sent, the loop checks
        // nothing.
        for (Intent result : results) {
            assertEquals(0, result.getIntExtra(Screens.key(284), -1));
        }
        assertEquals(0, new AdditionLimits(context, Screens.settings()).getStoredAddition("addition_note"));
        AutoStaticData settings = Screens.settings();
        assertEquals(0, settings.getSettingNumber(ADDITION));
        // the purchase did reach the card's check: without the licence key it fails there, as reported
        boolean reported = false;
        // Drains the services the application started and looks for one whose report extra holds
        // the two keyed strings joined. This shows the purchase reached the signature check.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String report = started.getStringExtra(Screens.key(378));
            reported |= report != null && report.contains(Screens.key(329) + Screens.key(292));
        }
        assertTrue(reported);
    }

    private static void addNote(int i) {
        // The note fields are bound as arguments; i only varies the title.
        Screens.db().execSQL("insert into StaticNotes (title, text, dat) values (?, ?, ?)",
                new Object[]{"Заметка " + i, "текст", "01.01.2026"});
    }

    /** Presses the notes tab's add item and gives the card it opens. */
    private static Intent openedByAdd(ActivityApp activity) {
        // Cleared first, so an intent left from an earlier step is not taken for the one this
        // press opens.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.menu_add_record);
        Screens.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was opened", started);
        return started;
    }

    private static List<Intent> listenForAdditions(Context context) {
        final List<Intent> results = new ArrayList<>();
        // Every local broadcast with the AdditionData action is appended to the returned list as
        // it is delivered, so callers read the list after Screens.idle().
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("ru.NorneNia.AutoStatic.AdditionData"));
        return results;
    }
}
