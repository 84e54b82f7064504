/*
 * Tests three network layer pieces separately. BaseServiceFetcher.toApiResult turns a Retrofit
 * response or a thrown error into a Result, and LoadFailMapper turns an ApiError into the
 * listener's LoadFailReason. The two OkHttp interceptors rewrite a real request sent to a
 * MockWebServer. Each test builds its own objects, so the tests share no state.
 */
package io.oblatec.internal

import io.oblatec.internal.error.ApiError
import io.oblatec.internal.loadfail.LoadFailMapper
import io.oblatec.internal.network.BaseServiceFetcher
import io.oblatec.internal.network.EmptyQueryParamInterceptor
import io.oblatec.internal.network.UserAgentInterceptor
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import io.oblatec.internal.util.UserAgentProvider
import io.oblatec.sdk.displaybanner.listener.LoadFailReason
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    /**
     * Its execute always fails and is never called here; the object exists only to reach the
     * inherited toApiResult.
     */
    private val fetcher = object : BaseServiceFetcher<String, Unit>() {
        override suspend fun execute(param: Unit): Result<String, ApiError> = Failure(ApiError.UnknownError())
    }

    @Test
    fun toApiResultAcceptsOnly200WithABody() {
        assertEquals(Success("ad"), fetcher.toApiResult("s", Success(Response.success("ad"))))
        // Code 200 alone is not enough: a success with a null body is rejected as ServerError with
        // code 500.
        assertEquals(Failure(ApiError.ServerError(500, null)), fetcher.toApiResult("s", Success(Response.success<String>(null))))
        val noContent = fetcher.toApiResult("s", Success(Response.success<String>(204, null)))
        // A 204 keeps its own code, which the mapper below turns into NoAvailableAd.
        assertEquals(204, ((noContent as Failure).error as ApiError.ServerError).code)
        val thrown = IOException("down")
        // An exception thrown before any response arrives comes back inside NetworkError.
        assertEquals(Failure(ApiError.NetworkError(thrown)), fetcher.toApiResult("s", Failure(thrown)))
    }

    @Test
    fun loadFailuresMapToTheListenersReasons() {
        val mapper = LoadFailMapper.DefaultLoadFailMapper()
        assertEquals(LoadFailReason.AuthenticationError, mapper.map(ApiError.ServerError(400, null)))
        assertEquals(LoadFailReason.NoAvailableAd, mapper.map(ApiError.ServerError(204, null)))
        assertEquals(LoadFailReason.InternalError, mapper.map(ApiError.ServerError(404, null)))
        assertEquals(LoadFailReason.UnknownError, mapper.map(ApiError.ServerError(503, null)))
        // Only an IOException cause counts as InternalError; any other cause, such as
        // IllegalStateException, falls to UnknownError.
        assertEquals(LoadFailReason.InternalError, mapper.map(ApiError.NetworkError(IOException())))
        assertEquals(LoadFailReason.UnknownError, mapper.map(ApiError.NetworkError(IllegalStateException())))
        assertEquals(LoadFailReason.UnknownError, mapper.map(ApiError.UnknownError()))
    }

    @Test
    fun interceptorsDropEmptyParamsSetTheUserAgentAndTurnIoFailuresInto901() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("ok"))
        server.start()
        val client = OkHttpClient.Builder()
            .addInterceptor(EmptyQueryParamInterceptor())
            .addInterceptor(UserAgentInterceptor)
            .build()
        // The query has an empty a, a non-empty b and a bare c with no value, and only b is
        // expected to survive.
        val url = server.url("/config?a=&b=1&c")
        client.newCall(Request.Builder().url(url).build()).execute().close()
        val received = server.takeRequest()
        assertEquals("/config?b=1", received.path)
        assertEquals(UserAgentProvider.getUserAgentString(), received.getHeader("User-Agent"))
        server.shutdown()

        // After shutdown the call cannot connect, yet execute returns instead of throwing, because
        // an interceptor answers with code 901 and body "{}".
        val refused = client.newCall(Request.Builder().url(url).build()).execute()
        assertEquals(901, refused.code)
        assertEquals("{}", refused.body!!.string())
    }
}
