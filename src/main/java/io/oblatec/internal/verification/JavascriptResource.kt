/*
 * Holds the URI of one verification script; each Verification carries one of these.
 */
package io.oblatec.internal.verification

data class JavascriptResource(val uri: String)
