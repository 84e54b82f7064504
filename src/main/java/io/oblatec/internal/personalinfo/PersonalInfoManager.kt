package io.oblatec.internal.personalinfo

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

internal interface PersonalInfoManager {
    /** ISO 3166 country code, upper case; empty when unknown. */
    fun getCountry(): String

    /** The mobile network's country, else the SIM's, else the locale's. */
    class Default(private val context: Context) : PersonalInfoManager {
        override fun getCountry(): String {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val country = telephony?.networkCountryIso.takeUnless { it.isNullOrEmpty() }
                ?: telephony?.simCountryIso.takeUnless { it.isNullOrEmpty() }
                ?: Locale.getDefault().country
            return country.uppercase(Locale.ROOT)
        }
    }
}
