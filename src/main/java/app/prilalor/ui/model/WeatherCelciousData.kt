package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the weather service's forecast answer: a list of 3-hour forecasts. list is
 * declared non-null and starts empty, so an absent key reads as no forecasts.
 */
class WeatherCelciousData {
    @SerializedName("list")
    @Expose
    var list: List<Forecasts> = emptyList()

    class Forecasts {
        /**
         * Forecast time in seconds since the epoch (UTC).
         */
        @SerializedName("dt")
        @Expose
        var dt: Long = 0

        /**
         * The same time as text, "yyyy-MM-dd HH:mm:ss" (UTC).
         */
        @SerializedName("dt_txt")
        @Expose
        var dt_txt: String? = null

        @SerializedName("main")
        @Expose
        var main: Main? = null

        @SerializedName("weather")
        @Expose
        var weather: List<Weather>? = null

        @SerializedName("wind")
        @Expose
        var wind: Wind? = null
    }
}
