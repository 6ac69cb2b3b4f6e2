/*
 * Binder interface through which a remote sign-in service hands a SignInResult back.
 */
package app.signin.internal;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    void onSignInResult(SignInResult signInResult);
}
