package com.pelnedor.mobilekassev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;

import com.norsarel.odin.agent.AgentApiService;
import com.norsarel.odin.agent.AgentFileProvider;
import com.talnora.smartposapi.service.SmartPosApiApp;
import com.norsarel.odin.libagent.AppConfig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;

import at.evronix.pos.ecr.tecs.TecsClientSimulator;
import at.evronix.pos.ecr.zvt.ZVTClientSimulator;
import standin.gptom.SmartconnectApp;
import standin.spos.SposActivity;
import standin.smartpos.PaymentApp;
import standin.smartpos.SmartPosDevice;
import standin.terminal.TerminalServer;
import standin.worldline.InformationService;
import standin.worldline.PaymentSolution;
import orderman.OrdermanHost;
import io.renbeza.app.RenbezaService;

/**
 * The shared device set-up of the start and the tests: Robolectric's shadows play the Android
 * system, and the stand-ins in stubs/ play the devices and the other apps.
 */
public final class Devices {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private Devices() {}

    /** The Odin agent stand-in, bound for the agent library's intent. */
    public static AgentApiService agent;
    /** The Orderman host stand-in, the peer of the messaging jobs. */
    public static OrdermanHost orderman;

    /** The Renbeza app stand-in, bound for the Renbeza client SDK's intent. */
    public static RenbezaService renbeza;

    /** The ZVT payment terminal: the library's simulator behind 127.0.0.1, port evronix.properties com.port. */
    private static TerminalServer zvtTerminal;

    /** The TECS payment terminal: the library's simulator behind 127.0.0.1, port evronix.gateway.properties evronix.tecs.port. */
    private static TerminalServer tecsTerminal;

    /** The SmartPOS device service (RF card reader, printer) on 127.0.0.1, port smartposdevice.port (9991). */
    public static SmartPosDevice smartPosDevice;
    /** The SmartPOS payment app on 127.0.0.1, port paymentapp.port (9990). */
    public static PaymentApp paymentApp;

    /**
     * The agent service is created before the messaging host so that the host's address and port
     * can be written into the agent's settings at the end.
     */
    public static void setUp(Application app) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor gets a maximum range of 5 that readers can compare a reading
        // against; the accelerometer keeps Robolectric's defaults.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sm).addSensor(proximity);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        // A level of 80 on a scale of 100 reads as 80 percent, while discharging.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sent sticky, so a later registerReceiver with a null receiver still returns this intent
        // as the current battery state.
        app.sendStickyBroadcast(battery);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 << 30 bytes is 3 GiB in total and 1 << 30 is 1 GiB available; the threshold of 200 <<
        // 20 is 200 MiB, so available memory stays above it.
        memory.totalMem = 3L << 30;
        memory.availMem = 1L << 30;
        memory.threshold = 200L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        // A network id of 1 rather than -1 makes the connection read as joined; the SSID can be
        // changed through the wifi.ssid property.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setNetworkId(1);
        shadowOf(wifi).setSSID(System.getProperty("wifi.ssid", "kasse"));
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setRssi(-55);
        shadowOf(wifi).setLinkSpeed(72);
        shadowOf(wifi).setFrequency(2437);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // the Viva app: accepts VIEW intents of its scheme
        ComponentName viva = new ComponentName(System.getProperty("viva.package", "com.viva.payapp"),
                com.viva.payapp.PayActivity.class.getName());
        // VIEW plus CATEGORY_DEFAULT is needed because implicit startActivity only matches filters
        // carrying the default category; the scheme and package come from properties.
        IntentFilter vivaFilter = new IntentFilter(Intent.ACTION_VIEW);
        vivaFilter.addCategory(Intent.CATEGORY_DEFAULT);
        vivaFilter.addDataScheme(System.getProperty("viva.scheme", "vivapayclient"));
        installActivity(app, viva, vivaFilter);

