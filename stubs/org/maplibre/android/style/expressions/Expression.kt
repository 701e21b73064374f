// Stand-in for MapLibre's Expression. MapLibre's native renderer can't run here, so this replaces
// the SDK's style expressions with a plain tree (an operator and its arguments) that a test can
// read back through toArray() or toString().
package org.maplibre.android.style.expressions

/**
 * A style expression: [operator] applied to [arguments]. [toArray] gives the style-spec array
 * form, e.g. `["get", "acc0"]`, with literals as plain values; [toString] gives it as JSON.
 */
open class Expression(
    val operator: String,
    vararg arguments: Expression,
) {
    val arguments: List<Expression> = arguments.toList()

    /** The style-spec array form: the operator, then each argument's [toValue]. */
    open fun toArray(): Array<Any?> = arrayOf(operator, *arguments.map { it.toValue() }.toTypedArray())

    /** What this expression is inside an outer expression's array: a literal's bare value, else [toArray]. */
    open fun toValue(): Any? = toArray()

    override fun toString(): String = json(toValue())

    override fun equals(other: Any?): Boolean =
        other is Expression && other.javaClass == javaClass && operator == other.operator && arguments == other.arguments

    override fun hashCode(): Int = 31 * operator.hashCode() + arguments.hashCode()

    /** A fixed value: a number, string or boolean. */
    class Literal(val value: Any) : Expression("literal") {
        override fun toArray(): Array<Any?> = arrayOf(operator, value)

        override fun toValue(): Any? = value

        override fun equals(other: Any?): Boolean = other is Literal && value == other.value

        override fun hashCode(): Int = value.hashCode()
    }

    /** How [interpolate] blends between its stops, e.g. `["exponential", 2]`. */
    class Interpolator(operator: String, vararg arguments: Expression) : Expression(operator, *arguments)

    /** An [input] value and the [output] it maps to; either may be a literal or an [Expression]. */
    class Stop(val input: Any, val output: Any) {
        /** The stop as two expressions, literals wrapped. */
        fun toExpressions(): List<Expression> = listOf(wrap(input), wrap(output))

        override fun equals(other: Any?): Boolean = other is Stop && input == other.input && output == other.output

        override fun hashCode(): Int = 31 * input.hashCode() + output.hashCode()

        override fun toString(): String = "Stop(${json(wrap(input).toValue())}, ${json(wrap(output).toValue())})"
    }

    companion object {
        @JvmStatic
        fun literal(number: Number): Expression = Literal(number)

        @JvmStatic
        fun literal(string: String): Expression = Literal(string)

        /** The current map zoom: `["zoom"]`. */
        @JvmStatic
        fun zoom(): Expression = Expression("zoom")

        /** The feature property [key]: `["get", key]`. */
        @JvmStatic
        fun get(key: String): Expression = Expression("get", literal(key))

        /** The product of [input]: `["*", ...]`. */
        @JvmStatic
        fun product(vararg input: Expression): Expression = Expression("*", *input)

        /** Exponential blending with [base]: `["exponential", base]`. */
        @JvmStatic
        fun exponential(base: Number): Interpolator = Interpolator("exponential", literal(base))

        @JvmStatic
        fun stop(input: Any, output: Any): Stop = Stop(input, output)

        /** `["==", a, b]`. */
        @JvmStatic
        fun eq(compareOne: Expression, compareTwo: Expression): Expression = Expression("==", compareOne, compareTwo)

        /** `["!=", a, b]`. */
        @JvmStatic
        fun neq(compareOne: Expression, compareTwo: Expression): Expression = Expression("!=", compareOne, compareTwo)

        /** An ARGB colour int as `["rgba", r, g, b, a]`, alpha a fraction from 0 to 1. */
        @JvmStatic
        fun color(color: Int): Expression = Expression(
            "rgba",
            literal((color shr 16) and 0xFF),
            literal((color shr 8) and 0xFF),
            literal(color and 0xFF),
            literal(((color ushr 24) and 0xFF) / 255f),
        )

        /** `["to-color", input]`: a colour string read as a colour. */
        @JvmStatic
        fun toColor(input: Expression): Expression = Expression("to-color", input)

        /** How far along its line a point is, 0 to 1: `["line-progress"]`. */
        @JvmStatic
        fun lineProgress(): Expression = Expression("line-progress")

        /** `["step", input, output0, stop1, output1, ...]`: [output0] below the first stop. */
        @JvmStatic
        fun step(input: Expression, defaultOutput: Expression, vararg stops: Stop): Expression =
            Expression("step", input, defaultOutput, *stops.flatMap { it.toExpressions() }.toTypedArray())

        /** `["interpolate", interpolation, number, input1, output1, ...]`. */
        @JvmStatic
        fun interpolate(interpolation: Interpolator, number: Expression, vararg stops: Stop): Expression =
            Expression("interpolate", interpolation, number, *stops.flatMap { it.toExpressions() }.toTypedArray())

        private fun wrap(value: Any): Expression = value as? Expression ?: Literal(value)

        // JSON text for toString: arrays as JSON arrays, strings quoted, other values as they print.
        private fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            is Array<*> -> value.joinToString(", ", "[", "]") { json(it) }
            else -> value.toString()
        }
    }
}
