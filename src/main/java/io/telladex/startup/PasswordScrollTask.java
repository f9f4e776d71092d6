/*
 * Runnable posted by PasswordFocusListener; when it runs, it finds the password field in the
 * listener's view container and asks the listener's LoginFragment to scroll to it, which uses the
 * password-specific target.
 */
package io.telladex.startup;

import android.widget.EditText;

import kotlin.jvm.internal.Intrinsics;

final class PasswordScrollTask implements Runnable {
   final PasswordFocusListener listener;

   @Override
   public final void run() {
      LoginFragment fragment = this.listener.fragment;
      // Looked up at run time through the container, not taken from the focus event.
      EditText passwordField = (EditText)this.listener.viewContainer.findViewById(ViewIds.editTextLoginPassword);
      Intrinsics.checkNotNullExpressionValue(passwordField, "viewContainer.editTextLoginPassword");
      fragment.scrollToFocusedField(passwordField);
   }

   PasswordScrollTask(PasswordFocusListener listener) {
      this.listener = listener;
   }
}
