/*
 * Passes messages through unchanged until enterManaged, then returns a fixed notice for each.
 */
package org.amnezia.vpn.protocol.xray

internal class ManagedRuntimeLogs {
    @Volatile
    private var redacted = false

    fun enterManaged() {
        redacted = true
    }

    fun message(original: String): String =
        if (redacted) "Managed VPN backend diagnostic (details withheld)" else original
}
