package io.telladex.startup;

/**
 * Shared no-op block whose a() returns g.k.a without side effects.
 */
final class EmptyBlock extends g.q.b.e_2 implements g.q.a.a<g.k> {
	public static final EmptyBlock instance = new EmptyBlock();

	public final void run() {
	}

	@Override
	public g.k a() {
		run();
		return g.k.a;
	}

	EmptyBlock() {
		super(0);
	}


}
