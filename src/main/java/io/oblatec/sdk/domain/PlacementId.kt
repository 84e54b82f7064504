/*
 * Wraps a placement's string id so that two ids compare by value.
 */
package io.oblatec.sdk.domain

data class PlacementId(val value: String)
