/*
 * Holds an optional country with optional sunrise and sunset values as Long.
 */
package app.prilalor.ui.model

data class Sys(
 val country: String?,
 val sunrise: Long?,
 val sunset: Long?
)
