package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The city's position in the weather answer, in degrees.
 */
class Coord {
    @SerializedName("lon")
    @Expose
    var lon: Double = 0.0

    @SerializedName("lat")
    @Expose
    var lat: Double = 0.0
}
