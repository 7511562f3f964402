package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getQualities answer. result is an ArrayList because the mandi screen keeps it
 * in one.
 */
class CropQuality {
    @SerializedName("result")
    @Expose
    var result: ArrayList<Result>? = null

    class Result {
        @SerializedName("id")
        @Expose
        var id: Int = 0

        @SerializedName("title")
        @Expose
        var title: String? = null
    }
}
