/*
 * Turns navigation voice requests from a Flutter method channel into audio. Audio is either speech
 * from one of two lazily created TextToSpeech engines or bundled asset clips played through
 * MediaPlayer. Requests that pin a voice go through dispatch, which waits for engine init, picks
 * an engine and queues each segment with QUEUE_ADD. All other speech runs as a sequence of parts;
 * clip completion or utterance callbacks advance the sequence one part at a time. Both paths share
 * the in-flight utterance id set, the utterance counter and one transient audio focus request, and
 * a sequence token bumped on each stop or restart turns callbacks from an abandoned sequence into
 * no-ops.
 */
package com.velvenix.liveev

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.velvenix.liveev.link.ProjectionLink
import io.flutter.FlutterInjector
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Android TTS adapter for navigation voice prompts.
 *
 * Two engines: the system default engine, and Google's engine (com.google.android.tts) when it
 * is installed. Each request is routed by language support. Engines are created lazily on the
 * first request; when an engine fails to init, waiting speech is re-dispatched to whatever still
 * works or dropped, instead of crashing.
 */
class NavVoiceSpeaker private constructor(context: Context) {
    /** A speak request: text segments with their languages, plus an optional pinned voice. */
    private data class SpeakRequest(
        val segments: List<Pair<String, String?>>,
        val interrupt: Boolean,
        val voiceName: String? = null
    )

    /**
     * The application context is kept because the speaker lives on as a process-wide singleton,
     * beyond any one registering context.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * A null package means the TextToSpeech constructor without an engine argument, so the system
     * picks the engine.
     */
    private val defaultEngine = Engine(null)
    private val fallbackEngine = Engine("com.google.android.tts")
    /**
     * Evaluated once and then cached: any exception from the package lookup counts as not
     * installed, and an install made later in the process is not seen.
     */
    private val fallbackInstalled by lazy {
        try { appContext.packageManager.getPackageInfo("com.google.android.tts", 0); true } catch (_: Exception) { false }
    }
    /**
     * Holds dispatch requests while engines settle; an interrupting request clears it in queue,
     * and both redispatch paths snapshot and empty it.
     */
    private val pendingGroups = mutableListOf<SpeakRequest>() // Deferred until an engine can speak

    private var inFlightUtteranceIds = mutableSetOf<String>()
    /**
     * One counter for both id prefixes ("navseq-" and "navvoice-"), so ids never collide across
     * the two paths.
     */
    private var utteranceSerial = 0
    private var audioFocusRequest: AudioFocusRequest? = null

    /** Speaks the text, or its segments when given, each in its own language. */
    fun speak(
        text: String,
        language: String?,
        interrupt: Boolean,
        segments: List<Pair<String, String?>>,
        voiceName: String? = null
    ) {
        // With no segments the whole text becomes one segment, e.g. speak("Turn left", "en",
        // false, []) yields [("Turn left", "en")].
        dispatch(SpeakRequest(if (segments.isEmpty()) listOf(text to language) else segments, interrupt, voiceName))
    }


    // ---- Sequences: pre-rendered clips and live TTS parts -------------------------------

    /** A sequence part: a Flutter asset clip when given, else spoken text. */
    private data class VoicePart(val clipAsset: String?, val text: String, val language: String?)

    /**
     * FIFO of parts still to play; advanceSequence pops the head, and sequenceEngineFor pushes a
     * part back to the head while its engine is still starting.
     */
    private var pendingParts = mutableListOf<VoicePart>()
    /**
     * Every stale clip listener or engine callback carries an older token and returns without
     * acting.
     */
    private var sequenceToken = 0
    /**
     * Id of the sequence part now being spoken; null while a clip plays or nothing is speaking,
     * which playParts and finishUtterance read as "no sequence speech in flight".
     */
    private var sequenceUtteranceId: String? = null
    private var sequenceFallbackLanguage: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var partStartedAtMs = 0L // when the current part started, or the previous one ended
    /**
     * Copy of the current part, read by the clip error listener so a clip that fails mid-play is
     * spoken instead.
     */
    private var lastPartText = ""
    private var lastPartLanguage: String? = null

