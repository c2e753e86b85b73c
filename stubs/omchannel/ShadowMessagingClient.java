// Stand-in for the native library omchannel: the native half of MessagingClient, which opens a
// TCP link to a MessagingServer; the Orderman host comes from the agent's configuration
// (host_address / host_port) handed in through setAgentSDK.
package omchannel;

import android.content.Context;

import com.norsarel.odin.libagent.AgentSDK;
import com.norsarel.odin.libagent.AppConfig;
import com.norsarel.orderman.communicationservices.MessagingClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;

@Implements(MessagingClient.class)
public class ShadowMessagingClient extends ShadowMessagingBase {
    /** MessagingClient.disableMedia bit of Ethernet, the medium of a TCP link. */
    private static final long ETHERNET_BIT = 4;
    private static volatile Object agentSdk;
    private volatile long disabledMedia;

    @Implementation
    protected static void setAgentSDK(Object sdk) {
        agentSdk = sdk;
    }

    @Resetter
    public static void reset() {
        agentSdk = null;
    }

    @Implementation
    protected void connectWithAddress(String address, int port) throws IOException {
        checkOpen();
        if ((disabledMedia & ETHERNET_BIT) != 0) {
            throw new IOException("Ethernet is disabled");
        }
        Link.connect(this, address, port);
    }

    @Implementation
    protected void connectToOrdermanHost(Context context) throws IOException {
        AgentSDK sdk = (AgentSDK) agentSdk;
        if (sdk == null) {
            throw new IOException("No agent: the Orderman host is unknown");
        }
        String host;
        String port;
        try {
            AppConfig config = sdk.getAppConfig();
            host = config.getValue(AppConfig.KEY_HOST_ADDRESS);
            port = config.getValue(AppConfig.KEY_HOST_PORT);
        } catch (Exception e) {
            throw new IOException("Cannot read the agent's configuration", e);
        }
        if (host == null || port == null) {
            throw new IOException("The agent's configuration names no Orderman host");
        }
        connectWithAddress(host, Integer.parseInt(port.trim()));
    }

    @Implementation
    protected void disableMedia(long mediaMask) throws IOException {
        disabledMedia = mediaMask;
    }

    @Override
    boolean clientSide() {
        return true;
    }
}
