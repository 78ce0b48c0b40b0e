/*
 * Writes the arguments of each IRemoteCallback method into a Parcel after the stub's descriptor
 * and sends them with transaction codes 1 to 3, which MainActivityCallback reuses as message
 * codes. Arguments must be written in the order the stub reads them. Both Parcels are recycled in
 * finally blocks, so an exception from transact or readException leaks neither.
 */
package berserker.android.apps.sshdroid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of IRemoteCallback. Each call writes the interface token and its arguments, transacts
 * with the stub's matching code, and rethrows remote exceptions through readException.
 */
class RemoteCallbackProxy implements IRemoteCallback {
  IBinder remote;

  RemoteCallbackProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  @Override
  public void notifyStatus(int status) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      // The descriptor lets the receiving stub check that the call is meant for this interface.
      data.writeInterfaceToken(RemoteCallbackStub.descriptor);
      data.writeInt(status);
      // Flag 0 makes a two-way call: it blocks until the reply Parcel is filled.
      remote.transact(1, data, reply, 0);
      // Rethrows on this side any exception that the remote side wrote into the reply.
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void notifyStarted() throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(RemoteCallbackStub.descriptor);
      remote.transact(2, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }

  @Override
  public void notifyMessage(int msgId, String arguments) throws RemoteException {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken(RemoteCallbackStub.descriptor);
      data.writeInt(msgId);
      data.writeString(arguments);
      remote.transact(3, data, reply, 0);
      reply.readException();
    } finally {
      reply.recycle();
      data.recycle();
    }
  }
}
