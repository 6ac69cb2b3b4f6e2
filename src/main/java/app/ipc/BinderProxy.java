/*
 * Base for Binder client proxies: newRequestParcel starts a request stamped with the descriptor, a
 * subclass writes its arguments, and transact sends it and hands the reply parcel to the caller,
 * who reads and then recycles it.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderProxy implements IInterface {
      private final IBinder remote;
	  private final String descriptor;

	  protected BinderProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	  }

	  // Sends the request and returns the reply; the request parcel is always recycled.
	  protected final Parcel transact(int code, Parcel data) throws RemoteException {
	    Parcel reply = Parcel.obtain();
		
	    try {
		  remote.transact(code, data, reply, 0);
	      // Rethrows any exception the remote side wrote into the reply, before results are read.
	      reply.readException();
	    }
        catch (RemoteException | RuntimeException e) {
	      // Recycled here because on failure the caller never receives the reply.
	      reply.recycle();
	      throw e;
	    }
	    finally {
	      data.recycle();
	    }
		
	    return reply;
	  }

	  public final IBinder asBinder() {
	    return remote;
	  }

	  protected final Parcel newRequestParcel() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		return data;
	 }
}
