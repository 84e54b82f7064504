package io.oblatec.internal.banner

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.safedk.android.utils.Logger

internal interface UrlLauncher {
    fun launchUrl(activity: Activity, url: String)

    class Default : UrlLauncher {
        override fun launchUrl(activity: Activity, url: String) {
            if (url.isEmpty()) return
            try {
                var schemeCustomized = false
                var uri = Uri.parse(url)

                if (uri.scheme != null) {
                    schemeCustomized = uri.scheme != "http" && uri.scheme != "https"
                }

                if (uri.scheme.isNullOrEmpty()) {
                    uri = Uri.parse("http://$url")
                }

                val intent = Intent(Intent.ACTION_VIEW, uri)
                // Only http, https and scheme-less URLs are started in a new, cleared task.
                if (!schemeCustomized) {
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }

                startActivityLogged(activity, intent)
            } catch (ignored: ActivityNotFoundException) {
                // Activity not found for url
            }
        }

        companion object {
            // Logs the call before starting the activity
            @JvmStatic
            fun startActivityLogged(activity: Activity, intent: Intent?) {
                // The fixed message is logged on every call, even when the intent is null and
                // nothing is started.
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
                if (intent == null) {
                    return
                }
                activity.startActivity(intent)
            }
        }
    }
}
