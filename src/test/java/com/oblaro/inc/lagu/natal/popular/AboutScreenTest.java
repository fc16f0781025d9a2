/*
 * Opens the about screen the way a user would, from the launcher's options menu. It then builds
 * that screen from the exact intent the launcher started and checks its action bar title and four
 * detail text views against fixed strings.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void aboutOpensFromTheMenuAndShowsTheAppDetails() {
        AppLauncherActivity launcher = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        assertTrue(launcher.onOptionsItemSelected(new RoboMenuItem(R.id.about)));
        // The intent is recorded but not run, so the next step builds the about screen from it by
        // hand, with the same extras the launcher put in.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

        AppCompatActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Lagu Natal Populer", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by sample-dev", text(about, R.id.app_developer));
        assertEquals("Build 5.0.9/431", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
    }

    /**
     * The cast throws ClassCastException when the id names a view that is not a TextView, and a
     * missing id ends in NullPointerException, so a layout change fails loudly here.
     */
    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
