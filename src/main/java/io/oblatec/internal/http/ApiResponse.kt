package io.oblatec.internal.http

typealias ApiResponse<V> = retrofit2.Response<V>
