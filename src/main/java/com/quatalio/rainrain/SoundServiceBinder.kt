/*
 * getService binds on its first call and returns null until onServiceConnected has stored the
 * service. Listeners added earlier receive the service when it connects, and listeners added later
 * receive it at once. bound stays true after a disconnect, so no second bind is made.
 */
package com.quatalio.rainrain

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.quatalio.rainrain.utils.RRSoundService
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Binds [RRSoundService] (BIND_AUTO_CREATE) when the app first asks for it, and hands the bound service to the
 * listeners.
 */
class SoundServiceBinder(private val context: Context) : RRSoundService.SoundServiceConnection, ServiceConnection {

    /**
     * A copy-on-write list lets a callback close its own handle while the listeners are being
     * looped over.
     */
    private val listeners = CopyOnWriteArrayList<(RRSoundService) -> Unit>()
    private var bound = false
    private var service: RRSoundService? = null

    override fun getService(): RRSoundService? {
        bind()
        return service
    }

    override fun addServiceListener(callback: (RRSoundService) -> Unit): Closeable {
        listeners.add(callback)
        // Called at once if the service is already connected, and again on each later connection.
        getService()?.let(callback)
        return Closeable { listeners.remove(callback) }
    }

    private fun bind() {
        if (!bound) {
            // bindService returns false when binding fails, leaving bound false so the next
            // getService tries again.
            bound = context.bindService(Intent(context, RRSoundService::class.java), this, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A binder of any other type is ignored, and service stays null.
        val connected = (binder as? RRSoundService.LocalBinder)?.service ?: return
        service = connected
        listeners.forEach { it(connected) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }
}
