package io.oblatec.internal.lowvolume

import android.annotation.SuppressLint
import android.view.View

/**
 * The app's window root views, as android.view.WindowManagerGlobal lists them. That class is not
 * public API, so it is reached by reflection; callers handle the exceptions a platform without it
 * throws.
 */
@SuppressLint("PrivateApi", "DiscouragedPrivateApi")
internal object RootViewRegistry {
    private val globalClass by lazy { Class.forName("android.view.WindowManagerGlobal") }

    // Looked up on every call rather than kept, so it is always the current instance.
    private val global: Any
        get() = globalClass.getMethod("getInstance").invoke(null)!!

    fun getRootViewNames(): Array<String> {
        @Suppress("UNCHECKED_CAST")
        return globalClass.getMethod("getViewRootNames").invoke(global) as Array<String>
    }

    fun getRootView(name: String): View? =
        globalClass.getMethod("getRootView", String::class.java).invoke(global, name) as View?
}
