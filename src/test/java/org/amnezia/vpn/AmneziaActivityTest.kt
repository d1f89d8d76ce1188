/*
 * The activity as the host starts it and the Qt front end drives it: start, plain and managed
 * configs, the VPN consent and its refusals, managed stops, a revoked consent, a lost binder, the
 * background unbind, the UI language and the passkey registration Qt uses.
 */
package org.amnezia.vpn

import android.Manifest
import android.content.pm.PackageManager
import java.io.File
import java.util.UUID
import org.amnezia.vpn.host.AppHost
import org.amnezia.vpn.host.QtCalls
import org.amnezia.vpn.protocol.ProtocolState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * AppHost starts the activity and its service under Robolectric, and QtCalls records each native
 * call as a string such as "onVpnStateChanged CONNECTED".
 */
@RunWith(RobolectricTestRunner::class)
class AmneziaActivityTest {
    private val host = AppHost()
    private val activity get() = host.activity
    private val calls get() = QtCalls.calls
    /**
     * Every managed start here uses this one slot, "core-managed-" followed by 64 characters.
     */
    private val slot = "core-managed-" + "ab".repeat(32)
    /**
     * Two random nonces tell apart two managed starts on the same slot.
     */
    private val a = UUID.randomUUID().toString()
    private val b = UUID.randomUUID().toString()

    @Before
    fun start() = host.start()

    @After
    fun finish() = host.finish()

    private fun run(vararg commands: String) = commands.forEach(host::command)

    /**
     * Host commands take file paths, so each config is written to a temporary file and its path is
     * returned.
     */
    private fun file(text: String) = File.createTempFile("host", ".json").apply {
        deleteOnExit()
        writeText(text)
    }.path

    /**
     * The managed text goes in just before the "tun" key, so it must end with a comma; an empty
     * string gives a plain config.
     */
    private fun config(managed: String = "") = file(
        """{"protocol":"xray","description":"Test server",$managed"tun":{"address":"10.66.0.2/24",""" +
            """"dns":"10.66.0.1","mtu":1400},"xray_config_data":{"outbounds":[{"protocol":"vless"}]}}"""
    )

    private fun managed(nonce: String, durationMs: Long = 60_000) = config(
        """"coreManaged":true,"coreManagedId":"$slot","coreManagedStartNonce":"$nonce","coreManagedDurationMs":$durationMs,"""
    )

    /**
     * Strips the call name, so "onVpnStateChanged CONNECTED" becomes "CONNECTED".
     */
    private fun states() = calls.filter { it.startsWith("onVpnStateChanged") }.map { it.substringAfter(' ') }

    private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun startBindsAndReportsTheStatusOnce() {
        assertTrue(activity.isServiceConnected)
        // Exactly one onStatus is expected, because the activity waits for a status from its
        // creation.
        assertEquals(listOf("onStatus DISCONNECTED"), calls.filter { it.startsWith("onStatus") })
    }

    @Test
    fun plainConfigConnectsReportsStatisticsAndStops() {
        // The background and foreground steps unbind and bind again; the states list stays at four
        // entries.
        run("start ${config()}", "consent allow", "wait 1000", "stop", "background", "foreground")
        // Binding again does not restart the stopped VPN.
        assertEquals(listOf("CONNECTING", "CONNECTED", "DISCONNECTING", "DISCONNECTED"), states())
        assertTrue(calls.any { it.startsWith("onStatisticsUpdate") })
    }

    @Test
    fun deniedConsentRejectsThePreparingStart() {
        run("start ${managed(a)}", "consent deny")
        // On denial the managed snapshot comes before the consent rejection.
        assertEquals(listOf("onManagedSnapshot DISCONNECTED $slot $a", "onVpnPermissionRejected"), calls.takeLast(2))
        assertFalse(activity.preparingManaged())
    }

    @Test
    fun anotherActiveVpnIsSwitchedOnlyWhenConfirmed() {
        // With another VPN active, the start asks for a switch first; "no" rejects the start,
        // while "yes" leads on to the system consent.
        run("other-vpn on", "start ${config()}")
        assertEquals("Switch VPN?", dialogTitle())
        run("dialog no")
        assertEquals("onVpnPermissionRejected", calls.last())
        run("start ${config()}", "dialog yes", "consent allow")
        assertEquals("CONNECTED", states().last())
    }

    @Test
    fun managedStartReportsItsIdAndAnExpiredOneIsNotSent() {
        // With the consent already held, no consent screen is shown, so the managed start connects
        // at once.
        run("consent-held yes", "start ${managed(a)}")
        assertTrue("onManagedSnapshot CONNECTED $slot $a" in calls)
        // The consent screen outlasts the second session's time.
        run("consent-held no", "start ${managed(b, durationMs = 1000)}", "wait 2000", "consent allow")
        assertEquals("onManagedSnapshot DISCONNECTED $slot $b", calls.last { b in it })
        // The activity drops it itself: the service never sees it.
        assertTrue(ShadowLog.getLogsForTag("AmneziaVpnService").none { it.msg == "Managed start refused" })
    }

