/*
 * Holds package-wide constants: intent action names, message keys, preference keys and two
 * timeouts in milliseconds.
 * Below them, the VPN service its protocols share: it serves its clients over a Messenger, runs
 * one connection of its protocol at a time (a managed one only once per start nonce and until its
 * deadline), shows the connection in a foreground notification and answers the app's broadcasts.
 */
package org.amnezia.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.net.VpnService
import androidx.core.content.ContextCompat
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.protocol.Protocol
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.protocol.Status
import org.amnezia.vpn.protocol.putStatistics
import org.amnezia.vpn.protocol.putStatus
import org.amnezia.vpn.updates.CoreUpdateResume
import org.amnezia.vpn.util.Log
import org.json.JSONObject

const val ACTION_CONNECT = "org.amnezia.vpn.action.connect"
const val ACTION_DISCONNECT = "org.amnezia.vpn.action.disconnect"
const val ACTION_STOP_MANAGED = "org.amnezia.vpn.action.stop_managed"
const val MSG_ERROR = "ERROR"
const val MSG_VPN_CONFIG = "VPN_CONFIG"
const val MSG_CLIENT_NAME = "CLIENT_NAME"
const val MSG_SAVE_LOGS = "SAVE_LOGS"
/**
 * These keys carry the managed-session nonce, slot and stop-match values in messages.
 */
const val MSG_MANAGED_NONCE = "CORE_NONCE"
const val MSG_MANAGED_SLOT = "CORE_SLOT"
const val MSG_STOP_MATCH = "CORE_STOP_MATCH"
const val CORE_MANAGED_START = "CORE_MANAGED_START"

const val AFTER_PERMISSION_CHECK = "AFTER_PERMISSION_CHECK"

private const val TAG = "AmneziaVpnService"

private const val PREFS_SERVER_NAME = "LAST_SERVER_NAME"
private const val PREFS_SERVER_INDEX = "LAST_SERVER_INDEX"
private const val PREFS_CONFIG_KEY = "LAST_CONF"
private const val PREFS_MANAGED_LAST = "CORE_MANAGED_LAST"

/**
 * 5000L is five seconds.
 */
private const val DISCONNECT_TIMEOUT = 5000L
private const val STOP_SERVICE_TIMEOUT = 5000L

