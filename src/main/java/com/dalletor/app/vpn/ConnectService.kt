package com.dalletor.app.vpn

import com.dalletor.app.App
import com.dalletor.app.core.Entry
import com.dalletor.app.core.Http
import com.dalletor.app.core.Location
import com.dalletor.app.core.Log
import com.dalletor.app.core.Plan
import com.dalletor.app.core.tr
import com.dalletor.app.vpn.VpnState.Status

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import org.json.JSONObject

/**
 * Connection lifecycle through the helper: runs the candidate ladder —
 * each location's entries are started in order and verified by probing
 * PROBES; an entry that fails is torn down and the next one is tried.
 * Once connected, the tunnel is watched and reconnected after repeated
 * failed probes.
 */
object ConnectService {

    val state = MutableStateFlow(VpnState())

    private val app get() = App.instance
    private const val NET = "mac"
    // A probe succeeds if any of these answers with a 2xx or 3xx status. A comma-separated
    // dalletor.probes system property replaces them.
    private val PROBES = System.getProperty("dalletor.probes")?.split(',') ?: listOf(
        "https://cp.cloudflare.com/generate_204",
        "https://www.gstatic.com/generate_204",
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    fun helperReady(): Boolean = Helper.ready()

    fun start() {
        // Cancelling first, and waiting for the cancelled ladder to end, keeps only one connection
        // ladder running at a time.
        val old = job?.apply { cancel() }
        job = scope.launch {
            old?.join()
            state.value = VpnState(Status.Connecting)
            if (!Helper.install()) {
                state.value = VpnState(Status.Failed, error = tr("DalleTor needs your permission to connect."))
                return@launch
            }
            connectLoop()
        }
    }

    fun stop() {
        val old = job?.apply { cancel() }
        // The state is reset only after the cancelled ladder has ended and the helper has been told
        // to bring the tunnel down.
        scope.launch { old?.join(); down(); state.value = VpnState() }
    }

    /** Adopts a tunnel the helper already holds. */
    fun resume() {
        Helper.status()?.let { st ->
            if (st.optBoolean("up")) {
                val all = Plan.locations(app.store.profile)
                val current = all.firstOrNull { it.nodeId == app.store.selectedNode }
                    ?: Plan.best(all, app.store.latency)
                state.value = VpnState(
                    Status.Connected,
                    location = current?.name ?: "",
                    engine = st.optString("engine"),
                    connectedAt = System.currentTimeMillis(),
                )
                job = scope.launch { current?.let { watch(it) } }
            }
        }
    }

    fun traffic(): Pair<Long, Long> {
        val st = Helper.status() ?: return 0L to 0L
        return st.optLong("rx") to st.optLong("tx")
    }

    private fun down() {
        runCatching { Helper.send(JSONObject().apply { put("cmd", "down") }) }
    }

    private fun candidates(): List<Location> {
        val store = app.store
        val all = Plan.locations(store.profile)
        val current = all.firstOrNull { it.nodeId == store.selectedNode }
        val best = Plan.best(all, store.latency)
        // Locations are compared by identity, so the current one and the best one are each dropped
        // from the sorted rest only when they are that same instance.
        val rest = all.filter { it !== current }.sortedBy { it.load }
        // Order is the selected location (or the lowest-latency one if none is selected), then the
        // others by ascending load, then emergency entries for non-free users.
        return listOfNotNull(current ?: best) +
            rest.filter { !(it === best && current == null) } +
            if (store.isFree) emptyList() else Plan.emergency(store.bootstrap, store.profile)
    }

    private suspend fun connectLoop() {
        state.value = VpnState(Status.Connecting)
        // Keyed by nodeId, so the second pass only tries locations that appeared after the mirror
        // refresh, and duplicates within a pass are skipped.
        val tried = mutableSetOf<String?>()
        for (pass in 0..1) {
            if (!currentCoroutineContext().isActive) return
            for (loc in candidates()) {
                if (!tried.add(loc.nodeId)) continue
                if (tryLocation(loc)) return
            }
            // The refresh happens only between passes, and its failure is ignored so the second
            // pass still runs on the existing list.
            if (pass == 0) runCatching { app.api.refreshFromMirrors() }
        }
        Log.line("no connection worked")
        state.value = VpnState(Status.Failed, error = tr("Check your internet and try again"))
    }

    private suspend fun tryLocation(loc: Location): Boolean {
        val store = app.store
        for (entry in Plan.order(loc.entries, store.rememberedProtocol(NET, loc.nodeId), store.forcedProtocol)) {
            // A stopped ladder starts no further entry, even when the ones before failed without waiting.
            currentCoroutineContext().ensureActive()
            state.value = VpnState(Status.Connecting, location = loc.name)
            if (!start(entry)) { down(); continue }
            // Nor does it verify an entry that the helper brought up after the stop; the stop takes it down.
            currentCoroutineContext().ensureActive()
            Log.line("trying ${entry.engine} at ${loc.name}")
            // CDN-fronted entries get a longer verification window.
            val window = if (entry.type == "vless-ws-cdn") 14 else 8
            if (verified(window)) {
                store.rememberProtocol(NET, loc.nodeId, entry.type)
                state.value = VpnState(Status.Connected, loc.name, engine = entry.type, connectedAt = System.currentTimeMillis())
                // This suspends while the tunnel holds and returns only after watch has run its
                // own reconnect, so the caller stops trying further candidates.
                watch(loc)
                return true
            }
            down()
        }
        return false
    }

    private suspend fun watch(loc: Location) {
        var misses = 0
        while (currentCoroutineContext().isActive) {
            delay(30_000)
            if (probe(6000)) misses = 0
            else if (++misses >= 2) {
                state.value = VpnState(Status.Connecting, location = loc.name)
                down()
                connectLoop()
                return
            }
        }
    }

    private suspend fun verified(windowSeconds: Int): Boolean {
        val deadline = System.currentTimeMillis() + windowSeconds * 1000
        // A single probe can take up to 7 seconds (3500 ms per URL), so the last attempt may
        // finish past the deadline.
        while (System.currentTimeMillis() < deadline) {
            if (probe(3500)) return true
            delay(500)
        }
        return false
    }

    /**
     * Stops at the first URL that answers; a thrown error counts as a failure.
     */
    private fun probe(timeoutMs: Int): Boolean = PROBES.any { url ->
        runCatching {
            val status = Http.request(url, "GET", emptyMap(), null, timeoutMs).first
            status in 200..399
        }.getOrDefault(false)
    }

    private fun start(e: Entry): Boolean = runCatching {
        val key = app.store.privateKey ?: ""
        val ranges = app.store.localRanges()
        if (ranges != null) Log.line("local countries: ${ranges.v4.size + ranges.v6.size} ranges skip the VPN")
        val res = Helper.send(Plan.helperRequest(key, e, ranges))
        if (!res.optBoolean("ok")) Log.line("engine ${e.engine} failed: ${res.optString("error").take(300)}")
        res.optBoolean("ok")
    }.onFailure { Log.failed("helper", it) }.getOrDefault(false)
}
