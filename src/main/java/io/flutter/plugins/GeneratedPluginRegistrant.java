/*
 * Adds one instance of each of five plugins to the given Flutter engine's plugin registry, in a
 * fixed order, each time registerWith is called.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's Flutter plugins with the engine, one line a plugin.
 */
public final class GeneratedPluginRegistrant {

    /**
     * Only the static registerWith is meant to be called, so no instance is made.
     */
    private GeneratedPluginRegistrant() {}

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.renlavel.renlavel.AndroidManagerPlugin());
        flutterEngine.getPlugins().add(new x3000.online.worldline_smartpos_plugin.WorldlineSmartposPlugin());
        flutterEngine.getPlugins().add(new com.cc.valnero.vr_payment_plugin.ValneRoPlugin());
        flutterEngine.getPlugins().add(new com.om.scn.mkv2.om_scn_mokv2.OmScnMokv2Plugin());
        flutterEngine.getPlugins().add(new com.x3000.cc_plugin.x3000_cc_plugin.X3000CcPlugin());
    }
}
