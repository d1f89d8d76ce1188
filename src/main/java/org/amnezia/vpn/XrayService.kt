/*
 * The VPN service that runs the Xray protocol, the one service in the manifest.
 */
package org.amnezia.vpn

import org.amnezia.vpn.protocol.Protocol
import org.amnezia.vpn.protocol.xray.Xray

class XrayService : AmneziaVpnService() {
    override val protocol: Protocol by lazy { Xray(this) }
}
