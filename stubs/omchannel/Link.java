// Stand-in for the native library omchannel: one TCP link between a MessagingClient and a
// MessagingServer (127.0.0.1 here). Frames are [type byte][length int][payload], so each message
// keeps its boundaries. The client opens with HELLO (version, id, password); the server answers
// WELCOME (version, id) or REJECT (reason code, details, id). Directory sync runs over the same link.
package omchannel;

import android.util.Log;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.DirectorySyncClient;
import com.norsarel.orderman.communicationservices.MessagingClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

final class Link implements Runnable {
    private static final String TAG = "omchannel";
    static final int VERSION = 1;
    static final int HELLO = 1, WELCOME = 2, REJECT = 3, MSG = 4, MAP = 5, MAP_OK = 6, MAP_FAIL = 7,
            CHANGED = 8, SYNC = 9, FILE = 10, DONE = 11, SYNC_FAIL = 12, ABORT = 13;
    /** SessionRejectedException.RejectionReason codes. */
    static final int UNSUPPORTED_PROTOCOL_VERSION = 1, INCORRECT_PASSWORD = 2, APPLICATION_SPECIFIC = 100;
    /** CommSession.ConnectionState values: a TCP link counts as Ethernet; None once it is lost. */
    static final int ETHERNET = 3, NONE = -1;

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    final ShadowMessagingBase service;
    final long object;
    final Map<Integer, DirPush> provided = new ConcurrentHashMap<>();
    final Map<Integer, ClientDir> mapped = new ConcurrentHashMap<>();
    volatile String remoteId;
    volatile CommSession session;
    private final Socket socket;
    private final OutputStream out;
    private volatile boolean up;
    private volatile boolean closed;
    private volatile boolean closedLocally;
    private volatile String rejection;
    /** Frames the server's side sends while its listener still decides on the session. */
    private List<byte[]> held;

    private Link(ShadowMessagingBase service, Socket socket) throws IOException {
        this.service = service;
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.object = Native.register(this);
        service.links.add(this);
        Thread reader = new Thread(this, "omchannel-" + service.localId);
        reader.setDaemon(true);
        reader.start();
    }

    static void accept(ShadowMessagingBase service, Socket socket) throws IOException {
        new Link(service, socket);
    }

