// Stand-in for the GP TOM app's smartconnect AIDL interface IInquireResultListener (outside code),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
// The details of an inquired transaction.
package cn.nexgo.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import cn.nexgo.smartconnect.model.InquireResultEntity;

public interface IInquireResultListener extends IInterface {

    void onInquireResult(InquireResultEntity inquireResultEntity) throws RemoteException;

    abstract class Stub extends Binder implements IInquireResultListener {
        private static final String DESCRIPTOR = "cn.nexgo.smartconnect.listener.IInquireResultListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInquireResultListener asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInquireResultListener ? (IInquireResultListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
