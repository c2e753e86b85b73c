package at.evronix.pos.ecr.zvt;

/**
 * Receipt type of a print text block (tag 1F07).
 */
enum ReceiptType {
    MERCHANT("01"),
    CUSTOMER("02"),
    ADMINISTRATIVE("03");

    private final String type;

    ReceiptType(String type) {
        this.type = type;
    }

    /** @return the type byte as two hex digits */
    public String getType() {
        return type;
    }
}
