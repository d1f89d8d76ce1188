/*
 * The VPN service as Android starts and binds it: a client registered over Messenger IPC connects
 * plain and managed Xray configs and stops them, and the service answers starts, broadcasts, the
 * notification's buttons, a revoked consent and a language change.
 */
package org.amnezia.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import java.time.Duration
import java.util.UUID
import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.host.ServiceHost
import org.amnezia.vpn.host.ShadowTunBuilder
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.ProtocolState.CONNECTED
import org.amnezia.vpn.protocol.ProtocolState.CONNECTING
import org.amnezia.vpn.protocol.ProtocolState.DISCONNECTED
import org.amnezia.vpn.protocol.ProtocolState.DISCONNECTING
import org.amnezia.vpn.protocol.getStatistics
import org.amnezia.vpn.protocol.getStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AmneziaVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost(app, XrayService::class.java)
    private val events = mutableListOf<Pair<ServiceEvent, Bundle>>()
    private val client = Messenger(Handler(Looper.getMainLooper()) { events += ServiceEvent.entries[it.what] to it.data; true })
    private lateinit var service: Messenger

    @Before
    fun bind() {
        host.bindAndCreate()
        app.bindService(Intent(app, XrayService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder) { service = Messenger(binder) }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        send(Action.REGISTER_CLIENT) { putString(MSG_CLIENT_NAME, "Test") }
    }

    private fun send(action: Action, block: Bundle.() -> Unit = {}) {
        shadowOf(Looper.getMainLooper()).idle()
        service.send(packToMessage(action, block).apply { replyTo = client })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun idleUntil(condition: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached: $events ${ShadowLog.getLogs().map { it.tag + ": " + it.msg }}")
    }

    private fun state() = host.service().protocolState.value

    private fun states() = events.filter { it.first == ServiceEvent.STATUS_CHANGED }.map { it.second.getStatus().state }

    private fun config(core: String = """{"outbounds":[{"protocol":"vless"}]}""") =
        JSONObject("""{"protocol":"xray","description":"Test server","tun":{"address":"10.66.0.2/24","dns":"10.66.0.1","mtu":1400},"xray_config_data":$core}""")

    private fun connect(config: JSONObject = config(), managed: Boolean = false) =
        send(Action.CONNECT) { putString(MSG_VPN_CONFIG, config.toString()); putBoolean(CORE_MANAGED_START, managed) }

    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ServiceNotification.ID)

    @Test
    fun connectsPlainConfig() {
        connect()
        idleUntil { state() == CONNECTED }
        assertEquals(listOf(CONNECTING, CONNECTED), states())
        assertEquals("Test server", notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Connected", notification().extras.getString(Notification.EXTRA_TEXT))
        ShadowTunBuilder.lastTunnel.appendBytes(ByteArray(1234))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val statistics = events.last { it.first == ServiceEvent.STATISTICS_UPDATE }.second.getStatistics()
        assertEquals(1234L, statistics?.txBytes)
    }

    private val slot = "core-managed-" + "ab".repeat(32)

    private fun managed(nonce: String = UUID.randomUUID().toString(), durationMs: Long = 60_000, core: String? = null) =
        (if (core == null) config() else config(core)).put("coreManaged", true).put("coreManagedId", slot)
            .put("coreManagedStartNonce", nonce).put("coreManagedDurationMs", durationMs)
            .also { CoreManagedSession.stamp(it, SystemClock.elapsedRealtime()) }

    private fun last(event: ServiceEvent) = events.last { it.first == event }.second

    @Test
    fun managedStartRunsOnceUntilItsDeadline() {
        val config = managed(durationMs = 30_000)
        connect(config, managed = true)
        idleUntil { state() == CONNECTED }
        val reply = last(ServiceEvent.MANAGED_START_REPLY)
        assertEquals(listOf(slot, config.getString("coreManagedStartNonce"), "CONNECTING"),
            listOf(reply.getString(MSG_MANAGED_SLOT), reply.getString(MSG_MANAGED_NONCE), reply.getStatus().state.name))
        assertEquals(config.getString("coreManagedStartNonce"), last(ServiceEvent.STATUS_CHANGED).getString(MSG_MANAGED_NONCE))
        val logs = ShadowLog.getLogsForTag("Xray").map { it.msg }
        assertEquals(listOf("Managed VPN backend diagnostic (details withheld)"), logs)

        connect(config, managed = true)
        assertEquals(DISCONNECTED, last(ServiceEvent.MANAGED_START_REPLY).getStatus().state)
        assertEquals(CONNECTED, state())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        idleUntil { state() == DISCONNECTED }
    }
}
