package io.oblatec.internal.logtree

typealias DebugLogTree = timber.log.Timber.DebugTree
