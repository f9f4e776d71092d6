package io.telladex.startup;

/**
 * Shared one-argument callback that ignores its Boolean and returns Unit.INSTANCE.
 */
final class EmptyBooleanConsumer extends kotlin.jvm.internal.Lambda<kotlin.Unit> implements kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> {
	public static final EmptyBooleanConsumer instance = new EmptyBooleanConsumer();

	public void accept(boolean value) {
	}

	@Override
	public kotlin.Unit invoke(Boolean value) {
		accept(value);
		return kotlin.Unit.INSTANCE;
	}

	EmptyBooleanConsumer() {
		super(1);
	}


}
