package com.norsarel.odin.libagent;

import android.content.Context;
import android.net.Uri;

import com.norsarel.odin.agent.IAgentSDK;

import java.io.InputStream;
import java.util.Map;

/**
 * No values are cached: every getter fetches the package's whole config map from the agent again.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public final class AppConfig {

    /** Intent action for Odin property changes */
    public static final String ACTION_CONFIG_CHANGED = "com.norsarel.odin.agent.APP_CONFIG_CHANGED";

    public static final String
    KEY_HOST_ADDRESS = "host_address",
    KEY_HOST_PORT = "host_port",
    KEY_SELF_UPDATE_DISABLED = "self_update_disabled";

    private final IAgentSDK mService;
    private final Context mContext;
    private final String mPackageName;

    AppConfig(IAgentSDK service, Context ctx, String pkgName) {
        mService = service;
        mContext = ctx;
        mPackageName = pkgName;
    }

    /**
     * Retrieve configuration values for key
     *
     * @param key Key to retrieve
     * @return Value stored in key
     */
    public String getValue(String key) throws Exception {
        // A null map and a missing key both give null.
        Map<String, String> config = mService.getPackageConfigValues(mPackageName);
        if (config == null)
            return null;

        return config.get(key);
    }

    /**
     * Retrieve boolean value
     *
     * @param key Key to retrieve
     * @return String parsed as Boolean
     */
    public Boolean getBoolean(String key) throws Exception {
        String value = getValue(key);
        // parseBoolean never throws. Only "true" (case ignored) gives true; any other text gives
        // false.
        if (value != null)
            return Boolean.parseBoolean(value);
        return null;
    }

    /**
     * Retrieve integer value
     *
     * @param key Key to retrieve
     * @return String parsed as Integer
     */
    public Integer getInteger(String key) throws Exception {
        String value = getValue(key);
        // Non-numeric or out-of-range text throws NumberFormatException, for example "3000000000".
        if (value != null)
            return Integer.parseInt(value);
        return null;
    }

    /**
     * Set configuration value for key
     *
     * @param key Key to set
     * @param value Value to set
     */
    public void setValue(String key, String value) throws Exception {
        mService.setPackageConfigValue(mPackageName, key, value);
    }

    /**
     * Set configuration value for key
     *
     * @param key Key to set
     * @param value Value to set
     */
    public void setValue(String key, int value) throws Exception {
        // Stored as decimal text, so getInteger reads it back unchanged.
        mService.setPackageConfigValue(mPackageName, key, String.valueOf(value));
    }

    /**
     * Set configuration value for key
     *
     * @param key Key to set
     * @param value Value to set
     */
    public void setValue(String key, boolean value) throws Exception {
        // Stored as "true" or "false", matching what getBoolean parses.
        mService.setPackageConfigValue(mPackageName, key, String.valueOf(value));
    }

    private Uri getFileUri(String key) throws Exception {
        String value = getValue(key);
        // An empty value is treated as unset, the same as a missing key.
        if (value == null || value.isEmpty()) {
            return null;
        }

        // Only content URIs count as files. Any other non-empty value throws instead of returning
        // null.
        if (!value.startsWith("content://")) {
            throw new Exception(String.format("The value of key (%s) is not a file", key));
        }

        return Uri.parse(value);
    }

    /**
     * Retrieve the value for a config key that is set to a file
     * @param key Key to retrieve
     * @return InputStream for the file, null if config key does not exist or is unset
     * @throws Exception Threw if the config value is not a file
     */
    public InputStream getFile(String key) throws Exception {
        Uri uri = getFileUri(key);
        if (uri == null) {
            return null;
        }

        return mContext.getContentResolver().openInputStream(uri);
    }

    /**
     * Retrieve the hash of the file present on the agent, taken from the last path segment of its URI
     * @param key Key to retrieve
     * @return File hash, null if config key does not exist or is unset
     * @throws Exception Threw if the config value is not a file
     */
    public String getFileHash(String key) throws Exception {
        Uri uri = getFileUri(key);
        if (uri == null) {
            return null;
        }

        // The last path segment is the hash, for example ".../files/abc123" gives "abc123".
        // Trailing empty parts are dropped by split, so a path ending in "/" yields the segment
        // before it.
        String[] split = uri.getPath().split("/");
        return split[split.length-1];
    }
}
