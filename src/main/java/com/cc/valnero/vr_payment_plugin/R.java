package com.cc.valnero.vr_payment_plugin;

public final class R {
    private R() { /* no instances */ }
}
