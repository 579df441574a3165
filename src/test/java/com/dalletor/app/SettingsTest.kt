/*
 * Checks translation lookup and right-to-left detection through Vm.setLanguage. It also checks the
 * local-country list that Store keeps and that Plan.helperRequest passes on to the helper.
 */
package com.dalletor.app

import com.dalletor.app.Stubs.await
import com.dalletor.app.core.I18n
import com.dalletor.app.core.Plan
import com.dalletor.app.core.tr
import com.dalletor.app.ui.Vm
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SettingsTest {
    @Test
    fun `a language is used from its file, Persian is right to left, an unlisted code is English`() {
        Stubs.app // starts the stand-ins and the app
        // A fresh Vm that never signs in, since switching languages works without an account.
        val vm = Vm()
        vm.setLanguage("de")
        assertEquals("Falsche E-Mail-Adresse oder falsches Passwort.", tr("Wrong email or password."))
        // The placeholders {a} and {b} are filled from the named pairs.
        assertEquals("Das Passwort muss 8 bis 64 Zeichen lang sein.", tr("Password must be {a} to {b} characters.", "a" to 8, "b" to 64))
        assertEquals("de", vm.ui.value.language)
        assertFalse(I18n.rtl)
        vm.setLanguage("fa")
        assertTrue(I18n.rtl)
        // An unknown code falls back to English, where tr returns its key unchanged.
        vm.setLanguage("xx")
        assertEquals("en", I18n.lang)
        assertEquals("Wrong email or password.", tr("Wrong email or password."))
    }

    @Test
    fun `a local country is fetched and handed to the helper, a country the server lacks is not added`() {
        val vm = Stubs.vm
        await(vm) { it.localOffered && "DE" in it.localChoices }
        vm.setLocal("DE", true)
        assertEquals(setOf("DE"), await(vm) { it.localBusy.isEmpty() }.localList)
        val entry = vm.ui.value.locations.first().entries.first()
        val up = Plan.helperRequest("key", entry, Stubs.app.store.localRanges())
        // The first IPv4 range for DE, as served by the API process, shows up under local.v4 in
        // the helper request.
        assertEquals("5.1.0.0/17", up.getJSONObject("local").getJSONArray("v4").getString(0))
        vm.setLocal("XX", true)
        val ui = await(vm) { it.localBusy.isEmpty() }
        // The refused country is named in localError, and the list still holds only DE.
        assertEquals("XX" to setOf("DE"), ui.localError to ui.localList)
    }
}
