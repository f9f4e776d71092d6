/*
 * Callbacks ForegroundTracker fires when MainActivity leaves or re-enters the foreground.
 */
package io.telladex.startup;

public interface ForegroundListener {
    void onEnterBackground();

    void onReturnToForeground();
}
