/*
 * Three named visibility states: background, returning to foreground, and foreground.
 */
package io.telladex.startup;

public enum ForegroundState {
    BACKGROUND,
    RETURN_TO_FOREGROUND,
    FOREGROUND
}
