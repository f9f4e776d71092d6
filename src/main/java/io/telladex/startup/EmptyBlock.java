package io.telladex.startup;

/**
 * Shared no-op block whose invoke() returns Unit.INSTANCE without side effects.
 */
final class EmptyBlock extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function0<kotlin.Unit> {
	public static final EmptyBlock instance = new EmptyBlock();

	public final void run() {
	}

	@Override
	public kotlin.Unit invoke() {
		run();
		return kotlin.Unit.INSTANCE;
	}

	EmptyBlock() {
		super(0);
	}


}
