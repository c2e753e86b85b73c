/*
 * Checks that a client-side CommSession, a positive id, a listener and an existing writable
 * absolute directory are all supplied, then registers this object for the directory through
 * CommSession.mapDirectory. The callback methods record a SynchronizationState and forward it to
 * the Listener. Public operations share the read lock and refuse to run while nativeObject is
 * zero. invalidate takes the write lock, so teardown of the native peer waits for calls already in
 * progress. Strict mode is cached in a field so that a value set before mapping succeeds is
 * applied once it does.
 */
package com.norsarel.orderman.communicationservices;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DirectorySyncClient {
    /**
     * Zero marks the instance as unusable: synchronize and abortSynchronization throw IOException
     * while it is zero, and invalidate sets it back to zero.
     */
    private long nativeObject;
    private final CommSession commSession;
    /**
     * Many callers may hold the read lock at once, but the write lock taken in invalidate is
     * exclusive, so the native object cannot be destroyed during a synchronize or abort call.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /**
     * Kept so that onMappingSuccess can pass the latest value to the native side, even if
     * setStrictMode ran while no native object existed.
     */
    private boolean strictMode;
    private SynchronizationState state = SynchronizationState.Unknown;

    /**
     * Any invalid argument raises IllegalArgumentException before mapDirectory is called, so a
     * rejected directory is never registered with the session.
     */
    public DirectorySyncClient(CommSession commSession, int id, String localPath, Listener listener) throws IOException {
        if (!commSession.isClientSide()) {
            throw new IllegalArgumentException("You cannot pass a server-side CommSession into DirectorySyncClient");
        }
        if (localPath == null) {
            throw new IllegalArgumentException("localPath is null");
        }
        if (id <= 0) {
            throw new IllegalArgumentException("id value is invalid");
        }
        if (localPath == null) {
            throw new IllegalArgumentException("localPath is null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        // Only a leading slash counts as absolute, so a path such as "data/orders" is rejected
        // before the file system is consulted.
        if (!localPath.startsWith("/")) {
            throw new IllegalArgumentException("localPath must be an absolute path");
        }
        File directory = new File(localPath);
        if (!directory.exists()) {
            throw new IllegalArgumentException("Specified localPath does not exist");
        }
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException("Specified localPath is not a directory");
        }
        if (!directory.canWrite()) {
            throw new IllegalArgumentException("Specified localPath is not writable");
        }

        this.listener = listener;
        this.commSession = commSession;
        // Passes this instance so that the mapping outcome can later reach onMappingSuccess or
        // onMappingFailure.
        commSession.mapDirectory(id, localPath, this);
    }

    public enum SynchronizationState {
        Unknown,
        Synchronized,
        NotSynchronized,
        DirectoryUnavailable;
    }

    @Override
    protected void finalize() throws Throwable {
        destroyNative();
    }

    public SynchronizationState getSynchronizationState() {
        return state;
    }

    /**
     * The stale check comes before the receiver check, so on an invalidated instance even a null
     * receiver produces IOException rather than IllegalArgumentException.
     */
    public void synchronize(ProgressListener receiver) throws IOException {
        readWriteLock.readLock().lock();
        try {
            if (nativeObject == 0L) {
                throw new IOException("This PulledDirectory instance is stale (old session) or in unknown state");
            }

            if (receiver == null) {
                throw new IllegalArgumentException("receiver");
            }

            synchronizeInternal(receiver);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public interface ProgressListener {
        /**
         * Called when directory synchronization completes successfully.
         */
        void onCompleted();

        /**
         * Called when it is known that directory synchronization has failed.
         *
         * @param ex The exception that caused failure
         */
        void onFailed(Exception ex);

        /**
         * Called whenever directory synchronization makes progress.
         *
         * @param progress Progress between [0.0-1.0]
         */
        void onProgress(float progress);
    }

    private native void synchronizeInternal(ProgressListener receiver) throws IOException;

    public interface Listener {
        /**
         * The server provided directory hash value matches local directory hash
         */
        void onSynchronized();

        /**
         * The server provided directory hash value does not match local directory hash
         */
        void onNotSynchronized();

        /**
         * Directory unavailable
         */
        void onDirectoryUnavailable(Exception ex);
    }

    private Listener listener;

    /**
     * Holds the read lock like synchronize, so an abort cannot overlap invalidate's teardown.
     */
    public void abortSynchronization() throws IOException {
        readWriteLock.readLock().lock();
        try {
            if (nativeObject == 0L) {
                throw new IOException("This PulledDirectory instance is stale (old session) or in unknown state");
            }

            abortSynchronizationInternal();
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    public void setListener(Listener receiver) {
        this.listener = receiver;
    }

    /**
     * The flag is always stored, but it is sent to the native side only while a native object
     * exists; otherwise onMappingSuccess applies it later.
     */
    public void setStrictMode(boolean strict) throws IOException {
        this.readWriteLock.readLock().lock();
        try {
            this.strictMode = strict;
            if(this.nativeObject != 0L) {
                setStrictModeInternal(strict);
            }
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    // Native method stubs
    private native void setStrictModeInternal(boolean strictMode);
    private native void initNative(long directoryHandle);
    private native void destroyNative();
    private native void abortSynchronizationInternal();

    /**
     * Because it takes the write lock, it blocks until every read-lock holder has finished, and
     * only then destroys the native peer and zeroes the handle.
     */
    void invalidate() {
        this.readWriteLock.writeLock().lock();
        destroyNative();
        this.nativeObject = 0L;
        this.readWriteLock.writeLock().unlock();
    }

    private void onChangeInternal() {
        state = SynchronizationState.NotSynchronized;
        listener.onNotSynchronized();
    }

    private void onMappingFailure(Exception ex) {
        state = SynchronizationState.DirectoryUnavailable;
        listener.onDirectoryUnavailable(ex);
    }

    /**
     * initNative runs before setStrictModeInternal so the cached strict flag reaches the new
     * native object. hasPeerHash true gives Synchronized; false gives NotSynchronized. The
     * listener is told after the state field has been updated.
     */
    void onMappingSuccess(long directoryHandle, boolean hasPeerHash) {
        initNative(directoryHandle);
        setStrictModeInternal(strictMode);

        if (hasPeerHash) {
            state = SynchronizationState.Synchronized;
            listener.onSynchronized();
        } else {
            state = SynchronizationState.NotSynchronized;
            listener.onNotSynchronized();
        }
    }

    private void onSyncSuccess() {
        state = SynchronizationState.Synchronized;
        listener.onSynchronized();
    }

}
