package com.dalletor.app.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

private const val CONNECT_MS = 8000

/** Overall budget of one logical call, across every address it tries. */
private const val CALL_MS = 30_000L

/** Smallest share of the remaining time that one attempt gets. */
private const val ATTEMPT_MS = 8000L
private const val RACE_MS = 8_000
private const val RACE_FRESH_MS = 120_000L

/** How long an address stays unpreferred after it failed. */
private const val FAILED_MS = 5L * 60 * 1000

/**
 * The one place that turns a logical call ("list the nodes", "register") into HTTP against whichever
 * worker address is reachable this instant, and decides how long that is allowed to take.
 *
 *  - **Reachability healing.** [endpoints] is the worker URLs we know of, the one that last answered
 *    first, then the stored list, then the compiled-in fallbacks; when no known worker answers,
 *    [refreshFromMirrors] pulls a signed bootstrap from the mirrors and stores the current list.
 *  - **Speed-adaptive deadlines.** [call] tries the best address with a budget that scales with what
 *    is left and moves to the next on failure. A health race ([race]) picks a working address when
 *    the last race is stale. Failed addresses are penalized for a few minutes ([failedAt]) so the
 *    ordering keeps improving.
 *  - **A hard overall limit.** [within] caps a whole user action, enforced across every call and
 *    retry inside it.
 */
class Api(private val store: Store, private val hwId: String) {

    /** Absolute epoch-ms deadline of the user action in progress (0 = none). */
    @Volatile private var deadline = 0L

    inline fun <T> within(ms: Long, block: () -> T): T {
        startLimit(ms)
        // finally clears the limit even when block throws, so later calls are not capped.
        try { return block() } finally { startLimit(0) }
    }

    /**
     * ms <= 0 removes the limit.
     */
    fun startLimit(ms: Long) { deadline = if (ms > 0) System.currentTimeMillis() + ms else 0 }

    private fun remaining(callStop: Long): Long {
        val d = deadline
        // The user-action deadline wins when it is sooner. With a deadline 10 s away and callStop
        // 30 s away, 10 s remain.
        return (if (d > 0) minOf(d, callStop) else callStop) - System.currentTimeMillis()
    }

    /** Time for one attempt out of what is left, shared across the addresses still to try. */
    private fun attemptMs(left: Long, addressesLeft: Int, timeout: Int): Int =
        minOf(left, minOf(timeout.toLong(), maxOf(left / addressesLeft, ATTEMPT_MS))).toInt()

    private fun once(
        base: String,
        method: String,
        path: String,
        body: JSONObject?,
        timeout: Int,
        session: String? = store.session,
    ): Pair<Int, String> {
        val headers = linkedMapOf("X-Requested-With" to "dalletor", "Accept" to "application/json")
        if (session != null) headers["Cookie"] = "dalletor_session=$session"
        // Only these paths carry the device id header.
        if (path.endsWith("/profile") || path == "/api/me" || path == "/api/trial") {
            headers["X-Device-Id"] = hwId
        }
        if (body != null) headers["Content-Type"] = "application/json"
        return Http.request("$base$path", method, headers, body?.toString(), timeout)
    }

    /**
     * The worker URLs to try, last working one first. Recently-failed addresses move to the back so
     * one that keeps timing out cannot keep winning on the strength of a single old success.
     */
    private fun endpoints(): List<String> {
        val now = System.currentTimeMillis()
        // distinct() keeps the first occurrence, so the last working address stays in front even
        // when it is also listed further on.
        return (listOfNotNull(store.lastEndpoint) + store.endpoints + Config.API_ENDPOINTS)
            .distinct()
            .sortedBy { now - (failedAt[it] ?: 0L) < FAILED_MS }
    }

