// Stand-in for the native library omchannel: the native half of DirectorySyncServer (the
// directory it provides, see DirPush).
package omchannel;

import com.norsarel.orderman.communicationservices.DirectorySyncServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(DirectorySyncServer.class)
public class ShadowDirectorySyncServer {

    @Implementation
    protected long createDirPush(String localPath) throws IOException {
        return DirPush.create(localPath).object;
    }

    @Implementation
    protected void destroyDirPush(long nativeObject) {
        DirPush push = (DirPush) Native.remove(nativeObject);
        if (push != null) push.destroy();
    }

    @Implementation
    protected void suspendInternal(long nativeObject) throws IOException {
        push(nativeObject).suspend();
    }

    @Implementation
    protected void resumeInternal(long nativeObject) throws IOException {
        push(nativeObject).resume();
    }

    private static DirPush push(long nativeObject) throws IOException {
        DirPush push = (DirPush) Native.get(nativeObject);
        if (push == null) throw new IOException("Unknown directory handle");
        return push;
    }
}
