/*
 * Checks that a string is non-empty and contains only digits.
 */
package io.oblatec.internal.error

import android.text.TextUtils

internal fun String.isPidValid(): Boolean {
    return TextUtils.isDigitsOnly(this) && isNotEmpty()
}
