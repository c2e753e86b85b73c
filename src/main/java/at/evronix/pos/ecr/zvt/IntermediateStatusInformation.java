package at.evronix.pos.ecr.zvt;

/**
 * One intermediate status (04FF) of the terminal: its status byte, e.g. 0x0A "insert card".
 */
public class IntermediateStatusInformation {

    private final int status;

    public IntermediateStatusInformation(byte status) {
        this.status = Helper.getUnsignedByte(status);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format("%02X", status);
    }
}
