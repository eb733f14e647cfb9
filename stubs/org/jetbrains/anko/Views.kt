// Stand-in for Anko's view helpers (org.jetbrains.anko), which no registry serves here.
package org.jetbrains.anko

import android.widget.TextView

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
