package com.pelnedor.mobilekassev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The running app as the start and the tests see it: MainActivity built under Robolectric with
 * the device stand-ins in place, and the Dart side's door to its channels.
 */
public final class App {

    /** One answer of a method call, as the Dart side receives it. */
    public static final class Answer {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;

        Answer(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        public boolean isSuccess() {
            return "success".equals(kind);
        }

        @Override
        public String toString() {
            if ("error".equals(kind)) return "error " + code + ": " + message + (value == null ? "" : " " + Json.format(value));
            return "success".equals(kind) ? "success " + Json.format(value) : kind;
        }
    }

    /** What the Dart side receives besides answers: events and calls from native code. */
    public final List<String> toDart = Collections.synchronizedList(new ArrayList<>());

    /** The services of the app that were started and stopped, as the start prints them. */
    public final List<String> device = Collections.synchronizedList(new ArrayList<>());

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final BinaryMessenger messenger;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private final long waitMs = Long.getLong("dart.wait.ms", 15000);
    /** Real time when the main looper last idled, or 0 while its clock stays paused (the tests). */
    private long idledAt;

    private App() {
        Devices.setUp(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartListener((channel, method, arguments) ->
                toDart.add(channel + " " + method + " " + Json.format(arguments)));
    }

    public static App start() {
        return new App();
    }

    /** From now on the main looper's clock follows real time, so that work posted for later runs. */
    public void followRealTime() {
        idledAt = System.currentTimeMillis();
    }

    /** Calls a method from the Dart side and waits (bounded) for its answer. */
    public Answer call(String channel, String method, Object arguments) {
        final Answer[] answer = new Answer[1];
        messenger.callMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = new Answer("success", result, null, null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = new Answer("error", errorDetails, errorCode, errorMessage);
            }

            @Override
            public void notImplemented() {
                answer[0] = new Answer("notImplemented", null, null, null);
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0] == null ? new Answer("timeout", null, null, null) : answer[0];
    }

    /** Listens to an event channel; its events are added to {@link #toDart}. */
    public boolean listen(String channel) {
        boolean handled = messenger.listen(channel, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                toDart.add(channel + " event " + Json.format(event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                toDart.add(channel + " error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void endOfStream() {
                toDart.add(channel + " end");
            }
        });
        idle();
        return handled;
    }

    public boolean cancel(String channel) {
        boolean handled = messenger.cancel(channel, null);
        idle();
        return handled;
    }

    /** A broadcast from the device: a scanner module, the battery, Wi-Fi. */
    public void broadcast(String action, Map<String, Object> extras) {
        Intent intent = new Intent(action);
        if (extras != null) intent.putExtras(Json.toBundle(extras));
        // the system sends the battery state sticky, so that it can be read without a receiver
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) activity.getApplicationContext().sendStickyBroadcast(intent);
        else activity.getApplicationContext().sendBroadcast(intent);
        idle();
    }

    /** A reading of the device's sensor of a type (Sensor.TYPE_...) to the listeners registered for it. */
    public boolean sensor(int type, float... values) {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(type);
        if (sensor == null) return false;
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle();
        return true;
    }

    /**
     * Runs what is due on the main looper, runs started services and stops stopped ones as the
     * system would, and hands activities started for result to their app.
     */
    public void idle() {
        if (idledAt == 0) {
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - idledAt));
            idledAt = now;
        }
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = system.getNextStartedService()) != null) startService(intent);
        while ((intent = system.getNextStoppedService()) != null) stopService(intent.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.peekNextStartedActivityForResult()) != null && started.requestCode >= 0) {
            shadow.getNextStartedActivityForResult();
            handOver(shadow, started.intent, started.requestCode);
        }
    }

    /** Idles until the main looper has nothing due and nothing more reaches Dart (bounded). */
    public void settle() {
        for (int i = 0, seen = -1; i < 20 && (seen != toDart.size() || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            seen = toDart.size();
            idle();
        }
    }

    /** Waits up to the bound, idling the main looper, until the condition holds. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + waitMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The running instance of a service, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    private void startService(Intent intent) {
        // Robolectric lists bound intents as started too: other apps' services are bound by the
        // device set-up, so only this app's own services are run here
        if (intent.getComponent() == null
                || !activity.getPackageName().equals(intent.getComponent().getPackageName())) return;
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        try {
            if (c == null) {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, c);
            }
        } catch (ClassNotFoundException e) {
            return;
        }
        c.withIntent(intent).startCommand(0, ++startId);
        ShadowService started = shadowOf(c.get());
        device.add("service started " + name + (intent.getAction() == null ? "" : " " + intent.getAction())
                + (started.getLastForegroundNotification() == null || started.isForegroundStopped() ? "" : ", in the foreground"));
        if (started.isStoppedBySelf()) stopService(name);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> c = services.remove(name);
        if (c == null) return;
        c.destroy();
        device.add("service stopped " + name);
    }

    private void handOver(ShadowActivity shadow, Intent intent, int requestCode) {
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        try {
            Class<? extends Activity> cls =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> other =
                    Robolectric.buildActivity(cls, new Intent(intent)).setup(); // a copy: building sets its component
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity app = shadowOf(other.get());
            shadow.receiveResult(intent, app.getResultCode(), app.getResultIntent());
            other.pause().stop().destroy();
        } catch (ClassNotFoundException e) {
            shadow.receiveResult(intent, Activity.RESULT_CANCELED, null);
        }
    }

    public void stop() {
        controller.pause().stop().destroy();
        for (String name : new ArrayList<>(services.keySet())) stopService(name);
        Devices.tearDown();
    }
}
