/*
 * Shared Kotlin (Boolean) -> Unit function that ignores its value and returns Unit.
 */
package io.telladex.startup;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class NoOpBooleanAction extends Lambda<Unit> implements Function1<Boolean, Unit> {
    public static final NoOpBooleanAction INSTANCE = new NoOpBooleanAction();

    NoOpBooleanAction() {
        super(1);
    }

    @Override
    public Unit invoke(Boolean obj) {
        // Unboxing with booleanValue throws NullPointerException if invoked with null.
        onToggle(obj.booleanValue());
        return Unit.INSTANCE;
    }

    public final void onToggle(boolean value) {
    }
}
