/*
 * Walks one account through its device list, a server-side sign-out and the one-trial-per-device
 * rule, reusing the shared signed-in Vm from Stubs. Each step waits on the Vm's UI state with
 * await, or polls the server with until, so the steps must run in this order.
 */
package com.dalletor.app

import com.dalletor.app.Stubs.await
import com.dalletor.app.Stubs.until
import com.dalletor.app.core.Api
import com.dalletor.app.core.Http
import com.dalletor.app.core.KeyPair
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AccountTest {
    private val app get() = Stubs.app

    @Test
    fun `a trial account with its devices, one removed, signed out on the server too, then in again on the same device`() {
        val vm = Stubs.vm
        var ui = vm.ui.value
        assertTrue(ui.trialActive && ui.subActive)
        assertEquals(listOf(true), ui.devices.map { it.current })
        // Sign-up leaves exactly one notice; single() fails if there are none or several.
        vm.closeNotice(ui.notices.single().id)
        assertEquals(emptyList(), vm.ui.value.notices)
        // A second Api on the same store, with a different second argument, registers another
        // device on this account, so the removal has a device other than the current one to drop.
        val other = Api(app.store, "another-machine").createDevice("Other", KeyPair().publicKey)
        vm.removeDevice(other)
        ui = await(vm) { !it.busy }
        val device = app.store.deviceId
        assertEquals(listOf(device), ui.devices.map { it.id })

        val token = app.store.session
        val base = app.store.lastEndpoint
        vm.signOut()
        assertFalse(vm.ui.value.hasSession)
        // Polls the server with the old cookie until it answers 401, instead of checking only once
        // right after signOut returns.
        until({ Http.request("$base/api/me", "GET", mapOf("Cookie" to "dalletor_session=$token"), null, 5000).first }) { it == 401 }

        // Signing in again on this machine keeps its one device.
        vm.signIn("ann@example.com", "password1", create = false)
        ui = await(vm) { it.hasSession && !it.busy && it.devices.isNotEmpty() }
        assertEquals(listOf(device), ui.devices.map { it.id })
        vm.signOut()

        // The same device may not take a second trial on another account.
        val next = Stubs.signedIn("bob@example.com", trial = false)
        // The new account is on this same device, which already had its trial, so the server
        // refuses.
        next.startTrial()
        ui = await(next) { !it.busy }
        assertEquals("This account or device has already had a trial.", ui.error)
        assertNull(ui.trial)

        next.useFree()
        ui = await(next) { it.hasSession && !it.busy && it.locations.isNotEmpty() }
        assertTrue(ui.isFree)
        assertEquals(listOf("nl-ams"), ui.locations.map { it.nodeId })
    }
}
