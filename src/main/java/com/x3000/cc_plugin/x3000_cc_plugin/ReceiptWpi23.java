/*
 * Holds client and merchant receipt texts for the Wpi23 response types.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class ReceiptWpi23 {
    private String client;
    private String merchant;

    /**
     * Both fields start as empty strings rather than null, so the getters never return null until
     * a setter is passed null.
     */
    public ReceiptWpi23() {
        this.client = "";
        this.merchant = "";
    }
    // Getters

    public String getClient() {
        return client;
    }

    public String getMerchant() {
        return merchant;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }
}
