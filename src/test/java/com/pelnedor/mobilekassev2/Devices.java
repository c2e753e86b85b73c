package com.pelnedor.mobilekassev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;

import at.evronix.pos.ecr.zvt.ZVTClientSimulator;
import standin.terminal.TerminalServer;

/**
 * The shared device set-up of the start and the tests: Robolectric's shadows play the Android
 * system, and the stand-ins in stubs/ play the devices and the other apps.
 */
public final class Devices {
    private Devices() {}

    /** The ZVT payment terminal: the library's simulator behind 127.0.0.1, port evronix.properties com.port. */
    private static TerminalServer zvtTerminal;

    public static void setUp(Application app) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sm).addSensor(proximity);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        app.sendStickyBroadcast(battery);

        tearDownZvtTerminal();
        try {
            zvtTerminal = new TerminalServer("ZVT terminal",
                    TerminalServer.portSetting("evronix.properties", "com.port"), ZVTClientSimulator::new);
        } catch (IOException e) {
            System.out.println("ZVT terminal stand-in not started: " + e.getMessage());
        }
    }

    private static void tearDownZvtTerminal() {
        if (zvtTerminal != null) zvtTerminal.close();
        zvtTerminal = null;
    }

    public static void tearDown() {
        tearDownZvtTerminal();
    }
}
