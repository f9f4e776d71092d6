/*
 * Singleton returning one fixed form URL, read by CardAdapter's apply button.
 */
package io.telladex.startup;

public final class FormUrlProvider {
    private static String formUrl = "https://forms.gle/exampleCommunityForm";
    public static final FormUrlProvider INSTANCE = new FormUrlProvider();

    private FormUrlProvider() {
    }

    public final String getFormUrl() {
        return formUrl;
    }
}
