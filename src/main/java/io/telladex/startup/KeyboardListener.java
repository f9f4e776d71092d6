/*
 * Two callbacks, one for a keyboard opening, one for closing.
 */
package io.telladex.startup;

public interface KeyboardListener {
    public void onKeyboardOpened();
    public void onKeyboardClosed();
}
