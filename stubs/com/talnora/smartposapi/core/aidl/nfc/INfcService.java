// Stand-in for the SmartPOS API's AIDL interface INfcService (package com.talnora.smartposapi.core.aidl.nfc),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
package com.talnora.smartposapi.core.aidl.nfc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talnora.smartposapi.core.dto.cardreader.CardReadResult;
import com.talnora.smartposapi.core.dto.cardreader.MifareSectorRequest;
import com.talnora.smartposapi.core.dto.cardreader.MifareSectorsResult;

public interface INfcService extends IInterface {
    CardReadResult readNfcUID() throws RemoteException;

    CardReadResult readNfcData(String auth) throws RemoteException;

    CardReadResult writeNfcData(String auth, String data) throws RemoteException;

    MifareSectorsResult readMifareSectors(MifareSectorRequest request) throws RemoteException;

    CardReadResult writeMifareSectors(MifareSectorRequest request) throws RemoteException;

    abstract class Stub extends Binder implements INfcService {
        private static final String DESCRIPTOR = "com.talnora.smartposapi.core.aidl.nfc.INfcService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INfcService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Binders from another process give null, not the Stub.Proxy that AIDL-generated code
            // builds; with no onTransact override, calls from another process never reach these
            // methods either.
            return local instanceof INfcService ? (INfcService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
