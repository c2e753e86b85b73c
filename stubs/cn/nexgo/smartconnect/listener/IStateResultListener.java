// Stand-in for the GP TOM app's smartconnect AIDL interface IStateResultListener (outside code),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
// The state of a transaction, as JSON text.
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IStateResultListener extends IInterface {

    void onStateResult(String stateResult) throws RemoteException;

    abstract class Stub extends Binder implements IStateResultListener {
        private static final String DESCRIPTOR = "cn.nexgo.smartconnect.listener.IStateResultListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStateResultListener asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IStateResultListener ? (IStateResultListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
