/*
 * Wraps a cartography value as either a fixed literal or a MapLibre style expression.
 */
package com.velvenix.liveev.navmap

import org.maplibre.android.style.expressions.Expression

internal sealed class NavCartographyValue {
    data class Literal(val value: Any) : NavCartographyValue()
    data class Expr(val expression: Expression) : NavCartographyValue()
}
