/*
 * Grants at most one active token at a time, and grants a new one only if at least INTERVAL_MS has
 * passed since the previous grant. All methods are synchronized on the instance, and close
 * disables the gate for good.
 */
package org.amnezia.vpn

class CoreQrFallbackGate {
    private var active: Long? = null
    private var closed = false
    private var lastStarted: Long? = null
    private var sequence = 0L

    @Synchronized
    fun begin(now: Long): Long? {
        val previous = lastStarted
        // The gate refuses while closed, while another token is still active, or when the time is
        // negative.
        if (closed || active != null || now < 0L)
            return null
        // Once the sequence reaches Long.MAX_VALUE, no more tokens are issued.
        if (sequence == Long.MAX_VALUE)
            return null
        // If the previous grant was at 1000, then now=1300 is refused (300 < 400) and now=1400 is
        // granted; a clock that moved backwards is also refused.
        if (previous != null && (now < previous || now - previous < INTERVAL_MS))
            return null

        lastStarted = now
        sequence += 1
        active = sequence
        return active
    }

    @Synchronized
    fun owns(token: Long): Boolean = !closed && active == token

    @Synchronized
    fun complete(token: Long) {
        // A stale token does not clear a newer active one.
        if (active == token)
            active = null
    }

    @Synchronized
    fun close() {
        closed = true
        active = null
    }

    companion object {
        const val INTERVAL_MS = 400L
    }
}
