package ru.NorneNia.AutoStatic.App;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;
import ru.NorneNia.AutoStatic.R;

/** Test helper: starts the program's screens the way Android does, under Robolectric. */
public final class Screens {

    private Screens() {
    }

    /** The launcher activity, after the start's posted work has run. */
    public static ActivityApp startApp() {
        return launcher().get();
    }

    /** The launcher with its controller, so that it can pause while another screen is open. */
    public static ActivityController<ActivityApp> launcher() {
        ActivityController<ActivityApp> app = Robolectric.buildActivity(ActivityApp.class).setup();
        idle();
        return app;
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

    /** Lets posted and background work run for a while (10 rounds of the looper, 20 ms apart). */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    public static AutoStaticData settings() {
        return new AutoStaticData(RuntimeEnvironment.getApplication());
    }

    // --- screens and their answers

    /** Presses a drawer item of the launcher and gives the screen that the navigation host shows. */
    public static Fragment drawer(FragmentActivity activity, int item) {
        NavigationView navigation = activity.findViewById(R.id.app_navigation_view);
        navigation.getMenu().performIdentifierAction(item, 0);
        idle();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.app_navigation_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The first fragment of this class among the manager's fragments and theirs, or null. */
    public static <F extends Fragment> F fragment(FragmentManager manager, Class<F> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            F inner = fragment(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /**
     * The latest activity started from this activity (of this host class, or any for null; with this screen
     * code, or any for -1), or null; the other starts are dropped. Robolectric hands back the most recent first.
     */
    public static Intent lastStarted(Activity activity, Class<?> host, int screen) {
        Intent found = null;
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (found == null
                    && (host == null || intent.getComponent() != null && host.getName().equals(intent.getComponent().getClassName()))
                    && (screen < 0 || intent.getIntExtra(key(270), 0) == screen)) found = intent;
        }
        return found;
    }

    /** The next service of this class that the program started (the ones started before it are dropped). */
    public static Intent nextService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    /**
     * A screen that the caller opened for a result is used (press) while the caller is stopped behind it;
     * the caller comes back to the front and gets the screen's answer, as Android does it.
     */
    public static void answer(ActivityController<? extends Activity> caller, Intent asked, Activity screen,
                              Runnable press) throws InterruptedException {
        caller.pause().stop();
        press.run();
        settle();
        caller.restart().start();
        shadowOf(caller.get()).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        caller.resume();
    }

    /** Presses an item of the pop-up menu (a row's menu) that was shown last. */
    public static void clickPopupItem(int id) {
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView menu = listIn(popup.getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // --- views

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The texts that a view and the views under it show, each followed by "|". */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /** The first TextView under a view (or the view itself) that holds exactly this text, or null. */
    public static TextView textNamed(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = textNamed(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Measures and lays a view out 1080 pixels wide and this high, so that a list binds its rows. */
    public static <V extends View> V layout(V view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
        return view;
    }

    /** The shown row that holds this text (the list is laid out first), or null. */
    public static View rowNamed(RecyclerView list, String name) {
        layout(list, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (textNamed(child, name) != null) return child;
        }
        return null;
    }

    /** The adapter position of the shown row that holds this text, or -1. */
    public static int indexOf(RecyclerView list, String name) {
        View row = rowNamed(list, name);
        return row == null ? -1 : list.getChildAdapterPosition(row);
    }

    /** The texts of the views with this id in the shown rows, top to bottom (the list is laid out first). */
    public static List<String> names(RecyclerView list, int id) {
        layout(list, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(id);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    public static void drag(RecyclerView list, int from, int to) {
        drag(list, from, to, R.id.card_value_move);
    }

    /** Drags a row by its handle onto another row's place and drops it, as ItemTouchHelper does. */
    public static void drag(RecyclerView list, int from, int to, int handle) {
        RecyclerView.ViewHolder source = list.findViewHolderForAdapterPosition(from);
        RecyclerView.ViewHolder target = list.findViewHolderForAdapterPosition(to);
        long now = SystemClock.uptimeMillis();
        source.itemView.findViewById(handle)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ItemTouchHelper.Callback callback = touchCallback(list);
        callback.onMove(list, source, target);
        callback.clearView(list, source);
        idle();
    }

    /** The callback of the touch helper that the list's fragment attached last. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) {
        try {
            ItemTouchHelper helper = null;
            for (int i = 0; i < list.getItemDecorationCount(); i++) {
                if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
            Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
            field.setAccessible(true);
            return (ItemTouchHelper.Callback) field.get(helper);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // --- the database

    /** The first column of the query's first row as a number, or -1 when there is no row. */
    public static long number(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    public static int count(String sql) {
        return (int) number(sql);
    }

    /** The first column of the query's first row as text, or null. */
    public static String text(String sql) {
        try (Cursor c = db().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
