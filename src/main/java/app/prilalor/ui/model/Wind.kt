/*
 * Holds wind readings; every field is nullable, so a missing value stays null.
 */
package app.prilalor.ui.model

data class Wind(
    val deg: Int?,
    val gust: Double?,
    val speed: Double?
)
