/*
 * Parses and writes the JSON that the trip journal and channels exchange. Bytes first go through
 * decodeUtf8, which refuses malformed UTF-8. A fresh Parser then walks the text with one cursor
 * and throws MalformedJson at the first fault. encode walks maps, lists and scalars recursively
 * into one StringBuilder. The helpers below read decoded values as Swift does: a Bool that may
 * arrive as 1 or 0, a finite number, and a string that is grapheme-limited or trimmed. Map order
 * is kept both ways, so a decoded map re-encodes its keys in document order.
 */
package com.velvenix.liveev.trip

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.BreakIterator

/**
 * Strict JSON for the trip journal and channels. Objects parse to `LinkedHashMap<String, Any?>`
 * in document order, integers to `Long`, other numbers to `Double`; encoding keeps each map's
 * key order, so equal maps built in the same order encode to the same text.
 */
internal object TripJson {
    /** The input is not valid UTF-8 or not valid JSON. */
    class MalformedJson(message: String) : Exception(message)

    /** Decodes strict UTF-8; malformed bytes throw [MalformedJson]. */
    fun decodeUtf8(data: ByteArray): String = try {
        /**
         * REPORT makes the decoder throw on a malformed or unmappable sequence instead of putting
         * U+FFFD in its place, so a truncated multi-byte character fails here.
         */
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(data))
            .toString()
    } catch (_: CharacterCodingException) {
        // Rethrown as MalformedJson so callers catch one exception type for both bad bytes and bad
        // JSON.
        throw MalformedJson("Invalid UTF-8.")
    }

    fun parse(data: ByteArray): Any? = parse(decodeUtf8(data))

    /**
     * Each call makes a new Parser, since the cursor is its only state. Empty text fails because
     * peek gives NUL and number() refuses it.
     */
    fun parse(text: String): Any? = Parser(text).document()

    /** Encodes [value] as UTF-8 JSON; a value JSON can't hold throws IllegalArgumentException. */
    fun encodeBytes(value: Map<String, Any?>): ByteArray = encode(value).toByteArray(Charsets.UTF_8)

    /**
     * Only a map is taken at the top, so the output is always a JSON object. A nested value JSON
     * can't hold throws midway, and the partial builder is dropped with it.
     */
    fun encode(value: Map<String, Any?>): String = StringBuilder().also { write(value, it) }.toString()

    /** A Bool as Swift reads a decoded value: true/false, or a number equal to 1 or 0. */
    fun swiftBool(value: Any?): Boolean? = when (value) {
        is Boolean -> value
        is Number -> when (value.toDouble()) {
            // Any Number type is compared by its Double value, so Long 1, Int 1 and 1.0 all give
            // true, while 2 or 0.5 give null.
            1.0 -> true
            0.0 -> false
            else -> null
        }
        else -> null
    }

    /** A finite number as a Double; anything else is null. */
    fun finiteNumber(value: Any?): Double? = (value as? Number)?.toDouble()?.takeIf { it.isFinite() }

    /** Whether [value] holds at most [limit] grapheme clusters. */
    fun graphemeCountAtMost(value: String, limit: Int): Boolean {
        // Every cluster holds at least one char, so a string no longer than the limit passes.
        if (value.length <= limit) return true
        // Each next() moves to the following cluster boundary, so counting calls counts clusters.
        // With limit 1, "ab" reaches a count of 2 on the second call and returns false without
        // scanning further.
        val clusters = BreakIterator.getCharacterInstance().apply { setText(value) }
        var count = 0
        while (clusters.next() != BreakIterator.DONE) {
            if (++count > limit) return false
        }
        return true
    }

    /** True when [value] neither starts nor ends with whitespace or a newline. */
    fun isTrimmed(value: String): Boolean = value.isEmpty() ||
        (!isSwiftWhitespaceOrNewline(value.codePointAt(0)) &&
            !isSwiftWhitespaceOrNewline(value.codePointBefore(value.length)))

    /** Swift's whitespacesAndNewlines: the Z categories, U+0009–U+000D and U+0085. */
    fun isSwiftWhitespaceOrNewline(codePoint: Int): Boolean =
        codePoint in 0x09..0x0D || codePoint == 0x85 || when (Character.getType(codePoint).toByte()) {
            // These are the three Z categories. Together with the control range and U+0085 they
            // make up Swift's set, so U+00A0 no-break space counts as whitespace.
            Character.SPACE_SEPARATOR, Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR -> true
            else -> false
        }

    /**
     * Writes one value chosen by its runtime type, and containers recurse through write. Int,
     * Short and Byte are written like Long, so they read back as Long.
     */
    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is Boolean -> out.append(value)
            is String -> writeString(value, out)
            is Long, is Int, is Short, is Byte -> out.append(value)
            is Double, is Float -> {
                // A Float is widened to Double first. A Double prints with Kotlin's toString, so
                // 2.0 becomes "2.0" and reads back as a Double, and 1.0E20 is still a valid JSON
                // exponent form.
                val number = (value as Number).toDouble()
                // NaN and the infinities have no JSON form.
                require(number.isFinite()) { "JSON can't hold $number." }
                out.append(number)
            }
            is Map<*, *> -> {
                out.append('{')
                var first = true
                for ((key, item) in value) {
                    // Any other key type fails the whole encode. Entries come in the map's own
                    // iteration order, which for a LinkedHashMap is insertion order.
                    require(key is String) { "JSON object keys must be strings." }
                    if (!first) out.append(',')
                    first = false
                    writeString(key, out)
                    out.append(':')
                    write(item, out)
                }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            else -> throw IllegalArgumentException("JSON can't hold a ${value.javaClass.simpleName}.")
        }
    }

    /**
     * Only quote, backslash and control chars are escaped. Every other char, non-ASCII included,
     * is written raw and becomes UTF-8 in encodeBytes.
     */
    private fun writeString(value: String, out: StringBuilder) {
        out.append('"')
        var index = 0
        while (index < value.length) {
            val c = value[index]
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u").append(Integer.toHexString(c.code).padStart(4, '0'))
                // A valid pair is copied whole, and the extra index++ steps past its low half, so
                // only a leftover surrogate reaches the throw below.
                Character.isHighSurrogate(c) && index + 1 < value.length &&
                    Character.isLowSurrogate(value[index + 1]) -> {
                    out.append(c).append(value[index + 1])
                    index++
                }
                // A lone surrogate has no UTF-8 form.
                Character.isSurrogate(c) -> throw IllegalArgumentException("Unpaired surrogate in a JSON string.")
                else -> out.append(c)
            }
            index++
        }
        out.append('"')
    }

    /** RFC 8259 JSON, with no extensions: no comments, trailing commas, NaN or single quotes. */
    private class Parser(private val text: String) {
        /**
         * Cursor into text; every reader advances it past what it consumed.
         */
        private var index = 0

        fun document(): Any? {
            skipWhitespace()
            val value = value()
            skipWhitespace()
            // Anything but whitespace after the value fails. So "01" fails here: number() stops
            // after the leading 0 and the 1 is left over.
            if (index != text.length) fail("Unexpected content after the JSON value.")
            return value
        }

        /**
         * The branch is chosen by the first char alone. Everything unmatched, including the end of
         * the text, falls to number(), which reports an unexpected character.
         */
        private fun value(): Any? = when (peek()) {
            '{' -> objectValue()
            '[' -> arrayValue()
            '"' -> stringValue()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> number()
        }

        private fun objectValue(): LinkedHashMap<String, Any?> {
            index++
            val map = LinkedHashMap<String, Any?>()
            skipWhitespace()
            if (peek() == '}') {
                index++
                return map
            }
            while (true) {
                skipWhitespace()
                if (peek() != '"') fail("Expected an object key.")
                val key = stringValue()
                skipWhitespace()
                if (next() != ':') fail("Expected ':'.")
                skipWhitespace()
                // A repeated key overwrites the earlier value but keeps its first position in the
                // LinkedHashMap.
                map[key] = value()
                skipWhitespace()
                // next() fails at the end of the text, so an unclosed object is reported as an
                // unexpected end. After a comma the loop expects a key, so {"a":1,} fails at the
                // '}'.
                when (next()) {
                    ',' -> continue
                    '}' -> return map
                    else -> fail("Expected ',' or '}'.")
                }
            }
        }

        private fun arrayValue(): ArrayList<Any?> {
            index++
            val list = ArrayList<Any?>()
            skipWhitespace()
            if (peek() == ']') {
                index++
                return list
            }
            while (true) {
                skipWhitespace()
                // value() runs straight after a comma, so [1,] fails in number() on the ']'.
                list.add(value())
                skipWhitespace()
                when (next()) {
                    ',' -> continue
                    ']' -> return list
                    else -> fail("Expected ',' or ']'.")
                }
            }
        }

        private fun stringValue(): String {
            index++
            val out = StringBuilder()
            while (true) {
                // Checked before each read, because the closing quote may never come.
                if (index >= text.length) fail("Unterminated string.")
                val c = text[index++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> escape(out)
                    // Raw chars below space are not allowed inside a JSON string, so a literal tab
                    // or newline here fails.
                    c < ' ' -> fail("Control character in a string.")
                    else -> out.append(c)
                }
            }
        }

        private fun escape(out: StringBuilder) {
            when (next()) {
                '"' -> out.append('"')
                '\\' -> out.append('\\')
                '/' -> out.append('/')
                'b' -> out.append('\b')
                'f' -> out.append('\u000C')
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                'u' -> {
                    val unit = hexUnit()
                    // A surrogate escape must be a high one followed by an escaped low one.
                    if (Character.isHighSurrogate(unit)) {
                        if (next() != '\\' || next() != 'u') fail("Unpaired surrogate escape.")
                        val low = hexUnit()
                        if (!Character.isLowSurrogate(low)) fail("Unpaired surrogate escape.")
                        out.append(unit).append(low)
                    } else if (Character.isLowSurrogate(unit)) {
                        fail("Unpaired surrogate escape.")
                    } else {
                        out.append(unit)
                    }
                }
                else -> fail("Invalid escape.")
            }
        }

        private fun hexUnit(): Char {
            var code = 0
            repeat(4) {
                val c = next()
                // Limited to ASCII hex digits before Character.digit, because Character.digit also
                // accepts non-ASCII digit forms.
                val digit = if (c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F') Character.digit(c, 16) else -1
                if (digit < 0) fail("Invalid unicode escape.")
                code = code * 16 + digit
            }
            // Four hex digits give at most 0xFFFF, so the code always fits in one UTF-16 char.
            return code.toChar()
        }

        private fun number(): Any {
            val start = index
            // A leading zero takes no further digits, so any digits after it are left for
            // document() to refuse.
            if (peek() == '-') index++
            when (peek()) {
                '0' -> index++
                in '1'..'9' -> skipDigits()
                else -> fail("Unexpected character.")
            }
            var integral = true
            if (peek() == '.') {
                integral = false
                index++
                if (peek() !in '0'..'9') fail("Invalid number.")
                skipDigits()
            }
            if (peek() == 'e' || peek() == 'E') {
                integral = false
                index++
                if (peek() == '+' || peek() == '-') index++
                if (peek() !in '0'..'9') fail("Invalid number.")
                skipDigits()
            }
            val literal = text.substring(start, index)
            // An integer beyond Long reads as a Double, as a fraction does.
            if (integral) literal.toLongOrNull()?.let { return it }
            val number = literal.toDouble()
            if (!number.isFinite()) fail("Number out of range.")
            return number
        }

        private fun literal(word: String, value: Boolean?): Boolean? {
            // startsWith at the cursor checks the whole word, so "tru" or "nul" fails. A following
            // letter, as in "trueX", is left for the caller's next check.
            if (!text.startsWith(word, index)) fail("Invalid literal.")
            index += word.length
            return value
        }

        private fun skipDigits() {
            while (peek() in '0'..'9') index++
        }

        private fun skipWhitespace() {
            // Only the four JSON whitespace chars are skipped. A no-break space or U+FEFF falls
            // through to value() and fails.
            while (peek() == ' ' || peek() == '\t' || peek() == '\n' || peek() == '\r') index++
        }

        // NUL stands for the end of the text; a NUL inside the text fails wherever it is read.
        private fun peek(): Char = if (index < text.length) text[index] else '\u0000'

        private fun next(): Char {
            // Unlike peek, reading past the end fails at once, so every required char is checked
            // for presence.
            if (index >= text.length) fail("Unexpected end of JSON.")
            return text[index++]
        }

        private fun fail(message: String): Nothing = throw MalformedJson(message)
    }
}
