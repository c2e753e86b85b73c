// Stand-in for the Flutter embedding's BinaryMessenger (no Flutter engine runs here).
// It keeps each channel's handler by name and is the Dart side's door: tests and the
// console call methods, listen to event channels and see what native code sends to Dart.
// As the embedding's FlutterJNI does, it refuses a message to Dart (a reply, an event, a call
// to Dart) sent off the main thread.
package io.flutter.plugin.common;

import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {

    /** The Dart side: receives each call native code makes to Dart. */
    public interface DartListener {
        void onInvokeMethod(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile DartListener dartListener;

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    private static void ensureRunningOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("Flutter stand-in: a message to Dart is sent from the main thread only, not from thread "
                    + Thread.currentThread().getName());
        }
    }

    void invokeMethod(String channel, String method, Object arguments) {
        ensureRunningOnMainThread();
        DartListener listener = dartListener;
        if (listener != null) listener.onInvokeMethod(channel, method, arguments);
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** Dart calls a method; a channel without handler answers notImplemented, a throwing handler an error. */
    public void callMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        MethodChannel.Result reply = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                ensureRunningOnMainThread();
                result.success(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                ensureRunningOnMainThread();
                result.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                ensureRunningOnMainThread();
                result.notImplemented();
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            reply.error("error", e.getMessage(), trace.toString());
        }
    }

    /** Dart listens to an event channel; false when nothing handles it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                ensureRunningOnMainThread();
                sink.success(event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                ensureRunningOnMainThread();
                sink.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void endOfStream() {
                ensureRunningOnMainThread();
                sink.endOfStream();
            }
        });
        return true;
    }

    /** Dart cancels its subscription to an event channel. */
    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onCancel(arguments);
        return true;
    }
}
