// Stand-in for the GP TOM app's smartconnect AIDL interface ISmartconnectService (outside code),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
// Requests go in as JSON text (the model entities' fields); answers come back through the
// listeners.
package cn.nexgo.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.listener.IInquireResultListener;
import cn.nexgo.smartconnect.listener.IStateResultListener;
import cn.nexgo.smartconnect.listener.ITransactionRegisterListener;
import cn.nexgo.smartconnect.listener.ITransactionResultListener;

public interface ISmartconnectService extends IInterface {

    void transactionRequestV2(String transactionRequestV2Entity, ITransactionResultListener listener) throws RemoteException;

    void TransactionInquire(String transactionID, IInquireResultListener listener) throws RemoteException;

    void stateRequest(String transactionID, IStateResultListener listener) throws RemoteException;

    void transactionRegisterV2(String registerEntity, ITransactionRegisterListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ISmartconnectService {
        private static final String DESCRIPTOR = "cn.nexgo.smartconnect.ISmartconnectService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmartconnectService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISmartconnectService ? (ISmartconnectService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
