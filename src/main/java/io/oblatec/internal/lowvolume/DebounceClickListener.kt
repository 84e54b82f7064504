package io.oblatec.internal.lowvolume

import android.os.SystemClock
import android.view.View

/**
 * A click listener that drops clicks coming within intervalMs of the last one it let through.
 */
internal fun View.setDebounceClickListener(intervalMs: Long = 500, onClick: (View) -> Unit) {
    var lastClickMs = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickMs != 0L && now - lastClickMs < intervalMs) return@setOnClickListener
        lastClickMs = now
        onClick(view)
    }
}
