package io.oblatec.internal.network

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** HTTP client and Retrofit for the ad server at [baseUrl]. */
internal class NetworkManager(baseUrl: String) {
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(UserAgentInterceptor)
        .addInterceptor(EmptyQueryParamInterceptor())
        .build()

    // Retrofit needs the base URL to end with '/'.
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val api: ServerApi = retrofit.create(ServerApi::class.java)

    // Error bodies are read into Throwable subclasses: only their @Expose fields are filled, never
    // Throwable's own fields.
    private val errorConverterFactory =
        GsonConverterFactory.create(GsonBuilder().excludeFieldsWithoutExposeAnnotation().create())

    @Suppress("UNCHECKED_CAST")
    fun <T> converter(type: Class<T>): Converter<ResponseBody, T> =
        errorConverterFactory.responseBodyConverter(type, emptyArray(), retrofit) as Converter<ResponseBody, T>
}
