package com.om.scn.mkv2.om_scn_mokv2

import java.util.ArrayDeque

/**
 * Schutz gegen schnelle Abfolge neuer Sessions.
 *
 * Bei mehr als [maxSessionsPerWindow] neuen Sessions innerhalb von [windowMs] wirkt ein Cooldown
 * ([baseCooldownMs] * 2^(storm-1)), gedeckelt auf [maxCooldownMs].
 */
internal class ReconnectStormGuard(
    private val windowMs: Long = 10_000L,
    private val maxSessionsPerWindow: Int = 3,
    private val baseCooldownMs: Long = 500L,
    private val maxCooldownMs: Long = 30_000L,
) {
    private val recentSessionTimes = ArrayDeque<Long>()
    private var stormLevel = 0

    /**
     * Registriert eine neue Session. Liefert eine Entscheidung nur bei Sturm.
     */
    fun recordSession(nowMs: Long): ReconnectCircuitDecision? {
        // A session exactly windowMs old is still counted.
        while (recentSessionTimes.isNotEmpty() && nowMs - recentSessionTimes.first() > windowMs) {
            recentSessionTimes.removeFirst()
        }
        // An empty window ends the storm, so backoff restarts from baseCooldownMs.
        if (recentSessionTimes.isEmpty()) {
            stormLevel = 0
        }
        recentSessionTimes.addLast(nowMs)
        if (recentSessionTimes.size <= maxSessionsPerWindow) {
            return null
        }
        // With defaults, the 4th session within 10 s gives 500 ms, the 5th 1000, the 6th 2000, and
        // so on up to 30000. The clamps keep the shift small.
        stormLevel = minOf(stormLevel + 1, 16)
        val exp = minOf(stormLevel - 1, 30)
        val raw = baseCooldownMs * (1L shl exp)
        val capped = minOf(maxCooldownMs, raw)
        return ReconnectCircuitDecision(
            cooldownMs = capped,
            sessionsInWindow = recentSessionTimes.size,
        )
    }

    fun reset() {
        recentSessionTimes.clear()
        stormLevel = 0
    }
}
