/*
 * Shows a URL's image in an ImageView. The scale type and placeholder are set at once, the
 * download and decode run on the IO dispatcher, and the bitmap is set back on the SDK's
 * main-thread dispatcher. All loads of a controller run in one SupervisorJob scope, so one failed
 * load cancels no other.
 */
package io.oblatec.internal.network

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.oblatec.internal.logging.AppLogger
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.OblatecSDK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Puts an image from a URL into an ImageView: the placeholder first, then the downloaded image
 * once it arrives, unless the owner's lifecycle has ended by then.
 */
internal class ImageController(private val okHttpClient: OkHttpClient) {
    private val scope = CoroutineScope(SupervisorJob() + OblatecSDK.OBLATEC_MAIN_THREAD_DISPATCHER)

    fun showImage(
        imageUrl: String?,
        imageView: ImageView,
        placeholderResource: Int?,
        lifecycleOwner: LifecycleOwner,
        popUpType: AdUnit.PopUpType?
    ) {
        // A banner popup image fills its 320x50 frame; anything else keeps its proportions.
        imageView.scaleType = if (popUpType == AdUnit.PopUpType.BannerPopUp) {
            ImageView.ScaleType.FIT_XY
        } else {
            ImageView.ScaleType.FIT_CENTER
        }
        placeholderResource?.let { imageView.setImageResource(it) }
        // Without a URL, only the placeholder, if any, is shown.
        if (imageUrl.isNullOrEmpty()) return
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    // use closes the response on every path. An error status or a missing body
                    // gives null, as does decodeByteArray for bytes it cannot decode.
                    okHttpClient.newCall(Request.Builder().url(imageUrl).build()).execute().use { response ->
                        val bytes = response.body?.bytes()
                        if (response.isSuccessful && bytes != null) {
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        } else null
                    }
                } catch (e: Exception) {
                    AppLogger.w("Image $imageUrl not loaded", e)
                    null
                }
            }
            // A destroyed owner's view is left untouched, and a failed load keeps the placeholder.
            if (bitmap != null && lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
