/*
 * Robolectric tests for the engine-hours service AutoStaticMoto and the paths that start and stop
 * it. These are the navigation item, the notification action, the shutdown broadcast, the widget
 * button, a change of car and the boot broadcast. The class config instruments two classes so that
 * their time reads follow Robolectric's clock, which later() advances by minutes. Services are
 * taken from the shadow application's start queue and built through ServiceController. The cards
 * the service asks for are found by 225 under Screens.key(270), and motoRow reads a car's stored
 * hours and minutes.
 */
package ru.NorneNia.AutoStatic.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.App.activities.ActivityDialogs;
import ru.NorneNia.AutoStatic.App.services.AutoStaticMoto;
import ru.NorneNia.AutoStatic.App.services.ServiceSettings;
import ru.NorneNia.AutoStatic.R;

/** The engine-hours timer: its service counts on Robolectric's clock (the two classes that read the time are instrumented). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ru.NorneNia.AutoStatic.App.MotoTimer", "ru.NorneNia.AutoStatic.App.services.AutoStaticMoto"})
public class MotoTimerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startMotoCountsTheRunIntoTheCarsRowAndItsNotificationStopsIt() {
        // The timer is only enabled once enabled_moto is 1.
        new AutoStaticData(app).saveSettingNumber("enabled_moto", 1);
        ActivityApp activity = Screens.startApp();
        NavigationView navigation = activity.findViewById(R.id.app_navigation_view);
        // Triggers the start item as a tap on the drawer would.
        navigation.getMenu().performIdentifierAction(R.id.menu_nav_start_moto, 0);
        ServiceController<AutoStaticMoto> service = startedService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);

        // 125 minutes on Robolectric's clock; the service's own minute timer (java.util.Timer, real
        // time: its first tick comes after one real minute) writes them into the car's row
        later(125);
        // The service writes on a real-time java.util.Timer whose first tick comes after a real
        // minute, so this polls up to 75 real seconds. 125 minutes are stored as "2:5".
        for (int i = 0; i < 75 && !"2:5".equals(motoRow(1)); i++) {
            realSleep(1000);
        }
        assertEquals("2:5", motoRow(1));

        // the stop from the notification: its card tells the service to show the run
        Intent card = fire(notification.actions[0]);
        assertEquals(225, card.getIntExtra(Screens.key(270), 0));
        ActivityDialogs stopCard = Robolectric.buildActivity(ActivityDialogs.class, card).setup().get();
        Screens.idle();
        // The stop is only recorded, so destroy below runs the service's teardown.
        assertEquals(AutoStaticMoto.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(stopCard.isFinishing());
        service.destroy();
        assertEquals("2:5", motoRow(1));
        // The run and the total both come to 2 h 05 min.
        assertEquals("Двигатель работал: 02 ч 05 мин\nВсего моточасов: 2 ч 05 мин", shownRun());
    }

    @Test
    public void powerOffStopsTheRunAndHandsOnItsSummaryAndTheWidgetAndACarChangeStartItAgain() {
        AutoStaticData data = new AutoStaticData(app);
        data.saveSettingNumber("enabled_moto", 1);
        // With autostart_moto on, the launch itself starts the service.
        data.saveSettingNumber("autostart_moto", 1);
        ActivityApp activity = Screens.startApp();
        ServiceController<AutoStaticMoto> service = startedService();

        // power-off after 25 h 1 m: the run is saved and its summary handed to 225 (1 day 01 h, not 1 day 25 h);
        // Android hands ACTION_SHUTDOWN only to receivers registered at runtime: the running service adds one to
        // the manifest's (which Robolectric also registers), and removes it when it stops
        later(25 * 60 + 1);
        // Two receivers while the service runs: the manifest's and the one the service registers.
        assertEquals(2, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SHUTDOWN)).size());
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Screens.idle();
        assertEquals(AutoStaticMoto.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SHUTDOWN)).size());
        // 25 * 60 + 1 = 1501 minutes, stored as "25:1". The summary splits them as 1 day 01 h 01
        // min.
        assertEquals("25:1", motoRow(1));
        Intent summary = nextCard();
        // Expects 1 under Screens.key(23) on the summary card.
        assertEquals(1, summary.getIntExtra(Screens.key(23), 0));
        assertEquals("Двигатель работал: <b>1 д. 01 ч 01 мин</b><br/>Всего моточасов: <b>25 ч 01 мин</b>",
                summary.getStringExtra(Screens.key(241)));

        // the widget's button starts it again
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created in the shadow manager so that its button can be clicked.
        int widget = widgets.createWidget(WidgetMoto.class, R.layout.widget_moto);
        widgets.getViewFor(widget).findViewById(R.id.widget_button).performClick();
        service = startedService();

        // a change of car stops the run through 225; the card of the saved run starts it for the new car
        ContentValues car = new ContentValues();
        car.put("nom", 2);
        car.put("name", "Вторая");
        Screens.db().insert("StaticAuto", null, car);
        // Reports the service as running, so the change of car sees a run to stop.
        running(true);
        Screens.drawer(activity, R.id.menu_nav_change_auto);
        // Building the card 225 that the car change started stops the run.
        Robolectric.buildActivity(ActivityDialogs.class, nextCard()).setup();
        Screens.idle();
        service.destroy();
        running(false);
        // No clock advance since the widget start, so the run is 00 h 00 min and the total is
        // still car 1's 25 h 01 min.
        assertEquals("Двигатель работал: 00 ч 00 мин\nВсего моточасов: 25 ч 01 мин", shownRun());
        // The service started for the new car stores a fresh "0:0" row for car 2.
        startedService().destroy();
        assertEquals("0:0", motoRow(2));
    }

    @Test
    public void thePhonesStartSetsTheRemindersAgainAndStartsTheTimerOnlyWhenItsSwitchIsOn() {
        AutoStaticData data = new AutoStaticData(app);
        data.saveSettingNumber("enabled_moto", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With only enabled_moto set, boot starts ServiceSettings alone.
        assertEquals(List.of(ServiceSettings.class.getName()), startedServices());

        // Sets the setting autostart_moto0; the next boot also starts the timer.
        data.saveSettingNumber("autostart_moto0", 1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(startedServices().contains(AutoStaticMoto.class.getName()));
    }

    private List<String> startedServices() {
        Screens.idle();
        List<String> names = new ArrayList<>();
        // Drains the whole start queue, keeping the class names.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }

    private ServiceController<AutoStaticMoto> startedService() {
        Screens.idle();
        Intent started;
        // Skips other started services until AutoStaticMoto's start is reached.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(AutoStaticMoto.class.getName()));
        // Creates the service and delivers its start command with flags 0 and start id 1.
        return Robolectric.buildService(AutoStaticMoto.class, started).create().startCommand(0, 1);
    }

    private static void realSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void later(int minutes) {
        // Advances Robolectric's main-looper clock and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    private Intent fire(Notification.Action action) {
        try {
            // send() throws PendingIntent.CanceledException; it is turned into a test failure.
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next card 225 started (other starts before it are passed over). */
    private Intent nextCard() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent.getIntExtra(Screens.key(270), 0) != 225);
        return intent;
    }

    /** What the system's list of running services tells MotoTimer. */
    private void running(boolean moto) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (moto) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, AutoStaticMoto.class);
            services.add(info);
        }
        // An empty list when moto is false, so the service reads as not running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
    }

    private String shownRun() {
        Intent intent = nextCard();
        ActivityDialogs card = Robolectric.buildActivity(ActivityDialogs.class, intent).setup().get();
        Screens.idle();
        // The card's saved_moto_title_info field holds the run summary.
        return ((TextView) card.findViewById(R.id.saved_moto_title_info)).getText().toString();
    }

    private static String motoRow(int car) {
        // The newest row by nom; "none" when the car has no rows.
        Cursor c = Screens.db().rawQuery("select hh_val, mm_val from MotoAll where auto_nom = ? order by nom desc",
                new String[]{String.valueOf(car)});
        try {
            return c.moveToFirst() ? c.getInt(0) + ":" + c.getInt(1) : "none";
        } finally {
            c.close();
        }
    }
}