    /** Queues parts; starts them right away only when nothing else is playing. */
    fun playParts(rawParts: List<Triple<String?, String, String?>>, interrupt: Boolean, fallbackLanguage: String?) {
        // After stopEverything the queue, player, sequence id and in-flight set are all empty, so
        // an interrupting call always counts as idle and starts at once.
        if (interrupt) stopEverything("playParts(interrupt)")
        sequenceFallbackLanguage = fallbackLanguage
        // Measured before the new parts are appended. Otherwise the check would see the parts
        // themselves and never start.
        val wasIdle = pendingParts.isEmpty() && mediaPlayer == null && sequenceUtteranceId == null &&
            synchronized(this) { inFlightUtteranceIds.isEmpty() }
        pendingParts.addAll(rawParts.map { VoicePart(it.first, it.second, it.third) })
        // Parts left here are started later: by advanceSequence after the current clip or part, or
        // by finishUtterance once other speech drains.
        if (!wasIdle) {
            Log.i(TAG, "sequence queued behind current audio, parts=${rawParts.size}")
            return
        }
        // A fresh token detaches any callbacks still pending from an earlier sequence.
        sequenceToken++
        Log.i(TAG, "sequence start parts=${pendingParts.size} interrupt=$interrupt")
        requestFocus()
        advanceSequence(sequenceToken)
    }

    /**
     * Stops playback and clears both queues of parts and in-flight ids but keeps audio focus;
     * stop() releases focus.
     */
    private fun stopEverything(reason: String = "?") {
        Log.i(TAG, "stopEverything reason=$reason pending=${pendingParts.size}")
        // Bumping the token first makes any in-flight clip listener or engine-ready callback a
        // no-op.
        sequenceToken++
        pendingParts.clear()
        sequenceUtteranceId = null
        // MediaPlayer.stop throws IllegalStateException in some states; it is swallowed so release
        // still runs.
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        mediaPlayer?.release()
        mediaPlayer = null
        // Cleared here because the progress listener has no onStop override, so stopped utterances
        // never reach finishUtterance.
        synchronized(this) { inFlightUtteranceIds.clear() }
        defaultEngine.tts?.stop()
        fallbackEngine.tts?.stop()
    }

    private fun advanceSequence(token: Int) {
        // Stale callbacks from a stopped or replaced sequence end here.
        if (token != sequenceToken) return
        // An empty queue ends the sequence and gives up focus.
        if (pendingParts.isEmpty()) {
            Log.i(TAG, "sequence done")
            abandonFocus()
            return
        }
        val part = pendingParts.removeAt(0)
        lastPartText = part.text
        lastPartLanguage = part.language
        // Start time of this part, used by the clip-end log and the seam log in onStart.
        partStartedAtMs = System.currentTimeMillis()
        val clip = part.clipAsset
        // A clip is tried first; a missing or unopenable clip falls back to speaking the part's
        // text, so parts are not dropped.
        if (clip != null && playClip(clip, token)) return
        if (clip != null) Log.w(TAG, "clip unusable, speaking instead: $clip")
        speakSequencePart(part, token)
    }

