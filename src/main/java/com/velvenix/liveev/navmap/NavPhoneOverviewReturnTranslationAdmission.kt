/*
 * Lists three admission outcomes, MINT, REUSE and REJECT, holding no logic.
 */
package com.velvenix.liveev.navmap

internal enum class NavPhoneOverviewReturnTranslationAdmission {
    MINT,

    REUSE,

    REJECT,
}
