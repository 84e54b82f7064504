/*
 * Checks that DefaultObstructionDetector judges a 200 by 100 px view by sampled points. A real
 * layout runs on Robolectric's main looper, and overlays of different size and opacity are placed
 * on top of the view.
 */
package io.oblatec.internal

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import io.oblatec.internal.display.DefaultObstructionDetector
import io.oblatec.internal.display.SampleDensity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewabilityTest {
    @Test
    fun sampledPointsDecideWhetherAViewIsObstructed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val ad = View(activity)
        root.addView(ad, FrameLayout.LayoutParams(200, 100))
        activity.setContentView(root)
        layout()
        // At threshold 0.5, 5 blocked points out of 13 (about 0.38) is not enough to count as
        // obstructed, while all 13 is.
        val detector = DefaultObstructionDetector(threshold = 0.5f, density = SampleDensity.ENHANCED)
        assertFalse(detector.isObstructed(ad))

        // A see-through overlay lets every point through; an opaque one over the left half
        // blocks 5 of 13 points, an opaque one over all of it blocks all of them.
        val overlay = View(activity)
        root.addView(overlay, FrameLayout.LayoutParams(200, 100))
        layout()
        assertFalse(detector.isObstructed(ad))
        // The assertion runs without another layout() call, so a background change by itself makes
        // the overlay count as opaque.
        overlay.setBackgroundColor(Color.BLACK)
        assertTrue(detector.isObstructed(ad))
        overlay.layoutParams = FrameLayout.LayoutParams(90, 100)
        layout()
        assertFalse(detector.isObstructed(ad))

        root.removeView(ad)
        // A view that is no longer attached to the window counts as obstructed.
        assertTrue(detector.isObstructed(ad))
    }

    /**
     * Running the main looper's queued work is what performs the pending layout pass.
     */
    private fun layout() = shadowOf(Looper.getMainLooper()).idle()
}
