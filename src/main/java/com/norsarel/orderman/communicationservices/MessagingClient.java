/*
 * Provides the client side of the messaging service. Because isClientSide returns true, sessions
 * created through the base class are client-side and can be passed to DirectorySyncClient.
 * Connection is made natively, either to an explicit address and port or through a Context.
 * disableMedia converts a set of connection kinds into a bitmask for the native layer.
 */
package com.norsarel.orderman.communicationservices;

import android.content.Context;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MessagingClient extends MessagingBase {
    private static final String TAG = "ChannelService";
    private final Set<DirectorySyncClient> directorySyncClients = new HashSet<>();

    public static native void setAgentSDK(Object sdk);

    /**
     * Handler for new session processes from a remote host
     */
    public static abstract class Listener extends MessagingBase.Listener {}

    @Override
    boolean isClientSide() {
        return true;
    }

    public MessagingClient(String localHostId, Listener listener) throws IOException {
        super(localHostId, listener);
    }

    public native void connectWithAddress(String address, int port) throws IOException;

    public native void connectToOrdermanHost(Context context) throws IOException;

    /**
     * Guarded by the set's own monitor because additions may arrive from more than one thread.
     */
    void addSyncedDirectory(DirectorySyncClient client) {
        synchronized (directorySyncClients) {
            directorySyncClients.add(client);
        }
    }

    /**
     * Each listed kind sets one bit, for example {Ethernet, OSR} gives 4 | 1 = 5. A null or empty
     * set gives 0, duplicates add nothing, and any other state leaves the mask unchanged.
     */
    public void disableMedia(Set<CommSession.ConnectionState> media) throws IOException {
        long mediaMask = 0;
        if(media != null) {
            for (CommSession.ConnectionState connectionState : media) {
                switch (connectionState) {
                    case Ethernet:
                        mediaMask |= 4;
                        break;
                    case WiFi:
                        mediaMask |= 2;
                        break;
                    case OSR:
                        mediaMask |= 1;
                        break;
                    default:
                        break;
                }
            }
        }
        disableMedia(mediaMask);
    }

    private native void disableMedia(long mediaMask) throws IOException;

    /**
     * Returns true for every remote id.
     */
    private boolean onAcceptClientInternal(String remoteId) {
        return true;
    }
}
