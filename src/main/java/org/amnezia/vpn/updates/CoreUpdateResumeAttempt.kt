/*
 * Holds one update resume attempt, saved to and restored from the record.
 */
package org.amnezia.vpn.updates

data class CoreUpdateResumeAttempt(
    val job: String,
    val slot: String,
    val session: Int,
    val oldBuild: Long,
    val newBuild: Long,
    val version: String,
    val boot: Int,
    val preparedAt: Long
)
