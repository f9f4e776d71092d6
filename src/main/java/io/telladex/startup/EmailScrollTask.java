/*
 * Runnable posted by EmailFocusListener; when it runs, it finds the email field in the listener's
 * view container and asks the listener's LoginFragment to scroll the form to it.
 */
package io.telladex.startup;

import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

final class EmailScrollTask implements Runnable {
   final EmailFocusListener listener;

   @Override
   public final void run() {
      LoginFragment fragment = this.listener.fragment;
      // The field is looked up again at run time through the container, not taken from the focus
      // event.
      EditText emailField = (EditText)this.listener.viewContainer.findViewById(ViewIds.editTextLoginEmail);
      Intrinsics.checkNotNullExpressionValue(emailField, "viewContainer.editTextLoginEmail");
      fragment.scrollToFocusedField(emailField);
   }

   EmailScrollTask(EmailFocusListener listener) {
      this.listener = listener;
   }
}
