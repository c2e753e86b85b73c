// Stand-in for the native library omchannel: the native half of MessagingBase (the messaging
// service of one host: its id, its password and its TCP links). Named in robolectric.properties.
package omchannel;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.MessagingBase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MessagingBase.class)
public class ShadowMessagingBase {
    @RealObject
    MessagingBase real;
    volatile String localId;
    volatile String password;
    volatile boolean destroyed;
    final Set<Link> links = ConcurrentHashMap.newKeySet();
    /** One handle per remote id: a new session from the same host replaces the older one. */
    private final Map<String, Long> handles = new HashMap<>();
    private long object;

    @Implementation
    protected void createService(String localHostId) throws IOException {
        localId = localHostId;
        object = Native.register(this);
        Native.setField(real, MessagingBase.class, "nativeObject", object);
    }

    @Implementation
    protected void destroyService() {
        destroyed = true;
        onDestroy();
        for (Link link : links) {
            link.close(true);
        }
        Native.remove(object);
    }

    @Implementation
    protected void setPassword(String pass) throws IOException {
        password = pass;
    }

    void onDestroy() {
    }

    boolean clientSide() {
        return false;
    }

    void checkOpen() throws IOException {
        if (destroyed) {
            throw new IOException("The messaging service " + localId + " is closed");
        }
    }

    synchronized long handleFor(String remoteId) {
        return handles.computeIfAbsent(remoteId, id -> Native.next());
    }

    CommSession setupChannel(long handle, long linkObject) {
        return (CommSession) Native.call(real, MessagingBase.class, "setupChannel", handle, linkObject);
    }

    void onNewSession(CommSession session) {
        Native.call(real, MessagingBase.class, "onNewSessionInternal", session);
    }

    void reportRejection(String remoteId, int reason, String details) {
        Native.call(real, MessagingBase.class, "reportRejection", remoteId, reason, details);
    }
}
