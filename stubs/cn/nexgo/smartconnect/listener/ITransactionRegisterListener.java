// Stand-in for the GP TOM app's smartconnect AIDL interface ITransactionRegisterListener (outside
// code), shaped as AIDL generates it; in one process the binder comes back through
// queryLocalInterface. The result of a registration: V1 as an entity, V2 as JSON text
// (RegisterResultV2Entity's fields).
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.model.RegisterResultEntity;

public interface ITransactionRegisterListener extends IInterface {

    void onRegisterResult(RegisterResultEntity registerResultEntity) throws RemoteException;

    void onRegisterV2Result(String registerResultV2Entity) throws RemoteException;

    abstract class Stub extends Binder implements ITransactionRegisterListener {
        private static final String DESCRIPTOR = "cn.nexgo.smartconnect.listener.ITransactionRegisterListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITransactionRegisterListener asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ITransactionRegisterListener ? (ITransactionRegisterListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
