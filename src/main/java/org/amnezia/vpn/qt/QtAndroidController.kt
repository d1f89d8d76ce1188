/*
 * The JNI bridge to the Qt front end: the activity reports the VPN state, statistics, errors,
 * consent refusals and managed session snapshots through these native methods.
 */
package org.amnezia.vpn.qt

import org.amnezia.vpn.protocol.ProtocolState

object QtAndroidController {
    external fun onStatus(state: ProtocolState)

    external fun onVpnStateChanged(stateCode: Int)

    external fun onStatisticsUpdate(rxBytes: Long, txBytes: Long)

    external fun onServiceError()

    external fun onVpnPermissionRejected()

    /**
     * A snapshot without a managed session id passes empty slot and nonce.
     */
    external fun onManagedSnapshot(stateCode: Int, slot: String, nonce: String)
}
