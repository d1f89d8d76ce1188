/*
 * Wraps lostBinder as a no-argument function value for this activity.
 */
package org.amnezia.vpn

internal class LostBinderRef1(
    val activity: AmneziaActivity,
) : () -> Unit {

    override fun invoke() {
        activity.lostBinder()
    }
}
