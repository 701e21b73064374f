// Stand-in for the device's key store (the "AndroidKeyStore" security provider, which lives in the
// device's secure hardware and which Robolectric doesn't have). Runs and tests register it with
// AndroidKeyStoreStandIn.install(). It keeps its keys in memory and offers just what
// CarAttestationChannel calls: a KeyStore of that name, and EC key generation from a
// KeyGenParameterSpec, with a certificate chain issued by a stand-in attestation root when the
// spec carries an attestation challenge (the challenge is written into the leaf's key attestation
// extension), and a self-signed certificate otherwise. Signing is the JDK's SHA256withECDSA on the
// private keys it hands out.
package com.velvenix.liveev.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the device key store") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    private class Entry(val key: PrivateKey, val chain: Array<Certificate>, val created: Date)

    /** The key store: aliases of the keys that [Generator] made. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>) {
            entries[alias] = Entry(key as PrivateKey, chain.clone(), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException("raw keys are not imported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificate entries are not kept")
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.chain.first() == cert }?.key
    }

    /** EC keys from a KeyGenParameterSpec, stored under the spec's alias. */
    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            val subject = "CN=Android Keystore Key"
            val challenge = spec.attestationChallenge
            val chain: Array<Certificate> = if (challenge == null) {
                arrayOf(StandInCertificates.certificate(subject, pair.public, subject, pair))
            } else {
                val leaf = StandInCertificates.certificate(
                    subject, pair.public, ROOT_NAME, root,
                    listOf(KEY_ATTESTATION_OID to DEROctetString(challenge)),
                )
                arrayOf(leaf, rootCertificate)
            }
            entries[spec.keystoreAlias] = Entry(pair.private, chain, Date())
            return pair
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val ROOT_NAME = "CN=Stand-in Key Attestation Root"

        /** The extension of an attested key's certificate that carries the challenge. */
        val KEY_ATTESTATION_OID = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")

        private val entries = ConcurrentHashMap<String, Entry>()
        private val root: KeyPair by lazy { StandInCertificates.ecKeyPair() }
        private val rootCertificate by lazy {
            StandInCertificates.certificate(ROOT_NAME, root.public, ROOT_NAME, root)
        }

        /**
         * Registers the stand-in as the "AndroidKeyStore" provider, with no keys. A provider left
         * by an earlier class loader (another Robolectric sandbox) is replaced.
         */
        fun install() {
            entries.clear()
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
