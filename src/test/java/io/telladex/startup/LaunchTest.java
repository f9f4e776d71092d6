package io.telladex.startup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(BackendServer.readData(BackendServer.DEFAULT_DATA));
        StartupApi.INSTANCE.setServerUrl(server.url());
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void launchOpensMainScreen() throws Exception {
        Robolectric.buildActivity(ActivityIntro.class).setup();
        Intent next = null;
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ActivityMainFlavor.class.getName(), next.getComponent().getClassName());
    }
}
