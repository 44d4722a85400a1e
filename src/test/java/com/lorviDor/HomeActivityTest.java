/*
 * Starts HomeActivity and checks its list of four screens: each entry's title, and that clicking
 * the entry starts the activity whose class is named after its screen.
 */
package com.lorviDor;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void tappingAScreenStartsIt() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The ListView is taken as the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = {"Tones", "Chimes and Radio", "Evening Playlist", "Walks and Radio"};
        String[] screens = {"Audio600731", "Audio602404", "Audio602405", "Audio602408"};
        assertEquals(4, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
            list.performItemClick(null, i, i);
            // Each click's start is popped from Robolectric's queue, so every pass of the loop
            // reads its own.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals("com.lorviDor." + screens[i], started.getComponent().getClassName());
        }
    }
}
