/*
 * Wraps one ReceiptWpi23 under the formatted property, which stays null until setFormatted is
 * called.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class ReceiptContainerWpi23 {
    private ReceiptWpi23 formatted;
    public ReceiptWpi23 getFormatted() {
        return formatted;
    }

    public void setFormatted(ReceiptWpi23 formatted) {
        this.formatted = formatted;
    }
}
