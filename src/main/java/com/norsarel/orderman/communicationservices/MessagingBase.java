package com.norsarel.orderman.communicationservices;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MessagingBase implements Closeable {
    private static final String TAG = "MessagingBase";
    /**
     * close() zeroes this and destroyService runs only while it is nonzero, so repeated close()
     * calls are harmless.
     */
    protected long nativeObject;
    /**
     * Keyed by native handle, so each handle has at most one live CommSession.
     */
    protected Map<Long, CommSession> commChannelMap = new HashMap<Long, CommSession>();
    protected final Listener listener;

    /**
     * Handler for new session processes from a remote host
     */
    public static abstract class Listener {

        /**
         * Called when a session is requested by a remote host
         *
         * @param commSession
         *            New {@link CommSession} instance
         * @throws SessionRejectedException
         */
        public abstract void onNewSession(CommSession commSession) throws SessionRejectedException;

        /**
         * Called when a session is rejected. This is informational.
         *
         * The default implementation is an empty function, intentionally.
         *
         * @param remoteId
         *            remote host that requested for a session
         * @param e
         *            reason for the session rejection.
         */
        public void onSessionRejected(final String remoteId, SessionRejectedException e) {
        }
    }

    static {
        // The shared C++ runtime is loaded before omchannel so that the library's dependency on it
        // resolves.
        System.loadLibrary("c++_shared");
        System.loadLibrary("omchannel");
    }

    protected MessagingBase(String localHostId, Listener listener) throws IOException {
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        if (localHostId == null) {
            throw new IllegalArgumentException("localId");
        }

        // Stored before createService, so the listener is in place once the native service exists.
        this.listener = listener;

        createService(localHostId);
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
    }

    @Override
    public void close() throws IOException {

        // Sessions are made stale before the native service is destroyed, so later calls on them
        // throw IOException.
        invalidateAll();

        if (nativeObject != 0L) {
            destroyService();
            nativeObject = 0L;
        }

    }

    private void invalidateAll() {
        synchronized (commChannelMap) {
            for (CommSession session : commChannelMap.values()) {
                session.invalidate();
            }
            commChannelMap.clear();
        }
    }

    abstract boolean isClientSide();

    /**
     * Sets the password for PSK algorithm
     *
     */
    public native void setPassword(String pass) throws IOException;

    private native void destroyService();

    private native void createService(String localHostId) throws IOException;

    /* Private helper functions that will be accessed by the native implementation */

    private void reportRejection(String remoteId, int reason, String details) {
        // An unrecognised reason code yields a null RejectionReason, so the exception passed on
        // may return null from getReason(). Listener exceptions are only logged.
        try {
            if (listener != null) {
                SessionRejectedException.RejectionReason rejectionReason = SessionRejectedException.RejectionReason.getByCode(reason);
                SessionRejectedException exception = new SessionRejectedException(rejectionReason, details);
                listener.onSessionRejected(remoteId, exception);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in reportRejection callback", e);
        }
    }

    private CommSession setupChannel(long nativeHandle, long nativeObject) {
        final CommSession channel = new CommSession(nativeHandle, nativeObject, isClientSide());

        synchronized (commChannelMap) {
            // If a new session reuses a handle, the older session is invalidated, so references
            // still held to it fail instead of acting on the new connection.
            final CommSession replaced = commChannelMap.put(nativeHandle, channel);
            if (replaced != null) {
                replaced.invalidate();
            }
        }
        return channel;
    }

    /**
     * Throwing SessionRejectedException rejects the session with the exception's message and makes
     * it stale. Any other exception is only logged, and the session stays usable.
     */
    private void onNewSessionInternal(final CommSession channel) {
        if (listener != null) {
            try {
                listener.onNewSession(channel);
            } catch (SessionRejectedException e) {
                Log.w(TAG, "Session has been locally rejected", e);
                channel.rejectSession(e.getMessage());
                channel.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "Error in onNewSession callback", e);
            }
        }
    }
}
