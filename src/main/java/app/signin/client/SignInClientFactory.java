/*
 * Registers as the client API's ClientBuilder for sign-in. buildClient receives the context,
 * looper, client configuration, options object, and the connection and failure callbacks, passes
 * the options to F_2.a, and reads the sign-in API version.
 */
package app.signin.client;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.F_2;

import app.signin.internal.SignInApiConstants;

import clientapi.ApiConnection;
import clientapi.ApiSpec;
import clientcommon.ClientConfig;

final class SignInClientFactory extends ApiSpec.ClientBuilder {
    @Override
    public final ApiSpec.Client buildClient(Context context, Looper looper, ClientConfig clientConfig, Object options,
                         ApiConnection.ConnectionCallbacks connectionCallbacks, ApiConnection.FailureListener failureListener) {
        F_2.a(options);
        int apiVersion = SignInApiConstants.apiVersion;
        throw null;
    }
}
