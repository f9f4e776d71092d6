package io.telladex.startup;

public final class AdHolder {
	public static final AdHolder instance = new AdHolder();
	private static com.google.android.gms.ads.formats.UnifiedNativeAd ad;

	private AdHolder() {
	}

	/**
	 * Calls destroy() on the held ad when one is set. The field is not cleared afterwards.
	 */
	public final void destroy() {
		com.google.android.gms.ads.formats.UnifiedNativeAd tmpAd = ad;
		if (tmpAd != null) {
			tmpAd.destroy();
		}
	}
}
