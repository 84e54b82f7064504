/*
 * Holds the current Activity through a weak reference, so holding it does not keep the Activity
 * alive. Every access is synchronized on the holder, and getActivity returns null after
 * clearActivity or once the Activity has been garbage-collected.
 */
package io.oblatec.internal.banner

import android.app.Activity
import androidx.annotation.GuardedBy
import java.lang.ref.WeakReference

internal interface ActivityHolder {
    fun setActivity(activity: Activity)
    fun clearActivity()
    fun getActivity(): Activity?

    class WeakActivityHolder : ActivityHolder {

        @GuardedBy("this")
        private var reference: WeakReference<Activity>? = null

        @Synchronized
        override fun setActivity(activity: Activity) {
            reference = WeakReference(activity)
        }

        @Synchronized
        override fun clearActivity() {
            reference?.clear()
            reference = null
        }

        @Synchronized
        override fun getActivity(): Activity? = reference?.get()
    }
}
