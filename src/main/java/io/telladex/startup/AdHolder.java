package io.telladex.startup;

public final class AdHolder {
	public static final AdHolder instance = new AdHolder();
	private static com.google.android.gms.ads.formats.j ad;

	private AdHolder() {
	}

	/**
	 * Calls a() on the held ad when one is set. The field is not cleared afterwards.
	 */
	public final void destroy() {
		com.google.android.gms.ads.formats.j tmpAd = ad;
		if (tmpAd != null) {
			tmpAd.a();
		}
	}
}
