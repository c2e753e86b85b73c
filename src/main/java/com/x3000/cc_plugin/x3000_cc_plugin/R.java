package com.x3000.cc_plugin.x3000_cc_plugin;

public final class R {

    private R() {
        // prevent instantiation
    }

}
