/*
 * Immutable, fully non-null model of a vendor response: a status flag and message wrapping one
 * vendor's branding strings, id and settings with the intro video and terms text.
 */
package app.prilalor.ui.model

data class TermsCondition(
    val message: String,
    val status: Boolean,
    val vendor: Vendor
) {
    data class Vendor(
        val app_address_image: String,
        val app_logo: String,
        val app_splash_screen: String,
        val app_title: String,
        val settings: Settings,
        val vendor_id: Int,
        val whats_new: String
    ) {
        data class Settings(
            val introduction_video: String,
            val terms_and_conditions: String
        )
    }
}