    fun call(method: String, path: String, body: JSONObject? = null, timeout: Int = 12000): JSONObject {
        val stop = System.currentTimeMillis() + CALL_MS
        var last: IOException = IOException("no address worked")
        pickFastest()
        for (round in 0..1) {
            val list = endpoints()
            for ((i, base) in list.withIndex()) {
                val left = remaining(stop)
                // Running out of time clears racedAt so the next call races again.
                if (left < 500) { racedAt = 0L; throw last }
                val (code, text) = try {
                    // With 30000 ms left and 3 addresses to go, this attempt gets min(12000,
                    // max(10000, 8000)) = 10000 ms. With 20000 ms left and 4 to go, the 8000 ms
                    // floor applies.
                    once(base, method, path, body, attemptMs(left, list.size - i, timeout))
                } catch (e: IOException) {
                    failedAt[base] = System.currentTimeMillis()
                    Log.failed("$method ${path.substringBefore('?')} on $base", e)
                    // An answer from a server says more than a later transport error, so an
                    // ApiError is never replaced by one.
                    if (last !is ApiError) last = e
                    continue
                }
                if (code >= 300) Log.line("$method ${path.substringBefore('?')} on $base answered $code")
                val j = runCatching { JSONObject(text) }.getOrNull()
                // A 5xx counts against this address and the next one is tried. A 4xx falls through
                // to be treated as a real answer.
                if (code in 500..599) {
                    failedAt[base] = System.currentTimeMillis()
                    last = ApiError(code, j?.optString("error") ?: "server error")
                    continue
                }
                // Codes below 200, 3xx, or a body that is not JSON are treated as a broken
                // address, not as a reply.
                if (code !in 200..499 || j == null) {
                    failedAt[base] = System.currentTimeMillis()
                    last = IOException("unexpected answer $code")
                    continue
                }
                store.lastEndpoint = base
                // This address answered; don't carry the old penalty into the next call.
                failedAt.remove(base)
                // A 4xx from a reachable worker is final. The address is already recorded as
                // working and no other address is asked.
                if (code >= 400) throw ApiError(code, j.optString("error", "Request failed ($code)"), j.optString("code"))
                return j
            }
            // Mirrors are fetched only after the first round, and only with at least 5000 ms left.
            // The second round reads the refreshed list through endpoints().
            if (round == 0 && (remaining(stop) < 5000 || !refreshFromMirrors())) break
        }
        // Every address failed: race again on the next call.
        racedAt = 0L
        throw last
    }

    // ---- reachability healing ----

    /** When the last successful race finished (0 = race again on the next call). */
    @Volatile private var racedAt = 0L
    private val raceLock = Any()

    /** Forces a fresh race for a working address; throws when none answers. */
    fun findEndpoint() {
        racedAt = 0L
        if (!pickFastest()) throw IOException("no address worked")
    }

    private fun pickFastest(): Boolean = synchronized(raceLock) {
        // Within RACE_FRESH_MS of a successful race, callers skip the race. The lock also makes
        // concurrent callers wait for one race instead of starting their own.
        if (System.currentTimeMillis() - racedAt < RACE_FRESH_MS) return@synchronized true
        // When no known address answers, refresh the list from the mirrors and race once more.
        val found = race() || refreshFromMirrors() && race()
        // A failed race stores 0, so the next call races instead of trusting the RACE_FRESH_MS
        // window.
        racedAt = if (found) System.currentTimeMillis() else 0
        found
    }

    /**
     * Health-check [endpoints] for about RACE_MS and promote the first that answers to [store].
     * Bounded, and never throws — the caller's real request will surface the error.
     */
    private fun race(): Boolean {
        val done = CountDownLatch(1)
        val promoted = AtomicBoolean(false)
        for (base in endpoints()) {
            // There is one daemon thread per address. Threads that lose keep running until their
            // own timeout but do not keep the process alive.
            thread(isDaemon = true) {
                // A null session sends the health check without the cookie.
                val ok = runCatching { once(base, "GET", "/healthz", null, RACE_MS, null).first == 200 }
                    .onFailure { Log.failed("health check $base", it) }.getOrDefault(false)
                // compareAndSet lets only the first healthy answer become lastEndpoint.
                if (ok && promoted.compareAndSet(false, true)) {
                    store.lastEndpoint = base
                    failedAt.remove(base)
                    done.countDown()
                }
            }
        }
        // This is false when nobody answered within RACE_MS plus 500 ms of slack for thread
        // start-up. Threads still running are not stopped.
        return done.await(RACE_MS + 500L, TimeUnit.MILLISECONDS)
    }

    /** When each address last FAILED, epoch ms. */
    private val failedAt = ConcurrentHashMap<String, Long>()

    /** Re-fetch worker endpoints from the signed bootstrap, on the workers and on the mirrors. True if one verified. */
    fun refreshBootstrap(): Boolean {
        val urls = endpoints().map { "$it/bootstrap.json" } + store.mirrors + Config.MIRRORS
        return refreshFrom(urls)
    }

    fun refreshFromMirrors(): Boolean = refreshFrom(store.mirrors + Config.MIRRORS)

    private fun refreshFrom(urls: List<String>): Boolean {
        // This is the fixed key that every bootstrap must be signed with.
        val key = Bootstrap.decode("PXv2z69kyyuWBnlhC9x2ZDzemSA6h1unEFMMUTcIr8c=")
        for (u in urls.distinct()) {
            // A non-200 answer or a transport failure moves on to the next URL.
            val text = runCatching { Http.request(u, "GET", emptyMap(), null, 6000).let { if (it.first == 200) it.second else null } }.getOrNull() ?: continue
            // Stop once the user action's deadline has passed. With no deadline, this never
            // triggers.
            if (remaining(Long.MAX_VALUE) < 0) return false
            // Signature and time are checked against the current epoch seconds. Anything that
            // fails verification is skipped.
            val b = Bootstrap.verify(text, key, System.currentTimeMillis() / 1000) ?: continue
            store.saveBootstrap(b)
            return true
        }
        return false
    }

