/*
 * Sorts running service records so that foreground ones come first.
 */
package org.amnezia.vpn

import android.app.ActivityManager

/**
 * A (descending) way to prefer [ActivityManager.RunningServiceInfo.foreground] service registration
 * over background one if any.
 */
internal class RunningServiceForegroundComparator :
    Comparator<ActivityManager.RunningServiceInfo> {
    /**
     * The arguments are swapped, and false sorts before true, so foreground records rank first:
     * [background, foreground] becomes [foreground, background].
     */
    override fun compare(
        a: ActivityManager.RunningServiceInfo,
        b: ActivityManager.RunningServiceInfo
    ) = compareValues(b.foreground, a.foreground)
}
