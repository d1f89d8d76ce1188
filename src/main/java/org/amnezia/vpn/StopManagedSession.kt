/*
 * Ends a managed session. A locally cancelled session is only reported as disconnected, while any
 * other is tracked in stops until the service replies.
 */
package org.amnezia.vpn

import android.content.Intent
import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.protocol.ProtocolState

internal fun AmneziaActivity.stopManagedSession(
    cancelledLocally: Boolean,
    id: CoreManagedSession.Id,
) =
    if (cancelledLocally) reportSnapshot(ProtocolState.DISCONNECTED, id)
    else {
        // Record the stop, broadcast it to this package, then send it over the bound channel
        // when the connected service is Xray; otherwise reconcile the service binding.
        stops += id
        sendBroadcast(
            Intent(ACTION_STOP_MANAGED).setPackage(packageName).apply {
                putExtra(MSG_MANAGED_SLOT, id.slot)
                putExtra(MSG_MANAGED_NONCE, id.nonce)
            }
        )
        // Only a connected Xray binding takes the stop directly. Otherwise the id stays in stops,
        // and the connection callback resends it after binding.
        if (isServiceConnected && boundProto?.serviceClass == XrayService::class.java) {
            sendManagedStop(id)
        } else {
            reconcileService()
        }
    }
