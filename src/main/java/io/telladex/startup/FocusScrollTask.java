package io.telladex.startup;

import android.view.View;

final class FocusScrollTask implements Runnable {
   final View focusedView;
   final LoginFragment fragment;

   @Override
   public final void run() {
      // Uses the view that had focus when the keyboard opened. Focus is not rechecked.
      this.fragment.scrollToFocusedField(this.focusedView);
   }

   FocusScrollTask(View focusedView, LoginFragment fragment) {
      this.focusedView = focusedView;
      this.fragment = fragment;
   }
}
