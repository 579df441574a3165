package com.dalletor.app.core

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** Small encrypted key/value store. */
class Store(private val dir: File) {

    private val file = File(dir, "state.bin")
    private val key: ByteArray
    private val data = mutableMapOf<String, String>()

    init {
        // The directory must exist before its permissions can be set.
        dir.mkdirs()
        lock(dir.toPath(), "rwx------")
        key = loadKey()
        // A read failure, such as a missing file, a wrong key or a corrupt body, is swallowed, so
        // the store starts empty and the next write replaces the file.
        runCatching { read() }
    }

    /**
     * POSIX permissions are skipped on Windows, where setPosixFilePermissions is not supported.
     */
    private fun lock(p: Path, mode: String) { if (!Config.WINDOWS) Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(mode)) }

    private fun loadKey(): ByteArray {
        // the key comes from Secrets when it holds one
        Secrets.read(dir)?.let { return Base64.getDecoder().decode(it) }
        // 32 random bytes give an AES-256 key.
        val k = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
        Secrets.write(dir, Base64.getEncoder().encodeToString(k))
        // if Secrets now holds a key, that copy wins and ours is thrown away
        Secrets.read(dir)?.let { return Base64.getDecoder().decode(it) }
        val f = File(dir, "key")
        // A key file that already exists wins over the newly generated key.
        if (f.exists()) return f.readBytes()
        f.writeBytes(k)
        lock(f.toPath(), "rw-------")
        return k
    }

    private fun read() {
        if (!file.exists()) return
        val raw = file.readBytes()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The file is a 12-byte IV followed by the AES-GCM ciphertext and its 128-bit tag. A wrong
        // key or altered bytes make doFinal throw instead of returning data.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw, 0, 12))
        val obj = JSONObject(String(c.doFinal(raw, 12, raw.size - 12)))
        obj.keys().forEach { k -> data[k] = obj.getString(k) }
    }

    private fun write() {
        // A fresh random IV on every write keeps an IV from being reused under the same key, which
        // GCM requires.
        val iv = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val tmp = File(dir, "state.tmp")
        tmp.writeBytes(iv + c.doFinal(JSONObject(data).toString().toByteArray()))
        // The body is written to a temp file first and then moved into place atomically, so a
        // crash never leaves a half-written state.bin.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun get(k: String) = synchronized(data) { data[k] }
    /**
     * A null value deletes the entry. Every change rewrites the whole file while holding the lock,
     * so writes never interleave.
     */
    private fun set(k: String, v: String?) = synchronized(data) { if (v == null) data.remove(k) else data[k] = v; write() }

    var session: String? get() = get("session"); set(v) = set("session", v)
    var email: String? get() = get("email"); set(v) = set("email", v)
    var deviceId: String? get() = get("device_id"); set(v) = set("device_id", v)
    var privateKey: String? get() = get("private_key"); set(v) = set("private_key", v)
    var lastEndpoint: String? get() = get("last_endpoint"); set(v) = set("last_endpoint", v)
    var selectedNode: String? get() = get("node"); set(v) = set("node", v)
    var forcedProtocol: String get() = get("forced") ?: ""; set(v) = set("forced", v)
    /**
     * False is stored as no entry, so an unset flag reads as false.
     */
    var isFree: Boolean get() = get("free") == "1"; set(v) = set("free", if (v) "1" else null)

    /** Colour choice; "system" when unset. */
    var theme: String get() = get("theme") ?: "system"; set(v) = set("theme", v)

    /** Interface language; empty when unset. */
    var language: String get() = get("lang") ?: ""; set(v) = set("lang", v)

    /** Announcements the user has closed. */
    var noticesClosed: Set<String>
        get() = list("closed").toSet(); set(v) = set("closed", JSONArray(v.toList()).toString())

    /** Time of the last quality report; 0 when unset. */
    var qualityAt: Long get() = get("quality_at")?.toLongOrNull() ?: 0L; set(v) = set("quality_at", v.toString())

    var autoConnect: Boolean get() = get("auto") == "1"; set(v) = set("auto", if (v) "1" else null)

    /** Favourite entries. */
    var favorites: Set<String>
        get() = list("favorites").toSet()
        set(v) = set("favorites", JSONArray(v.toList()).toString())

    /** Countries of the local network. */
    var localCountries: Set<String>
        get() = list("local").toSet()
        set(v) = set("local", JSONArray(v.toList()).toString())

    /** Whether the local network option is on. */
    var localOffered: Boolean
        get() = get("local_on") == "1"; set(v) = set("local_on", if (v) "1" else null)

    /** The local countries the user chose. */
    var localChoices: List<String>
        get() = list("local_choices"); set(v) = set("local_choices", JSONArray(v).toString())

    val localDir: File get() = File(dir, "local")

    /** Ranges of the chosen local countries, or null when the option is off or no countries are set. */
    fun localRanges(): Local.Ranges? =
        if (localOffered && localCountries.isNotEmpty())
            /**
             * Only countries present in both localCountries and localChoices are loaded. If none
             * overlap, an empty set is passed.
             */
            Local.load(localDir, localCountries.filter { localChoices.contains(it) }.toSet())
        else null

    /** Measured response times; empty when unset or unreadable. */
    var latency: Map<String, Int>
        get() = get("latency")?.let { runCatching { val o = JSONObject(it); o.keys().asSequence().associateWith { k -> o.getInt(k) } }.getOrNull() } ?: emptyMap()
        set(v) = set("latency", JSONObject(v).toString())

    /** The last account profile from the server. */
    var profile: JSONObject?
        get() = get("profile")?.let { runCatching { JSONObject(it) }.getOrNull() }
        set(v) = set("profile", v?.toString())

    private fun list(k: String): List<String> {
        val s = get(k) ?: return emptyList()
        val a = JSONArray(s)
        return (0 until a.length()).map { a.getString(it) }
    }

    /** API endpoints to try. */
    var endpoints: List<String>
        get() = list("endpoints")
        set(v) = set("endpoints", JSONArray(v).toString())

    /** Mirror addresses. */
    var mirrors: List<String>
        get() = list("mirrors")
        set(v) = set("mirrors", JSONArray(v).toString())

    /** Last saved bootstrap body. */
    val bootstrap: JSONObject?
        get() = get("bootstrap")?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** Save a bootstrap body and take the API endpoints and mirrors it carries. */
    fun saveBootstrap(payload: JSONObject) {
        set("bootstrap", payload.toString())
        // A missing array leaves the saved list unchanged, while an empty array clears it.
        payload.optJSONArray("api")?.let { a -> endpoints = (0 until a.length()).map { a.getString(it) } }
        payload.optJSONArray("mirrors")?.let { a -> mirrors = (0 until a.length()).map { a.getString(it) } }
    }

    /** Keep the account profile and any endpoints we were sent alongside it. */
    fun saveProfile(pr: JSONObject) {
        profile = pr
        // Endpoints are replaced only when the profile carries an api_endpoints array.
        pr.optJSONArray("api_endpoints")?.let { a -> endpoints = (0 until a.length()).map { a.getString(it) } }
    }

    /** Remember the protocol used for a node on a network. */
    fun rememberProtocol(net: String, node: String, type: String) = set("w:$net:$node", type)
    /**
     * For example, net "home" and node "a1" are stored under "w:home:a1".
     */
    fun rememberedProtocol(net: String, node: String): String? = get("w:$net:$node")

    /** Sign out locally, keeping only endpoint data and settings. */
    fun signOut() = synchronized(data) {
        val keep = listOf("endpoints", "mirrors", "bootstrap", "last_endpoint", "theme", "lang",
                          "local", "local_on", "local_choices")
        // Everything else is dropped, including session, keys, profile, favourites, latency, flags
        // and every remembered protocol.
        data.keys.retainAll(keep.toSet())
        write()
    }
}
