package com.dalletor.app.core

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.XECPrivateKey
import java.security.interfaces.XECPublicKey
import java.util.Base64

// An X25519 keypair, base64 encoded.
class KeyPair {
    val privateKey: String
    val publicKey: String

    init {
        val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        privateKey = Base64.getEncoder().encodeToString((kp.private as XECPrivateKey).scalar.get())
        publicKey = Base64.getEncoder().encodeToString(littleEndian((kp.public as XECPublicKey).u))
    }

    // The XECPublicKey exposes the u coordinate as a big-endian BigInteger; the key bytes are little-endian.
    private fun littleEndian(u: BigInteger): ByteArray {
        // toByteArray may give 33 bytes with a leading sign byte, or fewer than 32. Reversing maps
        // it to index 32, which is dropped, and short values stay zero-padded.
        val raw = u.toByteArray()
        val out = ByteArray(32)
        for (i in raw.indices) {
            val j = raw.size - 1 - i
            if (j < 32) out[j] = raw[i]
        }
        return out
    }
}
