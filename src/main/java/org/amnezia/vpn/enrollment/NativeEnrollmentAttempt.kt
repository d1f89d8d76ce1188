/*
 * Holds at most one in-flight enrollment Ticket: begin stores it, and take, cancel or clear
 * release it. Ownership is checked by identity, so a stale ticket never matches.
 */
package org.amnezia.vpn.enrollment

import java.nio.charset.CharacterCodingException
import org.json.JSONException

internal class NativeEnrollmentAttempt(
    private val now: () -> Long,
) {
    class Ticket(val generation: Long, val context: NativeEnrollmentProtocol.Context, val deadline: Long)

    private var active: Ticket? = null

    val busy get() = active != null

    @Throws(CharacterCodingException::class, JSONException::class)
    fun begin(generation: Long, context: NativeEnrollmentProtocol.Context, policy: NativeEnrollmentProtocol.Policy): Ticket {
        // Only one attempt may run at a time, so a second begin throws IllegalStateException.
        check(active == null)
        require(generation > 0)
        context.validate(policy)
        // Map the server-side remaining lifetime onto the local clock
        val deadline = now() + (context.expiresAt - context.serverTime)
        return Ticket(generation, context, deadline).also { active = it }
    }

    fun owns(ticket: Ticket): Boolean = active === ticket

    fun expired(ticket: Ticket): Boolean = now() >= ticket.deadline

    fun take(ticket: Ticket): Boolean {
        if (!owns(ticket)) return false
        active = null
        return true
    }

    fun cancel(generation: Long): Ticket? {
        val ticket = active ?: return null
        // A mismatched generation leaves the active ticket in place and returns null.
        if (ticket.generation != generation) return null
        active = null
        return ticket
    }

    fun clear(): Ticket? = active.also { active = null }
}
