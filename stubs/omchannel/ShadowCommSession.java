// Stand-in for the native library omchannel: the native half of CommSession, bound to its TCP
// link (the nativeObject that initNative receives).
package omchannel;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.DirectorySyncClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(CommSession.class)
public class ShadowCommSession {
    @RealObject
    CommSession real;
    private Link link;

    @Implementation
    protected void initNative(long nativeHandle, long nativeObject) {
        link = (Link) Native.get(nativeObject);
        Native.setField(real, CommSession.class, "nativeObject", nativeObject);
    }

    @Implementation
    protected void destroyNative() {
        if (link != null) link.close(true);
    }

    @Implementation
    protected int getConnectionStateNative() {
        return link.state();
    }

    @Implementation
    protected void sendNative(byte[] data, int start, int len) throws IOException {
        link.send(Link.MSG, o -> o.write(data, start, len));
    }

    @Implementation
    protected void mapDirectoryNative(int id, String localPath, DirectorySyncClient receiver) throws IOException {
        link.map(id, localPath, receiver);
    }

    @Implementation
    protected void provideDirectoryPush(long directoryHandle, int id) throws IOException {
        DirPush push = (DirPush) Native.get(directoryHandle);
        if (push == null) {
            throw new IOException("Unknown directory handle");
        }
        link.provided.put(id, push);
    }

    @Implementation
    protected void rejectSession(String reason) {
        link.reject(reason);
    }

    @Implementation
    protected String getRemoteID() {
        return link.remoteId;
    }
}
