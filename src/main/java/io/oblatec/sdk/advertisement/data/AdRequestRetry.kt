/*
 * Bundles a named retry setting: its delay and retry count.
 */
package io.oblatec.sdk.advertisement.data

data class AdRequestRetry(val delay: Int, val name: String, val retries: Int)
