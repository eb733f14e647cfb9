// Stand-in for the Fabric kit loader, which is not rebuilt here: it starts no service.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    fun with(context: Context, vararg kits: Any) {}
}
