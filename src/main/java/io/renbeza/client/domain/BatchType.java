package io.renbeza.client.domain;

/**
 * How a terminal's batch of transactions is closed: by the merchant, daily at a deadline, or after
 * an interval.
 */
public enum BatchType {
    MANUAL,
    DAILY,
    INTERVAL
}
