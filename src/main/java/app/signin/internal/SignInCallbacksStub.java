/*
 * Receiving side of the sign-in callbacks binder. A remote caller sends a transaction code and a
 * parcel, and dispatchTransaction unmarshals the arguments for that code. Code 8 carries a
 * SignInResult, which is passed to the subclass's onSignInResult. Codes 3, 4, 6, 7 and 9 have
 * their arguments read from the parcel, and an unknown code returns false.
 */
package app.signin.internal;

import android.os.Parcel;

import binder.BaseStub;
import binder.ParcelHelper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import connection.ConnectionOutcome;

public abstract class SignInCallbacksStub extends BaseStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        // Descriptor naming the remote interface whose transactions this stub answers.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3:
                ConnectionOutcome result = (ConnectionOutcome) ParcelHelper.createParcelable(data, ConnectionOutcome.CREATOR);
                // The two arguments are read in the order they were written, because a parcel is
                // consumed sequentially.
                ResolveAccountPayload payload = (ResolveAccountPayload) ParcelHelper.createParcelable(data, ResolveAccountPayload.CREATOR);
                break;
            case 4:
                Status status = (Status) ParcelHelper.createParcelable(data, Status.CREATOR);
                break;
            case 6:
                Status status2 = (Status) ParcelHelper.createParcelable(data, Status.CREATOR);
                break;
            case 7:
                Status status3 = (Status) ParcelHelper.createParcelable(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) ParcelHelper.createParcelable(data, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                onSignInResult((SignInResult) ParcelHelper.createParcelable(data, SignInResult.CREATOR));
                break;
            case 9:
                RecordPayload recordPayload = (RecordPayload) ParcelHelper.createParcelable(data, RecordPayload.CREATOR);
                break;
            default:
                // An unrecognised code is reported as unhandled and gets no reply written.
                return false;
        }

        // Each recognised code ends with an exception-free reply, so the caller sees the
        // transaction succeed.
        reply.writeNoException();
        return true;
    }
}
