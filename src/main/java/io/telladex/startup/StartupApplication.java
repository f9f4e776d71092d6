/*
 * Application subclass that keeps a static reference to itself, set in the constructor, for
 * getInstance and AppContextHelper.getAppContext; onCreate initializes Firebase and registers the
 * foreground tracker for activity lifecycle callbacks.
 */
package io.telladex.startup;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class StartupApplication  extends Application {
	public static final AppContextHelper helper = new AppContextHelper();
	/** Registered in onCreate; MainActivity sets its listener. */
	private final ForegroundTracker foregroundTracker = new ForegroundTracker();
	private static StartupApplication instance;

	public StartupApplication() {
		// Set before onCreate, so getInstance works as soon as the object exists.
		instance = this;
	}

	public static final StartupApplication getInstance() {
		return instance;
	}

	public final ForegroundTracker getForegroundTracker() {
		return foregroundTracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		com.google.firebase.FirebaseApp.initializeApp(this);
		registerActivityLifecycleCallbacks(foregroundTracker);
		Log.d("Startup", "StartupApplication onCreate : " + this);
	}

	public static final class AppContextHelper {
		private AppContextHelper() {
		}

		public final Context getAppContext() {
			StartupApplication app = instance;
			// Throws NullPointerException if called before the application object is constructed.
			Context context = app.getApplicationContext();
			return context;
		}
	}
}
