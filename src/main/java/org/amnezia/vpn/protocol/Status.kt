/*
 * The connection status and traffic statistics the service sends to its clients, with the Bundle
 * helpers that write and read them in IPC messages.
 */
package org.amnezia.vpn.protocol

import android.os.Bundle

private const val STATUS_KEY = "status"
private const val RX_BYTES_KEY = "rxBytes"
private const val TX_BYTES_KEY = "txBytes"

data class Status(val state: ProtocolState)

data class Statistics(val rxBytes: Long, val txBytes: Long)

fun Bundle.putStatus(status: Status) = putString(STATUS_KEY, status.state.name)

/**
 * A missing or unknown state reads as UNKNOWN.
 */
fun Bundle.getStatus(): Status =
    Status(ProtocolState.entries.firstOrNull { it.name == getString(STATUS_KEY) } ?: ProtocolState.UNKNOWN)

fun Bundle.putStatistics(statistics: Statistics) {
    putLong(RX_BYTES_KEY, statistics.rxBytes)
    putLong(TX_BYTES_KEY, statistics.txBytes)
}

fun Bundle.getStatistics(): Statistics? =
    if (containsKey(RX_BYTES_KEY) && containsKey(TX_BYTES_KEY))
        Statistics(getLong(RX_BYTES_KEY), getLong(TX_BYTES_KEY))
    else null
