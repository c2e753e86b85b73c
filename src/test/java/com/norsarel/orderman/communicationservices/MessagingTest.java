/*
 * Tests MessagingServer and MessagingClient pairs on loopback through Peer, which records every
 * listener callback in queues. Each assertion takes from those queues through Peer.take, which
 * waits up to 5 s. connect builds both ends, optionally sets passwords and dials, and the @After
 * closes whatever connect managed to create. The tests cover ID exchange, whole-message delivery,
 * loss of the link, password rejection seen on both ends, and a rejection raised by the
 * application.
 */
package com.norsarel.orderman.communicationservices;

import static com.norsarel.orderman.communicationservices.Peer.take;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Peer atServer = new Peer();
    private final Peer atClient = new Peer();
    private MessagingServer server;
    private MessagingClient client;

    /**
     * Either field stays null if connect threw before assigning it, hence the null checks.
     */
    @After
    public void close() throws IOException {
        if (client != null) client.close();
        if (server != null) server.close();
    }

    private void connect(String serverPassword, String clientPassword) throws IOException {
        server = atServer.server("ORDERMAN");
        client = atClient.client("MOBKA42");
        // A null argument leaves that side's password unset, so connect(null, null) links without
        // a password.
        if (serverPassword != null) server.setPassword(serverPassword);
        if (clientPassword != null) client.setPassword(clientPassword);
        Peer.connect(client, server);
    }

    @Test
    public void sessionsExchangeIdsWholeMessagesAndSeeTheLinkLost() throws Exception {
        connect(null, null);
        CommSession serverSide = take(atServer.sessions);
        CommSession clientSide = take(atClient.sessions);
        assertEquals("MOBKA42", serverSide.getRemoteID());
        assertEquals("ORDERMAN", clientSide.getRemoteID());
        // The first state queued on the client side is Ethernet, and the session's current state
        // agrees.
        assertEquals(CommSession.ConnectionState.Ethernet, take(atClient.states));
        assertEquals(CommSession.ConnectionState.Ethernet, clientSide.getConnectionState());

        clientSide.send(new Message("order 1".getBytes(StandardCharsets.UTF_8)));
        // Both send forms, the Message wrapper and raw bytes, arrive as separate whole messages in
        // the order they were sent.
        clientSide.send("order 2".getBytes(StandardCharsets.UTF_8));
        assertEquals("order 1", new String(take(atServer.messages), StandardCharsets.UTF_8));
        assertEquals("order 2", new String(take(atServer.messages), StandardCharsets.UTF_8));
        // Offset 1 and length 3 send only the middle of {9, 1, 2, 3, 9}, so the client gets {1, 2,
        // 3}.
        serverSide.send(new byte[] {9, 1, 2, 3, 9}, 1, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, take(atClient.messages));

        // Closing the server drops the link: the client sees None, and both sessions then refuse
        // to send with an IOException.
        server.close();
        assertEquals(CommSession.ConnectionState.None, take(atClient.states));
        assertEquals(CommSession.ConnectionState.None, clientSide.getConnectionState());
        assertThrows(IOException.class, () -> clientSide.send(new byte[] {1}));
        assertThrows(IOException.class, () -> serverSide.send(new byte[] {1}));
    }

    @Test
    public void aWrongPasswordIsRejectedAndTheRightOneAccepted() throws Exception {
        // The server expects "secret" and the client offers "guess": each side reports
        // INCORRECT_PASSWORD with the other's ID, and neither side opens a session.
        connect("secret", "guess");
        assertEquals(SessionRejectedException.RejectionReason.INCORRECT_PASSWORD, take(atClient.rejections).getReason());
        assertEquals("ORDERMAN", take(atClient.rejectedBy));
        assertEquals(SessionRejectedException.RejectionReason.INCORRECT_PASSWORD, take(atServer.rejections).getReason());
        assertEquals("MOBKA42", take(atServer.rejectedBy));
        assertTrue(atServer.sessions.isEmpty() && atClient.sessions.isEmpty());

        // The same server is reused, so the only change is the matching password before dialing
        // again.
        client.setPassword("secret");
        Peer.connect(client, server);
        assertEquals("MOBKA42", take(atServer.sessions).getRemoteID());
        take(atClient.sessions);
    }

    @Test
    public void aServerListenerRejectionReachesTheClientWithItsReason() throws Exception {
        // rejectWith makes Peer throw from the server's onNewSession, and the client receives
        // APPLICATION_SPECIFIC with that text as its message.
        atServer.rejectWith = "till closed";
        connect(null, null);
        SessionRejectedException rejection = take(atClient.rejections);
        assertEquals(SessionRejectedException.RejectionReason.APPLICATION_SPECIFIC, rejection.getReason());
        assertEquals("till closed", rejection.getMessage());
        assertTrue(atClient.sessions.isEmpty());
        CommSession refused = take(atServer.refused);
        // The session the server refused cannot send afterwards.
        assertThrows(IOException.class, () -> refused.send(new byte[] {1}));
    }
}
