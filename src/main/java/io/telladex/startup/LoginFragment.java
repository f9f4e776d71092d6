/*
 * Email and password login screen. Two text watchers keep emailFilled and passwordFilled in step
 * with the fields, and updateLoginButton enables the login button only when both hold non-blank
 * text. A tap validates the email, sends the credentials through StartupApi.login, then either
 * shows an error in the result text or saves the session and signals the next screen through the
 * link callback. Focus listeners and keyboard callbacks scroll the form so the active field stays
 * visible and hide the logo and title while the keyboard is open; onPause and onDestroyView set
 * the window's soft input mode.
 */
package io.telladex.startup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LoginFragment extends BaseFragment {
   /**
    * Both flags start false, matching the login button being disabled in onCreateView; only the
    * text watchers change them.
    */
   private boolean emailFilled;
   private boolean passwordFilled;
   /**
    * Set in onCreateView; the keyboard handlers read views through it and skip work when it is
    * null, while scrollToFocusedField requires it to be set.
    */
   private View rootView;
   private HashMap viewCache;

   @Override
   public void onPause() {
      super.onPause();
      // Clearing focus on the root also clears it from whichever field inside holds it.
      View view = this.getView();
      if (view != null) {
         view.clearFocus();
      }

      FragmentActivity hostActivity = this.getActivity();
      MainActivity activity;
      // Only a MainActivity host has its soft input mode set to resize; any other host is left as
      // it is.
      if (hostActivity instanceof MainActivity) {
         activity = (MainActivity)hostActivity;
      } else {
         activity = null;
      }

      if (activity != null) {
         Window window = activity.getWindow();
         if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
         }
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      this.setPosition(R.string.title_login);
      View viewContainer = inflater.inflate(R.layout.frag_account_login, container, false);
      Intrinsics.checkNotNullExpressionValue(viewContainer, "inflater.inflate(R.layou…_login, container, false)");
      this.rootView = viewContainer;
      this.setContainer(container);
      Button loginButton = (Button)viewContainer.findViewById(ViewIds.LoginButton);
      Intrinsics.checkNotNullExpressionValue(loginButton, "viewContainer.LoginButton");
      // Starts disabled; the watchers below enable it once both fields hold non-whitespace text.
      loginButton.setEnabled(false);
      ((Button)viewContainer.findViewById(ViewIds.LoginButton)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            // The field is read at tap time rather than relying on the watcher flags.
            EditText emailField = (EditText)viewContainer.findViewById(ViewIds.editTextLoginEmail);
            Intrinsics.checkNotNullExpressionValue(emailField, "viewContainer.editTextLoginEmail");
            String user = emailField.getText().toString();
            // The email format is checked before the password, so an invalid email shows the
            // format error even when the password is blank.
            if (!AppUtils.INSTANCE.isValidEmail(user)) {
               ((TextView)viewContainer.findViewById(ViewIds.textViewLoginResult)).setText(R.string.notice_emailform_error);
            } else {
               EditText passwordField = (EditText)viewContainer.findViewById(ViewIds.editTextLoginPassword);
               Intrinsics.checkNotNullExpressionValue(passwordField, "viewContainer.editTextLoginPassword");
               String password = passwordField.getText().toString();
               if (!StringsKt.isBlank(user) && !StringsKt.isBlank(password)) {
                  // Hands the context and the container received by onCreateView to the API before
                  // the request.
                  StartupApi.INSTANCE.setContextViews(LoginFragment.this.getContext(), container);
                  // The third and fourth arguments are the defaults: no external auth type or token
                  StartupApi.INSTANCE.login(user, password, "", "", new Function2<String, String, Unit>() {
                     @Override
                     public Unit invoke(String otp_userid, String itError) {
                        Intrinsics.checkNotNullParameter(otp_userid, "otp_userid");
                        Intrinsics.checkNotNullParameter(itError, "itError");
                        Log.e("Startup", "reqAccountLogin. finish. itError:" + itError);
                        // Errors map to messages: auth_incorrect and any unlisted code show the
                        // email/password mismatch text, the two external_login_exist codes show
                        // their provider texts, and http_connection_error leaves the result text
                        // unchanged.
                        if (itError.length() > 0) {
                           if (Intrinsics.areEqual(itError, "auth_incorrect")) {
                              ((TextView)viewContainer.findViewById(ViewIds.textViewLoginResult)).setText(R.string.notice_email_password_mismatch);
                           } else if (Intrinsics.areEqual(itError, "external_login_exist_google")) {
                              TextView resultView = (TextView)viewContainer.findViewById(ViewIds.textViewLoginResult);
                              Intrinsics.checkNotNullExpressionValue(resultView, "viewContainer.textViewLoginResult");
                              resultView.setText(LoginFragment.this.getResources().getString(R.string.login_error_external_login_exist_google));
                           } else if (Intrinsics.areEqual(itError, "external_login_exist_apple")) {
                              TextView resultView = (TextView)viewContainer.findViewById(ViewIds.textViewLoginResult);
                              Intrinsics.checkNotNullExpressionValue(resultView, "viewContainer.textViewLoginResult");
                              resultView.setText(LoginFragment.this.getResources().getString(R.string.login_error_external_login_exist_apple));
                           } else if (!Intrinsics.areEqual(itError, "http_connection_error")) {
                              ((TextView)viewContainer.findViewById(ViewIds.textViewLoginResult)).setText(R.string.notice_email_password_mismatch);
                           }
                        } else {
                           SessionStore appData = SessionStore.instance;
                           // Saves the email exactly as typed, with no trimming, together with the
                           // version code.
                           appData.saveSession(appData.getVersionCode(), user);
                           // A non-empty otp_userid sends the user to the OTP step, otherwise the
                           // login is complete; with no link callback set, neither signal is sent.
                           if (otp_userid.length() > 0) {
                              Function1<String, Unit> linkCallback = LoginFragment.this.getLinkCallback();
                              if (linkCallback != null) {
                                 linkCallback.invoke("nav_to_login_otp");
                              }
                           } else {
                              Function1<String, Unit> linkCallback = LoginFragment.this.getLinkCallback();
                              if (linkCallback != null) {
                                 linkCallback.invoke("account_login_ok");
                              }
                           }
                        }

                        return Unit.INSTANCE;
                     }
                  });
               }
            }

         }
      });
      ((Button)viewContainer.findViewById(ViewIds.buttonForgotPassword)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            // Signals nav_to_password_input_email; the tap does nothing when no link callback is
            // set.
            Function1<String, Unit> linkCallback = LoginFragment.this.getLinkCallback();
            if (linkCallback != null) {
               linkCallback.invoke("nav_to_password_input_email");
            }

         }
      });
      ((EditText)viewContainer.findViewById(ViewIds.editTextLoginEmail)).addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            // A null Editable counts as empty text and clears the flag; whitespace only, such as
            // two spaces, also counts as empty.
            String input = null;
            if (s != null) {
               input = s.toString();
            }

            if (input == null) {
               input = "";
            }

            LoginFragment.this.setEmailFilled(!StringsKt.isBlank(input));
            // The button is re-evaluated after every edit, so deleting the last character disables
            // it again.
            LoginFragment.this.updateLoginButton(viewContainer);
         }
      });
      ((EditText)viewContainer.findViewById(ViewIds.editTextLoginPassword)).addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            String input = null;
            if (s != null) {
               input = s.toString();
            }

            if (input == null) {
               input = "";
            }

            // Same rule as the email watcher: blank text clears passwordFilled.
            LoginFragment.this.setPasswordFilled(!StringsKt.isBlank(input));
            LoginFragment.this.updateLoginButton(viewContainer);
         }
      });
      ((EditText)viewContainer.findViewById(ViewIds.editTextLoginEmail)).setOnFocusChangeListener(new EmailFocusListener(this, viewContainer));
      ((EditText)viewContainer.findViewById(ViewIds.editTextLoginPassword)).setOnFocusChangeListener(new PasswordFocusListener(this, viewContainer));
      return viewContainer;
   }

   @Override
   public void onKeyboardOpened() {
      super.onKeyboardOpened();
      // All of the keyboard-open changes depend on a MainActivity host; with any other host
      // nothing here runs.
      FragmentActivity hostActivity = this.getActivity();
      MainActivity activity;
      if (hostActivity instanceof MainActivity) {
         activity = (MainActivity)hostActivity;
      } else {
         activity = null;
      }

      if (activity != null) {
         String title = this.getResources().getString(R.string.title_login);
         Intrinsics.checkNotNullExpressionValue(title, "resources.getString(R.string.title_login)");
         // Title, status bar colour and back icon are set here and put back by onKeyboardClosed.
         activity.setToolbarTitle(title);
         activity.setStatusBarColor(Color.parseColor("#1184e4"));
         ((Toolbar)activity.findViewCached(ViewIds.toolbar)).setNavigationIcon(R.drawable.ic_back_white);
         // Each of the logo and title is skipped when rootView or its lookup is null.
         View root = this.rootView;
         if (root != null) {
            ImageView logoView = (ImageView)root.findViewById(ViewIds.imageViewLogo);
            if (logoView != null) {
               // The logo gives up its layout space.
               logoView.setVisibility(View.GONE);
            }
         }

         root = this.rootView;
         if (root != null) {
            TextView titleView = (TextView)root.findViewById(ViewIds.textViewTitle);
            if (titleView != null) {
               titleView.setVisibility(View.GONE);
            }
         }

         // Scrolls to whichever view holds focus at this moment, posted to the scroll view's queue
         // so it runs after this callback returns.
         View focus = activity.getCurrentFocus();
         if (focus != null) {
            ((ScrollView)this.findCachedView(ViewIds.scrollViewLogin)).post(new FocusScrollTask(focus, this));
         }
      }

   }

   @Override
   public void onKeyboardClosed() {
      super.onKeyboardClosed();
      FragmentActivity hostActivity = this.getActivity();
      MainActivity activity;
      if (hostActivity instanceof MainActivity) {
         activity = (MainActivity)hostActivity;
      } else {
         activity = null;
      }

      // Toolbar and status bar are restored only with a MainActivity host, but the logo and title
      // below are made visible for any host.
      if (activity != null) {
         activity.setStatusBarColor(Color.WHITE);
         activity.setToolbarTitle("");
         ((Toolbar)activity.findViewCached(ViewIds.toolbar)).setNavigationIcon(R.drawable.ic_back_black);
      }

      View root = this.rootView;
      if (root != null) {
         ImageView logoView = (ImageView)root.findViewById(ViewIds.imageViewLogo);
         if (logoView != null) {
            logoView.setVisibility(View.VISIBLE);
         }
      }

      root = this.rootView;
      if (root != null) {
         TextView titleView = (TextView)root.findViewById(ViewIds.textViewTitle);
         if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
         }
      }

   }

   /**
    * Enabled exactly when both flags are true; any other combination, such as email filled and
    * password empty, disables it.
    */
   public final void updateLoginButton(View viewContainer) {
      Intrinsics.checkNotNullParameter(viewContainer, "viewContainer");
      if (this.emailFilled && this.passwordFilled) {
         Button loginButton = (Button)viewContainer.findViewById(ViewIds.LoginButton);
         Intrinsics.checkNotNullExpressionValue(loginButton, "viewContainer.LoginButton");
         loginButton.setEnabled(true);
      } else {
         Button loginButton = (Button)viewContainer.findViewById(ViewIds.LoginButton);
         Intrinsics.checkNotNullExpressionValue(loginButton, "viewContainer.LoginButton");
         loginButton.setEnabled(false);
      }

   }

   public final void scrollToFocusedField(View focusView) {
      Intrinsics.checkNotNullParameter(focusView, "focusView");
      AppUtils appUtils = AppUtils.INSTANCE;
      View root = this.rootView;
      Context context;
      if (root != null) {
         context = root.getContext();
      } else {
         context = null;
      }

      // rootView must be set: a null root leaves context null and this check throws.
      Intrinsics.checkNotNull(context);
      // The target puts the field's bottom edge, measured in its parent, 80 dp below the top of
      // the visible area; if dpToPx returns 160 and that bottom is 500 px, the view scrolls to y
      // 340.
      int offset = appUtils.dpToPx(80, context);
      int scrollTargetY = focusView.getBottom() - offset;
      // The password field is compared by equals, which for views is identity, and gets its own
      // target: the form layout's bottom plus the field's bottom, for example 900 + 300 = 1200.
      // ScrollView clamps scrollTo to its scroll range, so a target past the end stops at the end.
      if (Intrinsics.areEqual(focusView, this.findCachedView(ViewIds.editTextLoginPassword))) {
         ConstraintLayout formLayout = (ConstraintLayout)this.findCachedView(ViewIds.layoutLoginForm);
         scrollTargetY = formLayout.getBottom() + focusView.getBottom();
      }

      ((ScrollView)this.findCachedView(ViewIds.scrollViewLogin)).scrollTo(0, scrollTargetY);
   }

   /**
    * Written only by the email watcher and read by updateLoginButton.
    */
   public final void setEmailFilled(boolean emailFilled) {
      this.emailFilled = emailFilled;
   }

   public final void setPasswordFilled(boolean passwordFilled) {
      this.passwordFilled = passwordFilled;
   }

   /**
    * Hides the keyboard and switches the window to SOFT_INPUT_ADJUST_PAN. It also drops
    * cached views so a recreated view never gets views from the destroyed hierarchy.
    */
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.hideKeyboard();
      Activity activity = this.getActivity();
      if (activity != null) {
         Window window = activity.getWindow();
         if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
         }
      }

      this.clearCache();
   }

   @Override
   public void clearCache() {
      // Keeps the map object; findCachedView refills it on demand.
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   /**
    * Looks views up under getView() and stores them by id; with no view it returns null and caches
    * nothing, and an id that is not found is searched again on each call because a cached null
    * reads as a miss.
    */
   public View findCachedView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if (view == null) {
         View root = this.getView();
         if (root == null) {
            return null;
         }

         view = root.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }
}
