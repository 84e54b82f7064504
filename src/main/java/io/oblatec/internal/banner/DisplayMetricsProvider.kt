/*
 * Supplies screen width, height and density as a small value type. The default implementation
 * reads them from the system resources.
 */
package io.oblatec.internal.banner

import android.content.res.Resources

internal interface DisplayMetricsProvider {
    val displayMetrics: DisplayMetrics

    data class DisplayMetrics(
        val widthPixels: Int,
        val heightPixels: Int,
        val density: Float,
    )

    class DefaultDisplayMetricsProvider : DisplayMetricsProvider {
        override val displayMetrics: DisplayMetrics
            get() {
                // System resources describe the whole device display, not any app-level
                // configuration.
                val metrics = Resources.getSystem().displayMetrics
                return DisplayMetrics(metrics.widthPixels, metrics.heightPixels, metrics.density)
            }
    }
}
