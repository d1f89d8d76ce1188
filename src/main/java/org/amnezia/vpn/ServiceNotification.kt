/*
 * The VPN service's notification channel and foreground notification: the server name, the
 * localized state, a connect or disconnect button for the service, and a tap that opens the app.
 */
package org.amnezia.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.amnezia.vpn.protocol.ProtocolState

internal object ServiceNotification {
    const val ID = 1
    private const val CHANNEL = "vpn_state"

    /** Creating the channel again updates its localized description. */
    fun createNotificationChannel(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.applicationInfo.loadLabel(context.packageManager),
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = CoreUiLocale.text(context, R.string.notificationChannelDescription) }
        )
    }

    /** The button of a service notification starts that service with the button's action. */
    fun build(service: Context, serverName: String, state: ProtocolState): Notification {
        val (action, label) =
            if (state == ProtocolState.DISCONNECTED) ACTION_CONNECT to R.string.connect
            else ACTION_DISCONNECT to R.string.disconnect
        return Notification.Builder(service, CHANNEL)
            .setSmallIcon(R.drawable.ic_core_rings)
            .setContentTitle(serverName)
            .setContentText(service.getString(state))
            .setContentIntent(service.packageManager.getLaunchIntentForPackage(service.packageName)?.let {
                PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_IMMUTABLE)
            })
            .addAction(
                Notification.Action.Builder(
                    null,
                    CoreUiLocale.text(service, label),
                    PendingIntent.getService(
                        service, 0, Intent(service, service.javaClass).setAction(action), PendingIntent.FLAG_IMMUTABLE
                    )
                ).build()
            )
            .build()
    }
}
