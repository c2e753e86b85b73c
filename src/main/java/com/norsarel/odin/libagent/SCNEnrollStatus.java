package com.norsarel.odin.libagent;

/**
 * SCN enrollment state of the device, as reported by the agent
 *
 * @see AgentSDK#getSCNEnrollStatus()
 */
public final class SCNEnrollStatus {
    /** Whether the device is enrolled */
    public boolean enrolled;
    /** Site the device is enrolled at; null when not enrolled */
    public String siteId;
    /** Display name of that site; null when not enrolled */
    public String siteName;
}
