// Stand-in for the GP TOM app's smartconnect AIDL interface ITransactionResultListener (outside
// code), shaped as AIDL generates it; in one process the binder comes back through
// queryLocalInterface. The result of a transaction request: V1 as an entity, V2 as JSON text.
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.model.TransactionResultEntity;

public interface ITransactionResultListener extends IInterface {

    void onTransactionResult(TransactionResultEntity transactionResultEntity) throws RemoteException;

    void onTransactionV2Result(String transactionResultEntity) throws RemoteException;

    abstract class Stub extends Binder implements ITransactionResultListener {
        private static final String DESCRIPTOR = "cn.nexgo.smartconnect.listener.ITransactionResultListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITransactionResultListener asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITransactionResultListener ? (ITransactionResultListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
