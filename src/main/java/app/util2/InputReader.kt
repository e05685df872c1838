/*
 * Reads a stream as text, optionally stopping at a wall-clock deadline. It then optionally keeps
 * only lines passing lineFilter and at most limit lines. Set limit, timeoutMs and lineFilter
 * before calling readText; -1 means no cap. readText closes the stream, so a second call finds it
 * closed.
 */
package app.util2

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class InputReader(val inputStream: InputStream) {
    companion object {
        val lineSplitter = Regex("\\r?\\n")
    }

    var limit = -1
    var timeoutMs = -1
    var lineFilter: ((String) -> Boolean)? = null

    @Throws(FileNotFoundException::class)
    constructor(file: File) : this(FileInputStream(file))

    @Throws(IOException::class)
    fun readText(): String {
        val inText = if (timeoutMs == -1) {
            inputStream.bufferedReader().use { it.readAll() }
        } else {
            // The deadline is checked only between reads, so a blocking read can overrun it. Bytes
            // are decoded with the platform default charset.
            val timeoutTS = System.currentTimeMillis() + timeoutMs
            inputStream.use {
                ByteArrayOutputStream().apply {
                    val data = ByteArray(8192)
                    var endOfStream = false
                    do {
                        var size = 0
                        do {
                            // Reads are capped at available() bytes, but ask for at least one,
                            // so a read waits for the next byte and sees the end of the stream.
                            // The buffer is flushed when it fills or at the deadline.
                            if (System.currentTimeMillis() >= timeoutTS || size >= data.size) {
                                break
                            }
                            val count = it.read(data, size, maxOf(1, minOf(it.available(), data.size - size)))
                            if (count == -1) {
                                endOfStream = true
                                break
                            }
                            size += count
                        } while (true)
                        write(data, 0, size)
                    } while (!endOfStream && System.currentTimeMillis() < timeoutTS)
                }.toString()
            }
        }
        // Splitting and rejoining turns CRLF into LF. For example, limit 2 on "a\r\nb\nc" gives
        // "a\nb". With neither a filter nor a limit, the text is returned unchanged.
        return lineFilter?.let {
            lineSplitter.split(inText).filter(it).let { if (limit == -1) it else it.take(limit) }.joinToString("\n")
        } ?: if (limit == -1) {
            inText
        } else {
            lineSplitter.split(inText).take(limit).joinToString("\n")
        }
    }
}
