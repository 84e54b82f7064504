/*
 * Rewrites each outgoing request so that query parameters whose value is null or empty are
 * dropped, then forwards the rebuilt request down the chain.
 */
package io.oblatec.internal.network

import okhttp3.Interceptor
import okhttp3.Response

internal class EmptyQueryParamInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val urlB = request.url.newBuilder()

        request.url.queryParameterNames.forEach { name ->
            if (request.url.queryParameter(name).isNullOrEmpty()) {
                // Every value of the name is removed even if only the first is empty: ?a=&a=2
                // loses both.
                urlB.removeAllQueryParameters(name)
            }
        }
        return chain.proceed(
            request.newBuilder().url(urlB.build()).build(),
        )
    }
}
