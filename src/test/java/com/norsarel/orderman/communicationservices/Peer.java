/*
 * Stands in for one messaging endpoint's listener in the tests. onNewSession and onSessionRejected
 * push everything they see into blocking queues that the test thread drains with take. Both server
 * and client route their listener callbacks into the same Peer, and connect dials a server at the
 * port it actually bound. rejectWith and provide are volatile because the test thread sets them
 * while callbacks run on messaging threads.
 */
package com.norsarel.orderman.communicationservices;

import static org.junit.Assert.assertNotNull;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import omchannel.ShadowMessagingServer;

/** One messaging host of the tests: what its listener saw (sessions, messages, states, rejections). */
final class Peer {
    final BlockingQueue<CommSession> sessions = new LinkedBlockingQueue<>();
    final BlockingQueue<CommSession> refused = new LinkedBlockingQueue<>();
    final BlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
    final BlockingQueue<CommSession.ConnectionState> states = new LinkedBlockingQueue<>();
    final BlockingQueue<SessionRejectedException> rejections = new LinkedBlockingQueue<>();
    final BlockingQueue<String> rejectedBy = new LinkedBlockingQueue<>();
    volatile String rejectWith;
    volatile DirectorySyncServer provide;

    void onNewSession(CommSession session) throws SessionRejectedException {
        // The message and state listeners are attached before the rejection check, so even a
        // refused session reports into the queues.
        session.setMessageListener(message -> messages.add(message.getData()));
        session.addConnectionStateListener(states::add);
        // Rejection is checked before provide, so a rejected session is neither offered the
        // directory nor added to sessions.
        if (rejectWith != null) {
            refused.add(session);
            throw new SessionRejectedException(rejectWith);
        }
        if (provide != null) {
            try {
                provide.provide(session, 1);
            } catch (IOException e) {
                // onNewSession may only throw SessionRejectedException, so an IOException from
                // provide is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
        sessions.add(session);
    }

    void onSessionRejected(String remoteId, SessionRejectedException e) {
        rejectedBy.add(remoteId);
        rejections.add(e);
    }

    MessagingServer server(String id) throws IOException {
        MessagingServer server = new MessagingServer(id, new MessagingServer.Listener() {
            @Override public void onNewSession(CommSession s) throws SessionRejectedException { Peer.this.onNewSession(s); }
            @Override public void onSessionRejected(String id, SessionRejectedException e) { Peer.this.onSessionRejected(id, e); }
        });
        // Port 0 lets the operating system pick a free port, which connect reads back later.
        server.listen("127.0.0.1", 0);
        return server;
    }

    MessagingClient client(String id) throws IOException {
        return new MessagingClient(id, new MessagingClient.Listener() {
            @Override public void onNewSession(CommSession s) throws SessionRejectedException { Peer.this.onNewSession(s); }
            @Override public void onSessionRejected(String id, SessionRejectedException e) { Peer.this.onSessionRejected(id, e); }
        });
    }

    static void connect(MessagingClient client, MessagingServer server) throws IOException {
        // listen was given port 0, so the real port is read from the server's Robolectric shadow.
        client.connectWithAddress("127.0.0.1", ((ShadowMessagingServer) Shadow.extract(server)).getLocalPort());
    }

    static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null on timeout, and assertNotNull turns that into a failure with a message
        // instead of a later NullPointerException.
        T value = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing came within 5 s", value);
        return value;
    }
}
