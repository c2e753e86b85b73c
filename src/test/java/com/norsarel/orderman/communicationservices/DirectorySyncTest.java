package com.norsarel.orderman.communicationservices;

import static com.norsarel.orderman.communicationservices.Peer.take;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DirectorySyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Peer atServer = new Peer();
    private final Peer atClient = new Peer();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
    private final DirectorySyncClient.Listener listener = new DirectorySyncClient.Listener() {
        public void onSynchronized() { events.add("synchronized"); }
        public void onNotSynchronized() { events.add("not synchronized"); }
        public void onDirectoryUnavailable(Exception ex) { events.add("unavailable"); }
    };
    private final DirectorySyncClient.ProgressListener progressListener = new DirectorySyncClient.ProgressListener() {
        public void onCompleted() { outcome.add("completed"); }
        public void onFailed(Exception ex) { outcome.add("failed: " + ex.getMessage()); }
        public void onProgress(float value) { progress.add(value); }
    };
    private File served;
    private File local;
    private DirectorySyncServer dirServer;
    private MessagingServer server;
    private MessagingClient client;
    private CommSession serverSide;
    private CommSession clientSide;

    @Before
    public void connect() throws Exception {
        System.setProperty("omchannel.pollMs", "50");
        served = tmp.newFolder("served");
        local = tmp.newFolder("local");
        write(served, "menu.txt", "soup 4.50");
        write(served, "img/logo.bin", "\u0001\u0002logo");
        dirServer = new DirectorySyncServer(served.getPath());
        atServer.provide = dirServer;
        server = atServer.server("ORDERMAN");
        client = atClient.client("MOBKA42");
        Peer.connect(client, server);
        serverSide = take(atServer.sessions);
        clientSide = take(atClient.sessions);
    }

    @After
    public void close() throws IOException {
        client.close();
        server.close();
        dirServer.close();
    }

    private static void write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private DirectorySyncClient mapped(int id) throws Exception {
        DirectorySyncClient sync = new DirectorySyncClient(clientSide, id, local.getPath(), listener);
        take(events);
        return sync;
    }

    private void assertSameFile(String path) throws IOException {
        assertArrayEquals(path, Files.readAllBytes(new File(served, path).toPath()), Files.readAllBytes(new File(local, path).toPath()));
    }

    @Test
    public void synchronizeCopiesTheServedDirectoryAndAChangeIsSeen() throws Exception {
        DirectorySyncClient sync = mapped(1);
        assertEquals(DirectorySyncClient.SynchronizationState.NotSynchronized, sync.getSynchronizationState());

        sync.synchronize(progressListener);
        assertEquals("completed", take(outcome));
        assertEquals("synchronized", take(events));
        assertEquals(DirectorySyncClient.SynchronizationState.Synchronized, sync.getSynchronizationState());
        assertSameFile("menu.txt");
        assertSameFile("img/logo.bin");
        assertEquals(2, progress.size());
        assertTrue(progress.get(0) < progress.get(1));
        assertEquals(1f, progress.get(1), 0f);

        write(served, "menu.txt", "soup 4.90");
        assertEquals("not synchronized", take(events));
        assertEquals(DirectorySyncClient.SynchronizationState.NotSynchronized, sync.getSynchronizationState());
    }

    @Test
    public void anUnknownDirectoryIdIsUnavailable() throws Exception {
        DirectorySyncClient sync = new DirectorySyncClient(clientSide, 7, local.getPath(), listener);
        assertEquals("unavailable", take(events));
        assertEquals(DirectorySyncClient.SynchronizationState.DirectoryUnavailable, sync.getSynchronizationState());
        assertThrows(IOException.class, () -> sync.synchronize(progressListener));
    }

    @Test
    public void onlyStrictModeRemovesExtraLocalFiles() throws Exception {
        write(local, "old.txt", "stale");
        DirectorySyncClient sync = mapped(1);
        sync.synchronize(progressListener);
        assertEquals("completed", take(outcome));
        assertTrue(new File(local, "old.txt").exists());

        sync.setStrictMode(true);
        sync.synchronize(progressListener);
        assertEquals("completed", take(outcome));
        assertFalse(new File(local, "old.txt").exists());
        assertSameFile("menu.txt");
    }

    @Test
    public void abortSynchronizationFailsTheRunningSyncAndCopiesNothing() throws Exception {
        DirectorySyncClient sync = mapped(1);
        dirServer.suspend();
        sync.synchronize(progressListener);
        sync.abortSynchronization();
        assertEquals("failed: Synchronization aborted", take(outcome));
        dirServer.resume();
        assertEquals(0, local.list().length);
        assertEquals(DirectorySyncClient.SynchronizationState.NotSynchronized, sync.getSynchronizationState());
    }

    @Test
    public void closingMidSyncInvalidatesEverySessionWhileAnotherComesUp() throws Exception {
        Peer atKitchen = new Peer();
        atKitchen.provide = dirServer;
        MessagingServer kitchen = atKitchen.server("KITCHEN");
        MessagingServer bar = new Peer().server("BAR");
        Peer.connect(client, kitchen);
        CommSession kitchenSide = take(atClient.sessions);
        DirectorySyncClient.ProgressListener barComesUp = new DirectorySyncClient.ProgressListener() {
            public void onCompleted() { }
            public void onProgress(float value) { }
            public void onFailed(Exception ex) {
                if (!outcome.isEmpty()) return;
                outcome.add("failed");
                try {
                    Peer.connect(client, bar);
                    atClient.sessions.poll(1, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        dirServer.suspend();
        mapped(1).synchronize(barComesUp);
        DirectorySyncClient kitchenSync = new DirectorySyncClient(kitchenSide, 1, tmp.newFolder("kitchen").getPath(), listener);
        take(events);
        kitchenSync.synchronize(barComesUp);

        client.close();
        assertEquals("failed", take(outcome));
        assertThrows(IOException.class, () -> clientSide.send(new byte[] {1}));
        assertThrows(IOException.class, () -> kitchenSide.send(new byte[] {1}));
        kitchen.close();
        bar.close();
    }

    @Test
    public void eachSideTakesOnlyItsOwnSessions() {
        assertThrows(IllegalArgumentException.class, () -> new DirectorySyncClient(serverSide, 1, local.getPath(), listener));
        assertThrows(IllegalArgumentException.class, () -> dirServer.provide(clientSide, 1));
    }
}
