/*
 * Unit tests for the pure parts of core: Plan's entry ordering, its choice of the best location,
 * profile parsing and the helper request, Bootstrap's signed payload check, and Store's
 * persistence. entry and place build minimal fixtures; each place is online or not and has a
 * single entry.
 */
package com.dalletor.app

import com.dalletor.app.core.Bootstrap
import com.dalletor.app.core.Entry
import com.dalletor.app.core.Location
import com.dalletor.app.core.Plan
import com.dalletor.app.core.Store
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import org.json.JSONObject

class CoreTest {
    private fun entry(type: String) = Entry(type, "engine-$type", "127.0.0.1", 1, "{}")
    private fun place(id: String, online: Boolean, load: Int) = Location(id, id, "DE", "", online, load, listOf(entry("wg")))

    @Test
    fun `order puts a forced type alone, else the remembered one first, else the server's order`() {
        val entries = listOf(entry("wg"), entry("vless"), entry("cdn"), entry("vless"))
        // A non-empty third argument forces a type: only the two vless entries remain, in their
        // order, and the remembered cdn is ignored.
        assertEquals(listOf("vless", "vless"), Plan.order(entries, "cdn", "vless").map { it.type })
        // The remembered cdn moves to the front, and the rest keep the server's order wg, vless,
        // vless.
        assertEquals(listOf("cdn", "wg", "vless", "vless"), Plan.order(entries, "cdn", "").map { it.type })
        // A null remembered type and an empty forced one leave the list as given.
        assertEquals(listOf("wg", "vless", "cdn", "vless"), Plan.order(entries, null, "").map { it.type })
    }

    @Test
    fun `best takes the fastest online location, then the least loaded, and never an offline one`() {
        val a = place("a", true, 50); val b = place("b", true, 10); val c = place("c", false, 0)
        // a wins on latency, 30 against 90; c's value of 1 does not count because c is offline.
        assertSame(a, Plan.best(listOf(a, b, c), mapOf("a" to 30, "b" to 90, "c" to 1)))
        // Without latencies the lower load decides: b at 10 beats a at 50.
        assertSame(b, Plan.best(listOf(a, b, c), emptyMap()))
        // When every location is offline, there is no best one and the result is null.
        assertNull(Plan.best(listOf(c), mapOf("c" to 1)))
    }

    @Test
    fun `locations reads the profile's places with their entries, and none without a profile`() {
        val profile = JSONObject("""{"locations":[{"node_id":"de","name":"Frankfurt","country_code":"DE","city":"Frankfurt",
            "online":false,"load":7,"entries":[{"type":"wireguard","engine":"wg","host":"10.0.0.1","port":51820,"key":"k"}]}]}""")
        val loc = Plan.locations(profile).single()
        assertEquals(Location("de", "Frankfurt", "DE", "Frankfurt", false, 7, loc.entries), loc)
        val e = loc.entries.single()
        assertEquals(listOf("wireguard", "wg", "10.0.0.1", "51820"), listOf(e.type, e.engine, e.host, e.port.toString()))
        assertEquals("k", Plan.helperRequest("priv", e, null).getJSONObject("config").getString("key"))
        assertEquals(emptyList(), Plan.locations(null))
    }

    @Test
    fun `a bootstrap holds only with its signature and inside its time`() {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // Java encodes an Ed25519 public key as X.509 with the raw 32-byte key at the end;
        // takeLast(32) strips the prefix and leaves the raw form that Bootstrap.decode takes.
        val key = Bootstrap.decode(Base64.getEncoder().encodeToString(pair.public.encoded.takeLast(32).toByteArray()))
        val payload = """{"not_before":1000,"not_after":2000,"api":["https://a.example"]}"""
        fun signed(by: java.security.PrivateKey) = JSONObject().put("payload", payload).put("signature",
            Base64.getEncoder().encodeToString(Signature.getInstance("Ed25519").run { initSign(by); update(payload.toByteArray()); sign() }),
        ).toString()
        val good = signed(pair.private)
        // 1500 lies between not_before 1000 and not_after 2000, and the signature matches, so the
        // payload comes back parsed.
        assertEquals("https://a.example", Bootstrap.verify(good, key, 1500)!!.getJSONArray("api").getString(0))
        // Signed by a different key pair, so the signature does not verify against key.
        assertNull(Bootstrap.verify(signed(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private), key, 1500))
        // 2001 is just after not_after, and 999 on the next line is just before not_before, so
        // both times fall outside.
        assertNull(Bootstrap.verify(good, key, 2001))
        assertNull(Bootstrap.verify(good, key, 999))
    }

    @Test
    fun `the store survives a reopen, is not plain text, and signing out keeps only settings`() {
        val dir = Files.createTempDirectory("store").toFile()
        Store(dir).apply { session = "token-123"; theme = "light"; email = "ann@example.com" }
        val again = Store(dir)
        assertEquals("token-123", again.session)
        // Reading the file as ISO-8859-1 maps every byte to one char, so the token's bytes cannot
        // be hidden by decoding; the token must not appear among them.
        assertFalse(String(dir.resolve("state.bin").readBytes(), Charsets.ISO_8859_1).contains("token-123"))
        again.signOut()
        val after = Store(dir)
        assertEquals(listOf(null, null, "light"), listOf(after.session, after.email, after.theme))
    }
}
