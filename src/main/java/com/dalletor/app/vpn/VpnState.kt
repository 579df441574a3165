/*
 * An immutable snapshot of the tunnel; the defaults describe Off, with no location, engine, error
 * or connect time.
 */
package com.dalletor.app.vpn

/** What the tunnel is doing: where it goes, which engine carries it and since when, or why it failed. */
data class VpnState(
    val status: Status = Status.Off,
    val location: String = "",
    val engine: String = "",
    val error: String = "",
    val connectedAt: Long = 0L,
) {
    enum class Status { Off, Connecting, Connected, Failed }
}
