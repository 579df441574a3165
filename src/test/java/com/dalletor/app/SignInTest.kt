/*
 * Covers sign-up, refused sign-ins, a session ended on the server, and endpoint failover, all
 * against the API process that Stubs starts.
 */
package com.dalletor.app

import com.dalletor.app.Stubs.await
import com.dalletor.app.core.Config
import com.dalletor.app.core.Http
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class SignInTest {
    @Test
    fun `signing up lands on the profile locations, and a wrong password and an empty one are refused`() {
        // The leading space and the capitals are normalised, so the email reads back trimmed and
        // lower-cased.
        val vm = Stubs.signedIn(" Ann@Example.com")
        assertEquals(listOf("nl-ams", "de-fra", "us-nyc"), vm.ui.value.locations.map { it.nodeId })
        assertEquals("ann@example.com", vm.ui.value.email)
        vm.signOut()
        vm.signIn("ann@example.com", "wrong-password", create = false)
        assertEquals("Wrong email or password.", await(vm) { !it.busy }.error)
        vm.signIn("new@example.com", "", create = true)
        assertEquals("Password must be 8 to 64 characters.", await(vm) { !it.busy }.error)
        assertFalse(vm.ui.value.hasSession)
    }

    @Test
    fun `a session the server no longer knows goes back to sign-in`() {
        val vm = Stubs.signedIn("lost@example.com", trial = false)
        val app = Stubs.app
        // Logs the session out directly on the server, bypassing the Vm, so the app still holds
        // its token.
        val (code) = Http.request("${app.store.lastEndpoint}/api/auth/logout", "POST",
            mapOf("Cookie" to "dalletor_session=${app.store.session}"), null, 5000)
        assertEquals(200, code)
        vm.refresh()
        await(vm) { !it.hasSession }
        // Losing the session on the server also clears it from Store.
        assertEquals(null, app.store.session)
    }

    @Test
    fun `with a dead address first, calls still reach the stand-in`() {
        val app = Stubs.app
        // The second entry is the working address; the first is the dead one that Stubs puts ahead
        // of it.
        val (_, stub) = Config.API_ENDPOINTS
        assertEquals(true, app.api.appConfig().getJSONObject("free").getBoolean("available"))
        assertEquals(stub, app.store.lastEndpoint)
    }
}
