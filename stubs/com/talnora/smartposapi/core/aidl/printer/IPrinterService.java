// Stand-in for the SmartPOS API's AIDL interface IPrinterService (package com.talnora.smartposapi.core.aidl.printer),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
package com.talnora.smartposapi.core.aidl.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talnora.smartposapi.core.dto.ExtendedPrinterStatus;
import com.talnora.smartposapi.core.dto.PrintLineObject;
import com.talnora.smartposapi.core.dto.PrintObject;
import com.talnora.smartposapi.core.dto.PrintResult;

import java.util.List;

public interface IPrinterService extends IInterface {
    PrintResult printDocument(List<PrintObject> document) throws RemoteException;

    ExtendedPrinterStatus getExtendedStatusOfPrinter() throws RemoteException;

    int getMaxCharactersPerLine(PrintLineObject printLineObject) throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        private static final String DESCRIPTOR = "com.talnora.smartposapi.core.aidl.printer.IPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // Unlike AIDL-generated code, a binder without a local IPrinterService gives null here
            // rather than a Stub.Proxy around it.
            return local instanceof IPrinterService ? (IPrinterService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