    /**
     * Returns true only once the player has started; failures before that release what was opened
     * and return false. Failures after start go to the error listener.
     */
    private fun playClip(asset: String, token: Int): Boolean {
        var openedFd: AssetFileDescriptor? = null
        var openedPlayer: MediaPlayer? = null
        return try {
            // Maps the Flutter asset path to its path inside the APK asset tree; openFd throws
            // here for a missing or compressed asset, landing in the catch.
            val lookupKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(asset)
            val afd = appContext.assets.openFd(lookupKey).also { openedFd = it }
            val player = MediaPlayer().also { openedPlayer = it }
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The player needs the descriptor only during setDataSource, so it is closed right
            // away.
            afd.close()
            // Releases the player and clears the field only if it still refers to this player,
            // then advances with the token captured when the clip started.
            player.setOnCompletionListener {
                Log.i(TAG, "clip end elapsed=${System.currentTimeMillis() - partStartedAtMs}ms")
                player.release()
                if (mediaPlayer === player) mediaPlayer = null
                advanceSequence(token)
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener and advance twice.
            player.setOnErrorListener { _, what, extra ->
                Log.w(TAG, "clip error what=$what extra=$extra asset=$asset")
                player.release()
                if (mediaPlayer === player) mediaPlayer = null
                // Say the part instead of skipping it
                speakSequencePart(VoicePart(null, lastPartText, lastPartLanguage), token)
                true
            }
            // Synchronous prepare; a bad file throws here and is handled by the catch.
            player.prepare()
            player.start()
            // Stored only after a successful start, so the catch never needs to clear it.
            mediaPlayer = player
            Log.i(TAG, "clip start $asset dur=${player.duration}ms")
            true
        } catch (e: Exception) {
            Log.w(TAG, "clip open failed $asset: ${e.javaClass.simpleName}")
            // Closes the descriptor if the failure came before the close above.
            try { openedFd?.close() } catch (_: Exception) {}
            openedPlayer?.release()
            false
        }
    }

    /**
     * Speaks one part on the chosen engine; completion arrives through finishUtterance, which
     * advances the sequence.
     */
    private fun speakSequencePart(part: VoicePart, token: Int) {
        if (token != sequenceToken) return
        // A part without its own language uses the sequence-wide language from playParts.
        val language = part.language ?: sequenceFallbackLanguage
        // Null means the part was re-queued while an engine starts, or skipped; sequenceEngineFor
        // has already arranged the continuation.
        val engine = sequenceEngineFor(language, part, token) ?: return
        val tts = engine.tts
        // A missing instance skips the part instead of stalling the sequence.
        if (tts == null) {
            Log.w(TAG, "sequence engine ${engine.label} has no TTS instance")
            advanceSequence(token)
            return
        }
        applyLanguage(engine, language)
        val id = "navseq-${utteranceSerial++}"
        // Recorded before speaking so finishUtterance can tell this part's completion from other
        // utterances.
        sequenceUtteranceId = id
        synchronized(this) { inFlightUtteranceIds.add(id) }
        Log.i(TAG, "speak part lang=${language ?: "nil"} engine=${engine.label} id=$id text=\"${part.text}\"")
        // QUEUE_ADD queues the part after anything the engine is already saying instead of
        // flushing it.
        tts.speak(part.text, TextToSpeech.QUEUE_ADD, Bundle(), id)
    }

    /**
     * Returns the engine for a part, or null after re-queuing it at the head while an engine
     * initialises or after skipping it when no engine can speak.
     */
    private fun sequenceEngineFor(language: String?, part: VoicePart, token: Int): Engine? {
        // Waits for the default engine to settle, succeed or fail, before choosing. The ready
        // callback pops the same part again with the same token.
        if (!defaultEngine.ready && !defaultEngine.failed) {
            pendingParts.add(0, part) // re-queue until the default engine has settled
            defaultEngine.ensure { advanceSequence(token) }
            return null
        }
        // First pass: before the fallback engine is up its support is unknown, so it is assumed to
        // support the language.
        val engine = NavVoiceEngineChoice.choose(
            listOf(language),
            { defaultEngine.ready && defaultEngine.supports(it) },
            fallbackInstalled && !fallbackEngine.failed,
            { if (fallbackEngine.ready) fallbackEngine.supports(it) else true }, // unknown until the engine is up
        )
        if (engine == NavVoiceEngineChoice.Engine.FALLBACK) {
            // The fallback engine is started and the part waits for it at the head of the queue.
            if (!fallbackEngine.ready) {
                pendingParts.add(0, part)
                fallbackEngine.ensure { advanceSequence(token) }
                return null
            }
            // Second pass with the now-ready fallback engine's real support; if the fallback is no
            // longer chosen, control falls through to the default.
            if (NavVoiceEngineChoice.choose(
                    listOf(language),
                    { defaultEngine.ready && defaultEngine.supports(it) },
                    !fallbackEngine.failed,
                    { fallbackEngine.supports(it) },
                ) == NavVoiceEngineChoice.Engine.FALLBACK) return fallbackEngine
        }
        // The default engine is preferred whenever ready; e.g. if the default failed but the
        // fallback is ready, the fallback speaks even when not chosen above.
        return when {
            defaultEngine.ready -> defaultEngine
            fallbackEngine.ready -> fallbackEngine
            else -> {
                Log.w(TAG, "no TTS engine can speak sequence part; skipping")
                advanceSequence(token)
                null
            }
        }
    }

    /**
     * An engine that fails init drops its ready callbacks, so a part waiting on it would stall.
     * This restarts the sequence with the current token, but only when nothing else is playing.
     */
    private fun resumeSequenceAfterEngineFailure() {
        val nothingInFlight = synchronized(this) { inFlightUtteranceIds.isEmpty() }
        if (pendingParts.isNotEmpty() && mediaPlayer == null &&
            sequenceUtteranceId == null && nothingInFlight) {
            advanceSequence(sequenceToken)
        }
    }

    /**
     * Voices for the language's base on each engine, each tagged with its engine package and
     * deduped by package and name. Default engine first; engines without a TTS instance are skipped.
     */
    fun listVoices(language: String): List<Map<String, Any>> {
        // Matching is by base language only, e.g. "pt-BR" lists every voice whose locale language
        // is "pt".
        val base = language.substringBefore('-')
        val engines = listOf(defaultEngine, fallbackEngine)
        val out = mutableListOf<Map<String, Any>>()
        val seenPkgs = mutableSetOf<String>()
        val seenNames = mutableSetOf<String>()
        for (engine in engines) {
            val tts = engine.tts ?: continue
            // The default engine is named by its actual package, so when it is the same package as
            // the fallback, that engine's voices are listed once.
            val pkg = engine.pkg ?: runCatching { tts.getDefaultEngine() }.getOrNull() ?: "default"
            if (!seenPkgs.add(pkg)) continue
            // A failing voice query skips that engine instead of failing the whole list.
            val voices = try { tts.getVoices() ?: emptySet() } catch (_: Exception) { continue }
            for (v in voices) {
                if (!v.locale.language.equals(base, ignoreCase = true)) continue
                if (!seenNames.add("$pkg/${v.name}")) continue
                out.add(mapOf(
                    "name" to v.name,
                    "locale" to v.locale.toLanguageTag(),
                    "quality" to v.quality,
                    "engine" to pkg,
                    "network" to v.isNetworkConnectionRequired,
                ))
            }
        }
        return out
    }

    // ---- Plumbing --------------------------------------------------------------------

    private fun dispatch(request: SpeakRequest) {
        // Called on every request: lazily creates the default engine, and when it is already ready
        // it runs redispatchQueued at once, so earlier queued requests are spoken before this one.
        defaultEngine.ensure { redispatchQueued() }  // lazy creation on the first request
        if (!defaultEngine.ready) {
            // A request is queued while the default engine is still settling, or while the
            // fallback engine settles after the default engine failed.
            if (defaultEngine.failed) {
                // Default engine failed; the fallback engine speaks, else the request is dropped.
                if (!fallbackInstalled || fallbackEngine.failed) return
                // Starts the fallback engine; if it is already ready this also flushes queued
                // requests first.
                fallbackEngine.ensure { redispatchQueued() }
                if (fallbackEngine.ready) speakOn(fallbackEngine, request) else queue(request)
                return
            }
            queue(request)
            return
        }
        // Languages may include null for segments without a language.
        val languages = request.segments.map { it.second }
        val engine = NavVoiceEngineChoice.choose(
            languages,
            defaultEngine::supports,
            fallbackInstalled && !fallbackEngine.failed,
            { if (fallbackEngine.ready) fallbackEngine.supports(it) else true }, // unknown until the engine is up
        )
        if (engine == NavVoiceEngineChoice.Engine.FALLBACK) {
            fallbackEngine.ensure { redispatchQueued() }
            if (!fallbackEngine.ready) {
                // A failed fallback engine leaves the default engine to speak, even when it may
                // not support the language.
                if (fallbackEngine.failed) speakOn(defaultEngine, request) else queue(request)
                return
            }
            speakOn(fallbackEngine, request)
        } else {
            speakOn(defaultEngine, request)
        }
    }

    /**
     * An interrupting request discards earlier waiting ones, matching the stop that speakOn
     * performs for interrupts.
     */
    private fun queue(request: SpeakRequest) {
        if (request.interrupt) pendingGroups.clear()
        pendingGroups.add(request)
    }

    private fun redispatchQueued() {
        // The list is snapshotted and cleared before dispatching, because dispatch may queue a
        // request back into this same list.
        val queued = pendingGroups.toList()
        pendingGroups.clear()
        for (request in queued) dispatch(request)
    }

    /** Engine init failed — speak whatever was waiting on whatever still works (or drop). */
    private fun flushQueueAfterEngineFailure() {
        // Runs after an engine's failed flag is set, so each dispatch now takes the failure
        // branches and either speaks on the remaining engine or drops the request.
        val queued = pendingGroups.toList()
        pendingGroups.clear()
        for (request in queued) dispatch(request)
    }

    private fun speakOn(engine: Engine, request: SpeakRequest) {
        // A request is dropped when the engine has no instance.
        val tts = engine.tts ?: return
        if (request.interrupt) {
            // Engines are stopped only when some utterance is in flight; queued sequence parts are
            // kept and start when this request's utterances finish.
            val hadTraffic = synchronized(this) {
                (inFlightUtteranceIds.isNotEmpty()).also { inFlightUtteranceIds.clear() }
            }
            // Stop both engines: an earlier request may be queued on either
            if (hadTraffic) {
                // A stopped sequence part reports no completion, so its id is cleared here.
                sequenceUtteranceId = null
                defaultEngine.tts?.stop()
                fallbackEngine.tts?.stop()
            }
        }
        // All ids are registered before the first segment is spoken. That way an early segment
        // finishing cannot empty the set and release focus while later segments are still queued.
        val ids = request.segments.map { "navvoice-${utteranceSerial++}" }
        synchronized(this) { inFlightUtteranceIds.addAll(ids) }
        requestFocus()
        for ((index, pair) in request.segments.withIndex()) {
            val phrase = pair.first
            val language = pair.second
            // Set per segment, since segments may differ in language; applyLanguage skips repeated
            // tags.
            applyLanguage(engine, language)
            // Pinned voice: applied per segment, before the speak below.
            val pinnedName = request.voiceName
            // The pinned voice is looked up by exact name and set after the language, so it
            // overrides the voice setLanguage chose.
            if (pinnedName != null) {
                val voice = try {
                    tts.getVoices()?.firstOrNull { it.name == pinnedName }
                } catch (_: Exception) { null }
                if (voice != null) tts.setVoice(voice) else Log.w(TAG, "pinned voice not found: $pinnedName")
            }
            Log.i(TAG, "speak seg=${index + 1}/${request.segments.size} lang=${language ?: "nil"} engine=${engine.label} id=${ids[index]} voice=${request.voiceName ?: "auto"} interrupt=${request.interrupt} text=\"$phrase\"")
            // Segments are queued back to back on the engine, each under its own id.
            tts.speak(phrase, TextToSpeech.QUEUE_ADD, Bundle(), ids[index])
        }
    }

    /** One-line diagnosis for unspoken voices: the wrong engine, or a missing language pack. */
    private fun applyLanguage(engine: Engine, tag: String?) {
        // A null or blank tag leaves the engine's current language as is.
        if (tag.isNullOrBlank()) return
        // The inventory is logged before the cache check so the first request for each base
        // language is logged even if the tag repeats.
        engine.logVoiceInventoryOnce(tag)
        // Skips setLanguage when this engine was last set to the same tag.
        if (tag == engine.lastLanguageTag) return
        val tts = engine.tts ?: return
        val locale = Locale.forLanguageTag(tag)
        val result = tts.setLanguage(locale)
        // The retry result is only logged; the tag is cached below either way, so a failing tag is
        // not retried on later calls.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            // One retry at base-language granularity (ar-EG -> ar).
            val baseLanguageResult = tts.setLanguage(Locale(locale.language))
            Log.w(TAG, "voice for $tag unavailable ($result) on ${engine.label}, base-language fallback=$baseLanguageResult")
        }
        engine.lastLanguageTag = tag
    }

