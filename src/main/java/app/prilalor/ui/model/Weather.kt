/*
 * One weather condition entry: numeric id, main group, description and icon code.
 */
package app.prilalor.ui.model

data class Weather(
    val description: String,
    val icon: String,
    val id: Int,
    val main: String
)
