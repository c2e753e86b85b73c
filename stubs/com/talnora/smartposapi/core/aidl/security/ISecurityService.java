// Stand-in for the SmartPOS API's AIDL interface ISecurityService (package com.talnora.smartposapi.core.aidl.security),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
package com.talnora.smartposapi.core.aidl.security;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ISecurityService extends IInterface {
    List<String> requestSupportedCiphers() throws RemoteException;

    abstract class Stub extends Binder implements ISecurityService {
        private static final String DESCRIPTOR = "com.talnora.smartposapi.core.aidl.security.ISecurityService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISecurityService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISecurityService ? (ISecurityService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
