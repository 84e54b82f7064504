/*
 * Lets callers queue one-shot callbacks for a view's next window insets. The first callback queued
 * for a view installs an insets listener on the main thread and requests insets once the view is
 * attached. applyInsets then runs every queued callback and clears the view's entry, so the next
 * call installs the listener again. The shared map is locked around both adding and draining.
 */
package io.oblatec.internal.util

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
val viewListenersMap = ConcurrentHashMap<View, CopyOnWriteArrayList<(View, WindowInsetsCompat) -> Unit>>()
private val mainHandler = Handler(Looper.getMainLooper())

fun View.doOnApplyWindowInsets(f: (View, WindowInsetsCompat) -> Unit) {
  val isFirstListener = synchronized(viewListenersMap) {
    val list = viewListenersMap.getOrPut(this) { CopyOnWriteArrayList() }
    list += f
    // Only the call that creates the list sees size one, so the listener is installed once per
    // batch.
    list.size == 1
  }

  if (isFirstListener) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      installInsetsListener(this)
    } else {
      mainHandler.post { installInsetsListener(this) }
    }
  }
}

private fun installInsetsListener(view: View) {
  ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets -> applyInsets(v, insets) }
  view.requestApplyInsetsWhenAttached()
}

// Listeners are invoked once and then dropped.
fun applyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
  synchronized(viewListenersMap) {
    viewListenersMap[v]?.toList()?.forEach { it(v, insets) }
    viewListenersMap.remove(v)
  }
  // Insets are passed on to the view's default handling after the callbacks run.
  return ViewCompat.onApplyWindowInsets(v, insets)
}

fun View.requestApplyInsetsWhenAttached() {
  if (Looper.myLooper() != Looper.getMainLooper()) {
    mainHandler.post {
      requestApplyInsetsWhenAttached()
    }
    return
  }

  if (isAttachedToWindow) {
    ViewCompat.requestApplyInsets(this)
  } else {
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        v.removeOnAttachStateChangeListener(this)
        ViewCompat.requestApplyInsets(this@requestApplyInsetsWhenAttached)
      }

      override fun onViewDetachedFromWindow(v: View) = Unit
    })
  }
}
