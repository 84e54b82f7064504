/*
 * Builds the BidRequestData for one ad load on the I/O dispatcher. The caller's
 * GenerateBidRequestParams supply the placement, auction and window values, and the rest is read
 * at call time: the session id, the build and locale, the music stream volume, the country, and
 * the consent keys in the app's default preferences. execute wraps the whole build, so an
 * exception from any of these reads is returned as Failure and never thrown.
 */
package io.oblatec.internal.bidding

import android.content.Context
import android.media.AudioManager
import android.os.Build
import io.oblatec.internal.personalinfo.PersonalInfoManager
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.usecase.ResultParamUseCase
import io.oblatec.internal.util.DispatcherProvider
import io.oblatec.internal.util.UserAgentProvider
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.OblatecSDK
import io.oblatec.sdk.advertisement.data.Application
import io.oblatec.sdk.advertisement.data.BidRequestData
import io.oblatec.sdk.advertisement.data.Device
import io.oblatec.sdk.advertisement.data.Geo
import io.oblatec.sdk.advertisement.data.Placement
import io.oblatec.sdk.advertisement.data.Regulations
import io.oblatec.sdk.advertisement.data.Request
import io.oblatec.sdk.advertisement.data.User
import io.oblatec.sdk.advertisement.data.Volume
import io.oblatec.sdk.domain.PlacementId
import io.oblatec.sdk.network.ConnectionState
import java.util.Locale

/** Builds the bid request of one ad load from its params and the device's current state. */
internal class GenerateBidRequestUseCase(
    private val context: Context,
    private val appKey: String,
    private val sessionManager: SessionManager,
    private val personalInfoManager: PersonalInfoManager,
    dispatcherProvider: DispatcherProvider,
) : ResultParamUseCase<BidRequestData, Throwable, GenerateBidRequestUseCase.GenerateBidRequestParams>(
    dispatcherProvider.io,
) {

    /**
     * Values the caller measures before the request: connection, location, window size in pixels,
     * density and any mediation info. Null mediation fields are passed through unchanged.
     */
    data class GenerateBidRequestParams(
        val adType: AdUnit.RequestType,
        val requestId: String,
        val placementId: PlacementId,
        val auctionTimeoutInMs: Int,
        val auctionFloor: Int,
        val currentConnectionState: ConnectionState,
        val latitude: Double,
        val longitude: Double,
        val windowWidthInPx: Int,
        val windowHeightInPx: Int,
        val density: Float,
        val mediationName: String?,
        val mediationVersion: String?,
        val adapterVersion: String?,
    )

    /**
     * The helpers appVersion, volume and regulations run inside this try, so a failed package
     * lookup or a wrongly typed preference also ends as Failure(e).
     */
    override suspend fun execute(param: GenerateBidRequestParams): Result<BidRequestData, Throwable> = try {
        Success(
            BidRequestData(
                user = User(sessionManager.getSessionID()),
                request = Request(
                    requestId = param.requestId,
                    appKey = appKey,
                    auctionTimeoutMs = param.auctionTimeoutInMs,
                    auctionFloor = param.auctionFloor,
                    timestampMs = System.currentTimeMillis(),
                ),
                application = Application(
                    sdkVersion = OblatecSDK.SDK_VERSION,
                    engineName = ENGINE_NAME,
                    appVersion = appVersion(),
                    omSdkVersion = OM_SDK_VERSION,
                    mediationName = param.mediationName,
                    mediationVersion = param.mediationVersion,
                    adapterVersion = param.adapterVersion,
                ),
                placement = Placement(param.placementId.value, param.adType.name.lowercase(Locale.ROOT)),
                device = Device(
                    os = "android",
                    osVersion = Build.VERSION.RELEASE.orEmpty(),
                    manufacturer = Build.MANUFACTURER.orEmpty(),
                    model = Build.MODEL.orEmpty(),
                    language = Locale.getDefault().toLanguageTag(),
                    userAgent = UserAgentProvider.getUserAgentString(),
                    connection = param.currentConnectionState.name.lowercase(Locale.ROOT),
                    windowWidthPx = param.windowWidthInPx,
                    windowHeightPx = param.windowHeightInPx,
                    density = param.density,
                ),
                geo = Geo(param.latitude, param.longitude, personalInfoManager.getCountry()),
                volume = volume(),
                regulations = regulations(),
                customAttrs = emptyMap(),
            ),
        )
    } catch (e: Exception) {
        Failure(e)
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which execute turns into
     * Failure. A null versionName is sent as an empty string.
     */
    private fun appVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /**
     * The level is current over max, so 5 of 15 gives about 0.333. The flag is true only at level
     * 0, and a max of 0 gives a level of 0f instead of dividing by zero.
     */
    private fun volume(): Volume {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return Volume(if (max > 0) current.toFloat() / max else 0f, current == 0)
    }

    // The IAB TCF v2 and US privacy keys a consent platform writes into the default preferences.
    private fun regulations(): Regulations {
        // This is the file name that PreferenceManager's default shared preferences use.
        val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
        // gdprApplies is null when the key is absent, true for 1 and false for any other int. A
        // value stored as a non-int type makes getInt throw, which execute returns as Failure.
        return Regulations(
            gdprApplies = if (prefs.contains(KEY_GDPR_APPLIES)) prefs.getInt(KEY_GDPR_APPLIES, 0) == 1 else null,
            tcfConsent = prefs.getString(KEY_TC_STRING, null),
            usPrivacy = prefs.getString(KEY_US_PRIVACY, null),
        )
    }

    /**
     * These fixed strings are sent unchanged in every bid request.
     */
    private companion object {
        const val ENGINE_NAME = "native"
        const val OM_SDK_VERSION = "1.5"
        const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
        const val KEY_TC_STRING = "IABTCF_TCString"
        const val KEY_US_PRIVACY = "IABUSPrivacy_String"
    }
}
