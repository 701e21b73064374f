/*
 * Turns a raw style string into a style URL: sentinels pick a bundled asset, other non-blank text
 * is returned trimmed, and null or blank uses the theme's asset.
 */
package com.velvenix.liveev.navmap

import io.flutter.FlutterInjector

/**
 * Resolves browse-map style sentinels to bundled styles.
 */
object NavMapLibreStyleAssets {
    const val DARK_ASSET = "assets/map_styles/liveev_browse_style_dark.json"
    const val LIGHT_ASSET = "assets/map_styles/liveev_browse_style.json"
    const val SENTINEL_PREFIX = "liveev-bundle://browse-style"

    fun sentinel(dark: Boolean): String = "$SENTINEL_PREFIX?dark=${if (dark) 1 else 0}"

    fun bundledStyleUrl(dark: Boolean): String {
        val asset = if (dark) DARK_ASSET else LIGHT_ASSET
        // The Flutter loader converts the asset path to its packaged lookup key.
        val key = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(asset)
        return "asset://$key"
    }

    fun resolve(raw: String?, dark: Boolean): String {
        // A sentinel's own flag overrides the dark argument.
        sentinelDarkFlag(raw)?.let { return bundledStyleUrl(it) }
        val trimmed = raw?.trim()
        if (!trimmed.isNullOrEmpty()) return trimmed
        return bundledStyleUrl(dark)
    }

    /** Returns dark flag when [raw] is a bundled browse sentinel, otherwise null. */
    fun sentinelDarkFlag(raw: String?): Boolean? = when {
        // Only a dark=1 ending means dark, so dark=0 or any other suffix means light.
        raw?.startsWith(SENTINEL_PREFIX) == true -> raw.endsWith("dark=1")
        else -> null
    }
}
