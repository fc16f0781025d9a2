/*
 * Builds the launcher under Robolectric and checks that its list has six titles, the first and
 * last matching their screens' title strings. When the screen property is set, it looks up that
 * class's index in the launcher's class array and opens the entry at the same list position
 * through the shared test helpers. print dumps a ListView row by row, or else walks the window's
 * view tree depth first and prints each visible, non-empty TextView.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a device would: AndromoApplication, then the launcher. Run alone with
 * -Dscreen=Audio217152 (a screen's class name) it also opens that screen from the launcher and
 * prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsTheSixScreensByTitle() {
        // Robolectric creates the application before the test body runs, and this checks that it
        // is the app's own subclass rather than a plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        Activity launcher = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        print(launcher);

        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(6, list.getCount());
        assertEquals(launcher.getString(R.string.Audio217149_activity_title), list.getItemAtPosition(0));
        assertEquals(launcher.getString(R.string.Audio217164_activity_title), list.getItemAtPosition(5));

        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            // For -Dscreen=Audio217152 the lookup key is the test's package name plus
            // ".Audio217152". The index in the class array is used as the list position to open,
            // and -1 means no such class, which the next assert reports.
            int position = java.util.Arrays.asList(classes).indexOf(getClass().getPackage().getName() + "." + screen);
            assertTrue("no screen " + screen, position >= 0);
            Activity opened = ScreensFromLauncherTest.openFromLauncher(new AppHost(), position);
            ScreensFromLauncherTest.rows(opened);
            print(opened);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        if (activity.findViewById(android.R.id.list) instanceof ListView) {
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else {
            printTexts(activity.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        // Skipping a hidden or gone view also skips all of its children, so only text a user could
        // see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out, so the output holds only labels that show something.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
