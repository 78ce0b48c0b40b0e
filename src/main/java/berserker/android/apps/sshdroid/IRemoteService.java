/*
 * Binder interface to start and stop the service, read its state as an int, and register or
 * unregister IRemoteCallback listeners.
 */
package berserker.android.apps.sshdroid;

import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {
  void start() throws RemoteException;
  void registerCallback(IRemoteCallback cb) throws RemoteException;
  void stop() throws RemoteException;
  void unregisterCallback(IRemoteCallback cb) throws RemoteException;
  int getState() throws RemoteException;
}
