package com.norsarel.orderman.communicationservices;

/**
 * One whole message of a {@link CommSession}: the bytes sent or received in one piece.
 */
public class Message {
    private final byte[] data;

    public Message(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
