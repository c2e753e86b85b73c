package com.norsarel.odin.libagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.norsarel.odin.agent.AgentApiService;
import com.pelnedor.mobilekassev2.Devices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The Odin agent library's example, against the agent stand-in (the shared device set-up), whose
 * settings -Dagent="KEY=VALUE;..." gives (keys in AgentApiService: device_id, device_name, enrolled,
 * site_id, site_name, printer_mac, printer_name, printer_protocol; true/false as booleans): the
 * device id and name, the enrollment, the paired printer; this app's configuration value
 * -Dconfig="KEY=VALUE" set and read back; the file -Dfile handed to the agent as this app's
 * configuration under its name and read back by the key -Dfile.key (its name if not given); the log
 * line -Dlog forwarded. Prints each result as it comes. Not part of the normal test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Devices.setUp(app);
        try {
            SharedPreferences.Editor settings = Devices.agent.settings().edit();
            for (String setting : System.getProperty("agent", "").split(";")) {
                String[] kv = setting.split("=", 2);
                if (kv.length < 2) continue;
                if (kv[1].matches("true|false")) settings.putBoolean(kv[0].trim(), Boolean.parseBoolean(kv[1]));
                else settings.putString(kv[0].trim(), kv[1]);
            }
            settings.commit();

            AgentSDK[] bound = new AgentSDK[1];
            AgentSDKBinder binder = AgentSDKBinder.create(app, new AgentSDKBinder.Callbacks() {
                public void onAgentAvailable(AgentSDK agent) {
                    bound[0] = agent;
                }

                public void onAgentLost() {
                    System.out.println("> agent lost");
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            AgentSDK sdk = bound[0];
            System.out.println("> device " + sdk.getDeviceID() + " \"" + sdk.getDeviceName() + "\"");
            SCNEnrollStatus status = sdk.getSCNEnrollStatus();
            System.out.println("> enrollment " + (status == null ? null : status.enrolled + " " + status.siteId + " " + status.siteName));
            PairedPrinter printer = sdk.getPairedPrinter2();
            System.out.println("> paired printer " + (printer == null ? null : printer.getMac() + " " + printer.getName() + " " + printer.getProtocol()));

            AppConfig config = sdk.getAppConfig();
            String[] kv = System.getProperty("config", "kiosk=true").split("=", 2);
            config.setValue(kv[0], kv[1]);
            System.out.println("> config " + kv[0] + " = " + config.getValue(kv[0]));
            File file = new File(System.getProperty("file", "start/calls.txt"));
            Devices.agent.putConfigFile(app.getPackageName(), file.getName(), Files.readAllBytes(file.toPath()));
            String key = System.getProperty("file.key", file.getName());
            try (InputStream in = config.getFile(key)) {
                System.out.println("> config file " + key + ": " + (in == null ? null : in.readAllBytes().length + " bytes, hash " + config.getFileHash(key)));
            }

            Devices.agent.settings().edit().putBoolean(AgentApiService.LOGGING, true).commit();
            Log.i("AgentExample", System.getProperty("log", "receipt printed"));
            System.out.println("> log lines at the agent " + Devices.agent.logLines);
            binder.close();
        } finally {
            Devices.tearDown();
        }
    }
}
