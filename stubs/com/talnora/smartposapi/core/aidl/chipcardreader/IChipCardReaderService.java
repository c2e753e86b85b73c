// Stand-in for the SmartPOS API's AIDL interface IChipCardReaderService (package com.talnora.smartposapi.core.aidl.chipcardreader),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
package com.talnora.smartposapi.core.aidl.chipcardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talnora.smartposapi.core.dto.cardreader.ApduResponse;
import com.talnora.smartposapi.core.dto.cardreader.CardOpenResult;
import com.talnora.smartposapi.core.dto.cardreader.CardReadResult;

public interface IChipCardReaderService extends IInterface {
    CardOpenResult openCardReader(long timeoutMillis) throws RemoteException;

    ApduResponse sendAPDU(byte[] apdu, int bufferSizeResponse, boolean closeAfterResponse) throws RemoteException;

    void closeCardReader() throws RemoteException;

    CardReadResult readUID() throws RemoteException;

    CardReadResult readEidData(String isoCountryCode) throws RemoteException;

    abstract class Stub extends Binder implements IChipCardReaderService {
        private static final String DESCRIPTOR = "com.talnora.smartposapi.core.aidl.chipcardreader.IChipCardReaderService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IChipCardReaderService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, whereas AIDL-generated code wraps it
            // in a Stub.Proxy; this stub has neither a proxy nor an onTransact override.
            return local instanceof IChipCardReaderService ? (IChipCardReaderService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
