/*
 * Validates core-managed VPN session identifiers and tracks their time limits and one-time use,
 * all against a caller-supplied elapsed-time value. Id.from reads the slot and start nonce from a
 * config that isManaged marks. stamp writes coreManagedDeadlineElapsedMs from the configured
 * duration, and remaining, Pending.take and ReplayGuard.consume read that deadline back, so a
 * config must be stamped before those accept it. Starts, Owner, Pending and ReplayGuard lock on
 * themselves so they can be shared across threads, while Submitted has no locking.
 */
package org.amnezia.vpn.enrollment

import org.json.JSONObject

object CoreManagedSession {
    /**
     * The constructor is private so callers build instances through parse, which fills both fields
     * only after both patterns match.
     */
    data class Id private constructor(val slot: String, val nonce: String) {
        companion object {
            private val slotPattern = Regex("^core-managed-[a-f0-9]{64}$")
            private val noncePattern = Regex("^[a-f0-9]{8}-(?:[a-f0-9]{4}-){3}[a-f0-9]{12}$")

            fun parse(slot: String?, nonce: String?): Id? {
                // A null or non-matching argument gives null; for example, a slot of
                // "core-managed-" followed by 63 hex digits, or any uppercase hex, fails.
                return if (slot != null && nonce != null && slotPattern.matches(slot) && noncePattern.matches(nonce)) {
                    Id(slot, nonce)
                } else {
                    null
                }
            }

            fun from(config: JSONObject): Id? {
                // A non-managed config gives null without reading its fields, and a missing key
                // reads as an empty string, which fails the patterns.
                if (!isManaged(config)) {
                    return null
                }
                return parse(
                    config.optString("coreManagedId"),
                    config.optString("coreManagedStartNonce"),
                )
            }
        }
    }

    /**
     * Remembers one submitted id together with the channel generation it was sent on, until it is
     * acknowledged or reported missing.
     */
    class Submitted {
        var id: Id? = null
            private set
        private var channel = 0L

        fun mark(value: Id, generation: Long) {
            id = value
            channel = generation
        }

        fun acknowledge(value: Id): Boolean {
            // Equality is the data-class comparison of slot and nonce, so a stale acknowledgement
            // returns false and leaves the recorded id in place.
            if (id != value) {
                return false
            }
            id = null
            return true
        }

        /**
         * After mark(A, 3), a call with (B, 4) returns A and clears it, a call with (B, 3) or (A,
         * 4) returns null and keeps A.
         */
        fun missingOnNewChannel(owner: Id?, generation: Long): Id? {
            val current = id ?: return null
            if (generation == channel || owner == current) {
                return null
            }
            id = null
            return current
        }

        fun clear(): Id? {
            val current = id
            id = null
            return current
        }
    }

    // Ids cancelled before they were begun are remembered so a late begin is refused.
    class Starts {
        /**
         * Insertion order is kept so the trimming loop in cancel drops the oldest ids first.
         */
        private val cancelled = linkedSetOf<Id>()
        private var preparing: Id? = null

        @Synchronized
        fun begin(id: Id?): Boolean {
            // A null id is always accepted and resets preparing to null.
            if (id == null || id !in cancelled) {
                preparing = id
                return true
            }
            return false
        }

        @Synchronized
        fun current(): Id? = preparing

        @Synchronized
        fun dispatch(id: Id): Boolean {
            // Only the id currently in preparation can be dispatched, and only once, because it is
            // cleared here.
            if (preparing != id) {
                return false
            }
            preparing = null
            return true
        }

        @Synchronized
        fun cancel(id: Id): Boolean {
            cancelled += id
            // At most 128 cancelled ids are kept, so the 129th cancel evicts the first, and a
            // later begin for the evicted id is accepted.
            while (cancelled.size > 128) {
                val iterator = cancelled.iterator()
                iterator.next()
                iterator.remove()
            }
            // Also withdraws the id if it was being prepared, and returns whether it was.
            return dispatch(id)
        }
    }

    class Owner {
        private var nonce: String? = null

        @Synchronized
        fun bind(value: String?) {
            nonce = value
        }

        @Synchronized
        fun current(): String? = nonce

        @Synchronized
        fun runIfOwned(expected: String?, action: () -> Unit): Boolean {
            // The action runs while the lock is held, so bind cannot change the nonce until the
            // action returns; a null expected nonce never runs it.
            if (expected == null || expected != nonce) {
                return false
            }
            action()
            return true
        }
    }

    class Pending {
        /**
         * A single slot, so put replaces any earlier config regardless of generation.
         */
        private var value: Pair<Long, String>? = null