        // onBind runs once here, and every bindService for this action and package then gets that
        // same binder.
        agent = Robolectric.setupService(AgentApiService.class);
        Intent agentIntent = new Intent(AgentApiService.ACTION).setPackage(AgentApiService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(agentIntent,
                new ComponentName(AgentApiService.PACKAGE, AgentApiService.class.getName()),
                agent.onBind(agentIntent));
        // Registers the provider under its authority, so content URIs with that authority reach
        // it.
        Robolectric.setupContentProvider(AgentFileProvider.class, AgentFileProvider.AUTHORITY);

        SmartPosApiApp smartPos = new SmartPosApiApp(app);
        for (String action : SmartPosApiApp.ACTIONS) {
            if (smartPos.service(action) == null) shadowOf(app).declareActionUnbindable(action);
            else shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(SmartPosApiApp.PACKAGE),
                    new ComponentName(SmartPosApiApp.PACKAGE, action), smartPos.service(action));
        }

        // The previous server is closed before a new one takes the same port; if opening fails,
        // only a line is printed, the field stays null and set-up goes on.
        tearDownZvtTerminal();
        try {
            zvtTerminal = new TerminalServer("ZVT terminal",
                    TerminalServer.portSetting("evronix.properties", "com.port"), ZVTClientSimulator::new);
        } catch (IOException e) {
            System.out.println("ZVT terminal stand-in not started: " + e.getMessage());
        }
        // Follows the same close-then-open rule as the ZVT server, with its port read from the
        // gateway properties.
        tearDownTecsTerminal();
        try {
            tecsTerminal = new TerminalServer("TECS terminal",
                    TerminalServer.portSetting("evronix.gateway.properties", "evronix.tecs.port"), TecsClientSimulator::new);
        } catch (IOException e) {
            System.out.println("TECS terminal stand-in not started: " + e.getMessage());
        }

        vrPayMe(app);
        x3000PaymentApps(app);

        // Both servers are opened in one try, so if the payment app fails, the device server
        // already opened stays running and only paymentApp is null.
        tearDownSmartPos();
        try {
            smartPosDevice = new SmartPosDevice(SmartPosDevice.portSetting());
            paymentApp = new PaymentApp(PaymentApp.portSetting());
        } catch (IOException e) {
            System.out.println("SmartPOS stand-ins not started: " + e.getMessage());
        }

        // the Renbeza app: its service, bound by the Renbeza client SDK
        renbeza = Robolectric.setupService(RenbezaService.class);
        // An explicit intent with the package and class name, matching the component the client
        // SDK binds to.
        Intent renbezaIntent = new Intent().setClassName(RenbezaService.PACKAGE, RenbezaService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(renbezaIntent,
                renbezaIntent.getComponent(), renbeza.onBind(renbezaIntent));

        // the Orderman host on this machine (setting orderman.port, 0: any free port); the agent's
        // configuration of this app names it
        orderman = new OrdermanHost("ORDERMAN", "127.0.0.1", Integer.getInteger("orderman.port", 0));
        // With port 0 the system picks a free port, so the port printed here is the one actually
        // bound.
        System.out.println("Orderman host on 127.0.0.1:" + orderman.port());
        // The settings keys are this prefix plus the app's own package and a slash, followed by
        // the AppConfig key name.
        String config = AgentApiService.CONFIG + app.getPackageName() + "/";
        // commit writes synchronously, so the host settings are in place before the activity is
        // built.
        agent.settings().edit().putString(config + AppConfig.KEY_HOST_ADDRESS, "127.0.0.1")
                .putString(config + AppConfig.KEY_HOST_PORT, String.valueOf(orderman.port())).commit();
    }

