/*
 * Checks the launcher MainActivity and the About and Settings screens it opens. open() builds a
 * fresh launcher, clicks the row whose adapter item equals the title and returns the started
 * intent, and the screen tests build their activity from that intent.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Opens the launcher and taps the entry titled {@code title}; returns the intent it starts. */
    static Intent open(String title) {
        // setup() runs the activity through create, start and resume before the list is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) main.findViewById(R.id.entries);
        for (int i = 0; i < entries.getCount(); i++) {
            // Adapter items are compared with equals, so a row matches only if its item is a
            // string equal to the title.
            if (title.equals(entries.getItemAtPosition(i))) {
                shadowOf(entries).performItemClick(i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // A title with no matching row fails the test.
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void launcherListsItsEntriesAndOpensTheTappedOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Audio Player", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        ListView entries = (ListView) main.findViewById(R.id.entries);
        // There is one row per SCREENS entry, and row i must open SCREENS[i];
        // getNextStartedActivity consumes each click's intent, so the rows are checked one at a
        // time.
        assertEquals(MainActivity.SCREENS.length, entries.getCount());
        for (int i = 0; i < entries.getCount(); i++) {
            shadowOf(entries).performItemClick(i);
            assertEquals(MainActivity.SCREENS[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsVersionDeveloperBuildAndCopyrightAndUpFinishes() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, open("About")).setup().get();
        assertEquals("About Audio Player", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by sampledev", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/460", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));
        // The analytics notice is hidden, and the home item, which is the up button, finishes the
        // activity.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsAttachesThePreferencesFragment() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open("Settings")).setup().get();
        // The fragment in settings_container must exist and be the preferences fragment.
        assertNotNull(settings.getSupportFragmentManager().findFragmentById(R.id.settings_container));
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settings_container)
                instanceof AndromoPreferencesFragment);
    }

    /**
     * Reads a TextView's text by id; a view of another type throws ClassCastException.
     */
    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
