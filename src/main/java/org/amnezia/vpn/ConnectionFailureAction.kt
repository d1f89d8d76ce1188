/*
 * Ends a failed connection of the service as a no-argument function value, run for the owner of
 * a managed session: both jobs are cancelled, the state goes to DISCONNECTED, the clients get the
 * error and the owner is unbound.
 */
package org.amnezia.vpn

import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.protocol.ProtocolState

internal class ConnectionFailureAction(
    val service: AmneziaVpnService,
    val exception: Throwable,
) : () -> Unit {

    override fun invoke() = with(service) {
        connectionJob?.cancel()
        connectionJob = null
        disconnectionJob?.cancel()
        disconnectionJob = null
        protocolState.value = ProtocolState.DISCONNECTED
        onError(CoreManagedSession.safeFailure(exception))
        managedOwner.bind(null)
    }
}
