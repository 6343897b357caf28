/*
 * Serves live AAC audio over HTTP. Each request other than a favicon gets a pipe: the encoder is
 * given the write end, and the read end, wrapped in EncodedStream, becomes the body of a chunked
 * response. Every open EncodedStream is kept in streams so that close() can end them all before
 * stopping the server. A stream also removes itself from that list when it closes. create passes
 * port 0, so the system picks a free port, and logs the resulting URL.
 */
package app.audio.stream

import android.os.SystemClock
import android.util.Log
import app.util.getLocalIpAddress
import fi.iki.elonen.NanoHTTPD
import java.io.Closeable
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * HTTP server streaming AAC audio.
 *
 * Each request starts a new encoding from the [AudioStreamMixEncoder]
 * into its own stream, which is sent as a chunked response.
 */
class AudioStreamMixServer(
    private val address: InetAddress,
    port: Int,
    private val encoder: AudioStreamMixEncoder
) :
    NanoHTTPD(port),
    Closeable {
    /**
     * Copy-on-write, because close() iterates this list while each EncodedStream.close() removes
     * itself from it during the loop.
     */
    private val streams = CopyOnWriteArrayList<EncodedStream>()
    private val startTimeMs = SystemClock.elapsedRealtime()


    init {
        // Starts listening as soon as the object is built, with a 5000 ms socket read timeout and
        // a non-daemon thread. getServerUrl can then report the real bound port.
        start(5000, false)
    }


    private val mimeType = "audio/aac"


    override fun serve(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val uri = session.uri
        if (uri.contains("favicon")) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.NOT_FOUND,
                NanoHTTPD.MIME_PLAINTEXT,
                "No favicon available"
            )
        }

        val inStream = PipedInputStream()
        val outStream = PipedOutputStream(inStream)
        // Writes into outStream block once the pipe's buffer is full, and stay blocked until the
        // response body reads from inStream.
        val encoding = encoder.startEncoding(outStream)
        val encodedStream = EncodedStream(inStream, this, encoding, outStream)
        streams.add(encodedStream)
        return NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, mimeType, encodedStream)
    }


    override fun close() {
        streams.forEach { it.close() }
        stop()
    }


    fun getServerUrl(): URL {
        // address only shapes this URL, since the server itself was constructed with a port alone.
        return URL("http://${address.hostAddress}:${getListeningPort()}")
    }


    fun getMimeType(): String {
        return mimeType
    }


    fun getUptimeMs() = SystemClock.elapsedRealtime() - startTimeMs


    private class EncodedStream(
        private val pipeIn: PipedInputStream,
        private val server: AudioStreamMixServer,
        private val encoding: Closeable,
        private val pipeOut: PipedOutputStream
    ) : InputStream() {
        private val closed = AtomicBoolean()


        override fun close() {
            // getAndSet makes close run once, whichever caller comes first. The encoding is closed
            // before the pipe ends, so the writer is stopped before its pipe goes away.
            if (!closed.getAndSet(true)) {
                server.streams.remove(this)
                encoding.close()
                pipeOut.close()
                pipeIn.close()
            }
        }


        override fun read(b: ByteArray): Int {
            return when {
                // After close, every read reports end of stream instead of touching the closed
                // pipe, which ends the chunked response.
                closed.get() -> -1
                else -> pipeIn.read(b)
            }
        }


        override fun read(): Int {
            return when {
                closed.get() -> -1
                else -> pipeIn.read()
            }
        }


        override fun read(b: ByteArray?, off: Int, len: Int): Int {
            return when {
                closed.get() -> -1
                else -> pipeIn.read(b, off, len)
            }
        }
    }


    companion object {
        /**
         * Creates a new [AudioStreamMixServer] listening on an available port
         * using an [AudioStreamMixEncoder] to encode the stream, or returns null
         * if no local address is available.
         */
        fun create(audioStreamMixEncoder: AudioStreamMixEncoder): AudioStreamMixServer? {
            val ipAddress =
                getLocalIpAddress()
                    ?: return null

            return AudioStreamMixServer(ipAddress, 0, audioStreamMixEncoder).also {
                Log.d(
                    "AudioStreamMixServer",
                    "Running at: ${it.getServerUrl()}"
                )
            }
        }
    }
}
