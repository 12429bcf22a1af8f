/*
 * ServiceSyncWithFull is started twice with a request under extra v1: once with a wrong signature
 * under v2 and once with no v2 at all. Each time the service must stop itself and leave the
 * foreground, send nothing to the local mail server, and leave the stored cloud account as it was.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowService;

import ru.NorneNia.AutoStatic.App.services.ServiceSyncWithFull;

/** The companion's handler refuses a request that isn't signed with the companion's key. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's server and MailSender's client both use the JDK's own TLS
public class CompanionRequestTest {

    /**
     * The local server runs for each test, and waiting on it is how the test shows that no mail
     * went out.
     */
    @Rule
    public final LocalMailServer server = new LocalMailServer();

    @Test
    public void anUnsignedRequestIsRefusedAndTheServiceStops() throws Exception {
        AutoStaticData settings = new AutoStaticData(RuntimeEnvironment.getApplication());
        // The account is saved first, so that afterwards the test can see the refused request
        // neither cleared nor replaced it.
        settings.saveSetting("account_oblaco", "me@cloud.example");

        // a request (v1) with a signature (v2) that isn't the companion's, and one without a signature
        ShadowService unsigned = startWith("запрос 5002", "подпись-не-компаньона");
        ShadowService unsignedEmpty = startWith("запрос 5001", null);

        for (ShadowService service : new ShadowService[]{unsigned, unsignedEmpty}) {
            assertTrue(service.isStoppedBySelf());
            assertTrue(service.isForegroundStopped());
        }
        // False here means not even one message arrived within 1500 ms.
        assertFalse(server.waitForIncomingEmail(1500, 1));
        // The settings are read again, so the check sees what is stored after the service ran.
        settings.reloadSettings();
        assertEquals("me@cloud.example", settings.getSettingText("account_oblaco"));
    }

    private static ShadowService startWith(String request, String signature) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceSyncWithFull.class);
        intent.putExtra("v1", request);
        // With no signature the v2 extra is left out entirely, which is not the same as an empty
        // value.
        if (signature != null) intent.putExtra("v2", signature);
        // create and startCommand (flags 0, start id 1) run the service's start in the test
        // thread, and Screens.idle then lets queued work finish before the shadow is checked.
        ServiceSyncWithFull service = Robolectric.buildService(ServiceSyncWithFull.class, intent)
                .create().startCommand(0, 1).get();
        Screens.idle();
        return shadowOf(service);
    }
}
