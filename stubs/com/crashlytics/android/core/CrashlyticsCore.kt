// Stand-in for the Crashlytics core kit, which is not rebuilt here: it only keeps its settings.
package com.crashlytics.android.core

class CrashlyticsCore private constructor(val disabled: Boolean) {
    class Builder {
        private var disabled = false

        fun disabled(disabled: Boolean) = apply { this.disabled = disabled }

        fun build() = CrashlyticsCore(disabled)
    }
}
