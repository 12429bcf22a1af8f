package ru.NorneNia.AutoStatic.App;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.user.UserException;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.rules.ExternalResource;

import java.net.ServerSocket;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test rule: a GreenMail SMTPS server on a free loopback port for each test, which MailSender is pointed at
 * (autostatic.smtp.host/port) and made to trust; stopped and undone after the test.
 * The test class runs with @ConscryptMode(OFF): server and client both use the JDK's own TLS.
 * Logins and deliveries are taken one at a time (OneAtATime).
 */
public class LocalMailServer extends ExternalResource {

    private GreenMail server;
    private SSLContext defaultSsl;

    @Override
    protected void before() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)) {
            {
                managers = new OneAtATime();
            }
        };
        server.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        server.start();
        System.setProperty("autostatic.smtp.host", "127.0.0.1");
        System.setProperty("autostatic.smtp.port", String.valueOf(port));
        // MailSender opens its SSL socket with the JSSE default: let it trust GreenMail's own certificate
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(((DummySSLServerSocketFactory) DummySSLServerSocketFactory.getDefault()).getKeyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        defaultSsl = SSLContext.getDefault();
        SSLContext.setDefault(ssl);
    }

    @Override
    protected void after() {
        server.stop();
        SSLContext.setDefault(defaultSsl);
        System.clearProperty("autostatic.smtp.host");
        System.clearProperty("autostatic.smtp.port");
    }

    public boolean waitForIncomingEmail(long timeout, int count) {
        return server.waitForIncomingEmail(timeout, count);
    }

    public MimeMessage[] getReceivedMessages() {
        return server.getReceivedMessages();
    }

    /**
     * GreenMail's managers with logins and deliveries taken one at a time. Without authentication
     * GreenMail creates an unknown login or recipient on first use, and two mails sent at once
     * (the error reports) would both create the same user: the second connection is then closed.
     */
    private static class OneAtATime extends Managers {
        private final UserManager users = new UserManager(getImapHostManager()) {
            @Override
            public synchronized boolean test(String login, String password) {
                return super.test(login, password);
            }

            @Override
            public synchronized void deliver(MovingMessage message, MailAddress address)
                    throws MessagingException, UserException {
                super.deliver(message, address);
            }
        };
        private final SmtpManager smtp = new SmtpManager(getImapHostManager(), users);

        @Override
        public UserManager getUserManager() {
            return users;
        }

        @Override
        public SmtpManager getSmtpManager() {
            return smtp;
        }
    }
}
