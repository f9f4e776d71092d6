/*
 * Tracks whether any MainActivity is started by counting its onActivityStarted and
 * onActivityStopped calls, ignoring every other activity. The step from 0 to 1 fires
 * onReturnToForeground and the step from 1 to 0 fires onEnterBackground on the listener, if one is
 * set. Register it with the Application and call setListener before the first MainActivity starts,
 * or that first transition is missed.
 */
package io.telladex.startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private ForegroundListener listener;
    /**
     * Example: A starts (1, fires), B starts (2), A stops (1), B stops (0, fires).
     */
    private int startedCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof MainActivity) {
            Log.d("Startup", "onActivityStarted");
            this.startedCount++;
            // Only the first start fires; later starts while one is already visible just raise the
            // count.
            if (this.startedCount == 1) {
                ForegroundListener foregroundListener = this.listener;
                if (foregroundListener != null) {
                    foregroundListener.onReturnToForeground();
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity instanceof MainActivity) {
            this.startedCount = this.startedCount - 1;
            if (this.startedCount == 0) {
                ForegroundListener foregroundListener = this.listener;
                if (foregroundListener != null) {
                    foregroundListener.onEnterBackground();
                }
            }
        }
    }

    public final void setListener(ForegroundListener foregroundListener) {
        Intrinsics.checkNotNullParameter(foregroundListener, "listener");
        this.listener = foregroundListener;
    }
}
