/*
 * Makes sure the release callback runs exactly once, whether close is called directly, passed as a
 * callback, or triggered by a failed submit.
 */
package org.amnezia.vpn

import java.util.concurrent.atomic.AtomicBoolean

class CoreQrFrameLease(private val release: () -> Unit) {
    private val released = AtomicBoolean(false)

    fun close() {
        // compareAndSet lets only the first caller on any thread run release.
        if (released.compareAndSet(false, true))
            release()
    }

    fun submit(start: (() -> Unit) -> Unit) {
        try {
            // start receives close as its completion callback. If start throws, the lease is
            // released and the exception rethrown.
            start(::close)
        } catch (exception: Throwable) {
            close()
            throw exception
        }
    }
}
