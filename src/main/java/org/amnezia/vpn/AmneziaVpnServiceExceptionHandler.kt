/*
 * Routes uncaught coroutine failures from the VPN service. A coroutine whose name carries the
 * managed prefix has its failure passed to the slot owner through runIfOwned. Any other failure
 * cancels and clears both the connection and disconnection jobs, sets the protocol state to
 * DISCONNECTED and reports a message through service.onError. Known exception types get their
 * message from CoreManagedSession.safeFailure. An unknown host gets fixed text, and any other type
 * is rethrown.
 */
package org.amnezia.vpn

import java.net.UnknownHostException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName

import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.protocol.BadConfigException
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.VpnException
import org.amnezia.vpn.protocol.VpnStartException
import org.amnezia.vpn.util.LoadLibraryException
import org.json.JSONException

// Coroutine name prefix marking a connection owned by a managed session slot
private const val CORE_MANAGED = "CORE_MANAGED:"

class AmneziaVpnServiceExceptionHandler(
        key: CoroutineExceptionHandler.Key,
        private val service: AmneziaVpnService
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // A coroutine with no name gets an empty string here, so it always takes the unmanaged
        // path.
        val name = context[CoroutineName]?.name.orEmpty()
        if (name.startsWith(CORE_MANAGED)) {
            // The slot is whatever follows the prefix; for example, "CORE_MANAGED:a" gives slot
            // "a".
            val slot = name.removePrefix(CORE_MANAGED)
            service.managedOwner.runIfOwned(slot, ConnectionFailureAction(service, exception))
        } else {
        // Both jobs are cancelled and nulled before the state changes, so no stale job reference
        // outlives the failure.
        service.connectionJob?.cancel()
        service.connectionJob = null

        service.disconnectionJob?.cancel()
        service.disconnectionJob = null

        service.protocolState.value = ProtocolState.DISCONNECTED

        when (exception) {
            is IllegalArgumentException, is VpnStartException, is VpnException, is JSONException,
            is BadConfigException, is LoadLibraryException ->
                service.onError(CoreManagedSession.safeFailure(exception))
            is UnknownHostException -> service.onError("Unknown host")
            else -> throw exception
        }
        }
    }
}
