/*
 * Holds one shared boxed false value, assigned once in the static initializer.
 */
package io.telladex.startup;

public final class Defaults {
    public static final Boolean DEFAULT_FALSE;

    static {
        DEFAULT_FALSE = false;
    }
}
