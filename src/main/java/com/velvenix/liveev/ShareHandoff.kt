package com.velvenix.liveev

import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import java.util.regex.Pattern

/**
 * `ACTION_SEND` -> `liveev://share?u=<encodedUrl>` rewrite.
 *
 * The shared text is rewritten to the app's own scheme, `liveev://share?u=<percent-
 * encoded URL>`. The FIRST `http(s)` URL embedded in the shared text is preferred;
 * if none is found the trimmed text is encoded as-is.
 *
 * [rewriteSendIntent] mutates the launch Intent in place: it switches the action to
 * `ACTION_VIEW` and sets the data to the handoff URI.
 */
object ShareHandoff {

    /** Our own scheme+host; the shared value follows as the `u` parameter. */
    private const val HANDOFF_PREFIX = "liveev://share?u="

    /** First `http(s)` URL embedded in the shared text, greedy to whitespace. */
    private val embeddedUrlPattern = Pattern.compile("https?://\\S+")

    /** Punctuation stripped from the end of a matched URL. */
    private const val TRAILING_PUNCTUATION = ".,)]>\"'"

    /**
     * Builds the `liveev://share?u=…` handoff URI for the shared [extraText], or
     * `null` when there is nothing to share (blank / absent).
     */
    fun buildHandoffUri(extraText: String?): String? {
        val text = extraText?.trim()
        if (text.isNullOrEmpty()) return null
        // Prefer the first embedded http(s) URL; fall back to the whole trimmed text.
        val matcher = embeddedUrlPattern.matcher(text)
        val target = if (matcher.find()) {
            matcher.group().trimEnd(*TRAILING_PUNCTUATION.toCharArray())
        } else {
            text
        }
        if (target.isEmpty()) return null
        return HANDOFF_PREFIX + URLEncoder.encode(target, "UTF-8")
    }

    /**
     * In-place rewrite of the launch [intent]: a `SEND` carrying `EXTRA_TEXT`
     * becomes a `VIEW` of `liveev://share?u=<encodedUrl>`. No-op for any other
     * action or when there is no usable shared text.
     */
    fun rewriteSendIntent(intent: Intent) {
        if (intent.action != Intent.ACTION_SEND) return
        val handoff = buildHandoffUri(intent.getStringExtra(Intent.EXTRA_TEXT)) ?: return
        // The action switches only after a handoff URI exists, so a SEND without usable text
        // reaches the app unchanged.
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(handoff)
    }
}
