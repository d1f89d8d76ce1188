/*
 * The messages that travel between the activity and the VPN service: requests are Actions and
 * replies are ServiceEvents, each sent as a Message whose what is the entry's ordinal and whose
 * data carries the keys from AmneziaVpnService.kt. IpcMessenger sends them over a bound Messenger
 * and reports a dead binder once.
 */
package org.amnezia.vpn

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import org.amnezia.vpn.util.Log

internal interface IpcMessage {
    val ordinal: Int
}

internal enum class ServiceEvent : IpcMessage {
    STATUS,
    STATUS_CHANGED,
    MANAGED_START_REPLY,
    MANAGED_STOP_REPLY,
    STATISTICS_UPDATE,
    ERROR
}

internal fun packToMessage(message: IpcMessage, block: Bundle.() -> Unit = {}): Message =
    Message.obtain().apply {
        what = message.ordinal
        data = Bundle().apply(block)
    }

internal class IpcMessenger(private val onDeadObject: () -> Unit = {}) {
    @Volatile private var messenger: Messenger? = null

    fun set(messenger: Messenger) {
        this.messenger = messenger
    }

    fun reset() {
        messenger = null
    }

    /**
     * Without a messenger nothing is sent. A dead binder resets the messenger before it is reported,
     * so it is reported once.
     */
    fun send(message: Message, replyTo: Messenger? = null) {
        val target = messenger ?: return
        message.replyTo = replyTo
        try {
            target.send(message)
        } catch (_: DeadObjectException) {
            reset()
            onDeadObject()
        } catch (e: RemoteException) {
            Log.w("IpcMessenger", "Message could not be sent: $e")
        }
    }

    fun send(message: IpcMessage, replyTo: Messenger? = null) = send(packToMessage(message), replyTo)
}
