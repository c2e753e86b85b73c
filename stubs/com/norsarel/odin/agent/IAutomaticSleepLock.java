// Stand-in for the Odin agent's AIDL interface IAutomaticSleepLock (another app on the device):
// a sleep lock handed out by the agent, AIDL-shaped.
package com.norsarel.odin.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAutomaticSleepLock extends IInterface {

    void acquire(int asleepTimeoutMs) throws RemoteException;

    void release() throws RemoteException;

    abstract class Stub extends Binder implements IAutomaticSleepLock {
        private static final String DESCRIPTOR = "com.norsarel.odin.agent.IAutomaticSleepLock";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAutomaticSleepLock asInterface(IBinder obj) {
            if (obj == null) return null;
            return (IAutomaticSleepLock) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
