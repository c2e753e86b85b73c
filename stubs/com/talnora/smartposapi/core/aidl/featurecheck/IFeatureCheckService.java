// Stand-in for the SmartPOS API's AIDL interface IFeatureCheckService (package com.talnora.smartposapi.core.aidl.featurecheck),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
package com.talnora.smartposapi.core.aidl.featurecheck;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talnora.smartposapi.core.dto.Feature;

import java.util.List;

public interface IFeatureCheckService extends IInterface {
    List<Feature> getAvailableFeatures() throws RemoteException;

    boolean isFeatureAvailable(Feature feature) throws RemoteException;

    abstract class Stub extends Binder implements IFeatureCheckService {
        private static final String DESCRIPTOR = "com.talnora.smartposapi.core.aidl.featurecheck.IFeatureCheckService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFeatureCheckService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process yields null here, where AIDL-generated code would wrap
            // it in a Stub.Proxy instead.
            return local instanceof IFeatureCheckService ? (IFeatureCheckService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
