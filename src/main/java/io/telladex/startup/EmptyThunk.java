package io.telladex.startup;

/**
 * Shared no-op thunk that does nothing and returns Unit.INSTANCE.
 */
final class EmptyThunk extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
	public static final EmptyThunk instance = new EmptyThunk();

	public final void run() {
	}

	@Override
	public kotlin.Unit invoke() {
		run();
		return kotlin.Unit.INSTANCE;
	}

	EmptyThunk() {
		super(0);
	}


}