    fun stop(reason: String = "stop() from Dart") {
        // Waiting dispatch requests are dropped as well as sequence audio, then focus is given up.
        pendingGroups.clear()
        stopEverything(reason)
        abandonFocus()
    }

    /**
     * Runs on the main thread, posted by the progress listener, for each finished or failed
     * utterance.
     */
    private fun finishUtterance(utteranceId: String?, outcome: String) {
        if (utteranceId == null) return
        // Compared before removal so a finished sequence part is recognised.
        val sequenceDone = utteranceId == sequenceUtteranceId
        synchronized(this) {
            inFlightUtteranceIds.remove(utteranceId)
            Log.i(TAG, "utterance $outcome id=$utteranceId pending=${inFlightUtteranceIds.size}")
        }
        // A finished sequence part starts the next one; focus stays held.
        if (sequenceDone) {
            sequenceUtteranceId = null
            partStartedAtMs = System.currentTimeMillis()
            advanceSequence(sequenceToken)
            return
        }
        // Parts queued behind other speech start once nothing else is pending
        if (pendingParts.isNotEmpty() && mediaPlayer == null) {
            val sequenceBlocked = synchronized(this) { inFlightUtteranceIds.isNotEmpty() }
            if (!sequenceBlocked) {
                sequenceToken++ // invalidates callbacks of any earlier sequence
                partStartedAtMs = System.currentTimeMillis()
                requestFocus()
                advanceSequence(sequenceToken)
                return
            }
        }
        // Focus is released only when no utterance remains in flight; the nested lock is the same
        // monitor, so this does not deadlock.
        synchronized(this) { if (inFlightUtteranceIds.isEmpty()) abandonFocus() }
    }

