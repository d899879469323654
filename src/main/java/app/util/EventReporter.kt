package app.util

import app.AppHolder
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.HashMap

object EventReporter {
    @JvmField
    val eventParams = HashMap<String, String>()

    @JvmStatic
    fun sendEvent(eventName: String, key: String? = null, value: String? = null) {
        Log.d("northwind_event", "event:$eventName key:$key value:$value")
        // The shared map is cleared on every call, so it carries at most this event's single
        // key/value pair; the intent takes a copy, as it is delivered later.
        eventParams.clear()
        val broadcastManager = LocalBroadcastManager.getInstance(AppHolder.appContext)
        val intent = Intent("ACTION_DATA_ANALYSIS")
        intent.putExtra("EXTRA_EVENT_ID", eventName)
        // Params are attached only when both key and value are non-null; otherwise only the event
        // id is sent.
        key?.let { k ->
            value?.let { v ->
                eventParams[k] = v
                intent.putExtra("EXTRA_EVENT_PARAMS", HashMap(eventParams))
            }
        }
        broadcastManager.sendBroadcast(intent)
    }
}
