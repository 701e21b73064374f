// Stand-in helper: X.509 certificates for the stand-ins of the device key store and of the
// diagnostics endpoint (BouncyCastle does the certificate work, which the JDK has no public API for).
package com.velvenix.liveev.stubs

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

internal object StandInCertificates {
    private val serials = AtomicLong(System.currentTimeMillis())
    private const val DAY_MS = 24L * 60 * 60 * 1000

    fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()

    /**
     * A certificate for [subjectKey] named [subject], signed by [issuerKeys] as [issuer]
     * (self-signed when they are the subject's own), with the given extensions.
     */
    fun certificate(
        subject: String,
        subjectKey: PublicKey,
        issuer: String,
        issuerKeys: KeyPair,
        extensions: List<Pair<ASN1ObjectIdentifier, ASN1Encodable>> = emptyList(),
    ): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(
            X500Name(issuer),
            BigInteger.valueOf(serials.incrementAndGet()),
            Date(now - DAY_MS),
            Date(now + 365 * DAY_MS),
            X500Name(subject),
            subjectKey,
        )
        extensions.forEach { (oid, value) -> builder.addExtension(oid, false, value) }
        val signer = JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
}
