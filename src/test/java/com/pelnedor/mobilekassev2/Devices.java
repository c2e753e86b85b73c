package com.pelnedor.mobilekassev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.norsarel.odin.agent.AgentApiService;
import com.norsarel.odin.agent.AgentFileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;

/**
 * The shared device set-up of the start and the tests: Robolectric's shadows play the Android
 * system, and the stand-ins in stubs/ play the devices and the other apps.
 */
public final class Devices {
    private Devices() {}

    /** The Odin agent stand-in, bound for the agent library's intent. */
    public static AgentApiService agent;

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

        agent = Robolectric.setupService(AgentApiService.class);
        Intent agentIntent = new Intent(AgentApiService.ACTION).setPackage(AgentApiService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(agentIntent,
                new ComponentName(AgentApiService.PACKAGE, AgentApiService.class.getName()),
                agent.onBind(agentIntent));
        Robolectric.setupContentProvider(AgentFileProvider.class, AgentFileProvider.AUTHORITY);
    }

    public static void tearDown() {
        if (agent != null) agent.onDestroy();
        agent = null;
    }
}
