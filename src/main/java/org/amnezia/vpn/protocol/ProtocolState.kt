/*
 * The states a VPN connection moves through, as the service reports them and Qt receives them.
 */
package org.amnezia.vpn.protocol

enum class ProtocolState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED,
    DISCONNECTING,
    RECONNECTING,
    UNKNOWN
}
