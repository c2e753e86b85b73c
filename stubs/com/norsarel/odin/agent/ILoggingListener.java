// Stand-in for the Odin agent's AIDL interface ILoggingListener (another app on the device):
// the agent's call-back that turns log forwarding on and off, AIDL-shaped.
package com.norsarel.odin.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILoggingListener extends IInterface {

    void onLoggingToggled(boolean enabled) throws RemoteException;

    abstract class Stub extends Binder implements ILoggingListener {
        private static final String DESCRIPTOR = "com.norsarel.odin.agent.ILoggingListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILoggingListener asInterface(IBinder obj) {
            if (obj == null) return null;
            return (ILoggingListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
