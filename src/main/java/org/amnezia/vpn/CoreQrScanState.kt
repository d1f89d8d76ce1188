package org.amnezia.vpn

/**
 * Tracks one scan session. begin allows a single pending request, and a matching complete either
 * finishes the session (accepted) or allows begin again. close ends the session for good.
 */
class CoreQrScanState(val session: Long) {
    var finished: Boolean = false
        private set
    private var pending = false

    val awaitingResult: Boolean
        get() = pending && !finished

    fun begin(): Boolean {
        // A session number of zero or below can never begin.
        if (session <= 0L || finished || pending)
            return false
        pending = true
        return true
    }

    fun complete(owner: Long, accepted: Boolean): Boolean {
        if (owner != session || finished || !pending)
            return false
        pending = false
        // A rejected result clears pending, so begin may retry.
        finished = accepted
        return accepted
    }

    fun close() {
        finished = true
        pending = false
    }
}