    /** Installs another app's activity for an intent filter, as the package manager would. */
    public static void installActivity(Application app, ComponentName component, IntentFilter filter) {
        // addActivityIfNotPresent leaves an existing entry alone; the added filter is what lets
        // resolveActivity and implicit starts find the component.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Safe to call repeatedly: after closing, the field is null, so a second call does nothing.
     */
    private static void tearDownZvtTerminal() {
        if (zvtTerminal != null) zvtTerminal.close();
        zvtTerminal = null;
    }

    /**
     * Same close-and-null pattern as the ZVT server.
     */
    private static void tearDownTecsTerminal() {
        if (tecsTerminal != null) tecsTerminal.close();
        tecsTerminal = null;
    }

    /**
     * Each server is closed only if it was opened, which covers a set-up where only the device
     * server started.
     */
    private static void tearDownSmartPos() {
        if (smartPosDevice != null) smartPosDevice.close();
        if (paymentApp != null) paymentApp.close();
        smartPosDevice = null;
        paymentApp = null;
    }

    /**
     * Every field is null-checked, so tearDown also works after a partial or repeated set-up.
     */
    public static void tearDown() {
        tearDownSmartPos();
        tearDownZvtTerminal();
        tearDownTecsTerminal();
        if (agent != null) agent.onDestroy();
        agent = null;
        if (orderman != null) orderman.close();
        orderman = null;
        if (renbeza != null) renbeza.onDestroy();
        renbeza = null;
    }

    /** The VR pay me payment app (stubs/de/valnero/vrpayme/terminal) for its library's request actions. */
    private static void vrPayMe(Application app) {
        // A single activity carries one filter for each of the five request actions, each with
        // CATEGORY_DEFAULT so implicit starts match.
        ComponentName activity = new ComponentName("de.valnero.vrpayme", "de.valnero.vrpayme.terminal.MainActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(activity);
        for (String action : new String[] {"de.valnero.vrpayme.action.PAYMENT", "de.valnero.action.CANCELLATION",
                "de.valnero.action.DATA_CLEARING", "de.valnero.action.SYNC", "de.valnero.vrpayme.action.APP_STATUS"}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packages.addIntentFilterForActivity(activity, filter);
        }
    }

    /**
     * The payment apps the x3000 plugin talks to: the GP TOM app's smartconnect service in its live,
     * debug and mock package (version name gptom.version), the Worldline payment solution's
     * transaction activity and information service (package worldline.package, its WPI versions as
     * metadata), the S-POS app's activity in its live and test package, the Velretro pinpad app.
     */
    public static void x3000PaymentApps(Application app) {
        // The live and debug packages share a service class name, while the mock package has its
        // own.
        String tomService = "com.globalpayments.atom.data.external.api.NexgoAPIService";
        String[][] tom = {{"com.globalpayments.atom", tomService}, {"com.globalpayments.atom.dev", tomService},
                {"com.mockgptom.atom.dev", "com.mockgptom.atom.dev.MockNexgoService"}};
        for (String[] c : tom) {
            // The version name defaults to 1.75.4 unless the gptom.version property is set.
            installApp(app, c[0], System.getProperty("gptom.version", "1.75.4"), null);
            ComponentName service = new ComponentName(c[0], c[1]);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service,
                    new SmartconnectApp());
        }

        String wpi = PaymentSolution.packageName();
        Bundle meta = new Bundle();
        meta.putString(PaymentSolution.META_VERSIONS, PaymentSolution.versions());
        installApp(app, wpi, "1.0", meta);
        IntentFilter transaction = new IntentFilter(PaymentSolution.ACTION_TRANSACTION);
        transaction.addCategory(Intent.CATEGORY_DEFAULT);
        installActivity(app, new ComponentName(wpi, standin.worldline.TransactionActivity.class.getName()), transaction);
        ComponentName information = new ComponentName(wpi, InformationService.class.getName());
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The service is registered with the package manager and its filter, so queries for the
        // information action find it; the bind itself is answered separately below.
        packages.addServiceIfNotPresent(information);
        packages.addIntentFilterForService(information, new IntentFilter(PaymentSolution.ACTION_INFORMATION));
        Intent bind = new Intent(PaymentSolution.ACTION_INFORMATION).setComponent(information);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, information,
                Robolectric.setupService(InformationService.class).onBind(bind));

        // Both the live and test packages get the same activity class, with a DEFAULT-category
        // filter for each action it handles.
        for (String spos : new String[] {SposActivity.LIVE_PACKAGE, SposActivity.TEST_PACKAGE}) {
            installApp(app, spos, "1.0", null);
            ComponentName activity = new ComponentName(spos, SposActivity.class.getName());
            packages.addActivityIfNotPresent(activity);
            for (String action : SposActivity.ACTIONS) {
                IntentFilter filter = new IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                packages.addIntentFilterForActivity(activity, filter);
            }
        }

        // Installed as a bare package with no components, so only a package lookup finds it.
        installApp(app, com.velretro.android.till.sdk.ApiClient.PINPAD_PACKAGE, "1.0", null);
    }

    /** Installs another app's package with its version name and metadata, as the package manager would. */
    public static void installApp(Application app, String packageName, String versionName, Bundle metaData) {
        // applicationInfo is filled in, so reading metadata through the installed package works;
        // metaData may be null.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
