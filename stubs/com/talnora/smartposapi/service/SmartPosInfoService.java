// Stand-in for the SmartPOS API app's device information service (action "smartPosInfo"): serial
// number, firmware, mode and SIM slots from the device's settings, statistics, network and
// battery from the Android system, APNs selected on and deleted from each slot.
package com.talnora.smartposapi.service;

import static com.talnora.smartposapi.service.SmartPosApiApp.setting;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;

import com.talnora.smartposapi.core.aidl.smartposinfo.ISmartPosInfoService;
import com.talnora.smartposapi.core.dto.Apn;
import com.talnora.smartposapi.core.dto.ApnStatus;
import com.talnora.smartposapi.core.dto.BatteryStatus;
import com.talnora.smartposapi.core.dto.CPUStats;
import com.talnora.smartposapi.core.dto.DeviceMode;
import com.talnora.smartposapi.core.dto.MemoryStats;
import com.talnora.smartposapi.core.dto.NetworkInfo;
import com.talnora.smartposapi.core.dto.SimData;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class SmartPosInfoService extends ISmartPosInfoService.Stub {
    private static final float MB = 1024f * 1024f;
    private final SmartPosApiApp app;
    private final Map<String, String> imeis = new LinkedHashMap<>();
    private final Map<String, List<Apn>> apns = new LinkedHashMap<>();

    SmartPosInfoService(SmartPosApiApp app) {
        this.app = app;
        for (String sim : setting("sims", SmartPosApiApp.DEFAULT_SIMS).split(",")) {
            if (sim.isEmpty()) continue;
            String[] slotAndImei = sim.split(":", 2);
            imeis.put(slotAndImei[0], slotAndImei[1]);
            apns.put(slotAndImei[0], new ArrayList<>());
        }
    }

    @Override
    public String getSerialNumber() {
        return setting("serialNumber", "SP24A0017311");
    }

    @Override
    public DeviceMode getDeviceMode() {
        return DeviceMode.valueOf(setting("deviceMode", "PRODUCTION"));
    }

    @Override
    public String getFirmwareVersion() {
        return setting("firmwareVersion", "2.4.1");
    }

    @Override
    public CPUStats getCPUStats() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        double load = Math.max(0, os.getSystemLoadAverage());
        float usage = (float) Math.min(100, 100 * load / os.getAvailableProcessors());
        return new CPUStats((int) (SystemClock.elapsedRealtime() / 1000),
                (int) ProcessHandle.allProcesses().count(), usage);
    }

    @Override
    public MemoryStats getMemoryStats() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) app.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        File external = Environment.getExternalStorageDirectory();
        return new MemoryStats(Arrays.asList(
                usage(MemoryStats.DefaultStorageName.MEMORY, memory.totalMem, memory.availMem),
                usage(MemoryStats.DefaultStorageName.EXTERNAL, external.getTotalSpace(), external.getUsableSpace())));
    }

    private static MemoryStats.Usage usage(MemoryStats.DefaultStorageName name, long total, long free) {
        return new MemoryStats.Usage(name.getUsageName(), (total - free) / MB, free / MB, total / MB,
                0f, 0f, MemoryStats.MemoryStatsUnit.MB);
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        WifiInfo info = ((WifiManager) app.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        boolean connected = info != null && info.getNetworkId() != -1;
        String mac = info == null ? "02:00:00:00:00:00" : info.getMacAddress();
        String ip = connected ? setting("ipv4", "192.168.1.50") : null;
        NetworkInfo.ActiveNetwork active = null;
        if (connected) {
            String mask = setting("subnetMask", "255.255.255.0");
            active = new NetworkInfo.ActiveNetwork(info.getSSID().replace("\"", ""), "wlan0", ip, mask,
                    address((address(ip) & address(mask)) + 1), mac);
        }
        return new NetworkInfo(Collections.singletonList(new NetworkInfo.Interface("wlan0", mac, connected, ip)),
                Collections.emptyList(), active);
    }

    private static long address(String dotted) {
        long a = 0;
        for (String part : dotted.split("\\.")) a = (a << 8) | Integer.parseInt(part);
        return a;
    }

    private static String address(long a) {
        return (a >> 24 & 255) + "." + (a >> 16 & 255) + "." + (a >> 8 & 255) + "." + (a & 255);
    }

    @Override
    public List<SimData> getSimData() {
        List<SimData> sims = new ArrayList<>();
        for (Map.Entry<String, String> slot : imeis.entrySet()) {
            sims.add(new SimData(slot.getKey(), slot.getValue(), new ArrayList<>(apns.get(slot.getKey()))));
        }
        return sims;
    }

    @Override
    public List<String> getSimSlotIds() {
        return new ArrayList<>(imeis.keySet());
    }

    @Override
    public ApnStatus selectSimApn(String slotId, Apn apn) {
        List<Apn> slot = apns.get(slotId);
        if (slot == null) return ApnStatus.SLOT_NOT_FOUND;
        if (apn.getApnName().isEmpty()) return ApnStatus.INVALID_APN;
        slot.removeIf(a -> a.getApnName().equals(apn.getApnName()));
        slot.add(apn);
        return ApnStatus.SUCCESS;
    }

    @Override
    public ApnStatus deleteSimApn(String slotId, Apn apn) {
        List<Apn> slot = apns.get(slotId);
        if (slot == null) return ApnStatus.SLOT_NOT_FOUND;
        return slot.removeIf(a -> a.getApnName().equals(apn.getApnName())) ? ApnStatus.SUCCESS : ApnStatus.APN_NOT_FOUND;
    }

    @Override
    public BatteryStatus getBatteryStatus() {
        Intent battery = app.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) throw new IllegalStateException("no battery state");
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        return new BatteryStatus(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
                100f * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
