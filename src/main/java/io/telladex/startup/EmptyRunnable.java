package io.telladex.startup;

/**
 * Shared no-argument block that does nothing and returns Unit.INSTANCE.
 */
final class EmptyRunnable extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
	public static final EmptyRunnable instance = new EmptyRunnable();

	public final void run() {
	}

	@Override
	public kotlin.Unit invoke() {
		run();
		return kotlin.Unit.INSTANCE;
	}

	EmptyRunnable() {
		super(0);
	}


}
