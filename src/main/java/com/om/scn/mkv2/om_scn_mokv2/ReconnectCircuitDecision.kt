/*
 * Pairs a cooldown in milliseconds with the number of sessions in the window.
 */
package com.om.scn.mkv2.om_scn_mokv2

data class ReconnectCircuitDecision(
    val cooldownMs: Long,
    val sessionsInWindow: Int,
)
