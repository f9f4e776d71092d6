/*
 * Shows the intro screen while a worker thread loads the saved user session, then opens
 * ActivityMainFlavor once at least two seconds have passed since loading began. onCreate opens a
 * StartupApi request, which onDestroy closes. It also stores the version code, device id and any
 * push payload in SessionStore, and starts the loader. The loader goes straight to the main
 * screen, except for a user who is not logged in and should see the intro: that user first has the
 * region stored and waits for StartupApi.refreshToken to call back. startTime, set when loading
 * starts, is what openMainActivity measures the delay from.
 */
package io.telladex.startup;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;

public final class ActivityIntro extends AppCompatActivity {
	private long startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppUtils appUtils = AppUtils.INSTANCE;
		appUtils.ensureTls12(getApplicationContext());
		appUtils.prepare(this);
		super.onCreate(savedInstanceState);
		// Paired with endRequest in onDestroy.
		StartupApi.INSTANCE.beginRequest();
		appUtils.setStatusBarTransparent(this);
		setContentView(R.layout.activity_intro);
		
		startLoadingAndNavigate();
		registerDeviceInfo();
		SessionStore sessionStore = SessionStore.instance;
		Intent intent = getIntent();
		// A null intent stores a null payload instead of throwing.
		sessionStore.setPushPayload(intent == null ? null : intent.getStringExtra("push_payload"));

		Log.w("Startup", "ActivityIntro. push_payload:" + sessionStore.getPushPayload());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		StartupApi.INSTANCE.endRequest();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The intro finishes whenever it leaves the foreground, so it does not stay on the back
		// stack.
		finish();
	}

	public static final void proceedToMain(ActivityIntro activity) {
		activity.openMainActivity();
	}

	private final void startLoadingAndNavigate() {
		startTime = System.currentTimeMillis();

		// Runs on the worker thread started below: a 100 ms sleep, then the session is read from
		// preferences before isLoggedIn and shouldShowIntro are checked.
		final class LoadingTask extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
			LoadingTask() {
				super(0);
			}

			@Override
			public kotlin.Unit invoke() {
				apply();
				return kotlin.Unit.INSTANCE;
			}

			public final void apply() {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					// sneakyThrow never returns; the throw keyword only ends the branch for the
					// compiler, while the InterruptedException itself propagates unwrapped.
					throw sneakyThrow(e);
				}

				SessionStore sessionStore = SessionStore.instance;
				sessionStore.getUserSession().loadFromPrefs(ActivityIntro.this);

				ActivityIntro intro = ActivityIntro.this;
				if (!sessionStore.getUserSession().isLoggedIn() && sessionStore.getUserSession().shouldShowIntro()) {
					sessionStore.setRegion(AppUtils.INSTANCE.getLanguageCode(intro));

					final class TokenCallback extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function1<String, kotlin.Unit> {
						TokenCallback() {
							super(1);
						}

						public final void onProceed(String s) {
							// The token string is ignored; any callback result leads to the main
							// screen.
							ActivityIntro.proceedToMain(intro);
						}

						@Override
						public kotlin.Unit invoke(String s) {
							onProceed(s);
							return kotlin.Unit.INSTANCE;
						}
					}
					StartupApi.INSTANCE.refreshToken(new TokenCallback());
				} else
					ActivityIntro.proceedToMain(intro);
			}
		}

		// Kotlin's thread(): start at once, not a daemon, no class loader or name, and priority -1
		// meaning the default.
		kotlin.concurrent.ThreadsKt.thread(true, false, null, null, -1, new LoadingTask());
	}

	private final void openMainActivity() {
		// Keeps the intro screen up for at least two seconds after loading started.
		long timeRemaining = 2000 - (System.currentTimeMillis() - startTime);
		try {
			// Example: 700 ms after startTime the sleep is 1300 ms; at 2300 ms the remainder is
			// -300 and is clamped to 0.
			Thread.sleep(timeRemaining < 0 ? 0 : timeRemaining);
		} catch (InterruptedException e) {
			throw sneakyThrow(e);
		}

		// The activity may have been finished during the wait, for example by onPause, and then
		// nothing is opened.
		if (isFinishing() || isDestroyed())
			return;

		SessionStore.instance.setEnabled(true);

		Intent intent = new Intent(this, ActivityMainFlavor.class);
		startActivity(intent);
		finish();
	}

	private final void registerDeviceInfo() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Any failure is swallowed and the version code is left as it was. The device id below is
			// set either way.
			SessionStore.instance.setVersionCode(PackageInfoCompat.getLongVersionCode(info));
		} catch (Exception ignored) {
		}

		SessionStore sessionStore = SessionStore.instance;
		String buildId = Build.ID;
		// The stored device id is the platform's Build.ID value.
		sessionStore.setDeviceId(buildId);
	}

	// Rethrows a checked exception without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
