/*
 * Checks the launch path: the intro screen is set up with the backend running, and after time
 * passes it starts the main screen by itself.
 */
package io.telladex.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends BackendTestCase {
    @Test
    public void launchOpensMainScreen() throws Exception {
        startBackend();
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        // the splash draws under its transparent status bar
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, intro.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // A one-slot array lets the lambda keep the intent it reads, because
        // getNextStartedActivity takes the intent off Robolectric's queue and the first non-null
        // read must not be lost.
        Intent[] next = new Intent[1];
        passTime(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityMainFlavor.class.getName(), next[0].getComponent().getClassName());
    }
}
