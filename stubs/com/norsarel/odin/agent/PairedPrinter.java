// Stand-in for the Odin agent's parcelable PairedPrinter (another app on the device): the
// printer paired on the agent, as getPairedPrinter2 hands it over.
package com.norsarel.odin.agent;

public final class PairedPrinter {

    public enum Protocol {
        Unknown,
        Bixolon,
        Panasonic
    }

    private final String mMac, mName;
    private final Protocol mProtocol;

    public PairedPrinter(String mac, String name, Protocol protocol) {
        mMac = mac;
        mName = name;
        mProtocol = protocol;
    }

    public String getMac() {
        return mMac;
    }

    public String getName() {
        return mName;
    }

    public Protocol getProtocol() {
        return mProtocol;
    }

    @Override
    public String toString() {
        return "PairedPrinter{" + mMac + ", " + mName + ", " + mProtocol + "}";
    }
}
