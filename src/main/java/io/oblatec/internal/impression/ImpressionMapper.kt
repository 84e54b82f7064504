/*
 * Builds the public ImpressionData for a display banner from tracking data. It adds the current
 * session ID, the country and the transaction ID of the placement config looked up by the tracking
 * data's placement id.
 */
package io.oblatec.internal.impression

import io.oblatec.internal.config.PlacementConfigs
import io.oblatec.internal.personalinfo.PersonalInfoManager
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.tracking.DisplayBannerTrackingData
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.callbackData.ImpressionData
import io.oblatec.sdk.domain.PlacementId

internal interface ImpressionMapper {

  fun mapToImpressionData(data: DisplayBannerTrackingData): ImpressionData

  class DefaultImpressionMapper(
      val sessionManager: SessionManager,
      val personalInfoManager: PersonalInfoManager,
  ) : ImpressionMapper {
    override fun mapToImpressionData(data: DisplayBannerTrackingData): ImpressionData {
      // Pricing is passed twice, first divided by 1000.0 (2500 gives 2.5) and then unchanged;
      // argument order must match ImpressionData's constructor.
      return ImpressionData(
          AdUnit.PlacementType.DisplayBannerAd,
          data.placementId,
          sessionManager.getSessionID(),
          personalInfoManager.getCountry(),
          PlacementConfigs.getPlacementConfig(PlacementId(data.placementId)).transactionId,
          data.adInfo.pricing / 1000.0,
          data.adInfo.pricing,
          data.customTag,
      )
    }
  }
}
