package com.velvenix.liveev

/**
 * Turn-by-turn voice engine pick: the platform default engine when it can
 * voice every requested language, otherwise the Google fallback engine when
 * it is installed and can voice all of them.
 *
 * • no languages to voice                              → default
 * • default can voice every requested language         → default
 * • fallback not installed                             → default
 * • fallback cannot voice every requested language     → default
 * • otherwise                                          → fallback
 *
 * Pure Kotlin, no Android dependency.
 */
object NavVoiceEngineChoice {
 /** Package of the Google TTS fallback engine. */
 const val FALLBACK_ENGINE_PACKAGE = "com.google.android.tts"

 enum class Engine { DEFAULT, FALLBACK }

 /**
  * @param segmentLanguages the languages to voice; null and blank entries are ignored.
  * @param defaultSupports this device's default engine can voice the language.
  * @param fallbackAvailable the Google fallback package is installed.
  * @param fallbackSupports the Google fallback can voice the language (consulted
  * only when [fallbackAvailable]).
  */
 fun choose(
  segmentLanguages: List<String?>,
  defaultSupports: (String) -> Boolean,
  fallbackAvailable: Boolean,
  fallbackSupports: (String) -> Boolean,
 ): Engine {
  // Example: ["en", " en ", null, ""] becomes ["en"].
  val langs = segmentLanguages
   .mapNotNull { it?.trim() }
   .filter { it.isNotEmpty() }
   .distinct()
  if (langs.isEmpty()) return Engine.DEFAULT
  // The fallback is only considered when the default misses some language.
  val missingLangs = langs.filter { !defaultSupports(it) }
  if (missingLangs.isEmpty()) return Engine.DEFAULT
  if (!fallbackAvailable) return Engine.DEFAULT
  // The fallback has to voice every language, not only the missing ones. Example: langs [en, ar],
  // default voices en only, fallback voices ar only → DEFAULT.
  val googleVoicesAll = langs.all { fallbackSupports(it) }
  return if (googleVoicesAll) Engine.FALLBACK else Engine.DEFAULT
 }
}
