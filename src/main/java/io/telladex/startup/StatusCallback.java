/*
 * Callback interface of four methods, each receiving one HTML string.
 */
package io.telladex.startup;

public interface StatusCallback {
	public void onReady(String html);
	public void onUpdate(String html);
	public void onFailure(String html);
	public void onResult(String html);
}
