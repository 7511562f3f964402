package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The "main" block of a weather or forecast answer. With metric units temp is in °C, humidity in
 * percent and pressure in hPa (shown as mb).
 */
class Main {
    @SerializedName("temp")
    @Expose
    var temp: Double = 0.0

    @SerializedName("humidity")
    @Expose
    var humidity: Int = 0

    @SerializedName("pressure")
    @Expose
    var pressure: Double = 0.0
}
