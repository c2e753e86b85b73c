// Stand-in for the SmartPOS API's AIDL interface ISmartPosInfoService (package com.talnora.smartposapi.core.aidl.smartposinfo),
// shaped as AIDL generates it; in one process the binder comes back through queryLocalInterface.
package com.talnora.smartposapi.core.aidl.smartposinfo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.talnora.smartposapi.core.dto.Apn;
import com.talnora.smartposapi.core.dto.ApnStatus;
import com.talnora.smartposapi.core.dto.BatteryStatus;
import com.talnora.smartposapi.core.dto.CPUStats;
import com.talnora.smartposapi.core.dto.DeviceMode;
import com.talnora.smartposapi.core.dto.MemoryStats;
import com.talnora.smartposapi.core.dto.NetworkInfo;
import com.talnora.smartposapi.core.dto.SimData;

import java.util.List;

public interface ISmartPosInfoService extends IInterface {
    String getSerialNumber() throws RemoteException;

    DeviceMode getDeviceMode() throws RemoteException;

    String getFirmwareVersion() throws RemoteException;

    CPUStats getCPUStats() throws RemoteException;

    MemoryStats getMemoryStats() throws RemoteException;

    NetworkInfo getNetworkInfo() throws RemoteException;

    List<SimData> getSimData() throws RemoteException;

    List<String> getSimSlotIds() throws RemoteException;

    ApnStatus selectSimApn(String slotId, Apn apn) throws RemoteException;

    ApnStatus deleteSimApn(String slotId, Apn apn) throws RemoteException;

    BatteryStatus getBatteryStatus() throws RemoteException;

    abstract class Stub extends Binder implements ISmartPosInfoService {
        private static final String DESCRIPTOR = "com.talnora.smartposapi.core.aidl.smartposinfo.ISmartPosInfoService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISmartPosInfoService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where AIDL-generated code returns a
            // Stub.Proxy for it; nor does this Stub override onTransact to dispatch incoming
            // calls.
            return local instanceof ISmartPosInfoService ? (ISmartPosInfoService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
