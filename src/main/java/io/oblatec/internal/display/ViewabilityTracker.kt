package io.oblatec.internal.display

import android.os.SystemClock
import android.view.View
import io.oblatec.internal.tracking.DisplayBannerTrackingData
import io.oblatec.sdk.OblatecSDK
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Tracks the viewability of a [View] over time and notifies a [ViewabilityListener] once the view
 * has been continuously visible for a minimum duration, as defined by the implementation.
 *
 * This is the core contract for any viewability tracking implementation.
 * Implementations may use different strategies for visibility calculation and obstruction
 * detection.
 */
internal interface ViewabilityTracker {
  /** Starts tracking the view's visibility and eligibility for viewability. */
  fun start()

  /** Stops tracking the view's visibility. */
  fun stop()

  /** Pauses the viewability session without losing already accumulated time. */
  fun pause()

  /** Resumes the viewability session and time accumulation. */
  fun resume()

  /**
   * Listener interface for viewability events.
   *
   * Implementations should provide logic for handling viewable events.
   */
  fun interface ViewabilityListener {
    /** Called when the view is considered viewable according to the tracker's criteria. */
    fun onViewable(trackingData: DisplayBannerTrackingData)
  }

  /**
   * Base implementation for visibility tracking.
   *
   * @property view The target [View] to track.
   * @property listener [ViewabilityListener] to notify when the view becomes viewable.
   * @property coroutineScope Coroutine scope for handling lifecycle and execution.
   * @property trackingData Data passed to [ViewabilityListener.onViewable].
   * @property minVisibleRatio Minimum visible area ratio for the view to count as visible.
   * @property minViewableDurationMs Duration (in ms) the view must remain viewable to trigger
   *   [ViewabilityListener.onViewable].
   */
  class BaseViewabilityTracker constructor(
    private val view: View,
    private val listener: ViewabilityListener,
    private val coroutineScope: CoroutineScope,
    private val trackingData: DisplayBannerTrackingData,
    private val visibilityCalculator: ViewVisibility = ViewVisibility.RectViewVisibility(),
    private val minVisibleRatio: Float = 0.5f,
    private val minViewableDurationMs: Long = 1000L,
    private val obstructionDetector: ObstructionDetector =
      DefaultObstructionDetector(threshold = 1.0f - minVisibleRatio)
  ) : ViewabilityTracker {
    companion object {
      /** The interval in milliseconds to check the viewability of the view. */
      private const val CHECK_INTERVAL_MS = 1000L
    }

    private val jobRef: AtomicReference<Job?> = AtomicReference(null)
    private val paused: AtomicBoolean = AtomicBoolean(false)
    private val visibleElapsedMs: AtomicLong = AtomicLong(0L)
    private val lock = Any()

    override fun start() {
      synchronized(lock) {
        // A repeated start is a no-op while a job is held.
        if (jobRef.get() != null) return

        val job = coroutineScope.launch(OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER) {
          // Seeded from the stored total; stop resets that total to zero.
          var currentVisibleTime = visibleElapsedMs.get()
          var lastCheckTime = SystemClock.elapsedRealtime()

          while (isActive) {
            // The first check runs only after one full interval.
            delay(CHECK_INTERVAL_MS)

            if (paused.get()) {
              // While paused, the clock is moved forward so paused time is never counted; the
              // accumulated time is kept.
              lastCheckTime = SystemClock.elapsedRealtime()
              continue
            }

            val now = SystemClock.elapsedRealtime()
            val elapsed = now - lastCheckTime
            lastCheckTime = now

            if (isVisibleEnough()) {
              // With the defaults, the first visible tick adds about 1000 ms and fires at once, as
              // long as the tick came at least 1000 ms after start.
              currentVisibleTime += elapsed
            } else {
              // Any failed check resets the total, so the view must stay visible continuously.
              currentVisibleTime = 0L
            }
            visibleElapsedMs.set(currentVisibleTime)

            if (currentVisibleTime >= minViewableDurationMs) {
              listener.onViewable(trackingData)
              // stop cancels this job and clears jobRef, so a later start begins a fresh session.
              // break ends the loop without waiting for cancellation.
              stop()
              break
            }
          }
        }
        jobRef.set(job)
      }
    }

    override fun stop() {
      synchronized(lock) {
        jobRef.get()?.cancel()
        jobRef.set(null)
        paused.set(false)
        visibleElapsedMs.set(0L)
      }
    }

    override fun pause() {
      // The loop keeps waking on each interval; it just skips accumulation.
      paused.set(true)
    }

    override fun resume() {
      paused.set(false)
    }

    private fun isVisibleEnough(): Boolean {
      // The obstruction check runs only once the visible ratio passes.
      val ratioVisible = visibilityCalculator.visibleRatio(view)

      // If the visible ratio is less than the minimum, the view is not considered visible.
      if (ratioVisible < minVisibleRatio) return false

      return !obstructionDetector.isObstructed(view)
    }
  }
}
