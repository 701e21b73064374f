/*
 * Checks end to end that the attestation channel's attest call returns evidence whose signature
 * verifies. The channel is registered on a new engine and called with a four-byte challenge. Its
 * reply is decoded into a certificate chain, a facts map and a signature.
 */
package com.velvenix.liveev

import android.util.Base64
import com.velvenix.liveev.stubs.AndroidKeyStoreStandIn
import io.flutter.embedding.engine.FlutterEngine
import java.io.ByteArrayInputStream
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarAttestationChannelTest {

    @Test
    fun attestSignsTheFactsWithAnAttestedKey() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val engine = FlutterEngine(app)
        CarAttestationChannel.register(app, engine.dartExecutor)
        val challenge = byteArrayOf(1, 2, 3, 4)
        val reply = engine.dartExecutor.dart.call(CarAttestationChannel.CHANNEL, "attest", mapOf("challenge" to challenge))
        // The reply comes back through the main looper, so the loop idles it until the answer
        // arrives or ten seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.isReplied && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        @Suppress("UNCHECKED_CAST")
        val evidence = reply.getOrThrow() as Map<String, Any>
        val chain = (evidence["chain"] as List<*>).map {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(Base64.decode(it as String, Base64.NO_WRAP))) as X509Certificate
        }
        assertEquals(2, chain.size)
        @Suppress("UNCHECKED_CAST")
        val facts = evidence["facts"] as Map<String, String>
        // The signature is URL-safe Base64 without padding, unlike the chain entries, which use
        // plain Base64.
        val signature = Base64.decode(evidence["signature"] as String, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            // The first certificate's key must verify a message rebuilt with factsMessage from the
            // same challenge and the returned facts.
            initVerify(chain.first().publicKey)
            update(CarAttestationChannel.factsMessage(challenge, facts))
        }
        assertTrue(verifier.verify(signature))
    }
}
