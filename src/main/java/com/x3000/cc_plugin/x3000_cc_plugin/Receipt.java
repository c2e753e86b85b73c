/*
 * Holds a client text and a merchant text as plain strings. RootResponse carries one of these as
 * its receipt, and both fields hold whatever the constructor was given, including null.
 */
package com.x3000.cc_plugin.x3000_cc_plugin;

class Receipt {
    private String client;
    private String merchant;

    // Constructor
    public Receipt(String client, String merchant) {
        this.client = client;
        this.merchant = merchant;
    }

    // Getters
    public String getClient() {
        return client;
    }

    public String getMerchant() {
        return merchant;
    }

    // Setters
    public void setClient(String client) {
        this.client = client;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }
}
