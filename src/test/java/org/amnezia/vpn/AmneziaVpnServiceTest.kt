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
import android.net.VpnService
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
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import org.amnezia.vpn.protocol.VpnStartException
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
import org.robolectric.shadows.ShadowVpnService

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

    private fun connectAndWait(config: JSONObject = config(), managed: Boolean = false) {
        connect(config, managed)
        idleUntil { state() == CONNECTED }
    }

    private fun disconnect() {
        send(Action.DISCONNECT)
        idleUntil { state() == DISCONNECTED }
    }

    private fun text() = notification().extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun disconnects() {
        connectAndWait()
        disconnect()
        assertEquals(listOf(CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED), states())
        assertEquals("Disconnected", text())
    }

    @Test
    fun stopsOnlyTheMatchingManagedSession() {
        val config = managed()
        connectAndWait(config, managed = true)
        app.sendBroadcast(Intent(ACTION_STOP_MANAGED).setPackage(app.packageName)
            .putExtra(MSG_MANAGED_SLOT, slot).putExtra(MSG_MANAGED_NONCE, UUID.randomUUID().toString()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CONNECTED, state())
        send(Action.STOP_MANAGED) {
            putString(MSG_MANAGED_SLOT, slot)
            putString(MSG_MANAGED_NONCE, config.getString("coreManagedStartNonce"))
        }
        assertTrue(last(ServiceEvent.MANAGED_STOP_REPLY).getBoolean(MSG_STOP_MATCH))
        idleUntil { state() == DISCONNECTED }
    }

    @Test
    fun failuresReachTheClientAManagedOneOnlyFromItsOwner() {
        val errors = { events.count { it.first == ServiceEvent.ERROR } }
        connect(config("""{"inbounds":[]}"""))
        idleUntil { errors() == 1 }
        connect(managed(core = "{}"), managed = true)
        idleUntil { errors() == 2 }
        assertEquals("VPN configuration or connection could not be verified", last(ServiceEvent.ERROR).getString(MSG_ERROR))
        assertEquals(DISCONNECTED, state())

        connectAndWait(managed(), managed = true)
        host.service().scope.launch(CoroutineName("CORE_MANAGED:" + UUID.randomUUID())) { throw VpnStartException() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, errors())
        assertEquals(CONNECTED, state())
    }

    @Test
    fun revokedConsentDisconnectsWithAnError() {
        connectAndWait()
        host.service().onRevoke()
        idleUntil { state() == DISCONNECTED }
        assertEquals(VpnSwitchConsent.PERMISSION_LOST, last(ServiceEvent.ERROR).getString(MSG_ERROR))
    }

    @Test
    fun alwaysOnStartRestoresOnlyAPlainLastConfig() {
        connectAndWait()
        disconnect()
        app.startService(Intent(VpnService.SERVICE_INTERFACE).setClass(app, XrayService::class.java))
        host.deliverStartedServices()
        idleUntil { state() == CONNECTED }
        connectAndWait(managed(), managed = true)
        disconnect()
        host.service().onStartCommand(null, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DISCONNECTED, state())
    }

    @Test
    fun notificationButtonsDisconnectAndConnect() {
        connectAndWait()
        notification().actions.single().actionIntent.send()
        host.deliverStartedServices()
        idleUntil { state() == DISCONNECTED }
        val button = notification().actions.single()
        assertEquals("Connect", button.title)
        button.actionIntent.send()
        host.deliverStartedServices()
        // Without consent the activity is opened to ask for it.
        assertEquals(ACTION_CONNECT, shadowOf(app).nextStartedActivity.action)
        ShadowVpnService.setPrepareResult(null)
        button.actionIntent.send()
        host.deliverStartedServices()
        idleUntil { state() == CONNECTED }
    }

    @Test
    fun languageChangeRebuildsTheNotificationText() {
        connectAndWait()
        CoreUiLocale.apply(app, "ru-RU")
        shadowOf(Looper.getMainLooper()).idle()
        try {
            assertEquals(listOf("Подключено", "Отключить"), listOf(text(), notification().actions.single().title))
        } finally {
            CoreUiLocale.apply(app, "en-US")
        }
    }
}
