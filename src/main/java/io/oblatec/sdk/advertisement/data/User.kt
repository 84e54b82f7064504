package io.oblatec.sdk.advertisement.data

import E1.c_2

data class User(
    @c_2("session_id")
    val sessionId: String,
)
