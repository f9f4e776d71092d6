/*
 * Drives the login screens of ActivityMainFlavor under Robolectric against the test backend, and
 * calls StartupApi and SessionStore directly for token refresh, link status and session parsing.
 * openScreen waits for the tabs before tapping a toolbar menu item. logInWith fills the form and
 * then waits for either a result text or the screen closing, so every check reads a settled state.
 * Direct StartupApi calls sit between beginRequest and endRequest, in the same way MainActivity's
 * lifecycle brackets its own calls.
 */
package io.telladex.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AccountsTest extends BackendTestCase {
    /**
     * Set by openScreen; tests that open no screen leave it null.
     */
    private ActivityMainFlavor activity;

    private Fragment openScreen(int menuItem) throws InterruptedException {
        // setup() runs create, start and resume, so the keyboard listener from onResume is already
        // running.
        activity = Robolectric.buildActivity(ActivityMainFlavor.class).setup().get();
        // the tabs are built again once the status has come; the screen opens over them after that
        passTime(() -> activity.getPagerAdapter() != null && activity.getPagerAdapter().getCount() == 4
                && activity.getPagerAdapter().getFragment(0).isResumed());
        ((Toolbar) activity.findViewById(ViewIds.toolbar)).getMenu().performIdentifierAction(menuItem, 0);
        // commit() adds the screen later on the main looper, so the test waits until
        // screenContainer holds it.
        passTime(() -> activity.getSupportFragmentManager().findFragmentById(R.id.screenContainer) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.screenContainer);
    }

    private String logInWith(View form, String email, String password) throws InterruptedException {
        TextView result = form.findViewById(ViewIds.textViewLoginResult);
        // Cleared first so that the wait below sees only text from this attempt.
        result.setText("");
        ((EditText) form.findViewById(ViewIds.editTextLoginEmail)).setText(email);
        ((EditText) form.findViewById(ViewIds.editTextLoginPassword)).setText(password);
        form.findViewById(ViewIds.LoginButton).performClick();
        // Either outcome ends the wait: error text, or an empty back stack after account_login_ok.
        // If neither happens within ten seconds, the current text, possibly empty, is returned.
        passTime(() -> result.length() > 0 || activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        return result.getText().toString();
    }

    @Test
    public void emailLoginStoresTheSessionAndClosesTheScreen() throws Exception {
        startBackend();
        SessionStore.instance.getUserSession().loadFromPrefs(RuntimeEnvironment.getApplication());
        View form = openScreen(R.string.title_login).getView();
        // An empty result means no error was shown; the next line checks that the screen has
        // closed.
        assertEquals("", logInWith(form, "demo@example.com", "startup123"));
        assertTrue(passTime(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0));
        SessionStore.UserSession session = SessionStore.instance.getUserSession();
        assertTrue(session.isLoggedIn() && session.isTokenValid());
        // the session survives a restart
        SessionStore.UserSession restarted = new SessionStore.UserSession();
        restarted.loadFromPrefs(RuntimeEnvironment.getApplication());
        assertTrue(restarted.isLoggedIn());
        assertEquals(session.getAccessToken(), restarted.getAccessToken());
        // The default shared preferences are named after the package plus "_preferences"; the
        // stored "user" entry is JSON holding the email.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
                .getString("user", "").contains("\"emailAddress\":\"demo@example.com\""));
    }

    @Test
    public void loginFormEnablesNoticesAndKeys() throws Exception {
        startBackend();
        View form = openScreen(R.string.title_login).getView();
        View button = form.findViewById(ViewIds.LoginButton);
        EditText email = form.findViewById(ViewIds.editTextLoginEmail), password = form.findViewById(ViewIds.editTextLoginPassword);
        // The button follows both fields: with both empty it is off, with only the email it is
        // off, with password "x" it is on, and with a password of three spaces it is off again, so
        // blank counts as empty.
        assertFalse(button.isEnabled());
        email.setText("demo@example.com");
        assertFalse(button.isEnabled());
        password.setText("x");
        assertTrue(button.isEnabled());
        password.setText("   ");
        assertFalse(button.isEnabled());
        // Each of the four rejected attempts puts a different string resource into the result
        // text.
        assertEquals(activity.getString(R.string.notice_emailform_error), logInWith(form, "not-an-email", "x"));
        assertEquals(activity.getString(R.string.notice_email_password_mismatch), logInWith(form, "demo@example.com", "wrong"));
        assertEquals(activity.getString(R.string.login_error_external_login_exist_google), logInWith(form, "google@example.com", "x"));
        assertEquals(activity.getString(R.string.login_error_external_login_exist_apple), logInWith(form, "apple@example.com", "x"));
        // an OTP account gets its token and the OTP key; this app has no OTP screen, so the form stays
        ShadowLog.clear();
        logInWith(form, "otp@example.com", "startup123");
        assertTrue(passTime(() -> ShadowLog.getLogsForTag("Startup").stream().anyMatch(l -> l.msg.equals("postEvent:nav_to_login_otp"))));
        // The OTP answer stores a token without marking the session logged in.
        assertFalse(SessionStore.instance.getUserSession().getAccessToken().isEmpty());
        assertFalse(SessionStore.instance.getUserSession().isLoggedIn());
        form.findViewById(ViewIds.buttonForgotPassword).performClick();
        assertTrue(ShadowLog.getLogsForTag("Startup").stream().anyMatch(l -> l.msg.equals("postEvent:nav_to_password_input_email")));
        // The form is still on the back stack, because postEvent pops only for account_login_ok
        // and neither of these events is that key.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void keyboardChangesToolbarAndLogo() throws Exception {
        startBackend();
        View form = openScreen(R.string.title_login).getView();
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        View content = activity.findViewById(android.R.id.content);
        // Lowering the content's bottom by 300 pixels and dispatching a global layout is expected
        // to count as the keyboard opening. The login screen then shows its title in the toolbar
        // and hides the logo.
        content.layout(content.getLeft(), content.getTop(), content.getRight(), content.getBottom() - 300);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(activity.getString(R.string.title_login), toolbar.getTitle().toString());
        assertEquals(View.GONE, form.findViewById(ViewIds.imageViewLogo).getVisibility());
        // Restoring the height counts as the keyboard closing: the title is cleared and the logo
        // comes back.
        content.layout(content.getLeft(), content.getTop(), content.getRight(), content.getBottom() + 300);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, form.findViewById(ViewIds.imageViewLogo).getVisibility());
    }

    @Test
    public void googleSignInLogsInWithTheIdToken() throws Exception {
        startBackend();
        GoogleLoginFragment fragment = (GoogleLoginFragment) openScreen(R.string.title_google_login);
        fragment.getView().findViewById(ViewIds.buttonGoogleSignIn).performClick();
        // Robolectric records the sign-in activity the button starts for a result instead of
        // launching it.
        assertTrue(org.robolectric.Shadows.shadowOf((Activity) activity).getNextStartedActivityForResult() != null);
        // The token's middle part is URL-safe Base64, without padding or line breaks, of a JSON
        // object with the email.
        String payload = Base64.encodeToString(new JSONObject().put("email", "google@example.com").toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", "e30." + payload + ".sig", "google@example.com", "G", null, null, null, 0L, "42", new HashSet<>());
        // Fed straight to the fragment as if the sign-in activity had returned this account.
        fragment.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertTrue(passTime(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0));
        assertTrue(SessionStore.instance.getUserSession().isLoggedIn());
        assertTrue(SessionStore.instance.isEnabled());
    }

    @Test
    public void refreshWithAnUnknownTokenClearsTheSession() throws Exception {
        startBackend();
        logIn("demo@example.com", "startup123");
        SessionStore.UserSession session = SessionStore.instance.getUserSession();
        // A nonzero user id and a non-blank token make the session count as logged in, even though
        // the backend does not know this token.
        session.updateFromJson(new JSONObject().put("user_info", new JSONObject().put("user_id", 9).put("access_token", "unknown")));
        assertTrue(session.isLoggedIn());
        StartupApi.INSTANCE.beginRequest();
        // One-element arrays let the lambdas hand back a result, since Java lambdas cannot assign
        // local variables.
        String[] error = new String[1];
        StartupApi.INSTANCE.refreshToken(code -> {
            error[0] = code;
            return kotlin.Unit.INSTANCE;
        });
        assertTrue(passTime(() -> error[0] != null));
        StartupApi.INSTANCE.endRequest();
        // The refresh reports invalid_token and clears the session in place: it is logged out and
        // the token is empty.
        assertEquals("invalid_token", error[0]);
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getAccessToken());
    }

    @Test
    public void linkStatusAnswersASignedInUser() throws Exception {
        startBackend();
        logIn("demo@example.com", "startup123");
        boolean[] called = new boolean[1];
        StartupApi.INSTANCE.beginRequest();
        // Only the callback is checked, with a signed-in session in place.
        StartupApi.INSTANCE.requestLinkStatus(() -> {
            called[0] = true;
            return kotlin.Unit.INSTANCE;
        });
        assertTrue(passTime(() -> called[0]));
        StartupApi.INSTANCE.endRequest();
    }

    @Test
    public void updateFromJsonTakesTwoShapesAndIgnoresTheRest() throws Exception {
        SessionStore.UserSession session = SessionStore.instance.getUserSession();
        // A user id of 0 leaves the session logged out, and so does a blank token at 495. Id 5
        // with "t1" and a refresh time 60 seconds ahead, in epoch seconds, makes it logged in and
        // valid.
        session.updateFromJson(new JSONObject().put("user_info", new JSONObject().put("user_id", 0).put("access_token", "t")));
        assertFalse(session.isLoggedIn());
        session.updateFromJson(new JSONObject().put("user_info", new JSONObject().put("user_id", 5).put("access_token", " ")));
        assertFalse(session.isLoggedIn());
        session.updateFromJson(new JSONObject().put("user_info", new JSONObject().put("user_id", 5).put("access_token", "t1")
                .put("timestamp_token_refresh", System.currentTimeMillis() / 1000 + 60)));
        assertTrue(session.isLoggedIn() && session.isTokenValid());
        // The flat otp_required_ keys are read too, and replace the token with "t2".
        session.updateFromJson(new JSONObject().put("otp_required_user_id", 7).put("otp_required_access_token", "t2"));
        assertEquals("t2", session.getAccessToken());
        assertTrue(session.isLoggedIn());
        // The reference taken before reset reads logged out and invalid afterwards, so reset
        // clears that same object.
        SessionStore.instance.reset();
        assertFalse(session.isLoggedIn());
        assertFalse(session.isTokenValid());
    }
}
