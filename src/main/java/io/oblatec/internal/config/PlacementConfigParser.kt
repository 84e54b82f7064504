/*
 * Reads a bid response's placement-config header as JSON and keeps only its transaction_id. A
 * missing header or unusable JSON is returned as a Failure rather than thrown.
 */
package io.oblatec.internal.config

import com.google.gson.JsonParser
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Result
import io.oblatec.internal.result.Success
import okhttp3.Headers

internal interface PlacementConfigParser {
    /** Reads the placement config, a JSON object in header [HEADER], from a bid response. */
    fun parse(headers: Headers): Result<PlacementConfig, Throwable>

    class Default : PlacementConfigParser {
        override fun parse(headers: Headers): Result<PlacementConfig, Throwable> {
            val json = headers[HEADER] ?: return Failure(IllegalStateException("No $HEADER header"))
            return try {
                // asJsonObject throws when the header holds valid JSON that is not an object, and
                // the catch below turns that into a Failure.
                val transactionId = JsonParser.parseString(json).asJsonObject.get("transaction_id")
                // A missing or JSON-null transaction_id still succeeds, giving a config whose id
                // is null.
                Success(PlacementConfig(transactionId?.takeUnless { it.isJsonNull }?.asString))
            } catch (e: Exception) {
                Failure(e)
            }
        }
    }

    companion object {
        const val HEADER = "X-Placement-Config"
    }
}
