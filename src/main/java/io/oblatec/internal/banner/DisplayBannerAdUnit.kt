/*
 * Runs one display banner placement from view creation through load, show and web view events to
 * teardown. createDisplayBannerView builds the wrapper once and starts collecting its events and
 * app-state changes. loadAd fills adInfoCacheProvider, retrying failures that are not real HTTP
 * answers, and showAd uses up that cached ad, starting the OM session and the viewability
 * tracking. onBannerEvent then reacts to what the web view reports. State is a network and view
 * pair in stateHolder, where every update keeps the half it does not set. destroyAd cancels the
 * jobs and then the scope itself.
 */
package io.oblatec.internal.banner

import android.app.Activity
import android.view.View
import io.oblatec.internal.banner2.BannerParams
import io.oblatec.internal.display.TrackingController
import io.oblatec.internal.displaybanner.state.DisplayBannerAdUnitState
import io.oblatec.internal.displaybanner.state.NetworkState
import io.oblatec.internal.displaybanner.state.ViewState
import io.oblatec.internal.error.ApiError
import io.oblatec.internal.impression.ImpressionMapper
import io.oblatec.internal.lifecycle.AppState
import io.oblatec.internal.loadfail.LoadFailMapper
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.mediation.AdapterInformation
import io.oblatec.internal.omsdk.OmSdkSessionStore
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.scope.JobTracker
import io.oblatec.internal.tracking.DisplayBannerTrackingData
import io.oblatec.internal.tracking.HtmlAdContent
import io.oblatec.internal.webbanner.BannerAdView
import io.oblatec.sdk.displaybanner.listener.DisplayListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * One display banner placement: loads an HTML ad from the server, shows it in a [BannerWrapper],
 * measures it with OM SDK and the viewability tracker, and reports to the host's [DisplayListener].
 * Listener calls and view work run on the main thread through [scope].
 */
