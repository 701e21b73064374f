/*
 * Drives MainActivity as a Flutter host and checks the head-unit jobs through what the activity
 * exposes. That covers its resources and orientation, its GNSS listeners, and the attestation and
 * update channels reached through the engine's DartSide. Attestation answers come from a worker,
 * so they are awaited by idling the main looper. Update-channel calls return their answer
 * directly, and calls the activity makes back to Dart are read with callsOn. One test swaps in a
 * phone-sized configuration of its own.
 */
package com.velvenix.liveev

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.location.LocationManager
import android.util.Base64
import com.velvenix.liveev.stubs.AndroidKeyStoreStandIn
import io.flutter.embedding.engine.dart.DartSide
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Head-unit jobs P6, P9 and P10 from MainActivity, on a 1920x720 head unit (the `car`
 * qualifier sets R.bool.liveev_headunit).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h720dp-car")
class HeadUnitJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reaches the Dart side through the activity's engine, which exists once the activity has been
     * created.
     */
    private val ActivityController<MainActivity>.dart: DartSide get() = get().flutterEngine!!.dartExecutor.dart

    // Created only: a resumed activity would hold GNSS for the rest of this process.
    private fun create(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).create()

    /** Runs the main looper until the keystore worker's answer has come. */
    private fun DartSide.Reply.await(): DartSide.Reply {
        // At most 500 rounds of 10 ms, about five seconds. An unanswered reply is returned as it
        // is, and the caller's own reads of it then decide the test.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (isReplied) return this
            Thread.sleep(10)
        }
        return this
    }

    private fun DartSide.attestation(method: String, challenge: ByteArray) =
        call(CarAttestationChannel.CHANNEL, method, mapOf("challenge" to challenge)).await()

    /**
     * Rebuilds the signed message from the challenge and the returned facts, then checks the
     * URL-safe, unpadded Base64 signature against it with ECDSA over SHA-256.
     */
    private fun verifies(key: PublicKey, challenge: ByteArray, signed: Map<*, *>): Boolean {
        @Suppress("UNCHECKED_CAST")
        val message = CarAttestationChannel.factsMessage(challenge, signed["facts"] as Map<String, String>)
        val signature = Base64.decode(signed["signature"] as String, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(message); verify(signature) }
    }

    @Test
    fun theHeadUnitGetsItsDensityKeepsItsOrientationAndHoldsGnssWhileResumed() {
        // Fine location is granted first, so the resumed activity can register its GPS listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // setup() carries the activity through to resumed, unlike create() above.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // 1920x720 px over the default 15.6 in diagonal.
        assertEquals(262, controller.get().resources.configuration.densityDpi)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().requestedOrientation)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // One GPS listener while resumed and none after pause, so GNSS is held only in the resumed
        // state.
        assertEquals(1, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        controller.pause()
        assertEquals(0, location.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun aPhoneSizedPhoneIsHeldInPortraitWithItsOwnDensity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Without the car qualifier, the activity locks portrait and keeps this configuration's
        // density of 160.
        assertEquals(160, activity.resources.configuration.densityDpi)
    }

    @Test
    fun attestationMakesAVerificationKeyThatSignsLaterChallenges() {
        AndroidKeyStoreStandIn.install()
        val dart = create().dart
        val attested = dart.attestation("attest", byteArrayOf(1, 2, 3)).getOrThrow() as Map<*, *>
        assertEquals(2, (attested["chain"] as List<*>).size)

        // The verification key's answer also carries a two-certificate chain, plus its public key
        // as plain Base64 of an X.509 SubjectPublicKeyInfo.
        val key = dart.attestation("createVerificationKey", byteArrayOf(4, 5, 6)).getOrThrow() as Map<*, *>
        assertEquals(2, (key["chain"] as List<*>).size)
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(key["public_key"] as String, Base64.NO_WRAP)))
        val challenge = byteArrayOf(7, 8, 9)
        // A new challenge signed by signVerified must verify under the key that
        // createVerificationKey returned.
        assertTrue(verifies(publicKey, challenge, dart.attestation("signVerified", challenge).getOrThrow() as Map<*, *>))
    }

    @Test
    fun signVerifiedFallsBackToTheAppHeldKeyElseAnswersNull() {
        AndroidKeyStoreStandIn.install()
        val dart = create().dart
        val challenge = byteArrayOf(7, 8, 9)
        // With no verification key created, signVerified answers null rather than an error.
        assertNull(dart.attestation("signVerified", challenge).getOrThrow())
        // A key that an earlier run kept in the app, where the device's key store made none.
        val appHeld = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // Stored as plain Base64 of the PKCS#8 encoding under key_pkcs8 in the
        // liveev_car_verification preferences, where the next signVerified call picks it up.
        app.getSharedPreferences("liveev_car_verification", 0).edit()
            .putString("key_pkcs8", Base64.encodeToString(appHeld.private.encoded, Base64.NO_WRAP)).commit()
        assertTrue(verifies(appHeld.public, challenge, dart.attestation("signVerified", challenge).getOrThrow() as Map<*, *>))
    }

    @Test
    fun selfUpdateInstallsThroughAnInstallerSessionAndTellsDartItsStatus() {
        // Allowing install requests is what makes canInstall answer true.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val controller = create()
        val dart = controller.dart
        // installedVersion reports the test package's version code and name.
        assertEquals(mapOf("versionCode" to 1L, "versionName" to "1.0.0"), dart.invokeMethod(UPDATE, "installedVersion"))
        assertEquals(true, dart.invokeMethod(UPDATE, "canInstall"))

        val apk = File(app.cacheDir, "update.apk").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // install takes a file path and answers true after opening exactly one installer session,
        // which the test then marks as succeeded.
        assertEquals(true, dart.invokeMethod(UPDATE, "install", mapOf("path" to apk.path)))
        val installer = app.packageManager.packageInstaller
        shadowOf(installer).setSessionSucceeds(installer.mySessions.single().sessionId)
        ShadowLooper.idleMainLooper()
        // The session's status receiver reaches MainActivity as a new intent; Robolectric's installer
        // leaves out the status extra that the system adds, so it is added here.
        val status = shadowOf(app).nextStartedActivity
        controller.newIntent(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        ShadowLooper.idleMainLooper()
        // Exactly one status call reaches Dart, and it carries STATUS_SUCCESS.
        assertEquals(PackageInstaller.STATUS_SUCCESS, (dart.callsOn(UPDATE).single().arguments as Map<*, *>)["status"])
    }

    @Test
    fun aPendingUpdateStatusShowsTheConfirmationAndAMissingStatusIsAFailure() {
        val confirm = Intent(Intent.ACTION_VIEW).setPackage("com.android.packageinstaller")
        // Launched directly with a status intent that asks for user action and carries the
        // system's confirmation intent.
        val controller = create(
            Intent(CarSelfUpdate.ACTION_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm),
        )
        // The confirmation intent is started as given, matched here by its package.
        assertEquals(confirm.`package`, shadowOf(controller.get()).nextStartedActivity.`package`)
        // Cleared, so that a recreated activity doesn't report it again.
        assertEquals(Intent.ACTION_MAIN, controller.get().intent.action)
        // A status intent with no EXTRA_STATUS follows. It is reported to Dart as STATUS_FAILURE,
        // after the pending status and in that order.
        controller.newIntent(Intent(CarSelfUpdate.ACTION_STATUS))
        ShadowLooper.idleMainLooper()
        assertEquals(
            listOf(PackageInstaller.STATUS_PENDING_USER_ACTION, PackageInstaller.STATUS_FAILURE),
            controller.dart.callsOn(UPDATE).map { (it.arguments as Map<*, *>)["status"] },
        )
    }

    @Test
    fun malformedHeadUnitCallsAreAnsweredWithTheirErrorCodes() {
        val dart = create().dart
        // An empty challenge and a 129-byte one are both refused with bad_challenge, as is a
        // missing challenge. install without a path argument gets bad_args.
        assertEquals("bad_challenge", dart.attestation("attest", ByteArray(0)).exception?.code)
        assertEquals("bad_challenge", dart.attestation("createVerificationKey", ByteArray(129)).exception?.code)
        assertEquals("bad_challenge", dart.call(CarAttestationChannel.CHANNEL, "signVerified", emptyMap<String, Any>()).exception?.code)
        assertEquals("bad_args", dart.call(UPDATE, "install", mapOf("file" to "update.apk")).exception?.code)
    }

    private companion object {
        /**
         * Method channel name for the self-update calls.
         */
        const val UPDATE = "liveev/car_update"
    }
}
