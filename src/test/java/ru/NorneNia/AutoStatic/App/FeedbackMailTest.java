/*
 * Drives the app's feedback screen and its error reporting end to end, then reads back what the
 * local mail server in the rule received. Before each test the active network info is saved, so a
 * test can drop connectivity by setting it to null and later put the same object back. The first
 * test covers the empty-text refusal, the offline refusal and two successive sends from the
 * messages screen. The second stores an error and a crash while offline, then starts again with
 * the network up and runs the settings service task that mails both and deletes them.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.navigationFragments.FragmentMessages;
import ru.NorneNia.AutoStatic.App.services.ServiceSettings;
import ru.NorneNia.AutoStatic.R;

/** The feedback mail and the error reports, sent to a local SMTPS server (GreenMail). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's server and MailSender's client both use the JDK's own TLS
public class FeedbackMailTest {

    /**
     * As a JUnit rule the server is set up around each test method; awaitMail reads every message
     * it has collected.
     */
    @Rule
    public final LocalMailServer server = new LocalMailServer();
    private NetworkInfo network;

    @Before
    public void keepTheNetwork() {
        // Captured before any test clears it, so the offline steps can restore exactly this
        // NetworkInfo afterwards; without it a test could not bring the network back.
        network = connectivity().getActiveNetworkInfo();
    }

    @Test
    public void feedbackFromTheDrawerArrivesWithItsTextAndDebugInfoAndASecondCanFollow() throws Exception {
        ActivityApp activity = Screens.startApp();
        Fragment screen = Screens.drawer(activity, R.id.menu_nav_message);
        assertTrue(screen instanceof FragmentMessages);
        View root = screen.getView();
        Button send = root.findViewById(R.id.message_send);

        // an empty message is refused: the field shows the error and nothing is sent
        send.performClick();
        Screens.idle();
        assertEquals(activity.getString(R.string.TextError_comment_null),
                String.valueOf(((TextInputLayout) root.findViewById(R.id.message_text)).getError()));
        assertEquals(View.VISIBLE, send.getVisibility());

        Screens.setText(root, R.id.edit_message_title, "Вопрос");
        Screens.setText(root, R.id.edit_message_text, "Не сохраняется пробег");
        Screens.setText(root, R.id.edit_message_email, "user@example.org");
        // without a network nothing is sent and the button stays
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        assertFalse(server.waitForIncomingEmail(500, 1));
        shadowOf(connectivity()).setActiveNetworkInfo(network);

        send.performClick();
        // Hiding the button marks a send in progress; awaitVisible waits for it to come back
        // before the second send, so the two sends never overlap.
        assertEquals(View.GONE, send.getVisibility());
        // With one message expected, index 0 is this send.
        MimeMessage first = awaitMail(1)[0];
        awaitVisible(send);

        assertEquals("Вопрос", first.getSubject());
        assertEquals(activity.getString(R.string.my_email), ((InternetAddress) first.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        String body = String.valueOf(first.getContent());
        assertTrue(body, body.contains("Не сохраняется пробег"));
        assertTrue(body, body.contains(activity.getString(R.string.StrMes_email) + " user@example.org"));
        assertTrue(body, body.contains(activity.getString(R.string.vers_andr)));
        // The debug block is checked through its label strings; the extra-version label must be
        // followed by "Нет" here.
        assertTrue(body, body.contains(activity.getString(R.string.vers_dop) + " Нет"));

        // A blank title makes the send fall back to the StrMes_mess subject, which the second
        // message is checked for.
        Screens.setText(root, R.id.edit_message_title, "");
        Screens.setText(root, R.id.edit_message_text, "Второе сообщение");
        send.performClick();
        // The server keeps the first message, so two are awaited and the newer one is at index 1.
        MimeMessage second = awaitMail(2)[1];
        awaitVisible(send);
        assertEquals(activity.getString(R.string.StrMes_mess), second.getSubject());
        assertTrue(String.valueOf(second.getContent()).contains("Второе сообщение"));
    }

    @Test
    public void anErrorStoredOfflineAndACrashFileAreMailedAtTheNextStartAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Offline from the first start, so reportError can only store the error in AllErrors;
        // countErrors then finds exactly one matching row.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Screens.startApp();
        new AutoStaticData(context).reportError("ОтчётТеста", "7", new IllegalStateException("сбой без сети"));
        assertEquals(1, countErrors("сбой без сети"));

        // a crash goes to the day's file through the handler the application installed
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Calling the installed handler directly simulates an uncaught exception and must write
        // exactly one file prefixed "err-" into the app folder on external storage.
        assertTrue(handler instanceof CrashLogger);
        handler.uncaughtException(Thread.currentThread(), new IllegalArgumentException("падение приложения"));
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + AutoStaticApp.getInstance().getAppFolder());
        assertEquals(1, crashFiles(folder).size());

        // the next start with the network up: ServiceSettings task 1 mails both and removes them
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        Screens.startApp();
        Intent task = null;
        Intent started;
        // Drains every queued service intent and keeps the last ServiceSettings intent whose extra
        // under key(9) equals 1; building the service from it and calling startCommand runs that
        // task in place.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ServiceSettings.class.getName().equals(started.getComponent().getClassName())
                    && started.getIntExtra(Screens.key(9), 0) == 1) {
                task = started;
            }
        }
        assertNotNull(task);
        Robolectric.buildService(ServiceSettings.class, task).create().startCommand(0, 1);

        StringBuilder mails = new StringBuilder();
        // Two mails are expected, one for the stored error and one for the crash file; joining
        // subjects and bodies lets the checks ignore their order.
        for (MimeMessage mail : awaitMail(2)) {
            mails.append(mail.getSubject()).append('\n').append(mail.getContent()).append('\n');
        }
        assertTrue(mails.toString(), mails.toString().contains("сбой без сети"));
        assertTrue(mails.toString(), mails.toString().contains("падение приложения"));
        assertTrue(mails.toString(), mails.toString().contains(context.getString(R.string.Err_saved)));
        assertEquals(0, countErrors("сбой без сети"));
        // The crash file can be removed after the mails arrive, so the folder is polled for up to
        // 5 s before the final check.
        long until = System.currentTimeMillis() + 5000;
        while (!crashFiles(folder).isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20);
        assertTrue(crashFiles(folder).isEmpty());
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Fails after 15 s if fewer than count messages have arrived; otherwise returns everything
     * received so far.
     */
    private MimeMessage[] awaitMail(int count) {
        assertTrue("no mail arrived", server.waitForIncomingEmail(15000, count));
        return server.getReceivedMessages();
    }

    /** The send ends on a background thread; its result comes back through the main looper. */
    private static void awaitVisible(View view) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        do {
            Screens.idle();
            if (view.getVisibility() == View.VISIBLE) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < until);
        assertFalse("the send button did not come back", true);
    }

    /**
     * The % on both sides counts rows whose text_error contains the text anywhere; it is passed as
     * a bound argument, so quotes need no escaping, and try-with-resources closes the cursor.
     */
    private static int countErrors(String text) {
        try (Cursor c = Screens.db().rawQuery("select count(*) from AllErrors where text_error like ?",
                new String[]{"%" + text + "%"})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Only regular files whose names start with "err-" count; listFiles returns null for a missing
     * folder, which gives an empty list.
     */
    private static List<File> crashFiles(File folder) {
        List<File> result = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith("err-")) result.add(f);
            }
        }
        return result;
    }
}
