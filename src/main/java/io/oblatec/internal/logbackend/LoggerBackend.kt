package io.oblatec.internal.logbackend

typealias LoggerBackend = timber.log.Timber
