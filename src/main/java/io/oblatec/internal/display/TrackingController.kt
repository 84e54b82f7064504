package io.oblatec.internal.display

import android.view.View
import io.oblatec.internal.tracking.DisplayBannerTrackingData
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Controller for managing the lifecycle of viewability tracking using a [ViewabilityTracker]
 * instance.
 *
 * This interface is responsible for:
 * - Preparing and starting viewability tracking for a given view.
 * - Pausing and resuming tracking as needed.
 * - Stopping tracking and cleaning up resources.
 * - Tracking whether the "viewable" event has already been triggered.
 *
 * Implementations should ensure thread safety and proper resource management.
 */
internal interface TrackingController {
  /**
   * Prepares tracking with a new [ViewabilityTracker] for the given [View] and [CoroutineScope].
   *
   * @param view The view to be tracked for viewability.
   * @param listener The listener to be notified when the view becomes viewable.
   * @param scope The coroutine scope in which the tracking will run.
   * @param trackingData The tracking data associated with this tracking session.
   */
  fun prepareTracking(
    view: View,
    listener: ViewabilityTracker.ViewabilityListener,
    scope: CoroutineScope,
    trackingData: DisplayBannerTrackingData
  )

  /** Starts the viewability session using the current tracker, if available. */
  fun startSession()

  /** Pauses the viewability tracking session. */
  fun pauseTracking()

  /** Resumes the viewability tracking session. */
  fun resumeTracking()

  /** Stops viewability tracking and cleans up resources. */
  fun stopTracking()

  /** Determines if viewability tracking is currently active. */
  fun isTracking(): Boolean

  /** Determines if the "viewable" event has already been triggered for the current session. */
  fun isViewabilityTriggered(): Boolean

  /**
   * Implementation of [TrackingController] that manages the lifecycle of a [ViewabilityTracker]
   * using a [ViewabilityTrackerFactory].
   *
   * This class ensures thread safety and proper resource management for viewability tracking.
   */
  class TrackingControllerImpl(
    private val viewabilityTrackerFactory: ViewabilityTrackerFactory
  ) : TrackingController {
    private val currentTracker = AtomicReference<ViewabilityTracker?>(null)
    private val viewabilityTriggered = AtomicBoolean(false)
    private val lock = Any()

    override fun prepareTracking(
      view: View,
      listener: ViewabilityTracker.ViewabilityListener,
      scope: CoroutineScope,
      trackingData: DisplayBannerTrackingData
    ) {
      synchronized(lock) {
        // The previous tracker is stopped first, so at most one tracker is held.
        stopCurrentTracker()
        // Reset so a new session reports viewability afresh.
        viewabilityTriggered.set(false)
        val wrappedListener =
          object : ViewabilityTracker.ViewabilityListener {
            override fun onViewable(trackingData: DisplayBannerTrackingData) {
              // The flag is set before forwarding, so isViewabilityTriggered is already true
              // inside the callback.
              viewabilityTriggered.set(true)
              listener.onViewable(trackingData)
            }
          }
        val tracker = viewabilityTrackerFactory.create(view, wrappedListener, scope, trackingData)
        currentTracker.set(tracker)
      }
    }

    override fun startSession() {
      // Locked so start cannot interleave with prepareTracking replacing or stopTracking clearing
      // the tracker.
      synchronized(lock) { currentTracker.get()?.start() }
    }

    override fun pauseTracking() {
      // Not locked. It acts on whichever tracker is held when read, and is a no-op when none is
      // held.
      currentTracker.get()?.pause()
    }

    override fun resumeTracking() {
      currentTracker.get()?.resume()
    }

    override fun stopTracking() {
      synchronized(lock) { stopCurrentTracker() }
    }

    /**
     * True from prepareTracking until stopTracking or the next prepare, even before start. It
     * stays true after a tracker stops itself.
     */
    override fun isTracking(): Boolean = currentTracker.get() != null

    override fun isViewabilityTriggered(): Boolean = viewabilityTriggered.get()

    private fun stopCurrentTracker() {
      currentTracker.getAndSet(null)?.stop()
    }
  }
}