    @Test
    fun managedStopGoesToTheServiceWhenConnectedAndStaysLocalWhilePreparing() {
        // Counts the stop broadcasts: a connected session's stop reaches the service, while a
        // preparing one is cancelled in the activity, so the count stays at 1.
        val stopBroadcasts = { shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.count { it.action == ACTION_STOP_MANAGED } }
        run("consent-held yes", "start ${managed(a)}", "stop-managed $slot $a")
        assertEquals(1, stopBroadcasts())
        assertTrue(activity.stops.isEmpty())
        assertEquals("onManagedSnapshot DISCONNECTED $slot $a", calls.last { a in it })
        run("consent-held no", "start ${managed(b)}", "stop-managed $slot $b")
        assertEquals("onManagedSnapshot DISCONNECTED $slot $b", calls.last())
        assertEquals(1, stopBroadcasts())
    }

    @Test
    fun savedLogsTakeLinesOnlyWhileSwitchedOn() {
        val saved = File(activity.filesDir, "vpn.log")
        // Saving is switched off before the stop, so the second connection still reports CONNECTED
        // but writes no line to the file.
        run("logs on", "start ${config()}", "consent allow", "logs off", "stop", "start ${config()}")
        assertEquals(2, calls.count { it == "onVpnStateChanged CONNECTED" })
        assertEquals(1, Regex("Xray core running").findAll(saved.readText()).count())
    }

    @Test
    fun grantedNotificationPermissionRefreshesTheNotification() {
        run("start ${config()}", "consent allow")
        // The notification is captured before the grant; the grant makes the service post a new
        // one, which is compared by identity.
        val shown = shadowOf(host.service).lastForegroundNotification
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        assertTrue(shown !== shadowOf(host.service).lastForegroundNotification)
    }

    @Test
    fun revokedConsentShowsTheSettingsDialog() {
        // Revoking the consent while connected must raise the settings dialog and a service error.
        run("start ${config()}", "consent allow", "revoke")
        assertEquals("VPN setup failed", dialogTitle())
        assertTrue("onServiceError" in calls)
    }

    @Test
    fun lostBinderDropsStaleRepliesRebindsAndReportsAMissingStart() {
        run("consent-held yes", "start ${managed(a)}")
        val old = host.service!!
        calls.clear()
        // The start of b is sent, and the service dies before it answers.
        activity.startVpn(File(managed(b)).readText())
        // Runs the main looper one task at a time until the managed CONNECT for b is marked as
        // submitted, so the service dies with that start unanswered.
        while (activity.submitted.id == null) ShadowLooper.shadowMainLooper().runOneTask()
        run("service-died")
        // A late error from the dead service belongs to an older bind generation, so it must not
        // reach Qt as onServiceError.
        old.onError("late")
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isServiceConnected)
        assertTrue("onManagedSnapshot DISCONNECTED $slot $b" in calls)
        // The calls were cleared after a's start, so this single onStatus comes from the new
        // channel after the rebind.
        assertEquals(listOf("onStatus DISCONNECTED"), calls.filter { it.startsWith("onStatus") })
        assertFalse("onServiceError" in calls)
    }

    @Test
    fun backgroundUnbindsOnceNoStopIsPending() {
        run("consent-held yes", "start ${managed(a)}")
        // The stop is queued, so going to the background keeps the binding until the stop's reply
        // arrives, then unbinds.
        activity.stopManaged(slot, a)
        run("background")
        assertTrue(activity.stops.isEmpty())
        assertFalse(activity.isServiceConnected)
        // The stop's reply came once the session had ended.
        assertEquals("onManagedSnapshot DISCONNECTED $slot $a", calls.last { a in it })
        run("foreground")
        assertTrue(activity.isServiceConnected)
    }

    @Test
    fun uiLanguageLocalizesLabelsAndItsBroadcastIsAccepted() {
        try {
            run("language ru-RU")
            assertEquals("Подключено", activity.getString(ProtocolState.CONNECTED))
            assertTrue(CoreUiLocale.accept(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()))
        } finally {
            // Resets the language even on failure, so later tests see the English labels.
            CoreUiLocale.apply(activity, "en-US")
        }
    }

    @Test
    fun passkeyStartStopsAtTheSigningIdentityAndCancelOrDestroyWithoutAttemptDeliverNothing() {
        // Request 7 is cancelled after it starts; request 8 comes after destroy and finish, and
        // each must deliver exactly the expected outcome.
        run("passkey 7 ${file("{}")}", "passkey-cancel 7")
        activity.passkey.destroy()
        activity.finish()
        run("passkey 8 ${file("{}")}")
        assertEquals(
            listOf("deliver 7 platform_identity_mismatch", "deliver 8 platform_unavailable"),
            calls.filter { it.startsWith("deliver") }
        )
    }
}
