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
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger
import android.os.SystemClock
import android.provider.Settings
import java.security.Security
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import org.amnezia.vpn.enrollment.CoreEnrollmentStore
import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.host.AndroidKeyStoreProvider
import org.amnezia.vpn.host.ServiceHost
import org.amnezia.vpn.host.ShadowTunBuilder
import org.amnezia.vpn.protocol.ProtocolState.CONNECTED
import org.amnezia.vpn.protocol.ProtocolState.CONNECTING
import org.amnezia.vpn.protocol.ProtocolState.DISCONNECTED
import org.amnezia.vpn.protocol.ProtocolState.DISCONNECTING
import org.amnezia.vpn.protocol.VpnStartException
import org.amnezia.vpn.protocol.getStatistics
import org.amnezia.vpn.protocol.getStatus
import org.amnezia.vpn.updates.CoreUpdatePlan
import org.amnezia.vpn.updates.CoreUpdateResume
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
    /**
     * The Robolectric application. The service, broadcasts, notifications and started activities
     * all go through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Creates the service under test. The tests read its live instance through service(), and they
     * call deliverStartedServices after each startService or notification-action send before
     * waiting for a new state.
     */
    private val host = ServiceHost(app, XrayService::class.java)
    /**
     * Holds every message the service sends back to the client, in arrival order, as event type
     * and data bundle. states() and last() read only from here.
     */
    private val events = mutableListOf<Pair<ServiceEvent, Bundle>>()
    /**
     * Replies are handled on the main looper, so they show up in events only once the looper is
     * idled. The message's what indexes ServiceEvent.entries, so it must be a valid ordinal or the
     * handler throws.
     */
    private val client = Messenger(Handler(Looper.getMainLooper()) { events += ServiceEvent.entries[it.what] to it.data; true })
    /**
     * Assigned in onServiceConnected, which arrives on the main looper. bind() therefore idles
     * before the first send, because reading this earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var service: Messenger
    /**
     * A slot id of "core-managed-" followed by 64 lowercase hex characters. Every managed config
     * built here carries it, and stop requests, replies and the update plan name the same slot.
     */
    private val slot = "core-managed-" + "ab".repeat(32)

    /**
     * The order matters. The service is created and bound, the looper is idled so the connection
     * arrives, and only then is the client registered, so each later reply of each test lands in
     * events.
     */
    @Before
    fun bind() {
        host.bindAndCreate()
        app.bindService(Intent(app, XrayService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder) { service = Messenger(binder) }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        idle()
        send(Action.REGISTER_CLIENT) { putString(MSG_CLIENT_NAME, "Test") }
    }

    /**
     * Runs the main-looper tasks that are already due. It does not move the looper clock, so
     * statistics ticks and deadlines need idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Work done off the main thread posts back later, so this alternates idling with 10 ms sleeps,
     * up to 300 times (roughly three seconds). If the condition never holds, it fails with the
     * events seen so far.
     */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("Not reached; events: $events")
    }

    /**
     * Each message carries replyTo = client. The idle afterwards makes any reply the service sends
     * at once visible in events when this returns.
     */
    private fun send(action: Action, block: Bundle.() -> Unit = {}) {
        service.send(packToMessage(action, block).apply { replyTo = client })
        idle()
    }

    /**
     * The core argument is spliced into the JSON text as it stands, so it must itself be valid
     * JSON. The default is a single vless outbound.
     */
    private fun config(core: String = """{"outbounds":[{"protocol":"vless"}]}""") =
        JSONObject("""{"protocol":"xray","description":"Test server","tun":{"address":"10.66.0.2/24","dns":"10.66.0.1","mtu":1400},"xray_config_data":$core}""")

    /**
     * Each call draws a new random start nonce, so two calls describe two sessions on the same
     * slot. The config is stamped with the current elapsedRealtime after all fields are set.
     */
    private fun managed(core: String? = null, durationMs: Long = 60_000) =
        (if (core == null) config() else config(core)).put("coreManaged", true).put("coreManagedId", slot)
            .put("coreManagedStartNonce", UUID.randomUUID().toString()).put("coreManagedDurationMs", durationMs)
            .also { CoreManagedSession.stamp(it, SystemClock.elapsedRealtime()) }

    /**
     * Gives the Bundle builder for Action.CONNECT: the config as JSON text plus the
     * CORE_MANAGED_START flag.
     */
    private fun connecting(config: JSONObject, managed: Boolean): Bundle.() -> Unit =
        { putString(MSG_VPN_CONFIG, config.toString()); putBoolean(CORE_MANAGED_START, managed) }

    /**
     * Waits on the service's own state, not on events.
     */
    private fun connect(config: JSONObject = config(), managed: Boolean = false) {
        send(Action.CONNECT, connecting(config, managed))
        idleUntil { state() == CONNECTED }
    }

    private fun disconnect() {
        send(Action.DISCONNECT)
        idleUntil { state() == DISCONNECTED }
    }

    /**
     * Reads the service's current state directly. states() instead gives what the client was told,
     * in order.
     */
    private fun state() = host.service().protocolState.value

    private fun states() = events.filter { it.first == ServiceEvent.STATUS_CHANGED }.map { it.second.getStatus().state }

    /**
     * Returns the newest bundle of that event type, and throws NoSuchElementException if none has
     * arrived.
     */
    private fun last(event: ServiceEvent) = events.last { it.first == event }.second

    /**
     * Returns the notification posted under ServiceNotification.ID. Later calls see its changed
     * text and actions, so it is updated under the same id.
     */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ServiceNotification.ID)

    private fun text() = notification().extras.getString(Notification.EXTRA_TEXT)

    /**
     * After one second of looper time, the newest STATISTICS_UPDATE must report as txBytes the
     * 1234 bytes appended to the last tunnel built. The exact state list shows a plain connect
     * sends only CONNECTING and CONNECTED.
     */
    @Test
    fun connectsPlainConfig() {
        connect()
        assertEquals(listOf(CONNECTING, CONNECTED), states())
        assertEquals(listOf("Test server", "Connected"), listOf(notification().extras.getString(Notification.EXTRA_TITLE), text()))
        ShadowTunBuilder.lastTunnel.appendBytes(ByteArray(1234))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1234L, last(ServiceEvent.STATISTICS_UPDATE).getStatistics()?.txBytes)
    }

    @Test
    fun disconnects() {
        connect()
        disconnect()
        assertEquals(listOf(CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED), states())
        // The notification stays posted after disconnecting, with its text switched to
        // Disconnected.
        assertEquals("Disconnected", text())
    }

    /**
     * A managed start is answered by MANAGED_START_REPLY with its slot, its nonce and CONNECTING,
     * the state at reply time. Later status messages carry the nonce as well.
     */
    @Test
    fun managedStartRunsOnceUntilItsDeadline() {
        val config = managed(durationMs = 30_000)
        val nonce = config.getString("coreManagedStartNonce")
        connect(config, managed = true)
        val reply = last(ServiceEvent.MANAGED_START_REPLY)
        assertEquals(listOf(slot, nonce, CONNECTING), listOf(reply.getString(MSG_MANAGED_SLOT), reply.getString(MSG_MANAGED_NONCE), reply.getStatus().state))
        assertEquals(nonce, last(ServiceEvent.STATUS_CHANGED).getString(MSG_MANAGED_NONCE))
        // In managed mode this log tag receives one fixed line and no details.
        assertEquals(listOf("Managed VPN backend diagnostic (details withheld)"), ShadowLog.getLogsForTag("Xray").map { it.msg })

        // Starting again with an already used nonce is answered DISCONNECTED, while the running
        // session stays CONNECTED.
        send(Action.CONNECT, connecting(config, true))
        assertEquals(DISCONNECTED, last(ServiceEvent.MANAGED_START_REPLY).getStatus().state)
        assertEquals(CONNECTED, state())

        // Advancing the looper clock by the 30_000 ms duration ends the session with no stop
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        idleUntil { state() == DISCONNECTED }
    }

    @Test
    fun stopsOnlyTheMatchingManagedSession() {
        val config = managed()
        connect(config, managed = true)
        // The broadcast names the right slot but a random nonce, so it is ignored.
        app.sendBroadcast(Intent(ACTION_STOP_MANAGED).setPackage(app.packageName)
            .putExtra(MSG_MANAGED_SLOT, slot).putExtra(MSG_MANAGED_NONCE, UUID.randomUUID().toString()))
        idle()
        assertEquals(CONNECTED, state())
        send(Action.STOP_MANAGED) {
            putString(MSG_MANAGED_SLOT, slot)
            putString(MSG_MANAGED_NONCE, config.getString("coreManagedStartNonce"))
        }
        // The matched stop is answered once the session has ended.
        idleUntil { events.any { it.first == ServiceEvent.MANAGED_STOP_REPLY } }
        val reply = last(ServiceEvent.MANAGED_STOP_REPLY)
        assertTrue(reply.getBoolean(MSG_STOP_MATCH))
        assertEquals(DISCONNECTED, reply.getStatus().state)
    }

    @Test
    fun failuresReachTheClientAManagedOneOnlyFromItsOwner() {
        // Counts ERROR messages, so each step can check that exactly one more arrived.
        val errors = { events.count { it.first == ServiceEvent.ERROR } }
        // A plain core with an empty inbounds list and no outbounds fails to start and reports an
        // error.
        send(Action.CONNECT, connecting(config("""{"inbounds":[]}"""), false))
        idleUntil { errors() == 1 }
        // A managed config with an empty core object also fails, and its error text is the generic
        // one checked next.
        send(Action.CONNECT, connecting(managed(core = "{}"), true))
        idleUntil { errors() == 2 }
        assertEquals("VPN configuration or connection could not be verified", last(ServiceEvent.ERROR).getString(MSG_ERROR))
        assertEquals(DISCONNECTED, state())
        val config = managed()
        connect(config, managed = true)
        // Builds the service's coroutine exception handler directly, so a failure can be raised as
        // if it came from a coroutine with a chosen name.
        val failure = AmneziaVpnServiceExceptionHandler(CoroutineExceptionHandler, host.service())
        // A CORE_MANAGED name whose nonce belongs to no running session is ignored: no error, and
        // the session stays connected.
        failure.handleException(CoroutineName("CORE_MANAGED:" + UUID.randomUUID()), VpnStartException())
        idle()
        assertEquals(listOf(2, CONNECTED), listOf(errors(), state()))
        // The same failure named with the running session's nonce reaches the client as a third
        // error and disconnects.
        failure.handleException(CoroutineName("CORE_MANAGED:" + config.getString("coreManagedStartNonce")), VpnStartException())
        idle()
        assertEquals(listOf(3, DISCONNECTED), listOf(errors(), state()))
    }

    @Test
    fun revokedConsentDisconnectsWithAnError() {
        connect()
        host.service().onRevoke()
        idleUntil { state() == DISCONNECTED }
        assertEquals(VpnSwitchConsent.PERMISSION_LOST, last(ServiceEvent.ERROR).getString(MSG_ERROR))
    }

    @Test
    fun alwaysOnStartRestoresOnlyAPlainLastConfig() {
        connect()
        disconnect()
        // This is how the system starts a VPN service for always-on. The start reconnects the last
        // plain config with no client message.
        app.startService(Intent(VpnService.SERVICE_INTERFACE).setClass(app, XrayService::class.java))
        host.deliverStartedServices()
        idleUntil { state() == CONNECTED }
        connect(managed(), managed = true)
        disconnect()
        // A null intent, which Android passes when it restarts a sticky service, leaves the
        // service disconnected when the last config was managed.
        host.service().onStartCommand(null, 0, 1)
        idle()
        assertEquals(DISCONNECTED, state())
    }

    @Test
    fun notificationButtonsDisconnectAndConnect() {
        connect()
        // While connected, the notification has one action, and sending its PendingIntent
        // disconnects.
        notification().actions.single().actionIntent.send()
        host.deliverStartedServices()
        idleUntil { state() == DISCONNECTED }
        val button = notification().actions.single()
        assertEquals("Connect", button.title)
        // The same PendingIntent is sent twice. The second send comes after setPrepareResult(null)
        // makes VpnService.prepare return null, which means consent is already given.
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
    fun updateCapturesTheManagedSessionAndResumesItAfterReplacement() {
        // The provider is added inside the try and removed in finally, so no other test sees it.
        Security.addProvider(AndroidKeyStoreProvider())
        try {
            // Set to 7 to match the boot field of the record written below.
            Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
            ShadowVpnService.setPrepareResult(null)
            connect(managed(), managed = true)
            val digest = "0".repeat(64)
            val plan = CoreUpdatePlan(UUID.randomUUID().toString(), "", 1, digest, 2220, "5.0.20.13", digest, "x86_64", slot)
            var captured = false
            // The request must capture the running managed session and store a resume record.
            CoreUpdateResume.request(app, plan, 1) { captured = it }
            idle()
            assertTrue(captured)
            // The stored oldBuild is the running build, 2219, one below the plan's 2220.
            assertEquals(2219, JSONObject(String(CoreEnrollmentStore.readUpdateResume(app)!!)).getInt("oldBuild"))
            disconnect()

            // The record that the build before this one (2218) wrote for it.
            val job = UUID.randomUUID().toString()
            // boot matches the boot count set above, and preparedAt is now. profile is a fresh
            // managed config on the same slot.
            val record = JSONObject().put(CoreUpdateResume.JOB, job).put("core_update_slot", slot).put("core_update_session", 1)
                .put("oldBuild", 2218).put("core_update_build", 2219).put("core_update_version", "5.0.20.12").put("boot", 7)
                .put("preparedAt", SystemClock.elapsedRealtime()).put("profile", managed())
            assertTrue(CoreEnrollmentStore.writeUpdateResume(app, record.toString().toByteArray()))
            // Announcing the package replaced starts the service, which reconnects the saved
            // profile.
            app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
            idle()
            host.deliverStartedServices()
            idleUntil { state() == CONNECTED }
            assertEquals(slot, last(ServiceEvent.STATUS_CHANGED).getString(MSG_MANAGED_SLOT))
            // A second take of the same job gives null, so the resume consumed the record.
            assertNull(CoreUpdateResume.take(app, job))
        } finally {
            Security.removeProvider(AndroidKeyStoreProvider.NAME)
        }
    }

    @Test
    fun languageChangeRebuildsTheNotificationText() {
        connect()
        // Switching the UI locale rebuilds both the notification text and the button title. The
        // finally block switches back, because other tests assert the English strings.
        CoreUiLocale.apply(app, "ru-RU")
        idle()
        try {
            assertEquals(listOf("Подключено", "Отключить"), listOf(text(), notification().actions.single().title))
        } finally {
            CoreUiLocale.apply(app, "en-US")
        }
    }
}
