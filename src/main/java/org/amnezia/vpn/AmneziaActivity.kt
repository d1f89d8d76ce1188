/*
 * The launcher activity that the Qt front end drives through JNI. It binds the VPN service that
 * VpnProto names, one bind generation at a time, and talks to it over Messenger IPC; replies go to
 * ReplyHandler. Qt starts configs here: a managed config is stamped, begun, cleared by the VPN
 * consent and queued as pending until the fresh connection settles it; a plain one is sent once
 * consent is held. It also stops the VPN or a managed session, asks for the status, switches log
 * saving, answers the system consent screen and the notification permission, rebinds a lost
 * binder in the foreground, unbinds in the background and owns the passkey registration Qt uses.
 */
package org.amnezia.vpn

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Messenger
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.amnezia.vpn.enrollment.CoreManagedSession
import org.amnezia.vpn.enrollment.CorePasskeyRegistration
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.qt.QtAndroidController
import org.amnezia.vpn.util.Log
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "AmneziaActivity"
private const val CHECK_VPN_PERMISSION = 1
private const val REQUEST_NOTIFICATION_PERMISSION = 2

class AmneziaActivity : Activity() {
    private val mainScope = MainScope()

    // Each bind gets a new generation; connections and replies of an older one are ignored.
    internal var bindGeneration = 0L
    internal var observedService = false
    internal val vpnServiceMessenger = IpcMessenger(LostBinderRef(this))
    internal var activityMessenger: Messenger? = null
    internal var isServiceConnected = false
    internal var boundProto: VpnProto? = null
    private var serviceConnection: ActivityServiceConnection? = null

    // The generation of managed starts, also the lock under which a pending start is put and taken.
    internal val coreManagedStartGeneration = AtomicLong()
    internal val pendingCoreManaged = CoreManagedSession.Pending()
    internal val submitted = CoreManagedSession.Submitted()
    internal val stops = mutableSetOf<CoreManagedSession.Id>()
    internal var lastSnapshot: CoreManagedSession.Id? = null
    private val starts = CoreManagedSession.Starts()

    // Qt waits for the first status, so it is awaited from the start.
    internal var isWaitingStatus = true
    internal var foreground = false
    internal val qtInitialized = CompletableDeferred<Unit>()
    private var consentAnswer: ((Boolean) -> Unit)? = null

