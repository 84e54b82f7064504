package io.oblatec.internal.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Counts durationMs down while isPausedFlow is false, then calls onFinish once. It starts on
 * construction; time spent paused does not count. The count runs on the main looper's clock.
 */
internal class CountdownTimer(
    durationMs: Long,
    isPausedFlow: Flow<Boolean>,
    coroutineScope: CoroutineScope,
    private val onFinish: () -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var remainingMs = durationMs
    private var runningSinceMs = -1L
    private val finish = Runnable {
        cancel()
        onFinish()
    }

    private val job = coroutineScope.launch {
        isPausedFlow.distinctUntilChanged().collect { isPaused ->
            if (isPaused) {
                if (runningSinceMs >= 0) {
                    handler.removeCallbacks(finish)
                    remainingMs -= SystemClock.uptimeMillis() - runningSinceMs
                    runningSinceMs = -1
                }
            } else if (runningSinceMs < 0) {
                runningSinceMs = SystemClock.uptimeMillis()
                handler.postDelayed(finish, remainingMs.coerceAtLeast(0))
            }
        }
    }

    fun cancel() {
        job.cancel()
        handler.removeCallbacks(finish)
    }
}
