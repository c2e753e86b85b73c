// Stand-in for the Odin agent's AIDL interface IAgentSDK (another app on the device): the
// calls the agent library makes, AIDL-shaped; in one process the binder comes back through
// queryLocalInterface.
package com.norsarel.odin.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.Map;

public interface IAgentSDK extends IInterface {

    String getDeviceID() throws RemoteException;

    String getDeviceName() throws RemoteException;

    String getSCNEnrollStatus() throws RemoteException;

    /** @deprecated the address only; see {@link #getPairedPrinter2()} */
    @Deprecated
    String getPairedPrinter() throws RemoteException;

    PairedPrinter getPairedPrinter2() throws RemoteException;

    String isMaintenanceModeActive() throws RemoteException;

    IAutomaticSleepLock createAutomaticSleepLock(IBinder token) throws RemoteException;

    /** @return null when the install was accepted, else the error text */
    String installSelfUpdate(ParcelFileDescriptor apk, boolean interactive) throws RemoteException;

    Map<String, String> getPackageConfigValues(String packageName) throws RemoteException;

    void setPackageConfigValue(String packageName, String key, String value) throws RemoteException;

    void registerLoggingStateListener(ILoggingListener listener) throws RemoteException;

    void pushLogcatData(int pid, int tid, String tag, String msg) throws RemoteException;

    abstract class Stub extends Binder implements IAgentSDK {
        private static final String DESCRIPTOR = "com.norsarel.odin.agent.IAgentSDK";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAgentSDK asInterface(IBinder obj) {
            if (obj == null) return null;
            return (IAgentSDK) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
