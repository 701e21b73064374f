// Stand-in for the Flutter engine (not available here): replaces
// io.flutter.plugin.common.StandardMessageCodec from the Flutter Android embedding.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A binary codec for the values platform channels carry: null, Boolean, Int (also Short and
 * Byte), Long, Double (also Float), String (any CharSequence), ByteArray, IntArray, LongArray,
 * DoubleArray, FloatArray, List and Map, nested freely.
 *
 * The wire format is this stand-in's own: one type byte per value, then the value in
 * big-endian order; strings, arrays, lists and maps carry a 4-byte element count first.
 * Ints decode as Int and Longs as Long; lists decode to ArrayList and maps to LinkedHashMap,
 * keeping their order.
 */
open class StandardMessageCodec : MessageCodec<Any> {
    /** Returns null for a null message; otherwise a buffer whose position is at its end. */
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        return encode { writeValue(it, message) }
    }

    /** Reads one value from the current position; the value must fill the rest of the buffer. */
    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        message.order(ByteOrder.BIG_ENDIAN)
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    /** Writes [value] with its type byte. */
    internal fun writeValue(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(NULL)
            true -> out.writeByte(TRUE)
            false -> out.writeByte(FALSE)
            is Int, is Short, is Byte -> {
                out.writeByte(INT)
                out.writeInt((value as Number).toInt())
            }
            is Long -> {
                out.writeByte(LONG)
                out.writeLong(value)
            }
            is Double, is Float -> {
                out.writeByte(DOUBLE)
                out.writeDouble((value as Number).toDouble())
            }
            is CharSequence -> {
                val bytes = value.toString().toByteArray(Charsets.UTF_8)
                out.writeByte(STRING)
                out.writeInt(bytes.size)
                out.write(bytes)
            }
            is ByteArray -> {
                out.writeByte(BYTE_ARRAY)
                out.writeInt(value.size)
                out.write(value)
            }
            is IntArray -> {
                out.writeByte(INT_ARRAY)
                out.writeInt(value.size)
                value.forEach { out.writeInt(it) }
            }
            is LongArray -> {
                out.writeByte(LONG_ARRAY)
                out.writeInt(value.size)
                value.forEach { out.writeLong(it) }
            }
            is DoubleArray -> {
                out.writeByte(DOUBLE_ARRAY)
                out.writeInt(value.size)
                value.forEach { out.writeDouble(it) }
            }
            is FloatArray -> {
                out.writeByte(FLOAT_ARRAY)
                out.writeInt(value.size)
                value.forEach { out.writeFloat(it) }
            }
            is List<*> -> {
                out.writeByte(LIST)
                out.writeInt(value.size)
                value.forEach { writeValue(out, it) }
            }
            is Map<*, *> -> {
                out.writeByte(MAP)
                out.writeInt(value.size)
                for ((k, v) in value) {
                    writeValue(out, k)
                    writeValue(out, v)
                }
            }
            else -> throw IllegalArgumentException(
                "Unsupported value: '$value' of type '${value.javaClass.name}'",
            )
        }
    }

    /** Reads one value (type byte first) from the buffer's current position. */
    internal fun readValue(buffer: ByteBuffer): Any? {
        return when (val type = buffer.get().toInt()) {
            NULL -> null
            TRUE -> true
            FALSE -> false
            INT -> buffer.getInt()
            LONG -> buffer.getLong()
            DOUBLE -> buffer.getDouble()
            STRING -> String(readBytes(buffer), Charsets.UTF_8)
            BYTE_ARRAY -> readBytes(buffer)
            INT_ARRAY -> IntArray(readSize(buffer)) { buffer.getInt() }
            LONG_ARRAY -> LongArray(readSize(buffer)) { buffer.getLong() }
            DOUBLE_ARRAY -> DoubleArray(readSize(buffer)) { buffer.getDouble() }
            FLOAT_ARRAY -> FloatArray(readSize(buffer)) { buffer.getFloat() }
            LIST -> {
                val size = readSize(buffer)
                val list = ArrayList<Any?>(size)
                repeat(size) { list.add(readValue(buffer)) }
                list
            }
            MAP -> {
                val size = readSize(buffer)
                val map = LinkedHashMap<Any?, Any?>()
                repeat(size) {
                    val key = readValue(buffer)
                    map[key] = readValue(buffer)
                }
                map
            }
            else -> throw IllegalArgumentException("Message corrupted: unknown type byte $type")
        }
    }

    private fun readSize(buffer: ByteBuffer): Int {
        val size = buffer.getInt()
        require(size >= 0) { "Message corrupted: negative size $size" }
        return size
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray {
        val bytes = ByteArray(readSize(buffer))
        buffer.get(bytes)
        return bytes
    }

    companion object {
        /** The shared codec. */
        @JvmField
        val INSTANCE = StandardMessageCodec()

        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 5
        private const val STRING = 6
        private const val BYTE_ARRAY = 7
        private const val INT_ARRAY = 8
        private const val LONG_ARRAY = 9
        private const val DOUBLE_ARRAY = 10
        private const val FLOAT_ARRAY = 11
        private const val LIST = 12
        private const val MAP = 13

        /**
         * Runs [write] and returns the bytes in an exactly sized buffer whose position is at
         * its end, so the caller flips it before reading.
         */
        internal fun encode(write: (DataOutputStream) -> Unit): ByteBuffer {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use(write)
            val data = bytes.toByteArray()
            return ByteBuffer.allocate(data.size).order(ByteOrder.BIG_ENDIAN).put(data)
        }
    }
}
