/*
 * Drives ConnectService end to end against the helper and API processes started by Stubs; state
 * polls its StateFlow until a predicate holds. The first test covers connect, usage accounting, a
 * location switch, a stop that races a frozen helper, and failure once the helper is gone. These
 * run in that order because each step relies on the previous one ending in Off. The second test
 * measures latency and toggles a favourite.
 */
package com.dalletor.app

import com.dalletor.app.Stubs.await
import com.dalletor.app.Stubs.until
import com.dalletor.app.core.Http
import com.dalletor.app.vpn.ConnectService
import com.dalletor.app.vpn.Helper
import com.dalletor.app.vpn.VpnState
import com.dalletor.app.vpn.VpnState.Status
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ConnectTest {
    private fun state(ok: (VpnState) -> Boolean) = until({ ConnectService.state.value }, ok)

    @Test
    fun `connect, traffic counted as the account's usage, disconnect, pick a location, stop while the helper is slow, then fail without the helper`() {
        val vm = Stubs.vm
        // The trial taken at sign-up asks for a connect; none is selected, so the best one is used:
        // with no latency measured (the other test may have measured both, loopback alike), the lower load.
        Stubs.app.store.latency = emptyMap()
        // True confirms that the connect the trial asked for is pending.
        assertTrue(vm.takeConnect())
        ConnectService.start()
        var s = state { it.status == Status.Connected }
        assertEquals("Frankfurt" to "vless-reality", s.location to s.engine)
        // What goes through the tunnel is counted by the node, for this account.
        val bytes = System.getProperty("dalletor.probes").replace("generate_204", "bytes/5000000")
        assertEquals(200, Http.request(bytes, "GET", emptyMap(), null, 10_000).first)
        val (rx, tx) = ConnectService.traffic()
        assertTrue(rx > 5_000_000 && tx > 0)
        vm.refresh()
        // The reported usage must include the 5,000,000 bytes and exceed them by less than 10,000
        // bytes.
        assertTrue(await(vm) { it.usedBytes >= 5_000_000 }.usedBytes < 5_010_000)
        ConnectService.stop()
        state { it.status == Status.Off }

        vm.select("nl-ams")
        ConnectService.start()
        s = state { it.status == Status.Connected }
        assertEquals("Amsterdam" to "wireguard", s.location to s.engine)
        ConnectService.stop()
        state { it.status == Status.Off }

        // A stop while the ladder waits on the helper ends that ladder: no tunnel comes up after it.
        Stubs.signalHelper("STOP")
        ConnectService.start()
        state { it.status == Status.Connecting }
        // Every state from here on is kept, so a passing Connected or Failed is seen too.
        val seen = ConcurrentLinkedQueue<Status>()
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch { ConnectService.state.collect { seen += it.status } }
        ConnectService.stop()
        Stubs.signalHelper("CONT")
        state { it.status == Status.Off }
        // Gives a late Connected one second to show up before the recorded states are checked.
        Thread.sleep(1000)
        watcher.cancel()
        assertEquals(listOf(Status.Connecting, Status.Off), seen.distinct())
        // Once resumed, the helper reports no tunnel up.
        assertFalse(Helper.status()!!.optBoolean("up"))

        Stubs.stopHelper()
        // With the helper process gone, status returns null, and start ends in Failed with the
        // permission message.
        ConnectService.start()
        assertEquals("DalleTor needs your permission to connect.", state { it.status == Status.Failed }.error)
    }

    @Test
    fun `measuring times the reachable nodes only, and a favourite toggles back`() {
        val vm = Stubs.vm
        vm.measure(false)
        assertEquals(setOf("nl-ams", "de-fra"), await(vm) { it.latency.isNotEmpty() }.latency.keys)
        vm.toggleFavorite("de-fra")
        assertEquals(setOf("de-fra"), vm.ui.value.favorites)
        vm.toggleFavorite("de-fra")
        assertEquals(emptySet(), vm.ui.value.favorites)
    }
}
