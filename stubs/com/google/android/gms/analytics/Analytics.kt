// Stand-in for Google Analytics, an analytics service that is not served: the tracker logs each hit
// under the tag "Analytics" and sends nothing.
package com.google.android.gms.analytics

import android.content.Context
import android.util.Log

class GoogleAnalytics private constructor() {
    fun newTracker(configResId: Int) = Tracker()

    companion object {
        fun getInstance(context: Context) = GoogleAnalytics()
    }
}

class Tracker {
    fun send(hit: Map<String, String>) {
        Log.i("Analytics", hit.toString())
    }
}

class HitBuilders {
    class EventBuilder {
        private val hit = LinkedHashMap<String, String>()

        fun setCategory(category: String) = apply { hit["category"] = category }
        fun setAction(action: String) = apply { hit["action"] = action }
        fun setLabel(label: String) = apply { hit["label"] = label }
        fun build(): Map<String, String> = hit
    }
}
