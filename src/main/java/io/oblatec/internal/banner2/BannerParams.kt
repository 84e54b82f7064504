/*
 * Supplies the banner's fixed dp sizes and ad mark geometry, plus a retry count and TTL read from
 * the config manager's global config on every access, so config changes show up on the next read.
 * applyParams sets the view's layout.
 */
package io.oblatec.internal.banner2

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import io.oblatec.internal.config.ConfigManager

interface BannerParams {

  val bannerHeightDp: Int
  val bannerWidthDp: Int

  val maxRetries: Int

  val TTL: Int

  val adMarkSizeDp: Int

  val adMarkMarginDp: Int

  fun applyParams(view: View)

  class DefaultBannerParams(
      private val configManager: ConfigManager,
  ) : BannerParams {
    override val bannerHeightDp: Int
      get() = 50

    override val bannerWidthDp: Int
      get() = 320

    override val maxRetries: Int
      get() = configManager.globalConfig.sdkRequestRetriesTTL

    override val TTL: Int
      get() = configManager.globalConfig.displayCachedIntervalMs

    override val adMarkSizeDp: Int
      get() = 14

    override val adMarkMarginDp: Int
      get() = 3

    override fun applyParams(view: View) {
      // Replaces any existing layout params; filling the parent in both axes means the 320x50
      // values are not applied here.
      view.layoutParams =
          FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT,
              FrameLayout.LayoutParams.MATCH_PARENT,
              Gravity.CENTER,
          )
    }

    companion object
  }
}
