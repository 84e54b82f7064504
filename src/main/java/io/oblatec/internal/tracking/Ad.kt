package io.oblatec.internal.tracking

/** Content an ad view shows; data is its markup. */
interface Ad {
    val data: String
}