abstract class AmneziaVpnService : VpnService() {
    protected abstract val protocol: Protocol

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + AmneziaVpnServiceExceptionHandler(CoroutineExceptionHandler, this)
    )
    internal val managedOwner = CoreManagedSession.Owner()
    internal var connectionJob: Job? = null
    internal var disconnectionJob: Job? = null
    internal val protocolState = ObservedState(::onStateChanged)

    private val replayGuard = CoreManagedSession.ReplayGuard()
    private var runningManagedConfig: JSONObject? = null
    private var serverName = ""
    private var notificationShown = false
    private var statisticsJob: Job? = null
    private var stopJob: Job? = null
    private val clients = mutableMapOf<String, IpcMessenger>()
    private val receivers = mutableListOf<BroadcastReceiver>()
    private val preferences by lazy { getSharedPreferences("AmneziaVpnService", MODE_PRIVATE) }
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { handle(it); true })

    override fun onCreate() {
        super.onCreate()
        ServiceNotification.createNotificationChannel(this)
        val flags = ContextCompat.RECEIVER_NOT_EXPORTED
        receivers += registerBroadcastReceiver(ACTION_STOP_MANAGED, flags) {
            stopManaged(it.getStringExtra(MSG_MANAGED_SLOT), it.getStringExtra(MSG_MANAGED_NONCE), null)
        }
        receivers += registerBroadcastReceiver(CoreUiLocale.ACTION_CHANGED, flags) {
            if (CoreUiLocale.accept(it)) updateNotification()
        }
        receivers += registerBroadcastReceiver(CoreUpdateResume.CAPTURE, flags) { intent ->
            val config = runningManagedConfig
            // This receiver is the one registered last.
            if (config != null && CoreUpdateResume.capture(this, intent, config))
                receivers.last().resultCode = Activity.RESULT_OK
        }
        scheduleStop()
    }

    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The notification's connect button: the activity asks for consent when it is needed
            // and starts the service again with AFTER_PERMISSION_CHECK.
            ACTION_CONNECT ->
                if (!intent.getBooleanExtra(AFTER_PERMISSION_CHECK, false) && VpnSwitchConsent.needsPermissionActivity(this))
                    packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it.setAction(ACTION_CONNECT)) }
                else connectLast()
            ACTION_DISCONNECT -> disconnect()
            CoreUpdateResume.RESUME ->
                CoreUpdateResume.take(this, intent.getStringExtra(CoreUpdateResume.JOB))?.let { connect(it, true, null) }
            // The system's always-on start.
            null, SERVICE_INTERFACE -> connectLast()
        }
        return START_STICKY
    }

    override fun onRevoke() {
        disconnect()
        onError(VpnSwitchConsent.PERMISSION_LOST)
    }

    override fun onDestroy() {
        receivers.forEach(::unregisterBroadcastReceiver)
        scope.cancel()
        protocol.stop()
        getSystemService(NotificationManager::class.java)?.cancel(ServiceNotification.ID)
        super.onDestroy()
    }

    internal fun onError(message: String) {
        Log.e(TAG, "Error: $message")
        sendToClients(ServiceEvent.ERROR) { putString(MSG_ERROR, message) }
    }

    private fun handle(msg: Message) {
        val data = msg.data
        when (Action.entries.getOrNull(msg.what)) {
            Action.REGISTER_CLIENT -> {
                val name = data.getString(MSG_CLIENT_NAME) ?: return
                clients[name] = IpcMessenger { clients.remove(name) }.apply { set(msg.replyTo ?: return) }
            }
            Action.UNREGISTER_CLIENT -> {
                clients.remove(data.getString(MSG_CLIENT_NAME))
                scheduleStop()
            }
            Action.CONNECT -> runCatching { JSONObject(data.getString(MSG_VPN_CONFIG)!!) }
                .onSuccess { connect(it, data.getBoolean(CORE_MANAGED_START), msg.replyTo) }
                .onFailure { onError(CoreManagedSession.safeFailure(it)) }
            Action.DISCONNECT -> disconnect()
            Action.REQUEST_STATUS -> reply(msg.replyTo, packToMessage(ServiceEvent.STATUS) { putSnapshot() })
            Action.NOTIFICATION_PERMISSION_GRANTED -> updateNotification()
            Action.SET_SAVE_LOGS -> Log.saveLogs(this, data.getBoolean(MSG_SAVE_LOGS))
            Action.STOP_MANAGED ->
                stopManaged(data.getString(MSG_MANAGED_SLOT), data.getString(MSG_MANAGED_NONCE), msg.replyTo)
            null -> Log.w(TAG, "Unknown message ${msg.what}")
        }
    }

    private fun connect(config: JSONObject, managedStart: Boolean, replyTo: Messenger?) {
        val now = SystemClock.elapsedRealtime()
        val id = CoreManagedSession.Id.from(config)
        // A managed config starts only when sent as one, once per start nonce, with time left.
        if (CoreManagedSession.isManaged(config) && (!managedStart || id == null ||
                !replayGuard.consume(config, now) || CoreManagedSession.remaining(config, now) <= 0)
        ) {
            Log.w(TAG, "Managed start refused")
            reply(replyTo, managedStartReply(config, ProtocolState.DISCONNECTED))
            return
        }
        // The managed config itself is never stored, only that the last connection was managed.
        preferences.edit()
            .putString(PREFS_SERVER_NAME, config.optString("description"))
            .putInt(PREFS_SERVER_INDEX, config.optInt("serverIndex"))
            .putBoolean(PREFS_MANAGED_LAST, id != null)
            .apply { if (id == null) putString(PREFS_CONFIG_KEY, config.toString()) }
            .apply()
        // Bound at once, so a failure of the connection this one replaces no longer acts.
        managedOwner.bind(id?.nonce)
        val previous = connectionJob
        val stopping = disconnectionJob
        connectionJob = scope.launch(if (id == null) EmptyCoroutineContext else CoroutineName("CORE_MANAGED:" + id.nonce)) {
            previous?.cancelAndJoin()
            stopping?.join()
            runningManagedConfig = config.takeIf { id != null }
            serverName = config.optString("description")
            protocolState.value = ProtocolState.CONNECTING
            if (id != null) reply(replyTo, managedStartReply(config, ProtocolState.CONNECTING))
            runInterruptible(Dispatchers.IO) {
                protocol.stop()
                protocol.start(config, Builder())
            }
            protocolState.value = ProtocolState.CONNECTED
            if (id != null) {
                delay(CoreManagedSession.remaining(config, SystemClock.elapsedRealtime()))
                disconnect()
            }
        }
    }

    /** Reconnects the last config, unless the last connection was managed. */
    private fun connectLast() {
        val config = preferences.getString(PREFS_CONFIG_KEY, null) ?: return
        if (protocolState.value == ProtocolState.DISCONNECTED &&
            CoreManagedSession.mayRestore(preferences.getBoolean(PREFS_MANAGED_LAST, false))
        ) connect(JSONObject(config), false, null)
    }

    private fun disconnect() {
        if (disconnectionJob?.isActive == true ||
            protocolState.value == ProtocolState.DISCONNECTED && connectionJob?.isActive != true
        ) return
        managedOwner.bind(null)
        val connection = connectionJob
        connectionJob = null
        connection?.cancel()
        disconnectionJob = scope.launch {
            protocolState.value = ProtocolState.DISCONNECTING
            withTimeoutOrNull(DISCONNECT_TIMEOUT) {
                connection?.join()
                runInterruptible(Dispatchers.IO) { protocol.stop() }
            }
            protocolState.value = ProtocolState.DISCONNECTED
        }
    }

    /** Stops the running managed session only if it is the one named, and drops its resume record. */
    private fun stopManaged(slot: String?, nonce: String?, replyTo: Messenger?) {
        val running = runningManagedConfig?.let(CoreManagedSession.Id::from)
        val match = running != null && running.slot == slot && running.nonce == nonce
        if (match) disconnect()
        slot?.let { CoreUpdateResume.discard(this, slot = it) }
        val stopReply = {
            reply(replyTo, packToMessage(ServiceEvent.MANAGED_STOP_REPLY) {
                putString(MSG_MANAGED_SLOT, slot)
                putString(MSG_MANAGED_NONCE, nonce)
                putBoolean(MSG_STOP_MATCH, match)
                putStatus(Status(protocolState.value))
            })
        }
        // A matched stop is answered once the session has ended, so the reply carries DISCONNECTED.
        val stopping = disconnectionJob.takeIf { match }
        if (stopping == null) stopReply() else scope.launch { stopping.join(); stopReply() }
    }

    private fun onStateChanged(state: ProtocolState) {
        sendToClients(ServiceEvent.STATUS_CHANGED) { putSnapshot() }
        updateNotification()
        statisticsJob?.cancel()
        if (state == ProtocolState.CONNECTED) statisticsJob = scope.launch {
            while (true) {
                delay(1000L)
                val statistics = protocol.statistics
                sendToClients(ServiceEvent.STATISTICS_UPDATE) { putStatistics(statistics) }
            }
        }
        if (state == ProtocolState.DISCONNECTED) {
            runningManagedConfig = null
            scheduleStop()
        }
    }

    private fun updateNotification() {
        val state = protocolState.value
        val notification = ServiceNotification.build(this, serverName, state)
        if (state != ProtocolState.DISCONNECTED) {
            startForeground(ServiceNotification.ID, notification)
            notificationShown = true
        } else if (notificationShown) {
            // Kept when disconnected, so its connect button stays at hand.
            stopForeground(STOP_FOREGROUND_DETACH)
            getSystemService(NotificationManager::class.java)?.notify(ServiceNotification.ID, notification)
        }
    }

    /** The service ends itself once it has been idle with no client for STOP_SERVICE_TIMEOUT. */
    private fun scheduleStop() {
        stopJob?.cancel()
        stopJob = scope.launch {
            delay(STOP_SERVICE_TIMEOUT)
            if (clients.isEmpty() && protocolState.value == ProtocolState.DISCONNECTED) stopSelf()
        }
    }

    /** The state, with the slot and nonce of the running managed session if there is one. */
    private fun Bundle.putSnapshot() {
        putStatus(Status(protocolState.value))
        runningManagedConfig?.let(CoreManagedSession.Id::from)?.let {
            putString(MSG_MANAGED_SLOT, it.slot)
            putString(MSG_MANAGED_NONCE, it.nonce)
        }
    }

    private fun managedStartReply(config: JSONObject, state: ProtocolState) = packToMessage(ServiceEvent.MANAGED_START_REPLY) {
        putString(MSG_MANAGED_SLOT, config.optString("coreManagedId"))
        putString(MSG_MANAGED_NONCE, config.optString("coreManagedStartNonce"))
        putStatus(Status(state))
    }

    private fun sendToClients(event: ServiceEvent, block: Bundle.() -> Unit) =
        clients.values.toList().forEach { it.send(packToMessage(event, block)) }

    private fun reply(replyTo: Messenger?, message: Message) {
        replyTo?.let { IpcMessenger().apply { set(it) }.send(message) }
    }
}

/**
 * The service's protocol state: each change is passed to onChange as it is made (on the main
 * thread), so no step between two states is lost.
 */
internal class ObservedState(private val onChange: (ProtocolState) -> Unit) {
    var value = ProtocolState.DISCONNECTED
        set(state) {
            if (field == state) return
            field = state
            onChange(state)
        }
}
