package io.renbeza.client.meta.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Renbeza app's clock against this device's: the server time it sent, the device time when it
 * arrived and the time zone it uses. The skew is what the device clock is behind.
 */
public final class TimeSync {

    /** Formats a date as UTC in ISO 8601 with milliseconds. */
    public static final UtcFormat utcFormat = new UtcFormat();

    private final long serverTime;
    private final long deviceTime;
    private final TimeZone timeZone;

    public TimeSync(long serverTime, long deviceTime, TimeZone timeZone) {
        this.serverTime = serverTime;
        this.deviceTime = deviceTime;
        this.timeZone = timeZone;
    }

    public long getServerTime() {
        return serverTime;
    }

    public long getDeviceTime() {
        return deviceTime;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public long skew() {
        return serverTime - deviceTime;
    }

    /** The server's time now, from the device clock and the skew. */
    public long estimated() {
        return System.currentTimeMillis() + skew();
    }

    public static final class UtcFormat {
        private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);

        private UtcFormat() {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public synchronized String format(Date date) {
            return format.format(date);
        }
    }
}
