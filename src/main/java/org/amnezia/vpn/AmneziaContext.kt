/*
 * Provides Context helpers that map a protocol state to its localized label, and that register or
 * unregister broadcast receivers passing each intent to a lambda.
 */
package org.amnezia.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import org.amnezia.vpn.protocol.ProtocolState

/**
 * UNKNOWN shares the disconnected label. The text is read through the context that CoreUiLocale
 * returns rather than through this one.
 */
internal fun Context.getString(state: ProtocolState) = CoreUiLocale.context(this).getString(
    when (state) {
        ProtocolState.DISCONNECTED, ProtocolState.UNKNOWN -> R.string.disconnected
        ProtocolState.CONNECTED -> R.string.connected
        ProtocolState.CONNECTING -> R.string.connecting
        ProtocolState.DISCONNECTING -> R.string.disconnecting
        ProtocolState.RECONNECTING -> R.string.reconnecting
    }
)

internal fun Context.registerBroadcastReceiver(
    action: String,
    flags: Int = ContextCompat.RECEIVER_EXPORTED,
    onReceive: (Intent) -> Unit,
) = registerBroadcastReceiver(arrayOf(action), flags, onReceive)

/**
 * Receivers default to RECEIVER_EXPORTED, so other apps can deliver to them unless the caller
 * passes another flag. The receiver is returned so it can later be given to
 * unregisterBroadcastReceiver.
 */
internal fun Context.registerBroadcastReceiver(
    actions: Array<String>,
    flags: Int = ContextCompat.RECEIVER_EXPORTED,
    onReceive: (Intent) -> Unit,
) = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) = onReceive(intent)
}.also {
    ContextCompat.registerReceiver(
        this,
        it,
        IntentFilter().apply { actions.forEach(::addAction) },
        flags
    )
}

/**
 * A null receiver is accepted and does nothing.
 */
internal fun Context.unregisterBroadcastReceiver(receiver: BroadcastReceiver?) {
    receiver?.also(::unregisterReceiver)
}
