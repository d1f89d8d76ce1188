/*
 * Passes a byte buffer to a consumer that only takes a file path, by streaming the bytes through a
 * pipe whose read end is exposed as a descriptor path. read creates a Channel, starts a daemon
 * thread that writes the bytes and then closes the writer end, and meanwhile calls consume with
 * the path. Once consume returns, the writer has five seconds to finish. Cleanup then closes the
 * channel, interrupts and rejoins the writer, and zeroes the buffer before reporting anything.
 */
package org.amnezia.vpn.protocol.xray

import android.os.ParcelFileDescriptor
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

internal object ManagedConfigInput {
    const val MAX_BYTES = 256 * 1024

    interface Channel : AutoCloseable {
        val path: String

        fun write(bytes: ByteArray)

        fun closeWriter()
    }

    fun read(
        bytes: ByteArray,
        create: () -> Channel = { AndroidChannel() },
        consume: (String) -> String,
    ): String {
        // Empty input or input over 256 KiB is rejected before any pipe or thread exists, and the
        // buffer is still wiped.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) {
            bytes.fill(0)
            throw IOException("Managed configuration size rejected")
        }
        var channel: Channel? = null
        var writer: Thread? = null
        val writeFailure = AtomicBoolean(false)
        var result: String? = null
        var failure: Throwable? = null
        var cleanupFailed = false
        try {
            val createdChannel = create()
            channel = createdChannel
            // The bytes are fed from a separate thread while the consumer reads the other end.
            val activeWriter = thread(
                isDaemon = true,
                name = "CORE-managed-config-input",
            ) {
                try {
                    createdChannel.write(bytes)
                } catch (_: Exception) {
                    writeFailure.set(true)
                } finally {
                    try {
                        createdChannel.closeWriter()
                    } catch (_: Exception) {
                        writeFailure.set(true)
                    }
                }
            }
            writer = activeWriter
            result = consume(createdChannel.path)
            // A writer still alive after the bounded join, or one that hit an error, turns a
            // successful consume into a failure.
            activeWriter.join(WRITER_JOIN_MILLIS)
            if (activeWriter.isAlive || writeFailure.get()) throw IOException()
        } catch (_: Exception) {
            failure = IOException("Managed configuration input failed")
        } catch (thrown: Throwable) {
            failure = thrown
        }
        channel?.let { pipe ->
            try {
                pipe.close()
            } catch (_: Exception) {
                cleanupFailed = true
            }
        }
        // The channel is closed before the interrupt, so a writer blocked on the pipe can fail out
        // before the second join.
        writer?.interrupt()
        writer?.let { activeWriter ->
            try {
                activeWriter.join(WRITER_JOIN_MILLIS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                cleanupFailed = true
            }
        }
        bytes.fill(0)
        // Cleanup problems take priority over both the earlier failure and the result.
        if (cleanupFailed || writer?.isAlive == true) {
            throw IOException("Managed configuration cleanup failed")
        }
        failure?.let { throw it }
        // Non-null here, because no recorded failure means consume returned its String.
        return result!!
    }

    private const val WRITER_JOIN_MILLIS = 5_000L

    private class AndroidChannel : Channel {
        private val pipe = ParcelFileDescriptor.createPipe()

        // Read end of the pipe, exposed as a path the consumer can open.
        override val path: String
            get() = "/proc/self/fd/${pipe[0].fd}"

        override fun write(bytes: ByteArray) {
            // The stream closes the write end after the bytes are written, which signals end of
            // input to the reader.
            ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { output ->
                output.write(bytes)
            }
        }

        override fun closeWriter() {
            pipe[1].close()
        }

        /**
         * The finally block still closes the write end if closing the read end throws.
         */
        override fun close() {
            try {
                pipe[0].close()
            } finally {
                closeWriter()
            }
        }
    }
}
