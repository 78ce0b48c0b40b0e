/*
 * Binder interface through which the service reports startup, a status code, and messages that
 * carry string arguments.
 */
package berserker.android.apps.sshdroid;

import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteCallback extends IInterface {
    void notifyStarted() throws RemoteException;
    void notifyStatus(int status) throws RemoteException;
    void notifyMessage(int msgId, String arguments) throws RemoteException;
}
