// Stand-in for the native library agentsdk behind LogCollector (System.loadLibrary("agentsdk"),
// native hook/unhook): a Robolectric shadow (named in robolectric.properties). hook() taps the
// process's log (Robolectric's ShadowLog stream) so that each log line reaches the collector's
// processLogData(pid, tid, tag, msg) until unhook() or until processLogData answers false.
package com.norsarel.odin.libagent;

import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = LogCollector.class, isInAndroidSdk = false)
public class ShadowLogCollector {

    /** A line as ShadowLog prints it: [time ]LEVEL/TAG: MESSAGE */
    private static final Pattern LINE = Pattern.compile("(?s)^(?:.*? )?[VDIWEA]/([^:]*): (.*)$");

    private static final List<LogCollector> sHooked = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Boolean> sForwarding = new ThreadLocal<>();
    private static PrintStream sTap, sPrevious;

    @RealObject
    private LogCollector mCollector;

    @Implementation
    protected static void __staticInitializer__() {
        // The library is this shadow: nothing to load.
    }

    @Implementation
    protected void hook() {
        synchronized (ShadowLogCollector.class) {
            if (sTap == null) {
                sPrevious = ShadowLog.stream;
                sTap = new Tap(sPrevious != null ? sPrevious : OutputStream.nullOutputStream());
                ShadowLog.stream = sTap;
            }
            sHooked.add(mCollector);
        }
    }

    @Implementation
    protected void unhook() {
        synchronized (ShadowLogCollector.class) {
            sHooked.remove(mCollector);
            if (sHooked.isEmpty()) reset();
        }
    }

    @Resetter
    public static synchronized void reset() {
        sHooked.clear();
        if (sTap != null && ShadowLog.stream == sTap) ShadowLog.stream = sPrevious;
        sTap = null;
        sPrevious = null;
    }

    private static void forward(String line) {
        Matcher m = LINE.matcher(line);
        if (!m.matches() || sForwarding.get() != null) return;
        sForwarding.set(Boolean.TRUE);
        try {
            for (LogCollector c : sHooked) {
                if (!c.processLogData(Process.myPid(), Process.myTid(), m.group(1), m.group(2))) {
                    sHooked.remove(c);
                }
            }
        } finally {
            sForwarding.remove();
        }
    }

    private static final class Tap extends PrintStream {
        Tap(OutputStream out) {
            super(out, true);
        }

        @Override
        public void println(String line) {
            super.println(line);
            forward(line);
        }
    }
}
