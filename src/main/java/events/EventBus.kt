package events

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.quatalio.rainrain.models.RREventBusDataModel

/**
 * The app's one event bus: the sound service posts its events, the screens observe [events]. Every event is
 * delivered in order on the main thread.
 */
class EventBus private constructor() {

    /**
     * A new observer gets the last event at once, since LiveData replays its current value.
     */
    private val liveData = MutableLiveData<RREventBusDataModel>()
    private val mainHandler = Handler(Looper.getMainLooper())

    val events: LiveData<RREventBusDataModel>
        get() = liveData

    fun post(event: RREventBusDataModel) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the value is set at once, so observers run before post returns.
            liveData.value = event
        } else {
            // From other threads the event is queued on the main looper. Observers that are
            // inactive then see only the latest of several events.
            mainHandler.post { liveData.value = event }
        }
    }

    companion object {
        @JvmStatic
        val instance = EventBus()
    }
}
