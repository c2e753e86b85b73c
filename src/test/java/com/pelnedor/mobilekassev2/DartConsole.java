package com.pelnedor.mobilekassev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs MainActivity with the device stand-ins and plays the Dart side from a file of
 * calls (-Dcalls=FILE), one a line, printing each answer, each event and each call native code
 * makes to Dart, and under "[device]" what the device did because of the line. The Android clock
 * follows real time. Not part of the normal test run (see README).
 *   CHANNEL METHOD [JSON-ARGUMENTS] | listen CHANNEL | cancel CHANNEL | broadcast ACTION [JSON-EXTRAS]
 *   | await TEXT | sensor TYPE VALUE... | wait MS; $NAME in a line is a field of an earlier answer
 */
@RunWith(RobolectricTestRunner.class)
public class DartConsole {
    /** $NAME in a line; "$bytes": is a key of the line's JSON, not a name. */
    private static final Pattern NAME = Pattern.compile("\\$(\\w++)(?!\"\\s*:)");

    /** What the lines sent and got, newest last: arguments, answers, events and calls to Dart. */
    private final List<Object> seen = new ArrayList<>();
    /** The wake locks seen held. */
    private final Set<PowerManager.WakeLock> held = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls", "start/calls.txt")),
                StandardCharsets.UTF_8);
        // the start's Orderman host listens on a fixed port, so that a call file can name it
        System.setProperty("orderman.port", System.getProperty("orderman.port", "47110"));
        App app = App.start();
        app.followRealTime();
        printDeviceSide(app);
        int printed = 0;
        int sinceCall = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            line = substitute(line);
            String[] parts = line.split("\\s+", 3);
            System.out.println("> " + line);
            if (!parts[0].equals("await")) sinceCall = app.toDart.size();
            switch (parts[0]) {
                case "listen":
                    if (!app.listen(parts[1])) System.out.println("  no stream handler");
                    break;
                case "cancel":
                    if (!app.cancel(parts[1])) System.out.println("  no stream handler");
                    break;
                case "broadcast":
                    app.broadcast(parts[1], parts.length > 2 ? (Map<String, Object>) Json.parse(parts[2]) : null);
                    break;
                case "await": // await TEXT: waits (bounded) until an event or call to Dart since the last call holds TEXT
                    int from = sinceCall;
                    String text = line.substring("await".length()).trim();
                    if (!app.waitFor(() -> {
                        List<String> seen = new ArrayList<>(app.toDart);
                        return String.join("\n", seen.subList(from, seen.size())).contains(text);
                    })) System.out.println("  nothing came");
                    break;
                case "sensor": // sensor TYPE VALUE...: a reading of the device's sensor of Sensor.TYPE_<TYPE>
                    String[] reading = line.split("\\s+");
                    float[] values = new float[reading.length - 2];
                    for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(reading[i + 2]);
                    try {
                        if (!app.sensor(Sensor.class.getField("TYPE_" + reading[1]).getInt(null), values))
                            System.out.println("  the device has no such sensor");
                    } catch (ReflectiveOperationException e) {
                        System.out.println("  ? sensor PROXIMITY|ACCELEROMETER VALUE...");
                    }
                    break;
                case "wait": // wait MS: lets MS milliseconds of real time pass, running what falls due
                    long until = System.currentTimeMillis() + Long.parseLong(parts[1]);
                    while (System.currentTimeMillis() < until) {
                        app.idle();
                        Thread.sleep(5);
                    }
                    break;
                default:
                    if (parts.length < 2) {
                        System.out.println("  ? CHANNEL METHOD [JSON-ARGUMENTS]");
                        continue;
                    }
                    Object arguments = parts.length > 2 ? Json.parse(parts[2]) : null;
                    App.Answer answer = app.call(parts[0], parts[1], arguments);
                    seen.add(arguments);
                    seen.add(answer.value);
                    System.out.println("  " + answer);
            }
            app.settle();
            synchronized (app.toDart) {
                for (; printed < app.toDart.size(); printed++) {
                    String toDart = app.toDart.get(printed);
                    System.out.println("  <- " + toDart);
                    String[] event = toDart.split(" ", 3);
                    try {
                        if (event.length == 3) seen.add(Json.parse(event[2]));
                    } catch (IllegalArgumentException e) {
                        // an error or the end of a stream: no value
                    }
                }
            }
            printDeviceSide(app);
        }
        app.stop();
    }

    /** The line with each $NAME replaced by the latest value of field NAME sent or received, if any. */
    private String substitute(String line) {
        Matcher m = NAME.matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Object value = null;
            for (int i = seen.size() - 1; i >= 0 && value == null; i--) value = field(seen.get(i), m.group(1));
            String text = value == null ? m.group()
                    : value instanceof String ? JSONObject.quote((String) value).replaceAll("^\"|\"$", "")
                    : Json.format(value);
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    /** The non-empty value of field NAME in a map or list, or in JSON text, nearest its top; or null. */
    private static Object field(Object v, String name) {
        if (v instanceof String && ((String) v).matches("(?s)\\s*[\\[{].*")) {
            try {
                v = Json.parse((String) v);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        Collection<?> inner;
        if (v instanceof Map) {
            Object direct = ((Map<?, ?>) v).get(name);
            if (direct != null && !"".equals(direct)) return direct;
            inner = ((Map<?, ?>) v).values();
        } else if (v instanceof List) {
            inner = (List<?>) v;
        } else {
            return null;
        }
        for (Object o : inner) {
            Object found = field(o, name);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Prints what the device did since the last line, as Robolectric records it: the app's
     * services started and stopped, activities started, the screen locked or woken, wake locks.
     */
    private void printDeviceSide(App app) {
        List<String> done;
        synchronized (app.device) {
            done = new ArrayList<>(app.device);
            app.device.clear();
        }
        Application system = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(system).getNextStartedActivity()) != null) {
            ResolveInfo info = system.getPackageManager().resolveActivity(started, 0);
            ComponentName component = started.getComponent() != null ? started.getComponent() : info == null ? null
                    : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            done.add("activity started " + started.getAction() + (started.getData() == null ? "" : " " + started.getData())
                    + (component == null ? ", no app for it" : " in " + component.flattenToShortString()));
        }
        KeyguardManager keyguard = (KeyguardManager) system.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard.isKeyguardLocked() || keyguard.isDeviceLocked()) {
            done.add("screen locked");
            // the lock is taken as an event: unlocked again, so that the next lock shows too
            shadowOf(keyguard).setKeyguardLocked(false);
            shadowOf(keyguard).setIsDeviceLocked(false);
        }
        PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock();
        if (latest != null && latest.isHeld() && held.add(latest)) {
            int flags = ReflectionHelpers.<Integer>getField(latest, "mFlags");
            done.add(((flags & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0 ? "screen woken, " : "")
                    + "wake lock taken " + shadowOf(latest).getTag());
        }
        for (Iterator<PowerManager.WakeLock> it = held.iterator(); it.hasNext(); ) {
            PowerManager.WakeLock lock = it.next();
            if (lock.isHeld()) continue;
            it.remove();
            done.add("wake lock released " + shadowOf(lock).getTag());
        }
        for (String d : done) System.out.println("  [device] " + d);
    }
}
