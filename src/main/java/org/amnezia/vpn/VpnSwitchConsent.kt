/*
 * Decides whether the app may start its VPN and guides the user through Android's consent. request
 * first checks current(), then looks for a VPN owned by another app and hands off to
 * askBeforeSwitch. askBeforeSwitch asks for confirmation only when such a VPN exists, then runs
 * either prepare or the denied callback. prepare either reports granted or passes the system
 * consent intent to launchPermission. Failures in the lookup or launch end in explainSettings,
 * which offers the system VPN settings and calls its done callback when dismissed.
 */
package org.amnezia.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.provider.Settings
import android.widget.Toast

object VpnSwitchConsent {
    const val PERMISSION_LOST = "core_vpn_permission_changed"

    /**
     * Returns true when any network carries the VPN transport and its owner uid differs from this
     * process, so the app's own tunnel never counts; it returns false when ConnectivityManager is
     * unavailable.
     */
    fun activeVpn(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        var active = false
        manager.allNetworks.forEach { network ->
            val capabilities = manager.getNetworkCapabilities(network)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
                active = active || capabilities.ownerUid != android.os.Process.myUid()
        }
        return active
    }

    fun request(
        activity: Activity,
        current: () -> Boolean,
        denied: () -> Unit,
        granted: () -> Unit,
        launchPermission: (Intent) -> Unit
    ) {
        // Checking current() first means a request that is no longer wanted shows nothing and
        // calls no callback.
        if (!current()) return
        askBeforeSwitch(
            active = try {
                activeVpn(activity)
            } catch (_: SecurityException) {
                // A SecurityException from the network lookup leaves request at once: the settings
                // dialog is shown, denied runs when it is dismissed, and no confirmation is asked.
                explainSettings(activity, denied)
                return
            },
            current = current,
            confirm = { choice ->
                AlertDialog.Builder(activity, R.style.CoreVpnAlert)
                    .setTitle(CoreUiLocale.text(activity, R.string.vpnSwitchTitle))
                    .setMessage(CoreUiLocale.text(activity, R.string.vpnSwitchMessage))
                    .setPositiveButton(CoreUiLocale.text(activity, R.string.vpnSwitchAction)) { _, _ -> choice(true) }
                    .setNegativeButton(CoreUiLocale.text(activity, R.string.cancel)) { _, _ -> choice(false) }
                    .setOnCancelListener { choice(false) }
                    .show()
            },
            cancel = denied,
            prepare = {
                try {
                    // VpnService.prepare returns null when this app already holds VPN consent, so
                    // granted runs at once; otherwise the returned intent goes to launchPermission
                    // to show the system consent screen.
                    val intent = VpnService.prepare(activity)
                    if (intent == null) granted() else launchPermission(intent)
                } catch (_: ActivityNotFoundException) {
                    explainSettings(activity, denied)
                } catch (_: SecurityException) {
                    explainSettings(activity, denied)
                }
            }
        )
    }

    /**
     * True when another app's VPN is active or consent is missing, and also when the lookup throws
     * SecurityException, so doubtful cases go through the permission flow.
     */
    fun needsPermissionActivity(context: Context): Boolean =
        try {
            activeVpn(context) || !permissionGranted(context)
        } catch (_: SecurityException) {
            true
        }

    fun permissionGranted(context: Context): Boolean =
        try {
            VpnService.prepare(context) == null
        } catch (_: SecurityException) {
            false
        }

    fun explainSettings(activity: Activity, done: () -> Unit = {}) {
        // A finishing or destroyed activity cannot host a dialog, so nothing is shown and done is
        // not called in that case.
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity, R.style.CoreVpnAlert)
            .setTitle(CoreUiLocale.text(activity, R.string.vpnSetupFailed))
            .setMessage(CoreUiLocale.text(activity, R.string.vpnSetupFailedMessage))
            .setNegativeButton(CoreUiLocale.text(activity, R.string.ok), null)
            .setPositiveButton(CoreUiLocale.text(activity, R.string.openVpnSettings)) { _, _ ->
                try {
                    // Failing to open the VPN settings screen only shows a toast; the dialog still
                    // dismisses and done still runs.
                    activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        CoreUiLocale.text(activity, R.string.vpnSettingsUnavailable),
                        Toast.LENGTH_LONG
                    ).show()
                } catch (_: SecurityException) {
                    Toast.makeText(
                        activity,
                        CoreUiLocale.text(activity, R.string.vpnSettingsUnavailable),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            .setOnDismissListener { done() }
            .show()
    }

    internal fun askBeforeSwitch(
        active: Boolean,
        current: () -> Boolean,
        confirm: ((Boolean) -> Unit) -> Unit,
        cancel: () -> Unit,
        prepare: () -> Unit
    ) {
        // Both the first check and the answer check current(), because the state may change while
        // the dialog is open; a stale answer is dropped without calling cancel or prepare.
        if (!current()) return
        if (!active) {
            prepare()
            return
        }
        // Only the first answer delivered to the choice callback acts; any later call is ignored,
        // so prepare or cancel never runs twice.
        var handled = false
        confirm { approved ->
            if (handled || !current()) return@confirm
            handled = true
            if (approved) prepare() else cancel()
        }
    }
}
