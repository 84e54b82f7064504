/*
 * Common type for SDK errors, each carrying a numeric error code.
 */
package io.oblatec.internal.errorinfo

internal interface ErrorInfo {
    val errorCode: Int
}
