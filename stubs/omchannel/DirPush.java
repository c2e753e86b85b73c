// Stand-in for the native library omchannel: the server's end of a synchronised directory (the
// native object behind a DirectorySyncServer). It watches the directory (polling every
// omchannel.pollMs ms), tells mapped clients of changes and sends them the files they lack.
package omchannel;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DirPush implements Runnable {
    private static final class Request {
        final Link link;
        final int id;
        final int syncNo;
        final Map<String, String> local;

        Request(Link link, int id, int syncNo, Map<String, String> local) {
            this.link = link;
            this.id = id;
            this.syncNo = syncNo;
            this.local = local;
        }
    }

    private final File root;
    final long object;
    volatile boolean destroyed;
    private boolean suspended;
    private Map<String, String> announced;
    private final Map<Link, Integer> subscribers = new LinkedHashMap<>();
    private final List<Request> queued = new ArrayList<>();

    private DirPush(File root) throws IOException {
        this.root = root;
        this.announced = Manifest.of(root);
        this.object = Native.register(this);
        Thread watcher = new Thread(this, "omchannel-dir-" + root.getName());
        watcher.setDaemon(true);
        watcher.start();
    }

    static DirPush create(String localPath) throws IOException {
        if (localPath == null || !new File(localPath).isDirectory()) {
            throw new IOException("Not a directory: " + localPath);
        }
        return new DirPush(new File(localPath));
    }

    @Override
    public void run() {
        long pollMs = Long.getLong("omchannel.pollMs", 200);
        while (!destroyed) {
            try {
                Thread.sleep(pollMs);
                announce();
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                Log.w("omchannel", "Cannot read " + root, e);
            }
        }
    }

    /** The files a client mapping this directory starts from; null once destroyed. */
    synchronized Map<String, String> subscribe(Link link, int id) throws IOException {
        if (destroyed) return null;
        subscribers.put(link, id);
        return Manifest.of(root);
    }

    private synchronized void announce() throws IOException {
        if (suspended || destroyed) return;
        Map<String, String> files = Manifest.of(root);
        if (files.equals(announced)) return;
        announced = files;
        for (Iterator<Map.Entry<Link, Integer>> it = subscribers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Link, Integer> subscriber = it.next();
            try {
                subscriber.getKey().send(Link.CHANGED, o -> {
                    o.writeInt(subscriber.getValue());
                    Manifest.write(o, files);
                });
            } catch (IOException e) {
                it.remove();
            }
        }
    }

    /** A client's SYNC: served now, or held while the directory is suspended. */
    synchronized void request(Link link, int id, int syncNo, Map<String, String> local) {
        Request request = new Request(link, id, syncNo, local);
        if (suspended) {
            queued.add(request);
        } else {
            serve(request);
        }
    }

    synchronized void cancel(Link link, int syncNo) {
        queued.removeIf(r -> r.link == link && r.syncNo == syncNo);
    }

    private void serve(Request r) {
        try {
            Map<String, String> files = Manifest.of(root);
            List<String> missing = new ArrayList<>();
            for (Map.Entry<String, String> file : files.entrySet()) {
                if (!file.getValue().equals(r.local.get(file.getKey()))) missing.add(file.getKey());
            }
            for (int i = 0; i < missing.size(); i++) {
                int index = i;
                byte[] data = Files.readAllBytes(new File(root, missing.get(i)).toPath());
                r.link.send(Link.FILE, o -> {
                    o.writeInt(r.id);
                    o.writeInt(r.syncNo);
                    o.writeInt(index);
                    o.writeInt(missing.size());
                    o.writeUTF(missing.get(index));
                    o.write(data);
                });
            }
            r.link.send(Link.DONE, o -> {
                o.writeInt(r.id);
                o.writeInt(r.syncNo);
                o.writeInt(missing.size());
                Manifest.write(o, files);
            });
        } catch (IOException e) {
            fail(r, String.valueOf(e.getMessage()));
        }
    }

    private static void fail(Request r, String details) {
        r.link.syncFailed(r.id, r.syncNo, details);
    }

    synchronized void suspend() {
        suspended = true;
    }

    synchronized void resume() throws IOException {
        suspended = false;
        for (Request request : queued) {
            serve(request);
        }
        queued.clear();
        announce();
    }

    synchronized void destroy() {
        destroyed = true;
        for (Request r : queued) {
            fail(r, "The directory is no longer provided");
        }
        queued.clear();
        subscribers.clear();
    }
}
