/*
 * Returns the activity's content view, the one found under android.R.id.content.
 */
package io.telladex.startup;

import android.app.Activity;
import android.view.View;

public final class ViewUtils {
    public static final View getRootView(Activity activity) {
        View rootView = activity.findViewById(android.R.id.content);
        return rootView;
    }
}
