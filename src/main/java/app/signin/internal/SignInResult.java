/*
 * Parcelable result of a sign-in call, holding a version number, a connection outcome and resolved
 * account information. It reaches the app through SignInCallbacksStub code 8, which rebuilds it
 * with CREATOR.
 */
package app.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import clientcommon.ResolvedAccount;

import connection.ConnectionOutcome;

import safeparcel.ParcelWriter;
import safeparcel.SafeParcelableBase;

public final class SignInResult extends SafeParcelableBase {
    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();

    private final ConnectionOutcome connectionResult;

    final int version;
    private final ResolvedAccount accountInfo;

    SignInResult(int i, ConnectionOutcome connectionResult, ResolvedAccount accountInfo) {
        this.version = i;
        this.connectionResult = connectionResult;
        this.accountInfo = accountInfo;
    }

    public final ConnectionOutcome getConnectionResult() {
        return this.connectionResult;
    }

    public final ResolvedAccount getAccountInfo() {
        return this.accountInfo;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Fields are written as ids 1 to 3 between beginHeader and finishHeader, which receives
        // the start position back. A reader matches fields by these ids, so changing an id breaks
        // compatibility.
        int headerPosition = ParcelWriter.beginHeader(parcel);

        ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelWriter.writeParcelable(parcel, 2, this.connectionResult, i, false);
        ParcelWriter.writeParcelable(parcel, 3, this.accountInfo, i, false);

        ParcelWriter.finishHeader(parcel, headerPosition);
    }
}
