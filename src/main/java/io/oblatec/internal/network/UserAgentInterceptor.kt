/*
 * Sets the User-Agent header on each request from UserAgentProvider and turns any exception from
 * the rest of the chain into a built response instead of rethrowing it. Callers therefore see
 * transport failures as an HTTP-style code with an empty JSON body.
 */
package io.oblatec.internal.network

import io.oblatec.internal.logging.AppLogger
import io.oblatec.internal.util.UserAgentProvider
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

internal object UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        return try {
            chain.proceed(
                chain.request().newBuilder().header(
                    "User-Agent",
                    UserAgentProvider.getUserAgentString(),
                ).build(),
            )
        } catch (e: Exception) {
            AppLogger.w(e)
            // SocketException, SocketTimeoutException and UnknownHostException are all IOException
            // subtypes, so any I/O failure yields 901 and any other exception yields 900.
            val code = when (e) {
                is SocketException,
                is SocketTimeoutException,
                is UnknownHostException,
                is IOException,
                -> {
                    901
                }

                else -> 900
            }
            Response.Builder()
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message("")
                .body(ResponseBody.create(null, "{}"))
                .build()
        }
    }
}
