/*
 * Runs a directory sync end to end over a loopback link and prints what happens. A
 * MessagingServer's listener offers each new session to a DirectorySyncServer under directory id
 * 1, and a MessagingClient's listener queues its sessions so the test thread can build a
 * DirectorySyncClient for the same id. Callbacks arrive on other threads, so each one pushes a
 * string into a BlockingQueue, and the test thread polls those queues with timeouts to print
 * events in order. The steps must run in this order: listen, connect, take the session, wait for
 * the first state, synchronize, then wait for the outcome before listing the files.
 */
package com.norsarel.orderman.communicationservices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The Orderman directory sync's example: a DirectorySyncServer serving the folder -Dfolder, offered
 * on each session of a MessagingServer on 127.0.0.1:-Dport, and a DirectorySyncClient syncing it over
 * a MessagingClient's session into the folder -Dinto (a new temporary one if not given). Prints each
 * state and progress as it comes, each file synced with its size and the state at the end. Not part
 * of the normal test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorySyncExample {

    @Test
    public void run() throws Exception {
        // A relative -Dfolder is resolved against the working directory, and the default is
        // "start".
        String folder = new File(System.getProperty("folder", "start")).getAbsolutePath();
        // The temporary directory is created even when -Dinto is given, because Java evaluates the
        // default argument before getProperty runs.
        File into = new File(System.getProperty("into", Files.createTempDirectory("synced").toString())).getAbsoluteFile();
        // Integer.getInteger reads a system property, not an environment variable, and falls back
        // to 47111.
        int port = Integer.getInteger("port", 47111);
        BlockingQueue<CommSession> sessions = new LinkedBlockingQueue<>();
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        BlockingQueue<String> states = new LinkedBlockingQueue<>();

        System.out.println("> serving " + folder + " on 127.0.0.1:" + port);
        // Try-with-resources closes in reverse order: the client first, then the server, then the
        // directory server.
        try (DirectorySyncServer served = new DirectorySyncServer(folder);
             MessagingServer server = new MessagingServer("ORDERMAN", new MessagingServer.Listener() {
                 @Override
                 public void onNewSession(CommSession session) throws SessionRejectedException {
                     try {
                         served.provide(session, 1);
                     } catch (IOException e) {
                         // The checked IOException cannot leave onNewSession, so it is turned into
                         // a rejection that carries its message.
                         throw new SessionRejectedException(e.getMessage());
                     }
                 }
             });
             MessagingClient client = new MessagingClient("MOBKA", new MessagingClient.Listener() {
                 @Override
                 public void onNewSession(CommSession session) {
                     sessions.add(session);
                 }
             })) {
            server.listen("127.0.0.1", port);
            client.connectWithAddress("127.0.0.1", port);
            // Waits up to 5 s for the client listener to queue the session.
            CommSession session = sessions.poll(5, TimeUnit.SECONDS);
            System.out.println("> session with " + session.getRemoteID() + ", syncing into " + into);
            DirectorySyncClient sync = new DirectorySyncClient(session, 1, into.getPath(), new DirectorySyncClient.Listener() {
                public void onSynchronized() {
                    states.add("synchronized");
                }

                public void onNotSynchronized() {
                    states.add("not synchronized");
                }

                public void onDirectoryUnavailable(Exception ex) {
                    states.add("directory unavailable: " + ex.getMessage());
                }
            });
            // Prints the first state callback, or "null" if none comes within 5 s.
            System.out.println("> " + states.poll(5, TimeUnit.SECONDS));
            sync.synchronize(new DirectorySyncClient.ProgressListener() {
                public void onCompleted() {
                    outcome.add("completed");
                }

                public void onFailed(Exception ex) {
                    outcome.add("failed: " + ex.getMessage());
                }

                public void onProgress(float progress) {
                    System.out.println("  progress " + progress);
                }
            });
            // The outcome gets up to 10 s because the whole copy must finish; the state that
            // follows a completed sync is read after it.
            System.out.println("> " + outcome.poll(10, TimeUnit.SECONDS) + ", " + states.poll(5, TimeUnit.SECONDS));
            // Files.walk holds directory handles open until the stream is closed, so it sits in
            // its own try block.
            try (Stream<Path> files = Files.walk(into.toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> System.out.println("  " + into.toPath().relativize(f) + " " + f.toFile().length() + " bytes"));
            }
            System.out.println("> state " + sync.getSynchronizationState());
        }
    }
}
