/*
 * Stand-in for the Qt front end's native side of the JNI bridge (a C++ library in the real app):
 * Robolectric shadows that receive the native calls of QtAndroidController and of
 * CorePasskeyRegistration.deliver, print each as `qt: <method> <arguments>` (a ProtocolState
 * ordinal as its name, empty strings left out) and keep them in QtCalls for the tests.
 */
package org.amnezia.vpn.host

import org.amnezia.vpn.enrollment.CorePasskeyRegistration
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.qt.QtAndroidController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object QtCalls {
    val calls = mutableListOf<String>()

    fun add(method: String, vararg arguments: Any) {
        val call = (listOf(method) + arguments.map(Any::toString).filter(String::isNotEmpty)).joinToString(" ")
        println("qt: $call")
        calls += call
    }
}

private fun stateName(stateCode: Int) = ProtocolState.entries.getOrNull(stateCode)?.name ?: stateCode.toString()

@Implements(QtAndroidController::class)
class ShadowQtAndroidController {
    @Implementation
    fun onStatus(state: ProtocolState) = QtCalls.add("onStatus", state.name)

    @Implementation
    fun onVpnStateChanged(stateCode: Int) = QtCalls.add("onVpnStateChanged", stateName(stateCode))

    @Implementation
    fun onStatisticsUpdate(rxBytes: Long, txBytes: Long) = QtCalls.add("onStatisticsUpdate", rxBytes, txBytes)

    @Implementation
    fun onServiceError() = QtCalls.add("onServiceError")

    @Implementation
    fun onVpnPermissionRejected() = QtCalls.add("onVpnPermissionRejected")

    @Implementation
    fun onManagedSnapshot(stateCode: Int, slot: String, nonce: String) =
        QtCalls.add("onManagedSnapshot", stateName(stateCode), slot, nonce)
}

@Implements(CorePasskeyRegistration::class)
class ShadowCorePasskeyRegistration {
    @Implementation
    fun deliver(generation: Long, transactionId: String, responseB64: String, transcript: String, error: String) =
        QtCalls.add("deliver", generation, transactionId, responseB64, transcript, error)
}
