package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowService;

import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import ru.NorneNia.AutoStatic.App.services.ServiceSyncWithFull;

/** Issue 17: the companion's handler refuses a request that isn't signed with the companion's key. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's server and MailSender's client both use the JDK's own TLS
public class CompanionRequestTest {

    private GreenMail server;
    private SSLContext defaultSsl;

    @Before
    public void startMailServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        server.start();
        System.setProperty("autostatic.smtp.host", "127.0.0.1");
        System.setProperty("autostatic.smtp.port", String.valueOf(port));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(((DummySSLServerSocketFactory) DummySSLServerSocketFactory.getDefault()).getKeyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        defaultSsl = SSLContext.getDefault();
        SSLContext.setDefault(ssl);
    }

    @After
    public void stopMailServer() {
        server.stop();
        SSLContext.setDefault(defaultSsl);
        System.clearProperty("autostatic.smtp.host");
        System.clearProperty("autostatic.smtp.port");
    }

    @Test
    public void anUnsignedRequestIsRefusedAndTheServiceStops() throws Exception {
        AutoStaticData settings = new AutoStaticData(RuntimeEnvironment.getApplication());
        settings.saveSetting("account_oblaco", "me@cloud.example");

        // a request (v1) with a signature (v2) that isn't the companion's, and one without a signature
        ShadowService unsigned = startWith("запрос 5002", "подпись-не-компаньона");
        ShadowService unsignedEmpty = startWith("запрос 5001", null);

        for (ShadowService service : new ShadowService[]{unsigned, unsignedEmpty}) {
            assertTrue(service.isStoppedBySelf());
            assertTrue(service.isForegroundStopped());
        }
        assertFalse(server.waitForIncomingEmail(1500, 1));
        settings.reloadSettings();
        assertEquals("me@cloud.example", settings.getSettingText("account_oblaco"));
    }

    private static ShadowService startWith(String request, String signature) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceSyncWithFull.class);
        intent.putExtra("v1", request);
        if (signature != null) intent.putExtra("v2", signature);
        ServiceSyncWithFull service = Robolectric.buildService(ServiceSyncWithFull.class, intent)
                .create().startCommand(0, 1).get();
        Screens.idle();
        return shadowOf(service);
    }
}
