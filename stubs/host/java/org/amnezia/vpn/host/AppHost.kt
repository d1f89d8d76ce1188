/*
 * The start: stands in for Android and the Qt front end around the app, under Robolectric. main()
 * runs AppHost in a Robolectric sandbox; it installs the keystore stand-in, sets a boot count,
 * creates the activity, creates and binds the service when the activity binds it, delivers started
 * services, tells the activity that Qt is ready and then runs one command a line from standard
 * input (README, "Start"), printing Qt's callbacks, notification and dialog changes and log lines.
 * The tests use the same host as their fixture: start(), command(…), finish().
 */
package org.amnezia.vpn.host

import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.app.Activity
import java.io.File
import java.security.Security
import java.time.Duration
import kotlin.system.exitProcess
import org.amnezia.vpn.ACTION_CONNECT
import org.amnezia.vpn.ACTION_DISCONNECT
import org.amnezia.vpn.AmneziaActivity
import org.amnezia.vpn.CoreUiLocale
import org.amnezia.vpn.ServiceNotification
import org.amnezia.vpn.XrayService
import org.amnezia.vpn.enrollment.CoreEnrollmentStore
import org.amnezia.vpn.protocol.ProtocolState
import org.amnezia.vpn.updates.CoreUpdatePlan
import org.amnezia.vpn.updates.CoreUpdateResume
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf

fun main() {
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<AmneziaActivity>? = null
    val activity: AmneziaActivity get() = controller!!.get()
    private val keyStore = AndroidKeyStoreProvider()
    private var services = ServiceHost(app, XrayService::class.java)
    val service: XrayService? get() = services.service()
    private var notification: Notification? = null
    private var dialog: AlertDialog? = null

    @Test
    fun run() {
        start()
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            if (line == "quit") break
            // A missing argument or file ends only this command.
            try {
                command(line)
            } catch (e: Exception) {
                println("error: $e")
            }
        }
        finish()
    }

    fun start() {
        QtCalls.calls.clear()
        // Log lines go to standard output, without the lifecycle lines of the test monitor.
        ShadowLog.stream = System.out
        ShadowLog.setLoggable("LifecycleMonitor", Log.ASSERT)
        ShadowLog.setLoggable("WindowOnBackDispatcher", Log.ASSERT)
        Security.addProvider(keyStore)
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        open()
        settle()
    }

    // The user opens the app: the activity binds the service, and Qt reports that it is ready.
    private fun open() {
        services.bindAndCreate()
        controller = Robolectric.buildActivity(AmneziaActivity::class.java).setup()
        settle()
        activity.qtReady()
    }

    fun finish() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        settle()
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
    }

    fun command(line: String) {
        val words = line.split(" ").filter(String::isNotEmpty)
        val argument = words.getOrElse(1) { "" }
        when (words[0]) {
            "start" -> activity.startVpn(File(argument).readText())
            "stop" -> activity.stopVpn()
            "stop-managed" -> activity.stopManaged(argument, words[2])
            "status" -> activity.requestStatus()
            "logs" -> activity.setSaveLogs(argument == "on")
            "language" -> CoreUiLocale.apply(activity, argument)
            "consent-held" -> ShadowVpnService.setPrepareResult(
                if (argument == "yes") null else Intent("android.net.vpn.CONSENT")
            )
            "consent" -> answerConsent(argument == "allow")
            "other-vpn" -> otherVpn(argument == "on")
            "dialog" -> dialog?.getButton(
                if (argument == "yes") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE
            )?.performClick()
            "notify" -> notification?.actions?.map { it.actionIntent }?.firstOrNull {
                shadowOf(it).savedIntent.action == if (argument == "connect") ACTION_CONNECT else ACTION_DISCONNECT
            }?.send()
            "revoke" -> service?.onRevoke()
            "always-on" -> app.startService(Intent(VpnService.SERVICE_INTERFACE).setClass(app, XrayService::class.java))
            "service-died" -> {
                serviceDied()
                services.bindAndCreate()
                shadowOf(app).boundServiceConnections.forEach {
                    it.onServiceDisconnected(ComponentName(app, XrayService::class.java))
                }
            }
            "background" -> controller!!.pause().stop()
            // After the app was replaced, the user opens it again.
            "foreground" -> controller?.restart()?.resume() ?: open()
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(argument.toLong()))
            "update" -> CoreUpdateResume.request(
                app,
                CoreUpdatePlan(argument, "", 0, "", words[3].toLong(), words[4], "", "", words[2]),
                words[5].toInt()
            ) { println("update: capture $it") }
            "package-replaced" -> {
                controller?.pause()?.stop()?.destroy()
                controller = null
                serviceDied()
                app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
            }
            "passkey" -> activity.passkey.start(argument.toLong(), File(words[2]).readText())
            "passkey-cancel" -> activity.passkey.cancel(argument.toLong())
            "enrollment" -> store(
                if (argument == "write") CoreEnrollmentStore.write(app, File(words[2]).readBytes())
                else CoreEnrollmentStore.read(app)
            )
            "profile" -> store(
                if (argument == "write") CoreEnrollmentStore.writeProfile(app, words[2], File(words[3]).readBytes())
                else CoreEnrollmentStore.readProfile(app, words[2])
            )
            else -> println("unknown: $line")
        }
        settle()
    }

    // The service's process ends (its receivers and tunnel with it); a started or bound service
    // then runs in a new instance.
    private fun serviceDied() {
        service?.onDestroy()
        services = ServiceHost(app, XrayService::class.java)
        notification = null
    }

    // The user answers the system consent screen the activity opened; allowing it holds consent.
    private fun answerConsent(allow: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(
            request.intent,
            if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            null
        )
    }

    // Another app's VPN network: a VPN transport whose owner is not this app.
    private fun otherVpn(on: Boolean) {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(VPN_NETWORK)
        if (!on) {
            connectivity.removeNetwork(network)
            return
        }
        connectivity.addNetwork(
            network,
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, true
            )
        )
        connectivity.setNetworkCapabilities(
            network,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            }
        )
    }

    private fun store(result: Any?) = println(
        "store: " + when (result) {
            null -> "null"
            is ByteArray -> if (result.isEmpty()) "empty" else String(result)
            else -> result
        }
    )

    // Runs the main looper, and waits for the service's work off it while it is connecting or
    // disconnecting, then prints what the user would now see.
    fun settle() {
        for (round in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            services.deliverStartedServices()
            // The service opens the activity with ACTION_CONNECT to ask for consent.
            generateSequence { shadowOf(app).nextStartedActivity }
                .filter { it.action == ACTION_CONNECT }
                .forEach { controller?.newIntent(it) }
            if (round > 1 && service?.protocolState?.value !in TRANSITIONS) break
            Thread.sleep(10)
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        notifications.getNotification(ServiceNotification.ID)?.let {
            if (it !== notification) {
                notification = it
                println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
                    "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
            dialog = it
            println("dialog: ${shadowOf(it).title}")
        }
    }

    private companion object {
        const val VPN_NETWORK = 7
        val TRANSITIONS = setOf(ProtocolState.CONNECTING, ProtocolState.DISCONNECTING, ProtocolState.RECONNECTING)
    }
}
