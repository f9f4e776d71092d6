package io.telladex.startup;

/**
 * Two notifications that take no arguments and return nothing.
 */
public interface ContentCallbacks {
    public void onContentLoaded();
    public void onContentRefreshed();
}
