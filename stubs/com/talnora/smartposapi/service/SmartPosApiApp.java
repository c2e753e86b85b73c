// Stand-in for the SmartPOS API app on the device (package com.talnora.smartposapi.service): the
// six services it offers for binding, by intent action, answering from the device's settings
// (system properties "smartpos.*") and its own state. Devices.setUp registers them for binding.
package com.talnora.smartposapi.service;

import android.content.Context;
import android.os.IBinder;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SmartPosApiApp {
    public static final String PACKAGE = "com.talnora.smartposapi.service";
    public static final List<String> ACTIONS =
            Arrays.asList("smartPosInfo", "security", "printer", "nfc", "chipCardReader", "featureCheck");
    static final String DEFAULT_SIMS = "0:356938035643809,1:356938035643817";
    static final String DEFAULT_EID_COUNTRY = "BE";

    final Context context;
    private final Map<String, IBinder> services = new LinkedHashMap<>();

    public SmartPosApiApp(Context context) {
        this.context = context;
        List<String> present = Arrays.asList(setting("services", String.join(",", ACTIONS)).split(","));
        if (present.contains("smartPosInfo")) services.put("smartPosInfo", new SmartPosInfoService(this));
        if (present.contains("security")) services.put("security", new SecurityService());
        if (present.contains("printer")) services.put("printer", new PrinterService());
        if (present.contains("nfc")) services.put("nfc", new NfcService());
        if (present.contains("chipCardReader")) services.put("chipCardReader", new ChipCardReaderService());
        if (present.contains("featureCheck")) services.put("featureCheck", new FeatureCheckService(this));
    }

    /** The service bound for the action, or null when the device lacks it. */
    public IBinder service(String action) {
        return services.get(action);
    }

    boolean has(String action) {
        return services.containsKey(action);
    }

    /** A device setting: the system property "smartpos." + key, else the default. */
    static String setting(String key, String def) {
        return System.getProperty("smartpos." + key, def);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
