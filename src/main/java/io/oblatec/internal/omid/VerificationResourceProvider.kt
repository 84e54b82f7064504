/*
 * Converts Verification entries into OMID verification script resources for the session context.
 * Each entry is converted on its own: any exception is logged and drops only that entry, so the
 * result can be shorter than the input or empty.
 */
package io.oblatec.internal.omid

import com.iab.omid.library.odeeoio.adsession.VerificationScriptResource
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.verification.Verification
import java.net.URL

internal interface VerificationResourceProvider {
    fun prepareVerificationResources(verifications: List<Verification>): List<VerificationScriptResource>

    class VerificationResourceProviderImpl(private val logger: Logger) : VerificationResourceProvider {
        private fun createVerificationResource(verification: Verification): VerificationScriptResource? {
            return try {
                val vendorKey = verification.vendor
                // URL throws for a malformed or protocol-less uri, which the catch turns into a
                // null result.
                val resourceUri = URL(verification.javascriptResource.uri)
                val verificationParameters = verification.verificationParameters
                // Null or empty parameters give a resource carrying only the URL; otherwise the
                // vendor key, URL and parameters are all passed.
                if (verificationParameters.isNullOrEmpty()) {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(resourceUri)
                } else {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        vendorKey,
                        resourceUri,
                        verificationParameters
                    )
                }
            } catch (e: Exception) {
                logger.d(e, "Unable to create VerificationScriptResource")
                null
            }
        }

        override fun prepareVerificationResources(verifications: List<Verification>): List<VerificationScriptResource> {
            return verifications.mapNotNull { createVerificationResource(it) }
        }
    }
}
