/*
 * Checks Api's failover across endpoints against small in-process HTTP servers. server builds one
 * that answers fixed routes, and api builds an Api over a fresh Store that lists the endpoints in
 * order. Each test then reads back the result and Store.lastEndpoint.
 */
package com.dalletor.app

import com.dalletor.app.core.Api
import com.dalletor.app.core.ApiError
import com.dalletor.app.core.Store
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ApiTest {
    /**
     * Set in the constructor, so it is in place before each test builds its Store.
     */
    init { System.setProperty("dalletor.api", "") }

    /** A server answering each path with its code and body; /healthz answers 503 unless given. */
    private fun server(vararg routes: Pair<String, Pair<Int, String>>, hits: AtomicInteger = AtomicInteger()): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { x ->
            if (x.requestURI.path != "/healthz") hits.incrementAndGet()
            val (code, body) = routes.toMap()[x.requestURI.path] ?: (503 to "{}")
            // body.length counts characters; every body here is ASCII, so it equals the byte count
            // that is written.
            x.sendResponseHeaders(code, body.length.toLong())
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        s.start()
        return "http://127.0.0.1:${s.address.port}"
    }

    private fun api(vararg endpoints: String): Pair<Api, Store> {
        val store = Store(Files.createTempDirectory("api").toFile())
        store.endpoints = endpoints.toList()
        return Api(store, "hw") to store
    }

    @Test
    fun `a 5xx and a dead address move on to the next address`() {
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // connecting to it fails.
        val dead = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        // This server passes /healthz but answers 502 on the call itself, so the 5xx alone must
        // cause the move to the next address.
        val failing = server("/healthz" to (200 to "{}"), "/api/me" to (502 to """{"error":"bad gateway"}"""))
        val good = server("/api/me" to (200 to """{"email":"ann@example.com"}"""))
        val (api, store) = api(dead, failing, good)
        assertEquals("ann@example.com", api.me().getString("email"))
        assertEquals(good, store.lastEndpoint)
    }

    @Test
    fun `a 4xx is final, with its message and reason`() {
        val hits = AtomicInteger()
        val refusing = server("/healthz" to (200 to "{}"), "/api/trial" to (409 to """{"error":"used","code":"trial_used"}"""))
        val (api) = api(refusing, server("/api/trial" to (200 to "{}"), hits = hits))
        val e = assertFailsWith<ApiError> { api.startTrial() }
        assertEquals(listOf("409", "used", "trial_used"), listOf(e.code.toString(), e.message, e.reason))
        // Zero hits proves the second endpoint was never tried after the 409.
        assertEquals(0, hits.get())
    }
}
