/*
 * Client-side IRemoteService that turns each call into a Binder transaction on the remote object.
 * Each method writes the interface token and sends a numbered transaction: 1 start, 2 stop, 3
 * getState, 4 register, 5 unregister. These numbers must match RemoteServiceStub's switch, and
 * each method rethrows any exception the reply carries.
 */
package berserker.android.apps.sshdroid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class RemoteServiceProxy implements IRemoteService {
  IBinder remote;

  RemoteServiceProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public void start() throws RemoteException {
    // Both parcels are recycled in finally, so they go back to the pool even when transact or
    // readException throws.
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(RemoteServiceStub.descriptor);
      remote.transact(1, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void registerCallback(IRemoteCallback callback) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // A null callback sends nothing and returns without error, though the parcels are still
      // recycled.
      if (callback != null) {
        data.writeInterfaceToken(RemoteServiceStub.descriptor);
        data.writeStrongBinder(callback.asBinder());
        remote.transact(4, data, reply, 0);
        reply.readException();
      }
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  @Override
  public void stop() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(RemoteServiceStub.descriptor);
      remote.transact(2, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void unregisterCallback(IRemoteCallback callback) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      if (callback != null) {
        // Same layout as registration, which the stub depends on: the token, then the callback's
        // binder.
        data.writeInterfaceToken(RemoteServiceStub.descriptor);
        data.writeStrongBinder(callback.asBinder());
        remote.transact(5, data, reply, 0);
        reply.readException();
      }
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public int getState() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    int result = 0;
    try {
      data.writeInterfaceToken(RemoteServiceStub.descriptor);
      remote.transact(3, data, reply, 0);
      // readException must come before readInt, because the stub writes the no-exception header
      // ahead of the state value.
      reply.readException();
      result = reply.readInt();
    } finally {
      reply.recycle();
      data.recycle();
    }
    return result;
  }

}
