/*
 * Sends one JSON command to the helper over TCP and reads a single line back. The status, ready
 * and install calls all rest on one status request, and any failure in it becomes null or false.
 */
package com.dalletor.app.vpn

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/**
 * The app's side of the privileged tunnel helper: one JSON request, one JSON answer, each a line,
 * over a loopback socket. A dalletor.helper system property ("host:port") overrides the address.
 */
object Helper {
    /**
     * Parsed once, when Helper is first used. The port is whatever follows the last colon, so a
     * non-numeric port makes that first use throw.
     */
    private val address = (System.getProperty("dalletor.helper") ?: "127.0.0.1:7345").let {
        InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt())
    }

    fun send(request: JSONObject): JSONObject = Socket().use { s ->
        s.connect(address, 2000)
        // Bringing a tunnel up may take a while; nothing else does.
        s.soTimeout = 30_000
        s.getOutputStream().write((request.toString() + "\n").toByteArray())
        // If the connection closes before a line arrives, readLine gives null and building the
        // JSONObject fails; status turns that failure into null.
        JSONObject(s.getInputStream().bufferedReader().readLine())
    }

    /** The helper's state, or null when it does not answer. */
    fun status(): JSONObject? = runCatching { send(JSONObject().put("cmd", "status")) }.getOrNull()

    fun ready(): Boolean = status() != null

    /** The OS installer puts the helper in place; here it is ready when it answers. */
    fun install(): Boolean = ready()
}
