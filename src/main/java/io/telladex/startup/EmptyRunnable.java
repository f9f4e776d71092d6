package io.telladex.startup;

/**
 * Shared no-argument block that does nothing and returns g.k.a.
 */
final class EmptyRunnable extends g.q.b.e_2 implements g.q.a.a<g.k> {
	public static final EmptyRunnable instance = new EmptyRunnable();

	public final void run() {
	}

	@Override
	public g.k a() {
		run();
		return g.k.a;
	}

	EmptyRunnable() {
		super(0);
	}


}
