/*
 * Renders the real Compose UI headlessly with ImageComposeScene, so the window's effects actually
 * run, and checks how it connects. The cases are: after choosing a location, after switching to
 * the free tier while a tunnel is up, and at a launch with auto-connect on.
 */
package com.dalletor.app

import androidx.compose.ui.ImageComposeScene
import com.dalletor.app.Stubs.until
import com.dalletor.app.ui.Root
import com.dalletor.app.ui.Vm
import com.dalletor.app.vpn.ConnectService
import com.dalletor.app.vpn.VpnState
import com.dalletor.app.vpn.VpnState.Status
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame

class HomeTest {
    /** Draws [vm]'s window until [ok] holds, then a few frames more, so that its effects have run. */
    private fun window(vm: Vm, ok: (VpnState) -> Boolean) = ImageComposeScene(460, 820) { Root(vm) }.run {
        // render is called on every poll so the effects keep advancing, and close runs even if
        // until times out.
        try { until({ render(); ConnectService.state.value }, ok).also { repeat(5) { render() } } } finally { close() }
    }

    @Test
    fun `the window connects after a setup even while a tunnel is up, and an auto-connect at launch adopts it`() {
        val vm = Stubs.vm
        vm.select("de-fra")
        assertEquals("Frankfurt", window(vm) { it.status == Status.Connected }.location)

        // The free tier has no Frankfurt: the connect it asks for replaces the trial's tunnel.
        vm.useFree()
        val up = window(vm) { it.status == Status.Connected && it.location == "Amsterdam" }

        // A launch with auto-connect on leaves the tunnel that is up alone.
        Stubs.app.store.autoConnect = true
        val launch = Vm()
        window(launch) { launch.ui.value.run { !busy && locations.isNotEmpty() } }
        assertFalse(launch.takeAutoConnect())
        // assertSame shows the state object was never replaced, so no reconnect took place.
        assertSame(up, ConnectService.state.value)
    }
}
