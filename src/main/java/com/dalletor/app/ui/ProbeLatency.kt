package com.dalletor.app.ui

import com.dalletor.app.core.Location
import com.dalletor.app.core.Plan
import java.net.InetSocketAddress
import java.net.Socket

/** Times one TCP reachability probe; null when there is no probe target or the connect fails. */
internal suspend fun probeLatency(location: Location): Pair<String, Int>? {
    // A refusal or the 2500 ms timeout throws, which makes the result null.
    val (host, port) = Plan.probeTarget(location) ?: return null
    return runCatching {
        val startNanos = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), 2500) }
        // Truncates to whole milliseconds: 12,999,999 ns becomes 12 ms.
        location.nodeId to ((System.nanoTime() - startNanos) / 1_000_000).toInt()
    }.getOrNull()
}
