/*
 * Stand-in for com.flyfishxu.kadb.cert.KadbCert: creates the key pair file once (two Base64
 * lines, X.509 public then PKCS#8 private key) and loads it. Callers hold [lock] around
 * ensureReadyStateLocked.
 */
package com.flyfishxu.kadb.cert

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object KadbCert {
    val lock = Any()
    private var storage: FileCertStorage? = null
    private var policy = KadbCertPolicy()
    private var state: ReadyState? = null

    class Snapshot(val keyPair: KeyPair) {
        val publicKeyText: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)
        fun deepCopy() = Snapshot(KeyPair(keyPair.public, keyPair.private))
    }

    class ReadyState(val snapshot: Snapshot)

    fun configure(storage: FileCertStorage, policy: KadbCertPolicy) {
        synchronized(lock) {
            this.storage = storage
            this.policy = policy
            state = null
        }
    }

    fun ensureReadyStateLocked(): ReadyState {
        state?.let { return it }
        val file = (storage ?: throw IllegalStateException("KadbCert is not configured")).path.toFile()
        if (!file.exists()) {
            val generator = KeyPairGenerator.getInstance(policy.algorithm).apply { initialize(policy.keySize) }
            val created = generator.generateKeyPair()
            file.parentFile?.mkdirs()
            file.writeText(listOf(created.public.encoded, created.private.encoded)
                .joinToString("\n") { Base64.getEncoder().encodeToString(it) })
        }
        val (publicBytes, privateBytes) = file.readLines().map { Base64.getDecoder().decode(it) }
        val factory = KeyFactory.getInstance(policy.algorithm)
        val keyPair = KeyPair(
            factory.generatePublic(X509EncodedKeySpec(publicBytes)),
            factory.generatePrivate(PKCS8EncodedKeySpec(privateBytes)),
        )
        return ReadyState(Snapshot(keyPair)).also { state = it }
    }
}
