/*
 * Service side of IRemoteService over Binder. Subclasses implement the five operations, and
 * onTransact checks the interface token, runs the operation for each transaction code, and writes
 * the no-exception header before any result. asInterface returns the local object for an
 * in-process binder and a RemoteServiceProxy otherwise.
 */
package berserker.android.apps.sshdroid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import berserker.util.StringUtils;

public abstract class RemoteServiceStub extends Binder implements IRemoteService {
  /**
   * Token shared with RemoteServiceProxy, which writes it at the start of every call.
   */
  static final String descriptor = StringUtils.getClassName(IRemoteService.class);

  public RemoteServiceStub() {
    this.attachInterface(this, descriptor);
  }

  public static IRemoteService asInterface(IBinder binder) {
    if (binder != null) {
      IInterface local = binder.queryLocalInterface(descriptor);
      if (local != null && local instanceof IRemoteService) {
        return (IRemoteService)local;
      }
    }
    // A proxy is returned even for a null binder
    return new RemoteServiceProxy(binder);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch (code) {
      case INTERFACE_TRANSACTION: {
        reply.writeString(descriptor);
        return true;
      }
      case 1: {
        data.enforceInterface(descriptor);
        start();
        reply.writeNoException();
        return true;
      }
      case 2: {
        data.enforceInterface(descriptor);
        stop();
        reply.writeNoException();
        return true;
      }
      case 3: {
        data.enforceInterface(descriptor);
        // The header goes before the state, so the proxy's readException and then readInt consume
        // them in order.
        reply.writeNoException();
        reply.writeInt(getState());
        return true;
      }
      case 4: {
        data.enforceInterface(descriptor);
        // The callback binder is wrapped through RemoteCallbackStub.asInterface, so a callback in
        // the same process arrives as its own object and a remote one as a proxy. A null binder
        // still yields a proxy, never null.
        IRemoteCallback cb = RemoteCallbackStub.asInterface(data.readStrongBinder());
        registerCallback(cb);
        reply.writeNoException();
        return true;
      }
      case 5: {
        data.enforceInterface(descriptor);
        IRemoteCallback cb = RemoteCallbackStub.asInterface(data.readStrongBinder());
        unregisterCallback(cb);
        reply.writeNoException();
        return true;
      }
    }
    // Any other code goes to Binder's default handling.
    return super.onTransact(code, data, reply, flags);
  }
}
