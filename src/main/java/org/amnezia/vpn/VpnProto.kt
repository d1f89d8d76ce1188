/*
 * Names the VPN service of each protocol, so the activity knows which service it is bound to.
 */
package org.amnezia.vpn

enum class VpnProto(val serviceClass: Class<out AmneziaVpnService>) {
    XRAY(XrayService::class.java)
}
