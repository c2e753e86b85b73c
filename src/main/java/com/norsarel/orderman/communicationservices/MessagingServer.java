/*
 * Provides the server side of the messaging service. isClientSide returns false, so its sessions
 * are server-side and DirectorySyncClient refuses them. listen starts accepting connections
 * natively on the given address and port.
 */
package com.norsarel.orderman.communicationservices;

import java.io.IOException;

public class MessagingServer extends MessagingBase {

    /**
     * Listener type for sessions accepted by a MessagingServer.
     */
    public static abstract class Listener extends MessagingBase.Listener {
    }

    @Override
    boolean isClientSide() {
        return false;
    }

    public MessagingServer(String localHostId, MessagingServer.Listener listener) throws IOException {
        super(localHostId, listener);
    }

    public native void listen(String address, int port) throws IOException;
}