internal class DisplayBannerAdUnit(
    activity: Activity,
    private val placementId: String,
    private val bannerParams: BannerParams,
    private val adInfoCacheProvider: AdInfoCacheProvider,
    private val stateHolder: DisplayBannerStateHolder,
    private val omSdkSessionStore: OmSdkSessionStore,
    private val trackingController: TrackingController,
    private val impressionMapper: ImpressionMapper,
    private val loadFailMapper: LoadFailMapper,
    private val urlLauncher: UrlLauncher,
    private val customTagHolder: CustomTagHolder,
    private val activityHolder: ActivityHolder,
    private val applicationStateProvider: ApplicationStateProvider,
    private val scope: CoroutineScope,
    private val jobTracker: JobTracker,
    private val logger: Logger,
) {
    /**
     * Read inside coroutines but set from the caller's thread. While it is null, every callback is
     * skipped through ?. and nothing is queued for later.
     */
    @Volatile
    private var listener: DisplayListener? = null

    /**
     * Set once by createDisplayBannerView and cleared only by destroyAd. showAd fails while it is
     * null.
     */
    @Volatile
    private var wrapper: BannerWrapper? = null

    init {
        activityHolder.setActivity(activity)
    }

    /**
     * Returns null once activityHolder has lost or cleared the activity, and
     * createDisplayBannerView then returns null without changing any state.
     */
    val activity: Activity?
        get() = activityHolder.getActivity()

    val state: DisplayBannerAdUnitState
        get() = stateHolder.get()

    val existingDisplayBannerView: View?
        get() = wrapper

    /** Builds the banner view once; later calls return the same view. */
    fun createDisplayBannerView(): View? {
        // A second call returns the same wrapper and does not start a second event collector or
        // app-state tracker.
        wrapper?.let { return it }
        val context = activity ?: return null
        val adView = BannerAdView(context)
        val bannerWrapper = BannerWrapper(context, bannerParams, delegate = adView)
        bannerParams.applyParams(bannerWrapper)
        wrapper = bannerWrapper
        // The view only emits while collected, so collecting starts before any ad is shown.
        jobTracker.add(bannerWrapper.events.onEach { if (it is BannerEvent) onBannerEvent(it) }.launchIn(scope))
        // SDK pause stops the viewability clock and the web view; resume restarts both.
        applicationStateProvider.startTracking(scope) { appState ->
            if (appState == AppState.BACKGROUND) {
                trackingController.pauseTracking()
                adView.onPause()
            } else {
                trackingController.resumeTracking()
                adView.onResume()
            }
        }
        // The view state becomes CREATED and the network state is kept, so a load that started
        // earlier still shows LOADING.
        updateState(viewState = ViewState.CREATED)
        return bannerWrapper
    }

    fun loadAd() {
        // Only a running load blocks a new one, so loadAd from the LOADED or FAILED state fetches
        // again. LOADING is set on the caller's thread before launch, which closes the gap for a
        // second call that comes right after.
        if (state.networkState == NetworkState.LOADING) {
            logger.w("loadAd ignored, a load is already running for placement $placementId")
            return
        }
        updateState(networkState = NetworkState.LOADING)
        jobTracker.add(scope.launch {
            // All retries share one request id.
            val requestId = UUID.randomUUID().toString()
            var result = load(requestId)
            // Failures a new attempt may fix are retried: I/O failures (which UserAgentInterceptor
            // turns into codes 900/901) and unusable ads; a real HTTP answer (no ad, refused, ...)
            // is not.
            var retries = 0
            // There are at most 1 + maxRetries attempts. With maxRetries 2, a ServerError(900) is
            // retried, but a ServerError(204) that follows ends the loop, because 204 is below
            // 900. An UnknownError from an unusable payload is not a ServerError, so it is
            // retried.
            while (result is Failure && !isHttpAnswer(result.error) && retries < bannerParams.maxRetries) {
                retries++
                logger.d("Retrying banner load for placement $placementId ($retries/${bannerParams.maxRetries})")
                result = load(requestId)
            }
            when (result) {
                is Success -> {
                    updateState(networkState = NetworkState.LOADED)
                    listener?.onLoaded()
                }
                is Failure -> {
                    logger.w("Banner load failed for placement $placementId: ${result.error}")
                    updateState(networkState = NetworkState.FAILED)
                    listener?.onLoadFailed(loadFailMapper.map(result.error))
                }
            }
        })
    }

    /**
     * A fetch only counts as a success when the cached payload is usable. Otherwise the cache is
     * emptied and the result becomes UnknownError, which the loop in loadAd retries.
     */
    private suspend fun load(requestId: String): Result<Unit, ApiError> =
        when (val result = adInfoCacheProvider.loadAdInfo(placementId, requestId)) {
            is Failure -> result
            is Success -> if (adInfoCacheProvider.isPayloadValid()) {
                Success(Unit)
            } else {
                // An ad without content or tracking payload cannot be shown.
                adInfoCacheProvider.removeAdInfo()
                Failure(ApiError.UnknownError())
            }
        }

    /**
     * For example, ServerError(204) or ServerError(404) gives true and stops the retries, while
     * ServerError(901) or any other ApiError type gives false.
     */
    private fun isHttpAnswer(error: ApiError) = error is ApiError.ServerError && error.code < 900

    /**
     * Both checks must pass: a cache that is still valid is not enough if its content or tracking
     * payload is missing.
     */
    fun isAdAvailable(): Boolean = adInfoCacheProvider.isCacheValid() && adInfoCacheProvider.isPayloadValid()

    fun showAd() {
        val bannerWrapper = wrapper
        val cached = adInfoCacheProvider.getAdInfo()
        // The checks run on the caller's thread against the wrapper and cache as they are now. The
        // coroutine below uses these same captured values even if they change later.
        if (bannerWrapper == null || cached == null || !isAdAvailable()) {
            val message = if (bannerWrapper == null) {
                "showAd failed, the banner view of placement $placementId is not created"
            } else {
                "showAd failed, no ad is loaded for placement $placementId"
            }
            logger.w(message)
            // onShowFailed is posted through scope rather than called directly, so the host
            // receives it in the same way as the other callbacks.
            scope.launch { listener?.onShowFailed(message) }
            return
        }
        val adInfo = cached.adInfo
        // A missing custom tag is sent as an empty string.
        val trackingData = DisplayBannerTrackingData(adInfo, customTagHolder.getCustomTag() ?: "", placementId)
        jobTracker.add(scope.launch {
            // An ad is shown once; the next show needs a new load.
            adInfoCacheProvider.removeAdInfo()
            updateState(networkState = NetworkState.IDLE, viewState = ViewState.SHOWING)
            // OM order: session, ad view, obstructions, start; loaded and impression follow.
            omSdkSessionStore.createAndStore()?.let { session ->
                session.createAdSession(adInfo.verifications)
                bannerWrapper.registerAdView(session)
                bannerWrapper.addFriendlyObstruction(session)
                session.start()
            }
            bannerWrapper.showAd(HtmlAdContent(adInfo.adm), trackingData)
            // The tracker measures the whole banner and reports once it stayed viewable.
            trackingController.prepareTracking(bannerWrapper, { data ->
                omSdkSessionStore.get()?.impressionOccurredEvent()
                listener?.onImpression(impressionMapper.mapToImpressionData(data))
            }, scope, trackingData)
        })
    }

    private fun onBannerEvent(event: BannerEvent) {
        when (event) {
            is BannerEvent.Loaded -> {
                omSdkSessionStore.get()?.loadedEvent()
                updateState(viewState = ViewState.SHOWN)
                listener?.onShown()
                // The tracking session starts only after onShown has been reported.
                trackingController.startSession()
                // Shown while the SDK is paused: the clock waits for the resume.
                if (applicationStateProvider.applicationStateFlow.value == AppState.BACKGROUND) {
                    trackingController.pauseTracking()
                }
            }
            is BannerEvent.Error -> {
                // Stopping the tracker and the OM session and returning to CREATED leaves the view
                // ready for another show after a new load.
                trackingController.stopTracking()
                omSdkSessionStore.stopAndClear()
                updateState(viewState = ViewState.CREATED)
                listener?.onShowFailed("Banner failed to load its ad, error ${event.code}")
            }
            is BannerEvent.AdClicked -> {
                // The URL opens only while an activity is still held, but onClicked is reported in
                // either case.
                activity?.let { urlLauncher.launchUrl(it, event.url) }
                listener?.onClicked()
            }
        }
    }

    /**
     * This job is not added to jobTracker, and the state returns to CREATED only if a wrapper
     * exists when the coroutine runs.
     */
    fun removeAd() {
        scope.launch {
            trackingController.stopTracking()
            omSdkSessionStore.stopAndClear()
            wrapper?.removeAd()
            if (wrapper != null) updateState(viewState = ViewState.CREATED)
        }
    }

    fun destroyAd() {
        // Tracked jobs are cancelled first, so a running load or show cannot call back while the
        // teardown happens. scope.cancel() comes last, and any launch after it, such as a later
        // onShowFailed, never runs its body.
        jobTracker.cancelAll()
        applicationStateProvider.stopTracking()
        trackingController.stopTracking()
        omSdkSessionStore.stopAndClear()
        wrapper?.destroyAd()
        wrapper = null
        listener = null
        customTagHolder.clear()
        activityHolder.clearActivity()
        updateState(NetworkState.IDLE, ViewState.DESTROYED)
        scope.cancel()
    }

    fun setAdapterInformation(info: AdapterInformation) = adInfoCacheProvider.setAdapterInformation(info)

    fun setCustomTag(tag: String) = customTagHolder.setCustomTag(tag)

    fun setListener(listener: DisplayListener?) {
        this.listener = listener
    }

    /**
     * Each default reads the current state, so updateState(viewState = ViewState.SHOWN) keeps the
     * existing networkState.
     */
    private fun updateState(networkState: NetworkState = state.networkState, viewState: ViewState = state.viewState) {
        stateHolder.updateState(DisplayBannerAdUnitState(networkState, viewState))
    }
}
