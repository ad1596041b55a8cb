/*
 * Checks that the info menu item launches the about screen and that the screen shows the formatted
 * version name.
 */
package com.talvetor.xhafe.earthquake.activities;

import android.content.Intent;
import android.widget.TextView;

import com.talvetor.xhafe.earthquake.Launch;
import com.talvetor.xhafe.earthquake.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void infoItemOpensAboutWithTheVersion() throws Exception {
        MainActivity main = Launch.main().get();
        shadowOf(main).clickMenuItem(R.id.action_info);
        // Robolectric records a started intent instead of launching it, so AboutActivity is built
        // from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The expected text is the about_version format applied to the app's version name.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
