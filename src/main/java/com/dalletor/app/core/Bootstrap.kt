package com.dalletor.app.core

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * The signed bootstrap: `{"payload": "<JSON text>", "signature": "<Base64 Ed25519 over the payload>"}`.
 * The payload states its validity in epoch seconds (`not_before`, `not_after`) and carries the
 * worker addresses (`api`), the mirrors and the emergency locations.
 */
object Bootstrap {
    /** The X.509 header of an Ed25519 public key, followed by its 32 raw bytes. */
    private val X509_ED25519 = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    /** A raw 32-byte Ed25519 public key in Base64. */
    fun decode(base64: String): PublicKey =
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_ED25519 + Base64.getDecoder().decode(base64)))

    /** The payload, only when its signature holds under [key] and [nowSeconds] lies inside its validity. */
    fun verify(text: String, key: PublicKey, nowSeconds: Long): JSONObject? = runCatching {
        val outer = JSONObject(text)
        val payload = outer.getString("payload")
        val sig = Signature.getInstance("Ed25519")
        sig.initVerify(key)
        sig.update(payload.toByteArray())
        if (!sig.verify(Base64.getDecoder().decode(outer.getString("signature")))) return null
        JSONObject(payload).takeIf { nowSeconds in it.getLong("not_before")..it.getLong("not_after") }
    }.getOrNull()
}
