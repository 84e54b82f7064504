/*
 * Translates an internal error's numeric code into the public close reason, falling back to Other
 * for any code not listed.
 */
package io.oblatec.internal.util

import io.oblatec.internal.errorinfo.ErrorInfo
import io.oblatec.sdk.AdUnit

internal object CloseReasonMapper {
  fun map(error: ErrorInfo): AdUnit.CloseReason {
    return when (error.errorCode) {
      8010 -> AdUnit.CloseReason.AdRemovedByDev
      8011 -> AdUnit.CloseReason.AdExpired
      8012 -> AdUnit.CloseReason.UserClose
      else -> AdUnit.CloseReason.Other
    }
  }
}
