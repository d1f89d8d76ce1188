/*
 * A callable object that invokes lostBinder on the activity it holds.
 */
package org.amnezia.vpn

private class LostBinderRef2(
    val activity: AmneziaActivity,
) : () -> Unit {

    override fun invoke() {
        activity.lostBinder()
    }
}
