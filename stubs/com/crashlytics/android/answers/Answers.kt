// Stand-in for the Answers analytics service (Crashlytics), which is not rebuilt here: logCustom
// writes each event's name and attributes to the Android log under the tag "Answers".
package com.crashlytics.android.answers

import android.util.Log

class CustomEvent(private val eventName: String) {
    private val attributes = LinkedHashMap<String, String>()

    fun putCustomAttribute(key: String, value: String) = apply { attributes[key] = value }

    override fun toString() = "$eventName $attributes"
}

class Answers private constructor() {
    fun logCustom(event: CustomEvent) {
        Log.i("Answers", event.toString())
    }

    companion object {
        private val instance = Answers()

        fun getInstance() = instance
    }
}