    static void connect(ShadowMessagingBase service, String address, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), Integer.getInteger("omchannel.connectTimeoutMs", 5000));
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        String password = service.password == null ? "" : service.password;
        new Link(service, socket).send(HELLO, o -> {
            o.writeInt(VERSION);
            o.writeUTF(service.localId);
            o.writeUTF(password);
        });
    }

    void send(int type, Body body) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        body.write(new DataOutputStream(payload));
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.size() + 5);
        DataOutputStream o = new DataOutputStream(frame);
        o.writeByte(type);
        o.writeInt(payload.size());
        payload.writeTo(o);
        synchronized (this) {
            if (closed) {
                throw new IOException("The link to " + remoteId + " is lost");
            }
            if (held != null && type != WELCOME && type != REJECT) {
                held.add(frame.toByteArray());
                return;
            }
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    int state() {
        return up && !closed ? ETHERNET : NONE;
    }

    void close(boolean local) {
        closedLocally |= local;
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** CommSession.rejectSession: while the listener decides, the answer becomes a REJECT. */
    void reject(String reason) {
        if (!up) {
            rejection = reason;
            return;
        }
        refuse(APPLICATION_SPECIFIC, reason, false);
    }

    @Override
    public void run() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (!closed) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                try {
                    handle(type, payload, new DataInputStream(new ByteArrayInputStream(payload)));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Error in a callback", e);
                }
            }
        } catch (IOException e) {
            // the link is gone: closed here or by the peer
        } finally {
            lost();
        }
    }

    private void handle(int type, byte[] payload, DataInputStream in) throws IOException {
        switch (type) {
            case HELLO:
                onHello(in.readInt(), in.readUTF(), in.readUTF());
                break;
            case WELCOME:
                onWelcome(in.readInt(), in.readUTF());
                break;
            case REJECT: {
                int reason = in.readInt();
                String details = in.readUTF();
                remoteId = in.readUTF();
                close(false);
                service.reportRejection(remoteId, reason, details);
                break;
            }
            case MSG:
                if (session != null) {
                    Native.call(session, CommSession.class, "onMessageReceivedInternal", payload, state());
                }
                break;
            case MAP:
                onMap(in.readInt());
                break;
            case SYNC: {
                int id = in.readInt();
                int syncNo = in.readInt();
                DirPush push = provided.get(id);
                if (push == null || push.destroyed) {
                    syncFailed(id, syncNo, "Directory " + id + " is not provided");
                } else {
                    push.request(this, id, syncNo, Manifest.read(in));
                }
                break;
            }
            case ABORT: {
                DirPush push = provided.get(in.readInt());
                if (push != null) push.cancel(this, in.readInt());
                break;
            }
            default:
                onClientDir(type, mapped.get(in.readInt()), in);
        }
    }

    private void onClientDir(int type, ClientDir dir, DataInputStream in) throws IOException {
        if (dir == null) return;
        switch (type) {
            case MAP_OK:
                dir.mapped(Manifest.read(in));
                break;
            case MAP_FAIL:
                dir.unavailable(in.readUTF());
                break;
            case CHANGED:
                dir.changed(Manifest.read(in));
                break;
            case FILE:
                dir.file(in.readInt(), in.readInt(), in.readInt(), in.readUTF(), in.readAllBytes());
                break;
            case DONE:
                dir.done(in.readInt(), in.readInt(), Manifest.read(in));
                break;
            case SYNC_FAIL:
                dir.failed(in.readInt(), in.readUTF());
                break;
            default:
                Log.w(TAG, "Unknown frame type " + type);
        }
    }

    /** Server side: the client's HELLO. */
    private void onHello(int version, String clientId, String password) {
        remoteId = clientId;
        if (version != VERSION) {
            refuse(UNSUPPORTED_PROTOCOL_VERSION, "Unsupported protocol version " + version, true);
        } else if (!Objects.equals(service.password == null ? "" : service.password, password)) {
            refuse(INCORRECT_PASSWORD, "Incorrect password", true);
        } else {
            establish();
        }
    }

    /** Client side: the server's WELCOME. */
    private void onWelcome(int version, String serverId) {
        remoteId = serverId;
        if (version != VERSION) {
            refuse(UNSUPPORTED_PROTOCOL_VERSION, "Unsupported protocol version " + version, true);
        } else if (!(Boolean) Native.call(service.real, MessagingClient.class, "onAcceptClientInternal", serverId)) {
            refuse(APPLICATION_SPECIFIC, "Remote id " + serverId + " not accepted", true);
        } else {
            establish();
        }
    }

    private void refuse(int reason, String details, boolean report) {
        try {
            send(REJECT, o -> {
                o.writeInt(reason);
                o.writeUTF(details == null ? "" : details);
                o.writeUTF(service.localId);
            });
        } catch (IOException ignored) {
        }
        close(true);
        if (report) {
            service.reportRejection(remoteId, reason, details);
        }
    }

    private void establish() {
        synchronized (this) {
            held = new ArrayList<>();
        }
        session = service.setupChannel(service.handleFor(remoteId), object);
        service.onNewSession(session);
        if (rejection != null) {
            refuse(APPLICATION_SPECIFIC, rejection, false);
            return;
        }
        try {
            synchronized (this) {
                if (!service.clientSide()) {
                    send(WELCOME, o -> {
                        o.writeInt(VERSION);
                        o.writeUTF(service.localId);
                    });
                }
                for (byte[] frame : held) {
                    out.write(frame);
                }
                out.flush();
                held = null;
                up = true;
            }
        } catch (IOException e) {
            close(false);
            return;
        }
        Native.call(session, CommSession.class, "onConnectionStatusChangedInternal", ETHERNET);
    }

    /** Server side: the client maps directory `id`. */
    private void onMap(int id) throws IOException {
        DirPush push = provided.get(id);
        Map<String, String> files = push == null ? null : push.subscribe(this, id);
        if (files == null) {
            send(MAP_FAIL, o -> {
                o.writeInt(id);
                o.writeUTF("Directory " + id + " is not provided by " + service.localId);
            });
        } else {
            send(MAP_OK, o -> {
                o.writeInt(id);
                Manifest.write(o, files);
            });
        }
    }

    void syncFailed(int id, int syncNo, String details) {
        try {
            send(SYNC_FAIL, o -> {
                o.writeInt(id);
                o.writeInt(syncNo);
                o.writeUTF(details);
            });
        } catch (IOException ignored) {
            // the link is lost
        }
    }

    /** Client side: CommSession.mapDirectory. */
    void map(int id, String localPath, DirectorySyncClient receiver) throws IOException {
        mapped.put(id, new ClientDir(this, id, new File(localPath), receiver));
        send(MAP, o -> o.writeInt(id));
    }

    private void lost() {
        boolean wasUp = up;
        close(false);
        up = false;
        service.links.remove(this);
        Native.remove(object);
        for (ClientDir dir : mapped.values()) {
            dir.failed(-1, "The link to " + remoteId + " is lost");
        }
        if (wasUp && !closedLocally) {
            Native.call(session, CommSession.class, "onConnectionStatusChangedInternal", NONE);
        }
    }
}
