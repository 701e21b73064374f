package com.velvenix.liveev.navmap

/*
 * Role of a map surface: browse, plan or nav. When the role key is absent, the legacy plan
 * flag decides between PLAN and BROWSE.
 */
internal enum class NavSurfaceRole {
    BROWSE,
    PLAN,
    NAV;

    /** Нормализованный wire-тег роли. */
    internal val wire: String
        get() = when (this) {
            BROWSE -> "browse"
            PLAN -> "plan"
            NAV -> "nav"
        }

    companion object {
        /** Creation mode: "browse" and "plan" map to their roles; anything else folds to nav. */
        internal fun fromCreationMode(mode: String?): NavSurfaceRole = when (mode) {
            "browse" -> BROWSE
            "plan" -> PLAN
            else -> NAV
        }

        /** Strict wire parse; an unknown role is null. */
        internal fun fromWire(raw: String?): NavSurfaceRole? = when (raw) {
            "browse" -> BROWSE
            "plan" -> PLAN
            "nav" -> NAV
            else -> null
        }

        /** A present role key wins; otherwise the plan flag decides; with neither, null. */
        internal fun resolve(
            rawRole: String?,
            roleKeyPresent: Boolean,
            plan: Boolean?,
        ): NavSurfaceRole? = when {
            // A present key with a null or unknown value yields null, and the plan flag is
            // ignored.
            roleKeyPresent -> fromWire(rawRole)
            // The legacy flag gives PLAN when true and BROWSE when false, so NAV is reachable only
            // through the role key.
            plan != null -> if (plan) PLAN else BROWSE
            else -> null
        }
    }
}
