/*
 * A VPN protocol as the service runs it: start a config on a VpnService.Builder, stop it again, and
 * report the traffic of the running connection.
 */
package org.amnezia.vpn.protocol

import android.net.VpnService
import org.json.JSONObject

abstract class Protocol {
    /**
     * Blocks until the tunnel runs; throws a VpnException (or JSONException, IllegalArgumentException)
     * when it cannot, leaving nothing running.
     */
    abstract fun start(config: JSONObject, builder: VpnService.Builder)

    abstract fun stop()

    abstract val statistics: Statistics
}
