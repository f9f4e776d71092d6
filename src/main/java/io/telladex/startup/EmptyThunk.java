package io.telladex.startup;

/**
 * Shared no-op thunk that does nothing and returns g.k.a.
 */
final class EmptyThunk extends g.q.b.e_2 implements g.q.a.a<g.k> {
	public static final EmptyThunk instance = new EmptyThunk();

	public final void run() {
	}

	@Override
	public g.k a() {
		run();
		return g.k.a;
	}

	EmptyThunk() {
		super(0);
	}


}
