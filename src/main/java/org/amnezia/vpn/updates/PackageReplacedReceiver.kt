/*
 * Hears that this app has been replaced by an update and lets CoreUpdateResume start the session
 * it captured before.
 */
package org.amnezia.vpn.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) CoreUpdateResume.afterReplacement(context)
    }
}
