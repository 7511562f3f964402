package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getCropVarieties answer. result is a MutableList because the variety spinner
 * takes one.
 */
class CropVarieties {
    @SerializedName("result")
    @Expose
    var result: MutableList<Result>? = null

    class Result {
        @SerializedName("id")
        @Expose
        var id: Int = 0

        @SerializedName("title")
        @Expose
        var title: String? = null
    }
}
