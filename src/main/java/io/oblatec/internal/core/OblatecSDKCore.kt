package io.oblatec.internal.core

/** Holds the component graph of one initialization. */
internal class OblatecSDKCore(val appComponent: AppComponent)