    // ---- endpoints ----

    fun login(email: String, password: String) {
        auth("/api/auth/login", email, password)
    }

    fun register(email: String, password: String) {
        auth("/api/auth/register", email, password)
    }

    private fun auth(path: String, email: String, password: String) {
        val r = call("POST", path, JSONObject().put("email", email).put("password", password))
        val token = r.optString("token")
        if (token.isEmpty()) throw IOException("Sign-in failed")
        store.session = token
    }

    /** Starts free access for this device and keeps its session. Returns the created device id. */
    fun startFree(name: String, publicKey: String): String {
        val r = call("POST", "/api/free/start",
            JSONObject().put("name", name).put("public_key", publicKey).put("hw_id", hwId))
        val token = r.optString("token")
        if (token.isEmpty()) throw IOException("Couldn't start free access")
        store.session = token
        // The session is already stored when a missing device_id makes getString throw.
        return r.getString("device_id")
    }

    /** Starts the account's trial. */
    fun startTrial(): JSONObject = call("POST", "/api/trial", JSONObject())

    /** The worker config for this platform and build. */
    fun appConfig(): JSONObject = call("GET", "/api/app/config?platform=${Config.PLATFORM}&build=8")

    /** The servers the account may use. */
    fun nodes(): JSONArray = JSONArray(rawList("/api/nodes"))

    /** This account's usage over the last 30 days. */
    fun usage(): JSONObject = call("GET", "/api/usage?days=30")

    /** Plan catalogue. */
    fun plans(): JSONArray = JSONArray(rawList("/api/plans"))

    /** A website page on the worker that last answered. */
    fun site(path: String): String = "${store.lastEndpoint ?: Config.API_ENDPOINTS.first()}$path"

    /** This account's devices. */
    fun devices(): JSONArray = JSONArray(rawList("/api/devices"))

    /**
     * GET that returns the raw body and leaves parsing to the caller. A 401 or a region block ends
     * the search at once.
     */
    private fun rawList(path: String): String {
        val stop = System.currentTimeMillis() + CALL_MS
        var last: IOException = IOException("no address worked")
        pickFastest()
        val list = endpoints()
        for ((i, base) in list.withIndex()) {
            val left = remaining(stop)
            if (left < 500) break
            try {
                val (code, text) = once(base, "GET", path, null, attemptMs(left, list.size - i, 12000))
                if (code == 401) throw ApiError(401, "Please sign in again")
                if (code == 403 && text.contains("region_blocked")) throw ApiError(403, "DalleTor isn't available in your country.", "region_blocked")
                // Unlike call(), any other non-2xx, 4xx included, penalizes this address and tries
                // the next.
                if (code !in 200..299) { failedAt[base] = System.currentTimeMillis(); continue }
                store.lastEndpoint = base
                failedAt.remove(base)
                return text
            } catch (e: ApiError) {
                throw e
            } catch (e: IOException) {
                failedAt[base] = System.currentTimeMillis()
                last = e
            }
        }
        racedAt = 0L
        throw last
    }

    /** Registers a device with its public key. Returns the created device id. */
    fun createDevice(name: String, publicKey: String): String =
        call("POST", "/api/devices",
            JSONObject().put("name", name).put("platform", Config.PLATFORM)
                .put("public_key", publicKey).put("hw_id", hwId)).getString("id")

    fun profile(deviceId: String): JSONObject = call("GET", "/api/devices/$deviceId/profile")

    /** Account identity. */
    fun me(): JSONObject = call("GET", "/api/me")

    /** Permanently remove [id]. */
    fun deleteDevice(id: String) { call("DELETE", "/api/devices/$id") }

    /** Announcements in [lang]. */
    fun announcements(lang: String): JSONArray = JSONArray(rawList("/api/announcements?lang=$lang"))

    /** Probe results. */
    fun quality(results: JSONArray) { call("POST", "/api/quality", JSONObject().put("results", results)) }

    // ---- session lifecycle ----

    /** Logs [token] out in the background, trying each address until one answers. */
    fun endSession(token: String) { thread(isDaemon = true) { endpoints().any { p -> runCatching { once(p, "POST", "/api/auth/logout", null, 5000, token).first in 200..499 }.getOrDefault(false) } } }

}

/** Plain HTTP over java.net: the status and body of any answer; an IOException only when none came. */
object Http {
    fun request(url: String, method: String, headers: Map<String, String>, body: String?, timeoutMs: Int): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = minOf(CONNECT_MS, timeoutMs)
            c.readTimeout = timeoutMs
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)?.bufferedReader()?.use { it.readText() }
            return code to text.orEmpty()
        } finally {
            c.disconnect()
        }
    }
}
