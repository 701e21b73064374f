/*
 * Exposes a Flutter method channel that answers three calls with signed device evidence: a
 * one-shot attestation, creation of a lasting verification key, and later re-signing with that
 * key. Each call is checked on the platform thread, then run on one background worker, and its
 * result or failure is posted back to the main looper. Every reply carries device facts plus an
 * ECDSA signature over the challenge followed by those facts sorted by key, and the key-creating
 * calls add a Base64 certificate chain and public key. The verification key lives under a fixed
 * keystore alias, or as a PKCS#8 EC key in private shared preferences when the keystore cannot
 * make keys.
 */
package com.velvenix.liveev

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.Executors

object CarAttestationChannel {
    const val CHANNEL = "liveev/car_attestation"

    private const val ALIAS = "liveev_car_app_check"
    /**
     * A single thread runs calls one at a time in arrival order, so two calls that delete and
     * regenerate the same alias cannot interleave.
     */
    private val worker = Executors.newSingleThreadExecutor()

    fun register(context: Context, messenger: BinaryMessenger) {
        val appContext = context.applicationContext
        // Replies are posted here because a MethodChannel result must be answered on the platform
        // thread.
        val ui = Handler(Looper.getMainLooper())
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method !in setOf("attest", "createVerificationKey", "signVerified")) {
                result.notImplemented()
                return@setMethodCallHandler
            }
            val challenge = call.argument<ByteArray>("challenge")
            // The challenge must be 1 to 128 bytes, so a 200-byte or empty challenge is rejected
            // at once, before any keystore work is queued.
            if (challenge == null || challenge.isEmpty() || challenge.size > 128) {
                result.error("bad_challenge", "challenge missing or too long", null)
                return@setMethodCallHandler
            }
            worker.execute {
                // Any throwable from the key work is captured, so the fold below answers the
                // result exactly once; a null from signVerified is sent as a successful null.
                val reply = runCatching {
                    when (call.method) {
                        "attest" -> attest(appContext, challenge, ALIAS)
                        "createVerificationKey" -> createVerificationKey(appContext, challenge)
                        else -> signVerified(appContext, challenge)
                    }
                }
                ui.post {
                    reply.fold(
                        onSuccess = { result.success(it) },
                        onFailure = { error ->
                            val why = describe(error)
                            Log.w("LiveEVCarAttest", "${call.method} failed: $why")
                            result.error("attestation_failed", why, null)
                        },
                    )
                }
            }
        }
    }

    /** Device facts that get signed together with the challenge. */
    fun deviceFacts(context: Context): Map<String, String> {
        val pm = context.packageManager
        fun flag(on: Boolean) = if (on) "1" else "0"
        // A null receiver only reads the last sticky battery broadcast without registering
        // anything; with no broadcast, presence counts as false.
        val batteryPresent = context.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )?.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) ?: false
        val hasProximity = context.getSystemService(SensorManager::class.java)
            ?.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null
        // FEATURE_TELEPHONY_CALLING exists from API 33; older versions fall back to the broader
        // telephony feature.
        val hasCalling = if (Build.VERSION.SDK_INT >= 33) {
            pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CALLING)
        } else {
            pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        }
        // Null Build fields become empty strings and every value is cut to 128 characters, which
        // bounds the signed message.
        return mapOf(
            "manufacturer" to Build.MANUFACTURER.orEmpty(),
            "brand" to Build.BRAND.orEmpty(),
            "model" to Build.MODEL.orEmpty(),
            "device" to Build.DEVICE.orEmpty(),
            "product" to Build.PRODUCT.orEmpty(),
            "automotive" to flag(
                pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE),
            ),
            "battery" to flag(batteryPresent),
            "proximity" to flag(hasProximity),
            "calling" to flag(hasCalling),
        ).mapValues { it.value.take(128) }
    }

    /** Cause chain (up to four levels) on one line, bounded to 500 chars. */
    fun describe(error: Throwable): String =
        generateSequence(error) { it.cause }
            .take(4)
            .joinToString(" <- ") { "${it::class.java.simpleName}: ${it.message}" }
            .take(500)

    // Challenge followed by the facts as sorted "key=value" lines.
    fun factsMessage(challenge: ByteArray, facts: Map<String, String>): ByteArray {
        // Sorting fixes the byte layout regardless of map order, so a verifier rebuilding it from
        // the returned facts gets the same bytes: challenge bytes, then
        // "automotive=0\nbattery=1\nbrand=..." with no separator after the challenge and no
        // trailing newline.
        val body = facts.keys.sorted()
            .joinToString("\n") { "$it=${facts[it]}" }
            .toByteArray(Charsets.UTF_8)
        return challenge + body
    }

    /** Fresh keystore key with its attestation chain and signed facts. */
    private fun attest(
        context: Context,
        challenge: ByteArray,
        alias: String,
    ): Map<String, Any> {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Removing the old entry ensures the chain read below belongs to the key generated in this
        // call.
        if (ks.containsAlias(alias)) ks.deleteEntry(alias)

        // Try with device IDs (API 31+), fall back without, and keep both
        // failures in the error.
        val withIds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A null here means generation with device IDs succeeded; otherwise its exception is
            // kept for the combined message.
            runCatching { generate(alias, challenge, includeDeviceIds = true) }
                .exceptionOrNull()
        } else {
            UnsupportedOperationException("device ids need API 31")
        }
        if (withIds != null) {
            try {
                generate(alias, challenge, includeDeviceIds = false)
            } catch (plain: Exception) {
                // The exception without device IDs becomes the cause, and both descriptions go
                // into the message.
                throw IllegalStateException(
                    "keygen failed: ${describe(plain)} | with ids: ${describe(withIds)}",
                    plain,
                )
            }
        }

        // Each certificate is DER-encoded and written as unwrapped Base64 in the order the
        // keystore returns the chain.
        val chain = (ks.getCertificateChain(alias) ?: error("no certificate chain"))
            .map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
        val key = ks.getKey(alias, null) as PrivateKey
        // The reply holds "chain", "facts" and "signature".
        return mapOf("chain" to chain) + signedFacts(context, key, challenge)
    }

    /**
     * Verification key: an attested keystore key if possible, else an
     * unattested keystore key, else an app-held EC key. Each fallback logs
     * why it fell.
     */
    private fun createVerificationKey(context: Context, challenge: ByteArray): Map<String, Any> {
        // Clearing first means a stale app-held key cannot survive next to the key made in this
        // call and be picked up later by signVerified.
        clearAppHeldKey(context)  // one live verification key
        val attested = runCatching { attest(context, challenge, VERIFICATION_ALIAS) }
        attested.getOrNull()?.let { attestEvidence ->
            // Public key of the attested entry, sent alongside the chain.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // attest left the new key under this alias, so its public key is read from the stored
            // certificate.
            val publicKey = ks.getCertificate(VERIFICATION_ALIAS).publicKey.encoded
            return attestEvidence + ("public_key" to base64(publicKey))
        }

        // attest never returns null, so reaching here means it threw and the exception is present.
        val attestationError = attested.exceptionOrNull()!!
        Log.w("LiveEVCarAttest", "verification key without attestation: ${describe(attestationError)}")
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Removes whatever a failed attest left behind; a failure to delete is ignored.
        runCatching { if (ks.containsAlias(VERIFICATION_ALIAS)) ks.deleteEntry(VERIFICATION_ALIAS) }

        val (keystoreKey, publicKey) = runCatching {
            // A null challenge means no attestation challenge is set, which is why this path
            // replies with an empty chain.
            generate(VERIFICATION_ALIAS, null, includeDeviceIds = false)
            (ks.getKey(VERIFICATION_ALIAS, null) as PrivateKey) to
                ks.getCertificate(VERIFICATION_ALIAS).publicKey
        }.getOrElse { keystoreError ->
            Log.w("LiveEVCarAttest", "keystore makes no keys, app-held key: ${describe(keystoreError)}")
            // Dropping the half-made entry keeps signVerified from preferring it over the app-held
            // key.
            runCatching { ks.deleteEntry(VERIFICATION_ALIAS) }
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp256r1"))
            val pair = generator.generateKeyPair()
            // commit writes synchronously, so the key is stored before the reply goes out.
            saveAppHeldKey(context, pair.private)
            pair.private to pair.public
        }

        return mapOf(
            "chain" to emptyList<String>(),
            "public_key" to base64(publicKey.encoded),
        ) + signedFacts(context, keystoreKey, challenge)
    }

    /** Re-verification with the verification key (keystore or app-held). */
    private fun signVerified(context: Context, challenge: ByteArray): Map<String, Any>? {
        val ks = runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        }.getOrNull()
        // A keystore that fails to load, a missing alias, or a non-private key all give null and
        // fall through to the app-held key; with neither key the call answers null.
        val sealed = runCatching { ks?.getKey(VERIFICATION_ALIAS, null) as? PrivateKey }.getOrNull()
        val key = sealed ?: loadAppHeldKey(context) ?: return null
        return signedFacts(context, key, challenge)
    }

    // The no-TEE fallback: key material in app-private storage, no better than
    // a file.
    private fun appHeldPrefs(context: Context) =
        context.getSharedPreferences(APP_HELD_PREFS, Context.MODE_PRIVATE)

    private fun saveAppHeldKey(context: Context, key: PrivateKey) =
        appHeldPrefs(context).edit()
            .putString(APP_HELD_KEY, base64(key.encoded))
            .commit()

    private fun loadAppHeldKey(context: Context): PrivateKey? {
        val encoded = appHeldPrefs(context).getString(APP_HELD_KEY, null) ?: return null
        return runCatching {
            // A stored value that fails to decode or parse yields null instead of an error.
            KeyFactory.getInstance("EC")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)))
        }.getOrNull()
    }

    private fun clearAppHeldKey(context: Context) {
        appHeldPrefs(context).edit().remove(APP_HELD_KEY).commit()
    }

    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun signedFacts(
        context: Context,
        key: PrivateKey,
        challenge: ByteArray,
    ): Map<String, Any> {
        val facts = deviceFacts(context)
        // The signature is encoded URL-safe without padding, unlike the chain and public key,
        // which use standard Base64 without line breaks.
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(factsMessage(challenge, facts))
        }.sign()
        return mapOf(
            "facts" to facts,
            "signature" to Base64.encodeToString(
                signature,
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
            ),
        )
    }

    private const val VERIFICATION_ALIAS = "liveev_car_verification"
    private const val APP_HELD_PREFS = "liveev_car_verification"
    private const val APP_HELD_KEY = "key_pkcs8"

    /**
     * Nothing is returned; callers read the new key and certificate back from the keystore by
     * alias.
     */
    private fun generate(alias: String, challenge: ByteArray?, includeDeviceIds: Boolean) {
        val spec = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        if (challenge != null) spec.setAttestationChallenge(challenge)
        // The version check is repeated because setDevicePropertiesAttestationIncluded exists only
        // from API 31.
        if (includeDeviceIds && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            spec.setDevicePropertiesAttestationIncluded(true)
        }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            .apply { initialize(spec.build()) }
            .generateKeyPair()
    }
}
