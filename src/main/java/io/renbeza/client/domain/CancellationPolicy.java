package io.renbeza.client.domain;

/**
 * Until when a transaction can be cancelled: within its batch (latest), by a daily deadline, or
 * within an interval in minutes.
 */
public final class CancellationPolicy extends Policy {

    private final BatchType latest;
    private final Deadline deadline;
    private final Integer interval;

    public CancellationPolicy(boolean derived, PaymentProcessor processor, BatchType latest, Deadline deadline, Integer interval) {
        super(derived, processor);
        this.latest = latest;
        this.deadline = deadline;
        this.interval = interval;
    }

    public BatchType getLatest() {
        return latest;
    }

    public Deadline getDeadline() {
        return deadline;
    }

    public Integer getInterval() {
        return interval;
    }

    /** A time of day. */
    public static final class Deadline {

        private final int hour;
        private final int minute;

        public Deadline(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        @Override
        public String toString() {
            return String.format("%02d:%02d", hour, minute);
        }
    }
}
