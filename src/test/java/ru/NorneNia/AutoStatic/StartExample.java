/*
 * Launches the app's real start screen under Robolectric and reports it both as printed text and
 * as a PNG of the drawn window. Views are read only after setup and a main-looper idle, so queued
 * startup work has settled first.
 */
package ru.NorneNia.AutoStatic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.NorneNia.AutoStatic.App.activities.ActivityApp;

/**
 * The start example (README, "Start"): Robolectric creates the Application from the manifest and
 * launches ActivityApp as Android does; this prints what the screen shows and writes a picture of
 * it to target/start-screen.png. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        // setup() runs create, start, post-create, resume and visible, so the layout is inflated
        // and attached before the lookups below.
        ActivityApp activity = Robolectric.buildActivity(ActivityApp.class).setup().get();
        // Runs the tasks posted to the main thread; without this, work queued during startup could
        // still be pending when the views are printed.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.app_toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        NavigationView navigation = activity.findViewById(R.id.app_navigation_view);
        TextView car = navigation.getHeaderView(0).findViewById(R.id.text_auto_name);
        System.out.println("Drawer header: " + car.getText());
        printItems(navigation.getMenu(), "Drawer item: ");
        System.out.println("Screen:");
        printTexts(activity.findViewById(R.id.app_navigation_host_fragment));

        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; the configured screen is 360 by 640 dp at xhdpi, two
        // pixels per dp, and a zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory, so the target folder must
        // already exist, as after a Maven build, or opening the stream fails.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printItems(Menu menu, String prefix) {
        for (int i = 0; i < menu.size(); i++) {
            System.out.println(prefix + menu.getItem(i).getTitle());
            // Submenus recurse with two more spaces of indent, so nested items print under their
            // parent.
            if (menu.getItem(i).hasSubMenu()) printItems(menu.getItem(i).getSubMenu(), prefix + "  ");
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
