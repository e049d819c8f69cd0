/*
 * Registers a JCA provider named "AndroidKeyStore" with an AES key generator and a key store that
 * share one in-memory map from alias to key. Code that asks for those services by that name gets
 * working keys on the Robolectric host. A generator call stores the new key under the alias taken
 * from its KeyGenParameterSpec, and the store later returns it by that alias. install must run
 * before the first lookup, so TestAppController calls it ahead of super.onCreate.
 */
package com.callavia.android

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device's Android Keystore, which the Robolectric host lacks: the
 * "AndroidKeyStore" key store and its AES key generator, with the keys kept in memory for the
 * process (LaunchApp keeps them with the app's state between starts). [TestAppController] installs it.
 */
object TestKeyStore : Provider("AndroidKeyStore", 1.0, "in-memory Android Keystore") {
    /**
     * Shared by every Generator and Store instance the JCA creates; generating under an alias that
     * is already present replaces its key.
     */
    val stored = mutableMapOf<String, Key>()

    init {
        // The JCA finds a service by "type.algorithm" and builds the named class by reflection, so
        // both nested classes need public no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /** Replaces the one an earlier sandbox installed, whose classes this sandbox can't use. */
    fun install() {
        // Security.addProvider does nothing when a provider of the same name is already
        // registered, so the old one goes first.
        Security.removeProvider(name)
        Security.addProvider(this)
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Any other spec type fails here with ClassCastException; only the alias is taken from
            // the spec.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun engineInit(random: SecureRandom?) {
            throw UnsupportedOperationException("a KeyGenParameterSpec is needed")
        }

        /**
         * A key size alone carries no alias, so this fails the same way as the SecureRandom-only
         * form.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        /**
         * 32 random bytes make an AES-256 key; it is stored before it is returned, so the Store
         * can find it by alias.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { stored[alias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            stored[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException()
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException()
        }
        override fun engineDeleteEntry(alias: String) {
            stored.remove(alias)
        }
        /**
         * Copies the aliases, so later changes to the map do not disturb the enumeration.
         */
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in stored
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Keys live only in the map, so loading or storing with any stream does nothing.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
