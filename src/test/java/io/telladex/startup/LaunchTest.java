package io.telladex.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends BackendTestCase {
    @Test
    public void launchOpensMainScreen() throws Exception {
        startBackend();
        Robolectric.buildActivity(ActivityIntro.class).setup();
        Intent[] next = new Intent[1];
        passTime(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ActivityMainFlavor.class.getName(), next[0].getComponent().getClassName());
    }
}
