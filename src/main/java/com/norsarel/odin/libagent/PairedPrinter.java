package com.norsarel.odin.libagent;

import java.util.Objects;

/**
 * Advanced printer description
 *
 * @see AgentSDK#getPairedPrinter2()
 */
public final class PairedPrinter {

    /**
     * Enumeration of printer protocols
     */
    public enum Protocol {
        Unknown,
        Bixolon,
        Panasonic
    }

    private final String mMac, mName;
    private final Protocol mProtocol;

    PairedPrinter(com.norsarel.odin.agent.PairedPrinter parcelable) {
        mMac = parcelable.getMac();
        mName = parcelable.getName();
        // The mapping is by constant name; an agent protocol without a same-named constant here
        // makes valueOf throw IllegalArgumentException.
        mProtocol = Protocol.valueOf(parcelable.getProtocol().name());
    }

    /**
     * @param mac Printer Bluetooth MAC address
     * @param name Printer display name
     * @param protocol Printer firmware protocol
     */
    public PairedPrinter(String mac, String name, Protocol protocol) {
        mMac = mac;
        mName = name;
        mProtocol = protocol;
    }

    /**
     *
     * @param mac Printer Bluetooth MAC address
     */
    PairedPrinter(String mac) {
        mMac = mac;
        mName = mac;
        // With only an address known, the name falls back to the MAC and the protocol is assumed
        // to be Bixolon.
        mProtocol = Protocol.Bixolon;
    }

    /**
     * Get address of this printer
     *
     * @return Bluetooth MAC address
     */
    public String getMac() {
        return mMac;
    }

    /**
     * Get printer display name
     *
     * @return Printer display name
     */
    public String getName() {
        return mName;
    }

    /**
     * Get printer firmware protocol
     *
     * @return Printer firmware protocol
     */
    public Protocol getProtocol() {
        return mProtocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PairedPrinter that = (PairedPrinter) o;
        // The name is ignored: two printers with the same MAC and protocol but different names are
        // equal.
        return Objects.equals(mMac, that.mMac) && mProtocol == that.mProtocol;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal printers share a hash code.
        return Objects.hash(mMac, mProtocol);
    }
}
