/*
 * Checks the reminder chain under Robolectric. Each test first seeds settings or rows in
 * StaticPlan, StaticOperSet or StaticOpers and starts the launcher. It then runs the
 * ServiceSettings reschedule that the launch queued, which fills AlarmAll and sets the alarms.
 * fireAlarms moves the clock to an AlarmAll row's time and fires the matching alarm, and the test
 * reads the posted notification by id from the shadow NotificationManager. Reminders that depend
 * on mileage are triggered by saving a mileage on card 214 instead. reschedule must come after
 * startApp, because it consumes that start's service request, and fireAlarms must come after
 * reschedule.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.NorneNia.AutoStatic.App.Screens.number;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.services.ServiceSettings;
import ru.NorneNia.AutoStatic.R;

/**
 * Reminders: ServiceSettings reschedules, the alarm reaches ReceiverSettings (instrumented, so it
 * reads Robolectric's clock, which the test sets to the alarm's time), notifications are posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru", instrumentedPackages = {"ru.NorneNia.AutoStatic.App.ReceiverSettings"})
public class RemindersTest {

    // The shadows of this application hold the services and activities started during a test; it
    // also gives the alarm and notification managers.
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dailyMileageAlarmNotifiesAndItsCardSavesTheMileage() {
        AutoStaticData data = new AutoStaticData(app);
        // number returns the first column of the first row, so this is the lowest nom of a
        // type_oper 1 operation, or -1 when there is none.
        int oper = (int) number("select nom from StaticNames where type_oper = 1 order by nom");
        data.saveSettingNumber("day_km_oper", oper);
        data.saveSetting("day_km_time", "09:00");
        Screens.startApp();
        reschedule();
        // Type 3 is the AlarmAll row the daily-mileage schedule is read from in the next test;
        // firing fails unless a scheduled alarm has exactly that row's millis.
        fireAlarms(3);
        // The daily-mileage notification is posted under the fixed id 20001; a missing one gives
        // null here and fails on the next line.
        Notification notification = notification(20001);
        assertEquals("Пробег за день", notification.extras.getString(Notification.EXTRA_TITLE));

        // the notification opens 214; an empty mileage is refused, an entered one is saved
        Intent intent = send(notification.contentIntent);
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, intent).setup().get();
        EditText km = card.findViewById(R.id.oper_edit_km);
        km.setText("");
        card.findViewById(R.id.value_save).performClick();
        assertEquals("Введите пробег", String.valueOf(((TextInputLayout) card.findViewById(R.id.oper_input_km)).getError()));
        assertEquals(0, number("select count(*) from StaticOpers"));
        km.setText("12345");
        card.findViewById(R.id.value_save).performClick();
        // A valid save finishes the card.
        assertTrue(card.isFinishing());
        assertEquals(12345, number("select kilometrazh from StaticOpers where auto_nom = 1 and name_nom = " + oper));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    // the current weekday is found whatever the phone's language: a time still ahead today is set for today
    public void dailyMileageLaterTodayIsSetForToday() {
        AutoStaticData data = new AutoStaticData(app);
        data.saveSettingNumber("day_km_oper", (int) number("select nom from StaticNames where type_oper = 1 order by nom"));
        data.saveSetting("day_km_time", "23:59");
        Screens.startApp();
        reschedule();
        // Expected trigger: today at 23:59, or tomorrow if the test runs at or after 23:59,
        // compared as epoch millis in the system zone.
        LocalDateTime at = LocalDate.now().atTime(23, 59);
        if (!at.isAfter(LocalDateTime.now())) at = at.plusDays(1);
        assertEquals(at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), number("select millis from AlarmAll where type = 3"));
    }

    @Test
    public void plansNotifyOnTheirDateAndOnceTheCarHasPassedTheirMileage() {
        // Only this plan has a date (tomorrow, 10:00); the other two have only a mileage, so just
        // this one gets an AlarmAll row of type 1.
        long onDate = plan(LocalDate.now().plusDays(1).toString(), "10:00", "", "Техосмотр");
        long at1000 = plan("", "", "1000", "Страховка");
        long at5000 = plan("", "", "5000", "Шины");
        Screens.startApp();
        reschedule();
        fireAlarms(1);
        // A plan's notification id is its StaticPlan row id plus 30000; for row id 1 that is
        // 30001. The alarm also marks the plan shown.
        assertEquals("Техосмотр", notification((int) onDate + 30000).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, number("select is_show from StaticPlan where _id = " + onDate));

        // A mileage of 1500 passes the 1000 plan but not the 5000 one, so the total stays at two:
        // the dated plan and the 1000 plan.
        enterMileage("1500");
        assertEquals("Страховка", notification((int) at1000 + 30000).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification((int) at5000 + 30000));
        assertEquals(2, notifications());
    }

    @Test
    public void operationsDueByKmAndByMonthsNotify() {
        // byKm is the lowest-nom type 1 operation other than 'Заправка', and byMonths is the next
        // one.
        int byKm = (int) number("select nom from StaticNames where type_oper = 1 and oper != 'Заправка' order by nom");
        int byMonths = (int) number("select nom from StaticNames where type_oper = 1 and oper != 'Заправка' and nom != " + byKm + " order by nom");
        // Interval type 4 of 10000 after a service at 5000 km makes byKm due at 15000 km. Interval
        // type 5 of 6, with the last service 8 months ago, makes byMonths overdue.
        interval(byKm, 4, 10000);
        done(byKm, LocalDate.now().minusDays(10).toString(), 5000);
        interval(byMonths, 5, 6);
        done(byMonths, LocalDate.now().minusMonths(8).toString(), 4000);
        Screens.startApp();

        // by months: the reschedule sets an alarm for the overdue operation, the alarm notifies
        reschedule();
        fireAlarms(5);
        // The single AlarmMentDay row gives the id; its notification is posted under that id plus
        // 40000.
        int reminder = (int) number("select _id from AlarmMentDay");
        Notification overdue = notification(reminder + 40000);
        assertEquals(name(byMonths), overdue.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(overdue.extras.getString(Notification.EXTRA_TEXT).startsWith("Замена просрочена (на "));

        // by km: the mileage entered comes within 200 km of the interval
        enterMileage("14700");
        // 15000 - 14700 leaves 300 km, more than the 200 km margin, so nothing is posted yet.
        assertNull(notification(byKm + 45000));
        enterMileage("14900");
        assertEquals(name(byKm), notification(byKm + 45000).extras.getString(Notification.EXTRA_TITLE));
        // 5000 + 10000 - 14900 = 100, which is the remaining distance shown in the text.
        assertEquals("До замены (осталось 100 км)", notification(byKm + 45000).extras.getString(Notification.EXTRA_TEXT));
    }

    // Opens card 214 directly rather than through a notification. The idle after the save lets the
    // posted work that checks the km reminders run before the caller asserts.
    private void enterMileage(String km) {
        ActivityDialogs card = Screens.open(ActivityDialogs.class, 214);
        ((EditText) card.findViewById(R.id.oper_edit_km)).setText(km);
        card.findViewById(R.id.value_save).performClick();
        Screens.idle();
    }

    // An empty date or km string leaves that trigger unset. The row starts with is_show 0 for car
    // 1. The returned row id feeds the notification id.
    private static long plan(String date, String time, String km, String name) {
        ContentValues values = new ContentValues();
        values.put("oper", name);
        values.put("dat", date);
        values.put("tim", time);
        values.put("comment", "");
        values.put("ment", 1);
        values.put("is_show", 0);
        values.put("kilometrazh", km);
        values.put("auto_nom", 1);
        return Screens.db().insert("StaticPlan", null, values);
    }

    // nom is the current row count plus one. value_number and auto_nom are stored as text.
    private static void interval(int oper, int type, int value) {
        ContentValues values = new ContentValues();
        values.put("oper_nom", oper);
        values.put("type_oper", type);
        values.put("enabled", 1);
        values.put("auto_nom", "1");
        values.put("value_number", String.valueOf(value));
        values.put("nom", number("select count(*) from StaticOperSet") + 1);
        Screens.db().insert("StaticOperSet", null, values);
    }

    // Records a past operation, whose date and km are where the intervals are counted from.
    private static void done(int oper, String date, int km) {
        ContentValues values = new ContentValues();
        values.put("nom", number("select count(*) from StaticOpers") + 1);
        values.put("name_nom", oper);
        values.put("date", date);
        values.put("kilometrazh", km);
        values.put("auto_nom", 1);
        values.put("fix", 0);
        Screens.db().insert("StaticOpers", null, values);
    }

    // Returns null when no operation has that nom.
    private static String name(int oper) {
        return Screens.text("select oper from StaticNames where nom = " + oper);
    }

    /** Runs the reschedule (task 3) that the app's start asked of ServiceSettings. */
    private void reschedule() {
        // AsyncTasks now run inline on the calling thread, so the service's work is finished when
        // startCommand returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent;
        // Drains the started-service queue until ServiceSettings arrives with the key(9) extra
        // equal to 3; earlier starts are discarded. If none matches, the queue returns null and
        // the test fails on getComponent.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!(ServiceSettings.class.getName().equals(intent.getComponent().getClassName())
                && intent.getIntExtra(Screens.key(9), 0) == 3));
        // The service is built from the captured intent and started with flags 0 and start id 1.
        Robolectric.buildService(ServiceSettings.class, intent).create().startCommand(0, 1);
        Screens.idle();
    }

    /** Moves the clock to the time of the alarm set for an AlarmAll row of the given type and fires it. */
    private void fireAlarms(int type) {
        // -1 when the row is absent, so no alarm matches and the AssertionError below is thrown.
        long time = number("select millis from AlarmAll where type = " + type);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == time) {
                // The clock is set before firing, so the receiver sees the alarm's own time as
                // now.
                SystemClock.setCurrentTimeMillis(time);
                alarms.fireAlarm(alarm);
                // Only the first alarm with that trigger time is fired, and the posted work is run
                // before returning.
                Screens.idle();
                return;
            }
        }
        throw new AssertionError("no alarm of type " + type);
    }

    // A cancelled PendingIntent fails the test. The started activity is read from the
    // application's shadow, which is null if nothing was started.
    private Intent send(PendingIntent pending) {
        try {
            pending.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    // Counts every notification currently posted, whatever its id.
    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    // null when nothing is posted under that id.
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
