/*
 * Runs Google sign-in and passes the resulting ID token to the app's login API. A tap on the
 * sign-in button calls signIn, which starts the Google sign-in intent with request code 9001;
 * onActivityResult matches that code and hands the resulting task to handleSignInResult. That
 * method reads the account and, when it carries an ID token, calls StartupApi.login with type
 * google; the callback saves the session, enables SessionStore and signals the next screen through
 * the link callback. handleAccount receives the account on start and after each result.
 */
package io.telladex.startup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class GoogleLoginFragment extends BaseFragment {
   public View rootView;
   private HashMap viewCache;

   private final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
      try {
         Log.d("Startup", "handleSignInResult completedTask:" + completedTask);

         // If the task failed with an ApiException, this call throws and the failure is logged;
         // the next getResult throws it again into the outer catch, so the lines after it run only
         // with a successful result.
         try {
            completedTask.getResult(ApiException.class);
         } catch (Exception e) {
            Log.e("Startup", "handleSignInResult error :" + e);
         }

         GoogleSignInAccount account = completedTask.getResult(ApiException.class);
         Log.d("Startup", "account:" + account);
         // Held in a Ref so the anonymous callback below, which can only capture effectively final
         // locals, can overwrite the email.
         final Ref.ObjectRef<String> emailBox = new Ref.ObjectRef<>();
         Intrinsics.checkNotNullExpressionValue(account, "account");
         emailBox.element = account.getEmail();
         String idToken = account.getIdToken();
         Log.d("Startup", "account idToken:" + (idToken != null ? "present" : "null"));
         if (idToken != null) {
            Log.d("Startup", "idToken received");
            // Empty user and password, external type google, and the ID token as the credential.
            StartupApi.INSTANCE.login("", "", "google", idToken, new Function2<String, String, Unit>() {
               @Override
               public Unit invoke(String otp_userid, String itError) {
                  Intrinsics.checkNotNullParameter(otp_userid, "otp_userid");
                  Intrinsics.checkNotNullParameter(itError, "itError");
                  Log.e("Startup", "reqAccountLogin. finish. itError:" + itError);
                  // A non-empty error ends the callback after the log line: no session is saved
                  // and no navigation happens, whatever the error string is.
                  if (itError.length() > 0) {
                     if (Intrinsics.areEqual(itError, "auth_incorrect")) {
                        ;
                     } else if (Intrinsics.areEqual(itError, "http_connection_error")) {
                        ;
                     }
                  } else {
                     try {
                        // The last signed-in account's email takes precedence; a null email there
                        // becomes an empty string, and any exception keeps the email read from the
                        // result.
                        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(GoogleLoginFragment.this.getContext());
                        if (lastAccount != null) {
                           String email = lastAccount.getEmail();
                           emailBox.element = email == null ? "" : email;
                        }
                     } catch (Exception e) {
                     }

                     String email = emailBox.element;
                     // Only a null email skips saving; an empty string is still saved.
                     if (email != null) {
                        SessionStore appData = SessionStore.instance;
                        appData.saveSession(appData.getVersionCode(), email);
                     }

                     SessionStore.instance.setEnabled(true);
                     // A non-empty otp_userid routes to the OTP step, otherwise login is complete;
                     // either signal is dropped when no link callback is set.
                     if (otp_userid.length() > 0) {
                        Function1<String, Unit> linkCallback = GoogleLoginFragment.this.getLinkCallback();
                        if (linkCallback != null) {
                           linkCallback.invoke("nav_to_login_otp");
                        }
                     } else {
                        Function1<String, Unit> linkCallback = GoogleLoginFragment.this.getLinkCallback();
                        if (linkCallback != null) {
                           linkCallback.invoke("account_login_ok");
                        }
                     }
                  }

                  return Unit.INSTANCE;
               }
            });
         }

         // Runs with the account whether or not a login request was sent, including when the ID
         // token is null.
         this.handleAccount(account);
      } catch (ApiException e) {
         Log.w("GoogleActivity", "signInResult:failed code=" + e.getStatusCode());
         // A failed sign-in reports a null account.
         this.handleAccount(null);
      }

   }

   @Override
   public void onStart() {
      super.onStart();
      // Google Sign-In returns null here when no account has signed in.
      this.handleAccount(GoogleSignIn.getLastSignedInAccount(this.getContext()));
   }

   public final void signIn() {
      Log.d("Startup", "signIn");
      Intent signInIntent = SessionStore.instance.getGoogleSignInClient().getSignInIntent();
      Intrinsics.checkNotNullExpressionValue(signInIntent, "SessionStore.instance.getGoogleSignInClient().getSignInIntent()");
      // onActivityResult acts only on this request code and ignores any other.
      this.startActivityForResult(signInIntent, 9001);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      Log.d("Startup", "onActivityResult resultCode:" + resultCode);
      if (requestCode == 9001) {
         Log.d("Startup", "onActivityResult requestCode:" + requestCode);
         Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
         Intrinsics.checkNotNullExpressionValue(task, "task");
         this.handleSignInResult(task);
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      super.onCreateView(inflater, container, savedInstanceState);
      this.setPosition(0);
      View view = inflater.inflate(R.layout.frag_account_ready, container, false);
      Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(R.layou…_ready, container, false)");
      this.rootView = view;
      FirebaseAuth mAuth = FirebaseAuth.getInstance();
      Intrinsics.checkNotNullExpressionValue(mAuth, "FirebaseAuth.getInstance()");
      ((ImageButton)view.findViewById(ViewIds.buttonGoogleSignIn)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            GoogleLoginFragment.this.signIn();
         }
      });
      return view;
   }

   private final void handleAccount(GoogleSignInAccount account) {
   }

   @Override
   public void clearCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearCache();
   }
}
