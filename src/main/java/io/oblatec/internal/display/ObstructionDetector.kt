package io.oblatec.internal.display

import android.view.View

/** Tells whether other views or windows hide a view. */
internal interface ObstructionDetector {
    fun isObstructed(view: View): Boolean
}

/** How many points of a view are sampled (see [DefaultObstructionDetector]). */
internal enum class SampleDensity {
    LOW,
    MEDIUM,
    HIGH,
    ENHANCED,
}
