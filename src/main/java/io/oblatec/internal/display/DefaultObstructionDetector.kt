package io.oblatec.internal.display

import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import io.oblatec.internal.lowvolume.RootViewRegistry
import io.oblatec.internal.util.CoverageCalculator

/**
 * Default implementation of ObstructionDetector using view hierarchy analysis.
 *
 * This implementation samples multiple points across the view's bounds with different densities:
 * - LOW: Sample only the center point (fastest, least accurate)
 * - MEDIUM: Sample center + 4 corners (balanced)
 * - HIGH: Sample center + 4 corners + 4 edge midpoints (more accurate)
 * - ENHANCED: Sample center + 4 corners + 4 edge midpoints + 4 inner points (most accurate)

 * @param threshold The percentage (0.0-1.0) of obstruction required to consider the view
 *   obstructed. Default is 0.5 (50% obscured).
 * @param density The sampling density to use for detection. Higher density provides more accuracy
 *   but slower performance. Default is ENHANCED.
 */
internal class DefaultObstructionDetector(
    private val threshold: Float = 0.5f,
    private val density: SampleDensity = SampleDensity.ENHANCED
) : ObstructionDetector {

  /**
   * Returns true if the view is detached, not visible or empty. It also returns true if a foreign
   * window covers more than threshold of it, or if more than threshold of the sampled points hit
   * another view. Comparisons are strict.
   */
  override fun isObstructed(view: View): Boolean {
    // Non-attached view is considered obstructed
    if (!ViewCompat.isAttachedToWindow(view)) return true

    // Get view's global bounds
    val globalRect = Rect()
    // If visibility is not true, we consider it obstructed
    if (!view.getGlobalVisibleRect(globalRect)) {
      return true
    }
    // If view is too small, consider it as obstructed
    if (globalRect.width() <= 0 || globalRect.height() <= 0) {
      return true
    }

    // Check for obstruction by other windows
    val rootViewNames = try { RootViewRegistry.getRootViewNames() } catch (e: Throwable) { emptyArray<String>() }
    if (rootViewNames.isNotEmpty()) {
      // Build a list of top-level View roots from the registry
      val rootViews: List<View> = rootViewNames.mapNotNull { rootName ->
        try { RootViewRegistry.getRootView(rootName) } catch (e: Throwable) { null }
      }

      // ignore roots from our own window (the ad's window)
      val otherRoots = rootViews.filter { it.windowToken != view.windowToken }
      if (otherRoots.isNotEmpty()) {
        // Compute the maximum coverage percentage across foreign roots for the target view
        val maxCoverage = otherRoots.maxOfOrNull { CoverageCalculator.getCoveragePercentage(view, it) } ?: 0f
        // Coverage is a percentage. For example, 60% coverage gives 0.6, which is over 0.5 and so
        // obstructed. Exactly 50% is not.
        if (maxCoverage / 100f > threshold) {
          return true
        }
      }
    }

    // Without a ViewGroup root the point sampling cannot run, so the view counts as unobstructed.
    val rootView = view.rootView ?: return false
    // Only proceed if rootView is a ViewGroup
    if (rootView !is ViewGroup) return false

    // LOW yields 1 point, MEDIUM 5, HIGH 9 and ENHANCED 13.
    val sampleCoordinates = samplePoints(globalRect, density)

    var obstructedPoints = 0

    for (point in sampleCoordinates) {
      val actualViewAtPoint = findTopViewAt(rootView, point.x, point.y)

      // Point is not obstructed if we hit the target view, one of its descendants or one of its ancestors
      val hitsTargetHierarchy = actualViewAtPoint != null && isInSameHierarchy(actualViewAtPoint, view)
      if (hitsTargetHierarchy) {
        continue
      }

      // Transparent click-through views do not obstruct the point
      val viewIsTransparent = actualViewAtPoint == null || isTransparentClickthroughView(actualViewAtPoint)
      // A null hit means the point lies outside the root's visible rect. It falls through and
      // counts as obstructed.
      if (viewIsTransparent && actualViewAtPoint != null) {
        continue
      }

      obstructedPoints++
    }

    // For example, with 13 points and threshold 0.5, 7 hits give 0.54, which is obstructed, while
    // 6 give 0.46, which is not.
    return (obstructedPoints.toFloat() / sampleCoordinates.size) > threshold
  }

  /**
   * Generate sample points in the view's bounds based on density.
   *
   * For all densities:
   * - Center point is always included
   *
   * For MEDIUM and above:
   * - 4 corner points are added
   *
   * For HIGH and above:
   * - 4 edge midpoints are added (top, bottom, left, right)
   *
   * For ENHANCED:
   * - 4 additional points between center and each corner are added for more precise detection
   */
  private fun samplePoints(rect: Rect, density: SampleDensity): List<Point> {
    val coordinates = mutableListOf<Point>()
    val centerX = rect.centerX()
    val centerY = rect.centerY()

    // Calculate padding for corners (5 pixel inset from bounds)
    val leftEdge = rect.left + 5
    // The 5 px inset keeps edge samples inside the rect, since Rect right and bottom are
    // exclusive. Under 10 px wide or tall, the insets cross.
    val rightEdge = rect.right - 5
    val topEdge = rect.top + 5
    val bottomEdge = rect.bottom - 5

    when (density) {
      SampleDensity.LOW -> {
        coordinates.add(Point(centerX, centerY)) // center
      }
      SampleDensity.MEDIUM -> {
        coordinates.add(Point(centerX, centerY)) // center
        coordinates.add(Point(leftEdge, topEdge)) // top-left
        coordinates.add(Point(rightEdge, topEdge)) // top-right
        coordinates.add(Point(leftEdge, bottomEdge)) // bottom-left
        coordinates.add(Point(rightEdge, bottomEdge)) // bottom-right
      }
      SampleDensity.HIGH -> {
        coordinates.add(Point(centerX, centerY)) // center
        coordinates.add(Point(leftEdge, topEdge)) // top-left
        coordinates.add(Point(rightEdge, topEdge)) // top-right
        coordinates.add(Point(leftEdge, bottomEdge)) // bottom-left
        coordinates.add(Point(rightEdge, bottomEdge)) // bottom-right
        coordinates.add(Point(centerX, topEdge)) // top
        coordinates.add(Point(centerX, bottomEdge)) // bottom
        coordinates.add(Point(leftEdge, centerY)) // left
        coordinates.add(Point(rightEdge, centerY)) // right
      }
      SampleDensity.ENHANCED -> {
        coordinates.add(Point(centerX, centerY)) // center
        coordinates.add(Point(leftEdge, topEdge)) // top-left
        coordinates.add(Point(rightEdge, topEdge)) // top-right
        coordinates.add(Point(leftEdge, bottomEdge)) // bottom-left
        coordinates.add(Point(rightEdge, bottomEdge)) // bottom-right
        coordinates.add(Point(centerX, topEdge)) // top
        coordinates.add(Point(centerX, bottomEdge)) // bottom
        coordinates.add(Point(leftEdge, centerY)) // left
        coordinates.add(Point(rightEdge, centerY)) // right
        // Add points between center and corners (inner cross)
        coordinates.add(Point((leftEdge + centerX) / 2, (topEdge + centerY) / 2)) // top-left inner
        coordinates.add(Point((centerX + rightEdge) / 2, (topEdge + centerY) / 2)) // top-right inner
        coordinates.add(Point((leftEdge + centerX) / 2, (centerY + bottomEdge) / 2)) // bottom-left inner
        coordinates.add(Point((centerX + rightEdge) / 2, (centerY + bottomEdge) / 2)) // bottom-right inner
      }
    }

    return coordinates
  }

  /**
   * Finds the top-most visible view at a specific point, checking children in reverse order and
   * descending into view groups.
   *
   * @return The top view at this point, the root itself if no child contains the point but the root
   *   does, or null if the point is outside the root.
   */
  private fun findTopViewAt(root: ViewGroup, x: Int, y: Int): View? {
    // Iterate in reverse order to get top views first
    for (i in root.childCount - 1 downTo 0) {
      val child = root.getChildAt(i)

      // Skip views that are not visible
      if (child.visibility != View.VISIBLE) continue

      val viewGlobalRect = Rect()
      // NOTE: If the view is not visible, the global rect will be empty
      child.getGlobalVisibleRect(viewGlobalRect)

      if (viewGlobalRect.contains(x, y)) {
        // If child is a ViewGroup, recursively search for top view
        if (child is ViewGroup) {
          val deepChild = findTopViewAt(child, x, y)
          if (deepChild != null) {
            return deepChild
          }
        }
        // A group with no matching descendant is itself the hit.
        return child
      }
    }

    // Reached only when no visible child contains the point.
    val viewGlobalRect = Rect()
    root.getGlobalVisibleRect(viewGlobalRect)
    // If the point is inside the root view's bounds, return the root view
    return if (viewGlobalRect.contains(x, y)) {
      root
    } else {
      null
    }
  }

  /**
   * Helper method to check if two views are in the same hierarchy. Returns true if the views are
   * identical or if one is an ancestor of the other.
   */
  private fun isInSameHierarchy(first: View, second: View): Boolean {
    // Views are identical
    if (first === second) {
      return true
    }
    // Check if first is an ancestor of second
    var current: View? = second
    // Walks up until the parent is not a View, which is the top of the hierarchy.
    while (current != null) {
      val parent = current.parent
      current = parent as? View
      if (current == first) return true
    }
    // Check if second is an ancestor of first
    current = first
    while (current != null) {
      val parent = current.parent
      current = parent as? View
      if (current == second) return true
    }
    return false
  }

  /**
   * Determines if a view is transparent based on multiple criteria:
   * - Zero alpha (fully transparent)
   * - Clickthrough behavior (not clickable, long clickable, or has click listeners)
   * - For drawable-based transparency:
   *     Nullable drawable (fully transparent)
   *     Fully transparent drawables (alpha = 0)
   */
  internal fun isTransparentClickthroughView(view: View): Boolean {
    val isFullyTransparent = view.alpha == 0.0f
    // Zero alpha wins even over clickability.
    if (isFullyTransparent) return true

    val isClickable = view.isClickable || view.isLongClickable || view.hasOnClickListeners()
    // Clickable views always block the point, whatever their background.
    if (isClickable) return false

    val fullyTranparentDrawable = view.background == null || view.background.alpha == 0

    // A ViewGroup without children and with a transparent drawable is transparent
    if (view is ViewGroup && fullyTranparentDrawable && view.childCount == 0) {
      return true
    }

    // A non-clickable view with no background, or a background with alpha 0, lets the point
    // through.
    return fullyTranparentDrawable
  }
}