    /**
     * Idempotent: while a request is held, further calls return at once.
     */
    @Synchronized
    private fun requestFocus() {
        if (audioFocusRequest != null) return
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        // Transient focus that lets other audio duck instead of pausing.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .build()
        audioManager.requestAudioFocus(request)
        audioFocusRequest = request
        // Log the output devices at focus gain, for diagnosis only
        val route = try {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .filter { it.isSink }.joinToString(",") { "${it.type}/${it.productName}" }
        } catch (e: Exception) { "unavailable: $e" }
        Log.i(TAG, "focus gain route=[$route]")
    }

    @Synchronized
    private fun abandonFocus() {
        // The field is cleared before abandoning, so repeated calls do nothing.
        audioFocusRequest?.let {
            audioFocusRequest = null
            audioManager.abandonAudioFocusRequest(it)
            Log.i(TAG, "focus abandon")
        }
    }

    companion object {
        private const val TAG = "NavVoiceSpeaker"
        /**
         * Dedup keys with this prefix mark browse-camera earcons in the playParts handler.
         */
        const val BROWSE_EARCON_DEDUP_PREFIX = "bcam:"

        // Phone-engine channels, keyed by messenger, that are told about mute changes
        private val phoneChannels = ConcurrentHashMap<BinaryMessenger, MethodChannel>()

        // One speaker shared by every channel in this process
        @Volatile private var instance: NavVoiceSpeaker? = null

        /**
         * Double-checked creation; the first caller's context builds the speaker, and later
         * contexts are not used.
         */
        private fun shared(context: Context): NavVoiceSpeaker =
            instance ?: synchronized(this) { instance ?: NavVoiceSpeaker(context).also { instance = it } }

        /** Set once the mute listener has been added. */
        @Volatile
        private var muteListenerInstalled = false

        /**
         * Only phone-engine channels are muted at admission; other channels always pass.
         */
        private fun mutedAtAdmission(phoneEngine: Boolean, mute: NavVoiceMute, method: String): Boolean =
            (phoneEngine && mute.muted).also {
                if (it) Log.i(TAG, "phone prompt muted at admission method=$method")
            }

        /** Drops the channel registered for this messenger. */
        fun unregister(messenger: BinaryMessenger) {
            // Removes and detaches the channel; no-op for an unknown messenger. The mute listener
            // stays installed.
            phoneChannels.remove(messenger)?.setMethodCallHandler(null)
        }

        /**
         * Each call builds a new channel on the messenger; for the phone engine it replaces any
         * earlier entry for the same messenger.
         */
        fun register(context: Context, messenger: BinaryMessenger, phoneEngine: Boolean = false) {
            val mute = NavVoiceMute.shared(context)
            val channel = MethodChannel(messenger, "liveev/nav_voice")
            if (phoneEngine) {
                phoneChannels[messenger] = channel
                if (!muteListenerInstalled) {
                    muteListenerInstalled = true
                    mute.addListener(muteListener)
                }
            }
            channel.setMethodCallHandler { call, result ->
                @Suppress("UNCHECKED_CAST")
                val args = call.arguments as? Map<String, Any?>
                when (call.method) {
                    "speak" -> {
                        // Text is required even when segments are supplied, because it is the
                        // fallback when no segment survives parsing.
                        val text = args?.get("text") as? String
                        if (text == null) {
                            result.error("args", "speak needs text", null)
                            return@setMethodCallHandler
                        }
                        if (mutedAtAdmission(phoneEngine, mute, "speak")) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        // Segments with missing or empty text are dropped; the language is
                        // optional.
                        val segs = (args?.get("segments") as? List<*>)
                            ?.mapNotNull { item ->
                                val s = item as? Map<*, *> ?: return@mapNotNull null
                                val t = s["text"] as? String ?: return@mapNotNull null
                                t.takeIf { it.isNotEmpty() }?.let { it to (s["language"] as? String) }
                            } ?: emptyList()
                        val language = args?.get("language") as? String
                        val interrupt = args?.get("interrupt") as? Boolean ?: false
                        val voice = args?.get("voice") as? String
                        // A pinned voice takes the dispatch path; otherwise the request becomes
                        // clipless sequence parts, so it queues behind or interrupts sequences
                        // like playParts does.
                        if (voice != null) {
                            shared(context).speak(text, language, interrupt, segs, voice)
                        } else {
                            // Without a pinned voice, speech goes through the sequence queue.
                            val sequenceSegs = segs.ifEmpty { listOf(text to language) }
                            shared(context).playParts(sequenceSegs.map { Triple(null, it.first, it.second) }, interrupt, language)
                        }
                        // Success means accepted, not spoken.
                        result.success(true)
                    }
                    "playParts" -> {
                        // Browse-camera earcons are acknowledged but not played on the phone
                        // while the projection link is connected.
                        if (phoneEngine) {
                            // These earcons are acknowledged without sound only on phone-engine
                            // channels, and only while the link reports connected.
                            val dedupKey = args?.get("dedupKey") as? String
                            if (dedupKey?.startsWith(BROWSE_EARCON_DEDUP_PREFIX) == true &&
                                ProjectionLink.shared.connected) {
                                result.success(true)
                                return@setMethodCallHandler
                            }
                        }
                        if (mutedAtAdmission(phoneEngine, mute, "playParts")) {
                            result.success(false)
                            return@setMethodCallHandler
                        }
                        // Parts need non-empty text; a clip and a language are optional per part.
                        val parts = (args?.get("parts") as? List<*>)
                            ?.mapNotNull { item ->
                                val p = item as? Map<*, *> ?: return@mapNotNull null
                                val t = p["text"] as? String ?: return@mapNotNull null
                                if (t.isEmpty()) null else Triple(p["clip"] as? String, t, p["language"] as? String)
                            } ?: emptyList()
                        shared(context).playParts(parts, interrupt = args?.get("interrupt") as? Boolean ?: false, fallbackLanguage = args?.get("language") as? String)
                        result.success(true)
                    }
                    "stop" -> { shared(context).stop(); result.success(true) }
                    "listVoices" -> {
                        // With no language argument, voices for "ar" are listed.
                        val language = args?.get("language") as? String ?: "ar"
                        // The reply is sent later, from listVoicesAsync, on the main thread.
                        shared(context).listVoicesAsync(language) { result.success(it) }
                    }
                    "setMuted" -> {
                        val muted = args?.get("muted") as? Boolean
                        // A missing or non-boolean value is rejected rather than treated as false.
                        if (muted == null) { result.error("args", "setMuted needs muted", null) }
                        else { mute.setPhoneChoice(muted); result.success(true) }
                    }
                    "getMuted" -> result.success(mapOf(
                        "muted" to mute.muted,
                        "stored" to mute.stored,
                        "carChoice" to mute.carChoice,
                        "authority" to "android",
                    ))
                    else -> result.notImplemented()
                }
            }
        }

        /**
         * Sends every mute change, on and off, to the registered phone channels on the main
         * thread; turning mute on also stops the shared speaker.
         */
        private val muteListener: (Boolean, String) -> Unit = { muted, source ->
            val push = {
                if (muted) instance?.stop("global mute source=$source")
                phoneChannels.values.forEach {
                    // Channel methods must be invoked on the main thread, which is why the push is
                    // posted there when the change arrives elsewhere.
                    it.invokeMethod("muteChanged", mapOf("muted" to muted, "source" to source))
                }
            }
            if (Looper.myLooper() == Looper.getMainLooper()) push() else Handler(Looper.getMainLooper()).post { push() }
        }
    }

