package io.telladex.startup;

/**
 * What StartupApi tells the screen that listens to it, each with the text the server or the
 * request gave.
 */
public interface StartupApiListener {
    void onRequestError(String error);

    void onServiceOffline(String message);

    void onForceUpdate(String downloadUrl);

    void onUpdateAvailable(String downloadUrl);
}
