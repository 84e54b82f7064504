package io.oblatec.sdk

import io.oblatec.sdk.callbackData.ImpressionData

/**
 * Callbacks of one audio placement, all on the main thread.
 */
interface AdListener {
    /** An ad became available to show (true) or stopped being available (false). */
    fun onAvailabilityChanged(isAvailable: Boolean) {}

    /** Playback started: the ad's impression. */
    fun onImpression(impressionData: ImpressionData) {}

    /** The user opened the ad's click-through. */
    fun onClick() {}

    /** A rewarded ad played to its end; called before onClose. */
    fun onReward() {}

    /** The shown ad is gone, for the given reason. */
    fun onClose(closeReason: AdUnit.CloseReason) {}
}
