package io.telladex.startup;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs the app against its own backend replacement, started fresh with the default data. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {
    private static int run;
    protected JSONObject data;
    private BackendServer server;

    @Before
    public void readData() throws Exception {
        data = BackendServer.readData(BackendServer.DEFAULT_DATA);
        // The process-wide store outlives a test; each starts from an empty one. A region of its
        // own keeps StartupApi from answering from another test's cached status.
        SessionStore.instance.setGroups(new ArrayList<>());
        SessionStore.instance.getSavedItems().clear();
        SessionStore.instance.getDeadlineItems().clear();
        SessionStore.instance.getItemsByCategory().clear();
        SessionStore.instance.getItemsByRegion().clear();
        SessionStore.instance.getViewedKeys().clear();
        SessionStore.instance.setMenuChanged(false);
        SessionStore.instance.setRegion("t" + run++);
        SessionStore.instance.reset();
    }

    /** Starts the backend with the data as the test has changed it. */
    protected void startBackend() throws Exception {
        server = new BackendServer(data);
        StartupApi.INSTANCE.setServerUrl(server.url());
    }

    @After
    public void stopBackend() throws InterruptedException {
        // Requests the test left running end against the server, so none fails into the next test.
        settle();
        if (server != null) server.stop();
    }

    /** Stops the backend, so every request from here on fails to connect. */
    protected void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Runs the main looper until, twenty rounds in a row, no request is running or waiting and
     * nothing is left to run: a request queued behind another, or one a coming layout starts, ends
     * a quiet spell.
     */
    protected static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        passTime(() -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) >= 20);
    }

    /** Logs in through StartupApi as LoginFragment does, inside a request scope. */
    protected static void logIn(String email, String password) throws InterruptedException {
        StartupApi.INSTANCE.beginRequest();
        StartupApi.INSTANCE.login(email, password, "", "", (otpUserId, error) -> kotlin.Unit.INSTANCE);
        passTime(() -> SessionStore.instance.getUserSession().isLoggedIn());
        StartupApi.INSTANCE.endRequest();
    }

    /** Every text shown under the view, in order. */
    protected static java.util.List<String> texts(android.view.View view) {
        java.util.List<String> texts = new ArrayList<>();
        if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected static boolean passTime(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
        }
        return false;
    }
}
