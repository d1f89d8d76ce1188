/*
 * The Xray protocol. The config is a JSON object with a tun part ({"address": "a.b.c.d/prefix",
 * "dns": "…", "mtu": n}) that sets up the tunnel, and xray_config_data, the core's own JSON, which
 * the Xray core reads from a path: a managed config only through ManagedConfigInput, a plain one
 * through a file in the cache dir that is removed once the core has read it. Every core log line
 * passes through ManagedRuntimeLogs, which withholds it once the session is managed.
 */
package org.amnezia.vpn.protocol.xray

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.net.InetAddress
import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.protocol.BadConfigException
import org.amnezia.vpn.protocol.Protocol
import org.amnezia.vpn.protocol.Statistics
import org.amnezia.vpn.protocol.VpnStartException
import org.amnezia.vpn.util.Log
import org.json.JSONObject
import xray.core.XrayCore

private const val TAG = "Xray"

class Xray(private val context: Context) : Protocol() {
    @Volatile private var tun: ParcelFileDescriptor? = null

    override fun start(config: JSONObject, builder: VpnService.Builder) {
        val logs = ManagedRuntimeLogs()
        val managed = CoreManagedSession.isManaged(config)
        if (managed) logs.enterManaged()
        val core = config.opt("xray_config_data")?.toString() ?: throw BadConfigException("No Xray config")
        val tunConfig = config.getJSONObject("tun")
        val address = tunConfig.getString("address")
        builder.addAddress(InetAddress.getByName(address.substringBefore('/')), address.substringAfter('/', "").toInt())
            // The default route: 0.0.0.0/0.
            .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
            .addDnsServer(InetAddress.getByName(tunConfig.getString("dns")))
            .setMtu(tunConfig.getInt("mtu"))
        val established = builder.establish() ?: throw VpnStartException("The tunnel could not be established")
        tun = established
        val startCore = { path: String -> XrayCore.start(path, established.fd) { Log.i(TAG, logs.message(it)) } }
        val failure = try {
            if (managed) ManagedConfigInput.read(core.toByteArray(), consume = startCore)
            else File(context.cacheDir, "xray-config.json").let { file ->
                try {
                    file.writeText(core)
                    startCore(file.path)
                } finally {
                    file.delete()
                }
            }
        } catch (e: IOException) {
            stop()
            throw VpnStartException("The Xray core could not read its config", e)
        }
        if (failure.isNotEmpty()) {
            stop()
            throw BadConfigException(logs.message(failure))
        }
    }

    override fun stop() {
        XrayCore.stop()
        tun?.close()
        tun = null
    }

    override val statistics: Statistics
        get() = XrayCore.statistics().let { (rxBytes, txBytes) -> Statistics(rxBytes, txBytes) }
}
