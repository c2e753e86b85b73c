package at.evronix.pos.gateway;

/**
 * How a gateway protocol cuts requests out of its input stream.
 */
public enum ProtocolType {
    /** Every request has the same number of characters: {@link GatewayProtocolBase#getLengthField()}. */
    FIXED_LENGTH,
    /** The protocol reads its requests itself ({@link GatewayProtocolBase#processInput()} is overridden). */
    CUSTOM
}
