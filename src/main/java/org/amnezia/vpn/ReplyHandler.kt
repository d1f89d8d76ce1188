/*
 * Handles the events the VPN service sends back to the activity on the given looper, and drops all
 * of them once the bind generation has moved on. Status events match the reported session id
 * against the submitted managed start before passing the state to Qt. Start and stop replies are
 * checked against the submission and against the set of issued stops. Statistics and errors are
 * passed on to Qt.
 */
package org.amnezia.vpn

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.getStatistics
import org.amnezia.vpn.protocol.getStatus
import org.amnezia.vpn.qt.QtAndroidController
import org.amnezia.vpn.util.Log

internal class ReplyHandler(
    private val generation: Long,
    private val owner: AmneziaActivity,
    looper: Looper,
) : Handler(looper) {

    override fun handleMessage(msg: Message): Unit = with(owner) {
        if (generation != bindGeneration) return
        val data = msg.data
        // msg.what is used as an index into the ServiceEvent entries; a value outside that range
        // throws instead of being ignored.
        val event = ServiceEvent.entries.getOrElse(msg.what) {
            throw IllegalArgumentException("IPC action or event not found for the message: $msg")
        }
        when (event) {
            ServiceEvent.STATUS, ServiceEvent.STATUS_CHANGED -> {
                val state = data.getStatus().state
                // A missing slot or nonce gives a null id, which the checks below treat as a
                // status without a managed session.
                val id = CoreManagedSession.Id.parse(
                    data.getString(MSG_MANAGED_SLOT),
                    data.getString(MSG_MANAGED_NONCE)
                )
                // A non-null result is reported as disconnected before the newly received state is
                // handled.
                submitted.missingOnNewChannel(id, generation)?.let {
                    reportSnapshot(ProtocolState.DISCONNECTED, it)
                }
                // An idle status without a session id must not override a submitted or preparing managed start.
                if (id == null
                    && (state == ProtocolState.DISCONNECTED || state == ProtocolState.UNKNOWN)
                    && (submitted.id != null || preparingManaged())
                ) {
                    return
                }
                // With nothing pending, an idle status is dropped when another service is probed instead.
                if ((state == ProtocolState.DISCONNECTED || state == ProtocolState.UNKNOWN)
                    && stops.isEmpty()
                    && submitted.id == null
                    && !preparingManaged()
                    && probeAnotherService()
                ) return
                // lastSnapshot keeps the id from the latest status that got past the filters
                // above, including null.
                lastSnapshot = id
                if (id != null) submitted.acknowledge(id)
                reportSnapshot(state, id)

                // Qt receives onStatus only once per waiting request, and later STATUS replies
                // only update the snapshot. Every STATUS_CHANGED goes to onVpnStateChanged as the
                // state's ordinal.
                if (event == ServiceEvent.STATUS && isWaitingStatus) {
                    isWaitingStatus = false
                    QtAndroidController.onStatus(state)
                } else if (event == ServiceEvent.STATUS_CHANGED) {
                    QtAndroidController.onVpnStateChanged(state.ordinal)
                }
            }

            ServiceEvent.MANAGED_START_REPLY -> {
                val id = CoreManagedSession.Id.parse(
                    data.getString(MSG_MANAGED_SLOT), data.getString(MSG_MANAGED_NONCE)
                ) ?: return
                // Only a reply for the current submission is reported.
                if (!submitted.acknowledge(id)) return
                reportSnapshot(data.getStatus().state, id)
                // After a matched start reply a fresh status is requested; if no reply messenger
                // exists, the request is skipped.
                vpnServiceMessenger.send(Action.REQUEST_STATUS, activityMessenger ?: return)
            }

            ServiceEvent.MANAGED_STOP_REPLY -> {
                val id = CoreManagedSession.Id.parse(
                    data.getString(MSG_MANAGED_SLOT), data.getString(MSG_MANAGED_NONCE)
                ) ?: return
                // Ignore replies for stops this activity has not issued.
                if (!stops.remove(id)) return
                // Without a match the reply's status belongs to another session.
                val state = if (data.getBoolean(MSG_STOP_MATCH)) data.getStatus().state
                else ProtocolState.DISCONNECTED
                // The stopped id is acknowledged even when the match flag is false, so the
                // reported state is DISCONNECTED for that id.
                submitted.acknowledge(id)
                reportSnapshot(state, id)
                // Unbind once in the background with no stops pending.
                if (!foreground && stops.isEmpty()) {
                    doUnbindService()
                }
            }

            ServiceEvent.STATISTICS_UPDATE -> {
                // Statistics arrive as received and sent byte counts; a null result sends nothing
                // to Qt.
                data.getStatistics()?.let { (rxBytes, txBytes) ->
                    QtAndroidController.onStatisticsUpdate(rxBytes, txBytes)
                }
            }

            ServiceEvent.ERROR -> {
                data.getString(MSG_ERROR)?.let {
                    Log.e("AmneziaActivity", "From VpnService: $it")
                    // The VPN permission changed: explain the settings to the user.
                    if (it == VpnSwitchConsent.PERMISSION_LOST) {
                        VpnSwitchConsent.explainSettings(owner)
                    }
                }
                // Qt is told about the error for every ERROR event, even when no ERROR string is
                // present.
                QtAndroidController.onServiceError()
            }
        }
    }
}
