/*
 * Connects the activity to the VPN service for one bind generation, and ignores callbacks from an
 * older generation so a stale connection cannot change current state. On connect it stores the
 * service messenger and creates a reply messenger tied to the same generation. It then registers
 * as a client, requests status, settles any pending managed start and resends queued stops.
 * Disconnect, binding death and a null binding all go to lostBinder.
 */
package org.amnezia.vpn

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import android.os.SystemClock

internal class ActivityServiceConnection(
    private val generation: Long,
    private val owner: AmneziaActivity,
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?): Unit = with(owner) {
        if (generation != bindGeneration || binder == null) return
        observedService = true
        vpnServiceMessenger.set(Messenger(binder))
        val replyMessenger = makeReplyMessenger(generation)
        activityMessenger = replyMessenger
        isServiceConnected = true
        vpnServiceMessenger.send(packToMessage(Action.REGISTER_CLIENT) {
            putString(MSG_CLIENT_NAME, "Activity")
        }, replyMessenger)
        vpnServiceMessenger.send(Action.REQUEST_STATUS, replyMessenger)
        // Under this lock a queued managed start is taken once; if the take yields nothing, the
        // preparing start is rejected instead of connecting.
        synchronized(coreManagedStartGeneration) {
            if (pendingCoreManaged.hasValue()) {
                pendingCoreManaged.take(
                    generation = coreManagedStartGeneration.get(),
                    elapsedMs = SystemClock.elapsedRealtime()
                )?.let(::connectToVpn) ?: rejectPreparingStart()
            }
        }
        // Deliver the stops queued before the service was connected.
        stops.toList().forEach(::sendManagedStop)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        if (generation == owner.bindGeneration) owner.lostBinder()
    }

    override fun onBindingDied(name: ComponentName?) {
        if (generation == owner.bindGeneration) owner.lostBinder()
    }

    override fun onNullBinding(name: ComponentName?) {
        if (generation == owner.bindGeneration) owner.lostBinder()
    }
}
