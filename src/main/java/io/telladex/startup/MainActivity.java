/*
 * Builds the main screen around a toolbar and a tab container. onCreate stores a Google sign-in
 * client in SessionStore, adds two toolbar menu items that each stack a login screen over the
 * tabs, registers the activity with StartupApi and the foreground tracker, and then places a new
 * HomeViewPagerFragment. The tab adapter, home fragment and keyboard listener live in fields that
 * other code fills through the public setters. Coming back to the foreground asks StartupApi for
 * the service status, and the tabs are rebuilt only when SessionStore reports a changed menu. Each
 * status callback becomes a toast or a dialog.
 */
package io.telladex.startup;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * The main screen: a toolbar, the tabs that HomeViewPagerFragment holds, and the login screens
 * shown over them. It listens to StartupApi for the service status and hands keyboard changes to
 * the fragment that registered for them.
 */
public abstract class MainActivity extends AppCompatActivity implements StartupApiListener, ForegroundListener {
    /**
     * Null from showTabs until the new home fragment sets its adapter, so callers of
     * getPagerAdapter must allow null; the tests wait for a non-null adapter with four tabs.
     */
    private TabPagerAdapter pagerAdapter;
    private HomeViewPagerFragment homeFragment;
    /**
     * Only one listener at a time: setKeyboardListener replaces it. While it is null, keyboard
     * changes are dropped.
     */
    private KeyboardListener keyboardListener;
    private int currentPageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with endRequest in onDestroy.
        StartupApi.INSTANCE.beginRequest();
        setContentView(R.layout.activity_main);
        // Asks for an ID token for the web client id and for the email, and keeps the client
        // process-wide in SessionStore rather than on this activity.
        SessionStore.instance.setGoogleSignInClient(GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()));

        Toolbar toolbar = (Toolbar) findViewCached(ViewIds.toolbar);
        // Each item's id is its title's string resource, so the click handler below tells the
        // items apart by comparing with R.string.title_login; any other id opens the Google login
        // screen.
        toolbar.getMenu().add(0, R.string.title_login, 0, R.string.title_login);
        toolbar.getMenu().add(0, R.string.title_google_login, 0, R.string.title_google_login);
        toolbar.setOnMenuItemClickListener(item -> {
            showScreen(item.getItemId() == R.string.title_login ? new LoginFragment() : new GoogleLoginFragment());
            return true;
        });
        // The back arrow pops the top screen. With only the tabs showing, the icon is removed
        // below, so there is nothing to tap.
        toolbar.setNavigationOnClickListener(v -> getSupportFragmentManager().popBackStack());
        // Runs on every back stack change but acts only when it empties, as when the last login
        // screen is popped: the back arrow goes and the title is cleared.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                toolbar.setNavigationIcon(null);
                setToolbarTitle("");
            }
        });

        StartupApi.INSTANCE.setListener(this);
        StartupApplication.getInstance().getForegroundTracker().setListener(this);
        showTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener stops at every pause, so each resume starts a new one.
        new KeyboardEventListener(this, open -> {
            // Copied to a local so the null check and the call use the same listener.
            KeyboardListener listener = keyboardListener;
            if (listener != null) {
                if (open) listener.onKeyboardOpened();
                else listener.onKeyboardClosed();
            }
            // The callback is a Kotlin function type returning Unit, so a Java lambda must return
            // Unit.INSTANCE; the same holds for the other lambdas passed to Kotlin code here.
            return Unit.INSTANCE;
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StartupApi.INSTANCE.endRequest();
    }

    /** A new HomeViewPagerFragment builds the tabs from the groups through initMainViewPager. */
    private void showTabs() {
        setPagerAdapter(null);
        // Replacing drops any previous HomeViewPagerFragment in mainContainer.
        // commitAllowingStateLoss does not throw when the activity's state is already saved, for
        // example when the status callback rebuilds the tabs late.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, new HomeViewPagerFragment()).commitAllowingStateLoss();
    }

    private void showScreen(BaseFragment fragment) {
        // Routes the screen's named events to postEvent, which closes the screen only for
        // account_login_ok.
        fragment.setLinkCallback(key -> {
            postEvent(key);
            return Unit.INSTANCE;
        });
        ((Toolbar) findViewCached(ViewIds.toolbar)).setNavigationIcon(R.drawable.ic_back_black);
        // Screens are added over the tabs rather than replacing them, and each goes on the back
        // stack. For example, opening login makes the count 1, and a successful login pops it to
        // 0, which triggers the listener that hides the arrow.
        getSupportFragmentManager().beginTransaction().add(R.id.screenContainer, fragment).addToBackStack(null).commit();
    }

    public void postEvent(String key) {
        Log.d("Startup", "postEvent:" + key);
        // Any other key, such as nav_to_login_otp, is only logged, and the screen stays open.
        if ("account_login_ok".equals(key)) {
            getSupportFragmentManager().popBackStack();
        } else {
            Log.w("Startup", "postEvent. no screen for " + key);
        }
    }

    @Override
    public void onReturnToForeground() {
        StartupApi.INSTANCE.requestServiceStatus(() -> {
            if (SessionStore.instance.getMenuChanged()) {
                // The flag is cleared before the rebuild, so a later return without a new change
                // does not rebuild the tabs again.
                SessionStore.instance.setMenuChanged(false);
                showTabs();
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onEnterBackground() {
        Log.d("Startup", "onEnterBackground");
    }

    @Override
    public void onRequestError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onServiceOffline(String message) {
        // Not cancelable, and OK finishes the activity, so the user can only leave the offline
        // notice by closing the screen.
        new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish()).show();
    }

    @Override
    public void onForceUpdate(String downloadUrl) {
        // Also not cancelable: the one button opens the download URL and then finishes the
        // activity.
        new AlertDialog.Builder(this).setMessage(R.string.notice_force_update).setCancelable(false)
                .setPositiveButton(R.string.button_update, (dialog, which) -> {
                    AppUtils.INSTANCE.openUrl(this, downloadUrl);
                    finish();
                }).show();
    }

    @Override
    public void onUpdateAvailable(String downloadUrl) {
        // Cancelable, and Later has no listener, so it only dismisses; the app keeps running
        // either way.
        new AlertDialog.Builder(this).setMessage(R.string.notice_update_available)
                .setPositiveButton(R.string.button_update, (dialog, which) -> AppUtils.INSTANCE.openUrl(this, downloadUrl))
                .setNegativeButton(R.string.button_later, null).show();
    }

    public TabPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void setPagerAdapter(TabPagerAdapter adapter) {
        pagerAdapter = adapter;
    }

    public HomeViewPagerFragment getHomeFragment() {
        return homeFragment;
    }

    public void setHomeFragment(HomeViewPagerFragment fragment) {
        homeFragment = fragment;
    }

    public void setCurrentPageIndex(int index) {
        currentPageIndex = index;
    }

    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    public void setToolbarTitle(String title) {
        ((Toolbar) findViewCached(ViewIds.toolbar)).setTitle(title);
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }

    /**
     * A plain findViewById with no cache; it returns null when the id is not in the current
     * layout.
     */
    public View findViewCached(int id) {
        return findViewById(id);
    }

    /** Registers the push token; the flavor that has one does it. */
    public void logPushTokenRecreate() {
    }

    /** The tabs' fragments with their titles, in tab order. */
    public static class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept as parallel lists: addFragment appends to both, so index i in each belongs to the
         * same tab.
         */
        private final ArrayList<Fragment> fragments = new ArrayList<>();
        private final ArrayList<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            // Only the tab on screen reaches the resumed state; the others stop at started, which
            // is why the tests wait for getFragment(0).isResumed().
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        /**
         * Same lookup as getItem, for callers outside the pager. A position outside 0 to
         * getCount() - 1 throws IndexOutOfBoundsException.
         */
        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
