/*
 * Receiving side of IRemoteCallback over Binder. Subclasses implement the three notify methods,
 * and onTransact unpacks each incoming call by its transaction code and dispatches it. asInterface
 * gives callers the local object when the binder lives in this process, and a proxy otherwise.
 */
package berserker.android.apps.sshdroid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import berserker.util.StringUtils;

public abstract class RemoteCallbackStub extends Binder implements IRemoteCallback {
  /**
   * Interface token. Senders must write this same string first, or enforceInterface rejects the
   * call.
   */
  static final String descriptor = StringUtils.getClassName(IRemoteCallback.class);

  public RemoteCallbackStub() {
    this.attachInterface(this, descriptor);
  }

  public static IRemoteCallback asInterface(IBinder binder) {
    if (binder != null) {
      IInterface local = binder.queryLocalInterface(descriptor);
      if (local != null && local instanceof IRemoteCallback) {
        return (IRemoteCallback)local;
      }
    }
    // A proxy is returned even for a null binder
    return new RemoteCallbackProxy(binder);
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
      // Transaction codes are 1 for status, 2 for started and 3 for message. A sender must use
      // these numbers and this argument order.
      case 1: {
        data.enforceInterface(descriptor);
        int value = data.readInt();
        notifyStatus(value);
        reply.writeNoException();
        return true;
      }
      case 2: {
        data.enforceInterface(descriptor);
        notifyStarted();
        reply.writeNoException();
        return true;
      }
      case 3: {
        data.enforceInterface(descriptor);
        // Arguments are read in the order written: the int id first, then the string.
        int msgId = data.readInt();
        String arguments = data.readString();
        notifyMessage(msgId, arguments);
        reply.writeNoException();
        return true;
      }
    }
    // Unknown codes fall through to Binder's default handling.
    return super.onTransact(code, data, reply, flags);
  }

}
