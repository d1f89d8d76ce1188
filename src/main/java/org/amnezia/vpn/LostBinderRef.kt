/*
 * Wraps lostBinder as a no-argument function value for this activity.
 * A callable object that invokes lostBinder on the activity it holds.
 */
package org.amnezia.vpn

internal class LostBinderRef(
    val activity: AmneziaActivity,
) : () -> Unit {

    override fun invoke() {
        activity.lostBinder()
    }
}
