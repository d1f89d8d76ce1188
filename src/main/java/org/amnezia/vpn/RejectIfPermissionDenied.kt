/*
 * Waits for Qt to initialize; if the supplied check returns true, cancels the preparing start and
 * tells Qt.
 */
package org.amnezia.vpn

import org.amnezia.vpn.qt.QtAndroidController

internal suspend fun AmneziaActivity.rejectIfPermissionDenied(current: () -> Boolean) {
    qtInitialized.await()
    if (current()) {
        rejectPreparingStart()
        QtAndroidController.onVpnPermissionRejected()
    }
}