        @Synchronized
        fun put(generation: Long, config: String) {
            value = generation to config
        }

        @Synchronized
        fun hasValue(): Boolean = value != null

        @Synchronized
        fun cancel() {
            value = null
        }

        // Hands out the stored config once, and only for the matching generation while still live.
        @Synchronized
        fun take(generation: Long, elapsedMs: Long): String? {
            val current = value
            // Clearing before any check means every take consumes the stored value, even when it
            // then returns null for a wrong generation or an expired deadline.
            value = null
            if (current == null || current.first != generation) {
                return null
            }
            val config = try {
                JSONObject(current.second)
            } catch (_: Exception) {
                return null
            }
            // remaining also needs a valid coreManagedId and a stamped deadline, so an unstamped
            // config is refused here.
            if (
                !isManaged(config) ||
                remaining(config, elapsedMs) <= 0
            ) {
                return null
            }
            return current.second
        }
    }

    // Each start nonce is accepted once until its deadline has passed.
    class ReplayGuard {
        /**
         * Maps each accepted nonce to its absolute expiry on the same elapsed clock.
         */
        private val consumed = mutableMapOf<String, Long>()

        @Synchronized
        fun consume(config: JSONObject, elapsedMs: Long): Boolean {
            // Pruning first lets a nonce be accepted again once its recorded expiry is at or
            // before elapsedMs.
            consumed.entries.removeAll { it.value <= elapsedMs }
            val proof = config.optString("coreManagedStartNonce")
            val remaining = remaining(config, elapsedMs)
            // Once 4096 unexpired nonces are held, new ones are refused until some expire.
            if (
                !proof.matches(Regex("^[a-f0-9-]{36}$")) ||
                remaining <= 0 ||
                consumed.containsKey(proof) ||
                consumed.size >= 4096
            ) {
                return false
            }
            // With elapsedMs 1000 and a deadline of 6000, remaining is 5000 and the nonce is held
            // until elapsedMs reaches 6000.
            consumed[proof] = elapsedMs + remaining
            return true
        }
    }

    /**
     * Only a JSON boolean true counts; the string "true" does not.
     */
    fun isManaged(config: JSONObject): Boolean = config.opt("coreManaged") == true

    fun stamp(config: JSONObject, elapsedMs: Long): Boolean {
        if (!isManaged(config)) {
            // Non-managed configs pass unchanged.
            return true
        }
        // A fractional duration such as 1500.5 truncates to 1500, fails the round-trip comparison
        // and becomes 0, which is rejected; a missing value is also 0.
        val duration = (config.opt("coreManagedDurationMs") as? Number)?.let { number ->
            number.toLong().takeIf { it.toDouble() == number.toDouble() }
        } ?: 0L
        if (
            elapsedMs < 0 ||
            elapsedMs >= MAX_SAFE_EPOCH_MILLISECONDS ||
            duration <= 0 ||
            duration > MAX_SAFE_EPOCH_MILLISECONDS - elapsedMs ||
            !config.optString("coreManagedId").matches(Regex("^core-managed-[a-f0-9]{64}$")) ||
            !config.optString("coreManagedStartNonce")
                .matches(Regex("^[a-f0-9-]{36}$"))
        ) {
            return false
        }
        // For example, elapsedMs 10000 and a duration of 30000 store a deadline of 40000.
        config.put("coreManagedDeadlineElapsedMs", elapsedMs + duration)
        return true
    }

    fun remaining(config: JSONObject, elapsedMs: Long): Long {
        // Returns -1 for non-managed configs and 0 for expired or invalid ones, so callers testing
        // for <= 0 reject both.
        if (!isManaged(config)) {
            return -1
        }
        val deadline = (config.opt("coreManagedDeadlineElapsedMs") as? Number)?.let { number ->
            number.toLong().takeIf { it.toDouble() == number.toDouble() }
        } ?: 0L
        if (
            deadline <= elapsedMs ||
            elapsedMs < 0 ||
            deadline > MAX_SAFE_EPOCH_MILLISECONDS ||
            !config.optString("coreManagedId").matches(Regex("^core-managed-[a-f0-9]{64}$"))
        ) {
            return 0
        }
        // A deadline of 40000 at elapsedMs 25000 leaves 15000.
        return (deadline - elapsedMs).coerceAtLeast(0)
    }

    fun mayRestore(lastWasManaged: Boolean): Boolean {
        return !lastWasManaged
    }

    /**
     * Returns the same fixed text whatever the error.
     */
    fun safeFailure(error: Throwable): String = "VPN configuration or connection could not be verified"

    private const val MAX_SAFE_EPOCH_MILLISECONDS = 9_007_199_254_740_991L
}
