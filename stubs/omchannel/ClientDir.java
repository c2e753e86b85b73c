// Stand-in for the native library omchannel: the client's end of one mapped directory (the
// native object behind a DirectorySyncClient), which compares, pulls and writes the server's files.
package omchannel;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.DirectorySyncClient;
import com.norsarel.orderman.communicationservices.MessagingClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

final class ClientDir {
    private final Link link;
    private final int id;
    private final File root;
    private final DirectorySyncClient client;
    final long object;
    volatile boolean strict;
    private volatile Map<String, String> remote;
    private DirectorySyncClient.ProgressListener listener;
    private int syncNo;
    private boolean running;

    ClientDir(Link link, int id, File root, DirectorySyncClient client) {
        this.link = link;
        this.id = id;
        this.root = root;
        this.client = client;
        this.object = Native.register(this);
    }

    void mapped(Map<String, String> files) throws IOException {
        remote = files;
        Native.call(link.service.real, MessagingClient.class, "addSyncedDirectory", client);
        Native.call(link.session, CommSession.class, "mapDirectoryDone", client, object, Manifest.holds(root, files));
    }

    void unavailable(String details) {
        link.mapped.remove(id, this);
        Native.remove(object);
        Native.call(client, DirectorySyncClient.class, "onMappingFailure", new IOException(details));
    }

    void changed(Map<String, String> files) throws IOException {
        boolean changed = !files.equals(remote);
        remote = files;
        if (changed && !Manifest.holds(root, files)) {
            Native.call(client, DirectorySyncClient.class, "onChangeInternal");
        }
    }

    void synchronize(DirectorySyncClient.ProgressListener receiver) throws IOException {
        int no;
        synchronized (this) {
            if (running) {
                throw new IOException("A synchronization is already running");
            }
            running = true;
            listener = receiver;
            no = ++syncNo;
        }
        Map<String, String> local = Manifest.of(root);
        try {
            link.send(Link.SYNC, o -> {
                o.writeInt(id);
                o.writeInt(no);
                Manifest.write(o, local);
            });
        } catch (IOException e) {
            end(no);
            throw e;
        }
    }

    /** Ends sync `no` (-1: whichever runs) and hands back its listener, or null if it is not running. */
    private synchronized DirectorySyncClient.ProgressListener end(int no) {
        if (!running || (no != -1 && no != syncNo)) return null;
        running = false;
        return listener;
    }

    private synchronized DirectorySyncClient.ProgressListener current(int no) {
        return running && no == syncNo ? listener : null;
    }

    void file(int no, int index, int count, String path, byte[] data) throws IOException {
        DirectorySyncClient.ProgressListener receiver = current(no);
        if (receiver == null) return;
        File file = new File(root, path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Path outside the directory: " + path);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        receiver.onProgress((index + 1) / (float) count);
    }

    void done(int no, int count, Map<String, String> files) throws IOException {
        DirectorySyncClient.ProgressListener receiver = end(no);
        if (receiver == null) return;
        if (strict) {
            for (String path : Manifest.of(root).keySet()) {
                if (!files.containsKey(path)) {
                    Files.delete(new File(root, path).toPath());
                }
            }
        }
        remote = files;
        if (count == 0) receiver.onProgress(1f);
        receiver.onCompleted();
        Native.call(client, DirectorySyncClient.class, "onSyncSuccess");
    }

    void failed(int no, String details) {
        DirectorySyncClient.ProgressListener receiver = end(no);
        if (receiver != null) receiver.onFailed(new IOException(details));
    }

    void abort() {
        int no;
        DirectorySyncClient.ProgressListener receiver;
        synchronized (this) {
            no = syncNo;
            receiver = end(no);
        }
        if (receiver == null) return;
        try {
            link.send(Link.ABORT, o -> {
                o.writeInt(id);
                o.writeInt(no);
            });
        } catch (IOException ignored) {
            // the link is lost: nothing runs on the server any more
        }
        receiver.onFailed(new IOException("Synchronization aborted"));
    }

    void destroy() {
        link.mapped.remove(id, this);
        Native.remove(object);
        failed(-1, "The directory mapping is closed");
    }
}
