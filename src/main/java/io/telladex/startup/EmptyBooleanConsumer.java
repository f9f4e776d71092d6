package io.telladex.startup;

/**
 * Shared one-argument callback that ignores its Boolean and returns g.k.a.
 */
final class EmptyBooleanConsumer extends g.q.b.e_2 implements g.q.a.b<Boolean, g.k> {
	public static final EmptyBooleanConsumer instance = new EmptyBooleanConsumer();

	public void accept(boolean value) {
	}

	@Override
	public g.k d(Boolean value) {
		accept(value);
		return g.k.a;
	}

	EmptyBooleanConsumer() {
		super(1);
	}


}