    val passkey = CorePasskeyRegistration(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATION_PERMISSION)
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        if (serviceConnection == null) doBindService(boundProto ?: VpnProto.XRAY)
    }

    override fun onStop() {
        foreground = false
        // A pending stop keeps the binding until its reply arrives (ReplyHandler unbinds then).
        if (stops.isEmpty()) doUnbindService()
        super.onStop()
    }

    override fun onDestroy() {
        passkey.destroy()
        mainScope.cancel()
        doUnbindService()
        super.onDestroy()
    }

    // The service opens the activity with ACTION_CONNECT when its notification's connect action
    // needs the VPN consent first.
    private fun handleIntent(intent: Intent?) {
        if (intent?.action != ACTION_CONNECT) return
        requestConsent({ true }) {
            startService(
                Intent(this, XrayService::class.java)
                    .setAction(ACTION_CONNECT)
                    .putExtra(AFTER_PERMISSION_CHECK, true)
            )
        }
    }

    private fun requestConsent(current: () -> Boolean, granted: () -> Unit) {
        val denied: () -> Unit = { mainScope.launch { rejectIfPermissionDenied(current) } }
        VpnSwitchConsent.request(this, current, denied, granted) { consentIntent ->
            consentAnswer = { allowed -> if (!allowed) denied() else if (current()) granted() }
            startActivityForResult(consentIntent, CHECK_VPN_PERMISSION)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CHECK_VPN_PERMISSION) {
            val answer = consentAnswer
            consentAnswer = null
            answer?.invoke(resultCode == RESULT_OK)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            vpnServiceMessenger.send(Action.NOTIFICATION_PERMISSION_GRANTED, activityMessenger)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /* Entry points called from native code (the Qt front end) */

    fun qtReady() {
        qtInitialized.complete(Unit)
    }

    fun startVpn(vpnConfig: String) {
        val config = try {
            JSONObject(vpnConfig)
        } catch (e: JSONException) {
            Log.e(TAG, "VPN config is not JSON: ${e.message}")
            QtAndroidController.onServiceError()
            return
        }
        if (!CoreManagedSession.isManaged(config)) {
            // A plain start also withdraws a preparing managed one.
            starts.begin(null)
            requestConsent({ !preparingManaged() }) { connectToVpn(vpnConfig) }
            return
        }
        val id = CoreManagedSession.Id.from(config)
        if (id == null || !CoreManagedSession.stamp(config, SystemClock.elapsedRealtime()) || !starts.begin(id)) {
            Log.w(TAG, "Managed start refused")
            id?.let { reportSnapshot(ProtocolState.DISCONNECTED, it) }
            return
        }
        val generation = synchronized(coreManagedStartGeneration) { coreManagedStartGeneration.incrementAndGet() }
        val current = { starts.current() == id && coreManagedStartGeneration.get() == generation }
        requestConsent(current) {
            synchronized(coreManagedStartGeneration) {
                if (!current()) return@requestConsent
                pendingCoreManaged.put(generation, config.toString())
            }
            // A fresh connection settles the pending start (ActivityServiceConnection).
            doUnbindService()
            doBindService(boundProto ?: VpnProto.XRAY)
        }
    }

    fun stopVpn() {
        vpnServiceMessenger.send(Action.DISCONNECT, activityMessenger)
    }

    fun stopManaged(slot: String, nonce: String) {
        val id = CoreManagedSession.Id.parse(slot, nonce) ?: return
        val cancelledLocally = synchronized(coreManagedStartGeneration) {
            starts.cancel(id).also {
                if (it) {
                    coreManagedStartGeneration.incrementAndGet()
                    pendingCoreManaged.cancel()
                }
            }
        }
        stopManagedSession(cancelledLocally, id)
    }

    fun requestStatus() {
        isWaitingStatus = true
        vpnServiceMessenger.send(Action.REQUEST_STATUS, activityMessenger)
    }

    fun setSaveLogs(enabled: Boolean) {
        Log.saveLogs(this, enabled)
        vpnServiceMessenger.send(packToMessage(Action.SET_SAVE_LOGS) {
            putBoolean(MSG_SAVE_LOGS, enabled)
        }, activityMessenger)
    }

    /* Used by the connection, the reply handler and the stop */

    internal fun makeReplyMessenger(generation: Long) =
        Messenger(ReplyHandler(generation, this, Looper.getMainLooper()))

    internal fun preparingManaged() = starts.current() != null

    internal fun connectToVpn(vpnConfig: String) {
        val id = CoreManagedSession.Id.from(JSONObject(vpnConfig))
        if (id != null) {
            // Only the preparing start is sent, once; it then waits for the service's reply.
            if (!starts.dispatch(id)) return
            submitted.mark(id, bindGeneration)
        }
        vpnServiceMessenger.send(packToMessage(Action.CONNECT) {
            putString(MSG_VPN_CONFIG, vpnConfig)
            if (id != null) putBoolean(CORE_MANAGED_START, true)
        }, activityMessenger)
    }

    internal fun rejectPreparingStart() {
        val id = synchronized(coreManagedStartGeneration) {
            coreManagedStartGeneration.incrementAndGet()
            pendingCoreManaged.cancel()
            starts.current()?.takeIf(starts::cancel)
        }
        id?.let { reportSnapshot(ProtocolState.DISCONNECTED, it) }
    }

    internal fun sendManagedStop(id: CoreManagedSession.Id) =
        vpnServiceMessenger.send(packToMessage(Action.STOP_MANAGED) {
            putString(MSG_MANAGED_SLOT, id.slot)
            putString(MSG_MANAGED_NONCE, id.nonce)
        }, activityMessenger)

    internal fun reportSnapshot(state: ProtocolState, id: CoreManagedSession.Id?) =
        QtAndroidController.onManagedSnapshot(state.ordinal, id?.slot.orEmpty(), id?.nonce.orEmpty())

    // Looks among this app's running services, foreground first, for a VPN service other than the
    // bound one, and binds it instead when there is one.
    internal fun probeAnotherService(): Boolean {
        val running = getSystemService(ActivityManager::class.java)
            ?.getRunningServices(Int.MAX_VALUE).orEmpty()
            .filter { it.service.packageName == packageName }
            .sortedWith(RunningServiceForegroundComparator())
        val proto = running.firstNotNullOfOrNull { info ->
            VpnProto.entries.firstOrNull { it.serviceClass.name == info.service.className }
        }
        if (proto == null || proto == boundProto) return false
        doUnbindService()
        doBindService(proto)
        return true
    }

    // A stop could not go over the bound channel: bind the Xray service, whose connection resends
    // the queued stops.
    internal fun reconcileService() {
        if (serviceConnection != null && boundProto?.serviceClass == XrayService::class.java) return
        doUnbindService()
        doBindService(VpnProto.XRAY)
    }

    private fun doBindService(proto: VpnProto) {
        val connection = ActivityServiceConnection(++bindGeneration, this)
        boundProto = proto
        serviceConnection = connection
        bindService(Intent(this, proto.serviceClass), connection, Context.BIND_AUTO_CREATE)
    }

    // The state is cleared before the last message, so a dead binder reported by that send finds
    // nothing left to unbind.
    internal fun doUnbindService() {
        val connection = serviceConnection ?: return
        serviceConnection = null
        bindGeneration++
        isServiceConnected = false
        val replyTo = activityMessenger
        activityMessenger = null
        vpnServiceMessenger.send(packToMessage(Action.UNREGISTER_CLIENT) {
            putString(MSG_CLIENT_NAME, "Activity")
        }, replyTo)
        vpnServiceMessenger.reset()
        unbindService(connection)
    }

    // The service's binder is gone: Qt hears that the VPN is down (and waits for the status of the
    // new channel), and the service is bound again while the activity is in the foreground.
    internal fun lostBinder() {
        Log.w(TAG, "VPN service binder lost")
        val proto = boundProto ?: VpnProto.XRAY
        vpnServiceMessenger.reset()
        doUnbindService()
        if (observedService) {
            observedService = false
            isWaitingStatus = true
            lastSnapshot?.let { reportSnapshot(ProtocolState.DISCONNECTED, it) }
            lastSnapshot = null
            QtAndroidController.onVpnStateChanged(ProtocolState.DISCONNECTED.ordinal)
        }
        if (foreground) doBindService(proto)
    }
}
