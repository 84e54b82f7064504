/*
 * Models ad failures as a sealed set of subtypes, each pairing a numeric code with a fixed message
 * that the base class exposes as code and message. Each subtype holds its code as a data-class
 * property with a default, so callers can build one with no arguments or override the code while
 * the message stays the same. Every subtype except NoError overrides toString to print its code.
 */
package io.oblatec.internal.webbanner

/**
 * error message and code for each type of error
 *
 * @property code Code for the error
 * @property message Error message
 */
 internal sealed class AdError(val code: Int, val message: String) {

    /**
     * Its default code 0 equals the no-error code BannerAdView checks, so onError emits no event
     * for it; it keeps the generated data-class toString.
     */
    data class NoError(val errorCode: Int = 0) : AdError(errorCode, "Unknown error")

    /**
     * This is the only subtype whose message comes from the caller, and its toString prints both
     * code and message.
     */
    data class Custom(val errorCode: Int, val errorMessage: String) : AdError(errorCode, errorMessage) {
        override fun toString(): String {
            return "Custom(errorCode=$code, errorMessage=$message)"
        }
    }

    /**
     * Because errorCode is the only constructor property, data-class equality and hashing compare
     * just the code, so two TimeoutError() values are equal.
     */
    data class TimeoutError(val errorCode: Int = 8013) : AdError(errorCode, "Timeout") {
        override fun toString(): String {
            return "Timeout(errorCode=$code)"
        }
    }

    data class NoSuitableAdSize(val errorCode: Int = 8011) : AdError(errorCode, "No suitable ad size") {
        override fun toString(): String {
            return "NoSuitableAdSize(errorCode=$code)"
        }
    }

    data class NoAds(val errorCode: Int = 8010) : AdError(errorCode, "No ads") {
        override fun toString(): String {
            return "NoAds(errorCode=$code)"
        }
    }

    data class LoadAfterReleaseError(val errorCode: Int = 8006) : AdError(errorCode, "Load called after released") {
        override fun toString(): String {
            return "LoadAfterRelease(errorCode=$code)"
        }
    }

    data class ViewSizeNotSet(val errorCode: Int = 8012) : AdError(errorCode, "Ad size not set") {
        override fun toString(): String {
            return "ViewSizeNotSet(errorCode=$code)"
        }
    }

    data class NetworkNotAvailable(val errorCode: Int = 8054) : AdError(errorCode, "Network not available") {
        override fun toString(): String {
            return "NetworkNotAvailable(errorCode=$code)"
        }
    }

    data class UnknownHost(val errorCode: Int = 8001) : AdError(errorCode, "Unknown host") {
        override fun toString(): String {
            return "UnknownHost(errorCode=$code)"
        }
    }

    data class NoInventory(val errorCode: Int = 8004) : AdError(errorCode, "No ad inventory") {
        override fun toString(): String {
            return "NoInventory(errorCode=$code)"
        }
    }

    data class Unknown(val errorCode: Int = 8003) : AdError(errorCode, "Unknown") {
        override fun toString(): String {
            return "Unknown(errorCode=$code)"
        }
    }
}
