package com.dalletor.app.core

/**
 * One way into a location: the tunnel [type] (for example "wireguard" or "vless-ws-cdn"), the
 * [engine] that runs it, where it listens, and the server's settings for the helper as JSON text.
 */
data class Entry(val type: String, val engine: String, val host: String, val port: Int, val config: String)
