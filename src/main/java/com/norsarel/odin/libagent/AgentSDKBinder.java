package com.norsarel.odin.libagent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norsarel.odin.agent.IAgentSDK;

import java.io.Closeable;

/**
 * Each instance holds one binding from construction until close().
 */
public final class AgentSDKBinder implements Closeable {

    private static final String AGENT_PACKAGE = "com.norsarel.odin.agent";
    private static final String ACTION_AGENT_API_SERVICE = "com.norsarel.odin.agent.AGENT_API_SERVICE";

    private final Context mContext;
    private final Callbacks mCallbacks;

    private AgentSDKBinder(Context ctx, Callbacks callbacks) {
        mContext = ctx;
        mCallbacks = callbacks;

        // Attempt binding
        Intent service = new Intent(ACTION_AGENT_API_SERVICE);
        // Setting the package makes the intent explicit, which bindService requires from API 21,
        // and limits the binding to the agent package.
        service.setPackage(AGENT_PACKAGE);

        // A false result becomes a SecurityException, which create() turns into a null return; the
        // connection is released first, as bindService asks even when it fails.
        if (!ctx.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE)) { //NON-NLS
            ctx.unbindService(mServiceConnection);
            throw new SecurityException("Agent not installed or not accessible");
        }
    }

    /**
     * Try binding to Odin agent
     *
     * <strong>BUG:</strong> The connection isn't automatically renewed after error or disconnect.
     *
     * @param ctx Context for binding to the agent
     * @return AgentSDKBinder object, or null if the agent is not installed or not accessible
     */
    public static AgentSDKBinder create(Context ctx, Callbacks callbacks) {
        try {
            return new AgentSDKBinder(ctx, callbacks);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Release connection to the agent
     */
    @Override
    public void close() {
        mContext.unbindService(mServiceConnection);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IAgentSDK iasdk = IAgentSDK.Stub.asInterface(service);
            // A new AgentSDK, with its own logging registration, is built on every connection
            // callback.
            mCallbacks.onAgentAvailable(new AgentSDK(mContext, iasdk));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nothing to do; onBindingDied reports the lost agent
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // This is the only place onAgentLost is raised. The platform delivers this callback
            // only from API 26.
            mCallbacks.onAgentLost();
        }
    };

    /**
     * Agent connection callbacks
     */
    public interface Callbacks {
        /**
         * Callback after connecting to the agent
         *
         * @param agent The AgentSDK object, used for making calls to the agent.
         */
        void onAgentAvailable(AgentSDK agent);

        /**
         * Callback when the binding to the agent dies
         */
        void onAgentLost();
    }

}