    /**
     * Replies once with the voice list: as soon as the default engine is ready, or after 3000 ms
     * otherwise.
     */
    fun listVoicesAsync(language: String, done: (List<Map<String, Any>>) -> Unit) {
        // Latch so the ready callback and the timeout can't both reply.
        val replied = AtomicBoolean(false)
        fun respond() {
            // compareAndSet lets exactly one of the ready callback and the timeout reply.
            if (replied.compareAndSet(false, true)) done(listVoices(language))
        }
        // Kick both engines warm (idempotent), then reply on default-ready or after 3s
        if (fallbackInstalled && !fallbackEngine.failed) fallbackEngine.ensure { }
        // If the default is already ready, this posts a reply that the latch later voids, because
        // the line below replies first.
        defaultEngine.ensure { Handler(Looper.getMainLooper()).post { respond() } }
        // E.g. default init finishing after 800 ms replies then, and the 3000 ms timeout finds the
        // latch set and does nothing.
        if (defaultEngine.ready) respond()   // already warm — don't wait
        else Handler(Looper.getMainLooper()).postDelayed({ respond() }, 3000L)
        // If an engine never finishes init, the timeout replies with whatever is available.
    }

    // ---- Engine lifecycle ------------------------------------------------------------

    private inner class Engine(val pkg: String?) { // null = the system default engine
        /**
         * Log label: the engine package, or "default".
         */
        val label: String get() = pkg ?: "default"
        var tts: TextToSpeech? = null
        /**
         * Both flags are false until init reports; exactly one becomes true, and failure is
         * permanent since ensure never recreates the engine.
         */
        var ready = false
        var failed = false
        /**
         * Last tag applied by applyLanguage, used to skip redundant setLanguage calls.
         */
        var lastLanguageTag: String? = null
        /**
         * Cleared without running on failure, so waiting callers are resumed by the failure flush
         * paths instead.
         */
        private val readyCallbacks = mutableListOf<() -> Unit>() // Deferred until init settles
        private val inventoried = mutableSetOf<String>() // base languages already logged

        /**
         * Runs onReady now when ready, drops it when failed, and otherwise queues it, creating the
         * TextToSpeech instance on the first call only.
         */
        fun ensure(onReady: () -> Unit) {
            if (ready) {
                onReady()
                return
            }
            if (failed) return
            readyCallbacks.add(onReady)
            // A non-null instance with neither flag set means init is still in progress.
            if (tts != null) return  // init in progress
            val init = TextToSpeech.OnInitListener { status ->
                if (status == TextToSpeech.SUCCESS) {
                    ready = true
                    // The listener is attached only after successful init, so completions route to
                    // finishUtterance.
                    tts?.setOnUtteranceProgressListener(progressListener)
                    Log.i(TAG, "engine ready $label")
                    // Snapshot and clear before running, since a callback such as dispatch may
                    // call ensure again.
                    val callbacks = readyCallbacks.toList()
                    readyCallbacks.clear()
                    for (cb in callbacks) cb()
                } else {
                    Log.w(TAG, "engine init failed $label status=$status")
                    // Set before flushing so the redispatched requests and resumed parts see the
                    // failure and take other engines.
                    failed = true
                    readyCallbacks.clear()
                    flushQueueAfterEngineFailure()
                    resumeSequenceAfterEngineFailure()
                }
            }
            // The three-argument constructor binds the given engine package.
            tts = if (pkg == null) TextToSpeech(appContext, init) else TextToSpeech(appContext, init, pkg)
        }

        /** Logs this engine's voices for a base language, once per engine and language. */
        fun logVoiceInventoryOnce(tag: String) {
            val tts = tts ?: return
            val base = tag.substringBefore('-')
            // The base language is marked even if the query below throws, so each base is tried
            // only once.
            if (!inventoried.add(base)) return
            val voices = try {
                tts.voices?.filter { it.locale.language.equals(base, ignoreCase = true) } ?: emptyList()
            } catch (e: Exception) {
                Log.w(TAG, "voices query threw on $label: $e")
                return
            }
            val line = voices.joinToString(" | ") { "${it.name}/${it.locale}/q=${it.quality}/net=${it.isNetworkConnectionRequired}" }
            Log.i(TAG, "voice inventory $label $base: ${voices.size} -> $line")
        }

        /** Per-engine capability, as reported by the engine's isLanguageAvailable. */
        fun supports(tag: String): Boolean {
            // Without an instance every language counts as unsupported.
            val tts = tts ?: return false
            // Negative results mean missing data or not supported.
            return try {
                // Available results are 0 or higher (language, country, variant); e.g. missing
                // data (-1) or not supported (-2) return false.
                tts.isLanguageAvailable(Locale.forLanguageTag(tag)) >= TextToSpeech.LANG_AVAILABLE
            } catch (e: Exception) {
                Log.w(TAG, "isLanguageAvailable($tag) threw on $label: $e")
                false
            }
        }
    }

    /**
     * One listener shared by both engines, attached when each becomes ready.
     */
    private val progressListener = object : UtteranceProgressListener() {
        // Logs the gap between the previous part ending and this sequence part starting.
        override fun onStart(utteranceId: String?) {
            // Only sequence parts log a seam, measured from the previous part's end or the current
            // part's start.
            if (utteranceId != null && utteranceId == sequenceUtteranceId) {
                val seamMs = System.currentTimeMillis() - partStartedAtMs
                Log.i(TAG, "speak start seam=${seamMs}ms id=$utteranceId")
            }
        }
        // Callbacks arrive on a TTS thread; finishing runs on the main thread with the other state.
        private val main = Handler(Looper.getMainLooper())
        // Both onError overloads route to finishUtterance too, so failed utterances release their
        // ids and advance sequences.
        override fun onDone(utteranceId: String?) { main.post { finishUtterance(utteranceId, "done") } }
        @Deprecated("Deprecated in Java") override fun onError(utteranceId: String?) { main.post { finishUtterance(utteranceId, "error") } }
        override fun onError(utteranceId: String?, errorCode: Int) { main.post { finishUtterance(utteranceId, "error=$errorCode") } }
    }
}
