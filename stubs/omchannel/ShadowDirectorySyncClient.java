// Stand-in for the native library omchannel: the native half of DirectorySyncClient, bound to
// the mapped directory that initNative receives.
package omchannel;

import com.norsarel.orderman.communicationservices.DirectorySyncClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(DirectorySyncClient.class)
public class ShadowDirectorySyncClient {
    @RealObject
    DirectorySyncClient real;
    private volatile ClientDir dir;

    @Implementation
    protected void initNative(long directoryHandle) {
        dir = (ClientDir) Native.get(directoryHandle);
        Native.setField(real, DirectorySyncClient.class, "nativeObject", directoryHandle);
    }

    @Implementation
    protected void destroyNative() {
        ClientDir current = dir;
        dir = null;
        if (current != null) current.destroy();
    }

    @Implementation
    protected void setStrictModeInternal(boolean strictMode) {
        dir.strict = strictMode;
    }

    @Implementation
    protected void abortSynchronizationInternal() {
        dir.abort();
    }

    @Implementation
    protected void synchronizeInternal(DirectorySyncClient.ProgressListener receiver) throws IOException {
        dir.synchronize(receiver);
    }
}
