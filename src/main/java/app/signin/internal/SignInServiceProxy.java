/*
 * Caller-side binder proxy for the remote sign-in service, exposing a single sign-in call.
 */
package app.signin.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import binder.ParcelHelper;

public final class SignInServiceProxy extends BaseProxy implements IInterface {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * Writes the request and then the callbacks binder, and sends both as transaction code 12. The
     * receiving side depends on this argument order and code.
     */
    public final void signIn(SignInRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelHelper.writeParcelable(parcel, request);
        ParcelHelper.writeInterface(parcel, callbacks);
        sendTransaction(12, parcel);
    }
}
