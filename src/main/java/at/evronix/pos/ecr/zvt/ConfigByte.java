package at.evronix.pos.ecr.zvt;

/**
 * The ZVT registration config byte, shared by the whole process. Its bits say what the ECR does
 * itself: 0x02 prints the payment receipts, 0x04 prints the administration receipts, 0x08 wants
 * intermediate status information, 0x80 receives the receipts as print text blocks.
 */
public final class ConfigByte {

    private static int configByte = 0xBE;

    private ConfigByte() {
    }

    /** @param hex two hex digits, e.g. "BE" */
    public static void setConfigByte(String hex) {
        configByte = Integer.parseInt(hex.trim(), 16) & 0xFF;
    }

    public static void setConfigByte(int value) {
        configByte = value & 0xFF;
    }

    public static void setConfigByte(byte value) {
        configByte = value & 0xFF;
    }

    /** @return the config byte as two hex digits */
    public static String getConfigByte() {
        return String.format("%02X", configByte);
    }

    public static boolean isEcrPrintsPaymentReceipt() {
        return (configByte & 0x02) != 0;
    }

    public static boolean isEcrPrintsAdministrationReceipt() {
        return (configByte & 0x04) != 0;
    }

    public static boolean isEcrRequiredStatusInformation() {
        return (configByte & 0x08) != 0;
    }

    public static boolean isEcrRequestsReceipt() {
        return (configByte & 0x80) != 0;
    }
}
