package ru.NorneNia.AutoStatic.App;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.R;

/** Test helper: starts the program's screens the way Android does, under Robolectric. */
public final class Screens {

    private Screens() {
    }

    /** The launcher activity, after the start's posted work has run. */
    public static ActivityApp startApp() {
        ActivityApp activity = Robolectric.buildActivity(ActivityApp.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens a host (ActivityDialogs, ActivityNoNavigation) on a screen code, with extras given as
     * pairs of string-store entry number and value (int, long, String or boolean).
     */
    public static <A extends FragmentActivity> A open(Class<A> host, int screen, Object... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), host);
        intent.putExtra(key(270), screen);
        for (int i = 0; i < extras.length; i += 2) {
            String name = key((Integer) extras[i]);
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra(name, (Integer) value);
            else if (value instanceof Long) intent.putExtra(name, (Long) value);
            else if (value instanceof Boolean) intent.putExtra(name, (Boolean) value);
            else intent.putExtra(name, String.valueOf(value));
        }
        A activity = Robolectric.buildActivity(host, intent).setup().get();
        idle();
        return activity;
    }

    /** The fragment a host shows for its screen code. */
    public static Fragment hosted(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_win_container);
    }

    /** The key that the string store gives for an entry (extras, bundles, preferences). */
    public static String key(int entry) {
        return new StringDecoder(RuntimeEnvironment.getApplication()).decodeEntry(entry);
    }

    public static SQLiteDatabase db() {
        return AutoStaticApp.getInstance().getDatabase();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
