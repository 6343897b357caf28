package download

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches one sound file into the app's files dir, under the last segment of its [url]; a file already there is
 * used as it is. One callback runs, on the main thread. [close] cancels a download still running.
 */
class SoundDownloader(val url: String, private val callback: DownloadCallback) : Closeable {

    interface DownloadCallback {
        fun onCancelled()
        fun onSuccess(url: String, filePath: String)
        fun onFailure(error: Throwable)
    }

    private val done = AtomicBoolean()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var call: Call? = null

    fun isDone() = done.get()

    fun start(context: Context): SoundDownloader {
        // A URL with no path segment resolves to filesDir itself. That is not a file, so it goes
        // on to download.
        val file = File(context.filesDir, Uri.parse(url).lastPathSegment ?: "")
        if (file.isFile) {
            finish { callback.onSuccess(url, file.path) }
            return this
        }
        call = client.newCall(Request.Builder().url(url).build()).also {
            it.enqueue(object : Callback {
                // OkHttp runs these callbacks on its own threads. finish moves the outcome to the
                // main thread.
                override fun onFailure(call: Call, e: IOException) = finish { callback.onFailure(e) }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use {
                            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $url")
                            // Writing to a .part file first means the isFile check above never
                            // sees a half-written download.
                            val part = File(file.path + ".part")
                            part.outputStream().use { out -> it.body!!.byteStream().copyTo(out) }
                            // renameTo reports failure by returning false, so it is turned into an
                            // IOException here.
                            if (!part.renameTo(file)) throw IOException("Could not write $file")
                        }
                        finish { callback.onSuccess(url, file.path) }
                    } catch (e: IOException) {
                        finish { callback.onFailure(e) }
                    }
                }
            })
        }
        return this
    }

    // Called on the main thread; onCancelled runs at once, so a new download of the same file can start after it.
    override fun close() {
        // Cancelling makes OkHttp call onFailure, but done is already set, so that outcome is
        // dropped.
        call?.cancel()
        if (done.compareAndSet(false, true)) callback.onCancelled()
    }

    // Runs the callback on the main thread, unless another outcome has come first.
    private fun finish(outcome: () -> Unit) {
        // The outcome is posted rather than run, so even a file already present reports after
        // start returns. The compareAndSet lets only the first outcome run.
        mainHandler.post { if (done.compareAndSet(false, true)) outcome() }
    }

    private companion object {
        /**
         * One client is shared by every download, so they share its connection pool and threads.
         */
        val client = OkHttpClient()
    }
}
