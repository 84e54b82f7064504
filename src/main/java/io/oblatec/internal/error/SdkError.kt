package io.oblatec.internal.error

import io.oblatec.internal.errorinfo.ErrorInfo

/**
 * An SDK error code: 8010 ad removed by the developer, 8011 ad expired, 8012 closed by the user.
 */
internal data class SdkError(override val errorCode: Int) : ErrorInfo
