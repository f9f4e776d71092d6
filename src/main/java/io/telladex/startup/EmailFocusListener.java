/*
 * Reacts to the login email field gaining focus by posting an EmailScrollTask to the login scroll
 * view, so the scroll runs on a later turn of the UI thread.
 */
package io.telladex.startup;

import android.view.View;
import android.widget.ScrollView;

final class EmailFocusListener implements View.OnFocusChangeListener {
   final LoginFragment fragment;
   final View viewContainer;

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      // Losing focus does nothing.
      if (hasFocus) {
         ((ScrollView)this.viewContainer.findViewById(ViewIds.scrollViewLogin)).post(new EmailScrollTask(this));
      }

   }

   EmailFocusListener(LoginFragment fragment, View viewContainer) {
      this.fragment = fragment;
      this.viewContainer = viewContainer;
   }
}
