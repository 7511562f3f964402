package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getExpertAdvices answer: the user's past queries. result and each row's crop
 * are declared non-null and start empty.
 */
class ExpertAdviceList {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("result")
    @Expose
    var result: List<Result> = emptyList()

    class Result {
        @SerializedName("id")
        @Expose
        var id: Int = 0

        @SerializedName("description")
        @Expose
        var description: String? = null

        @SerializedName("created_at")
        @Expose
        var created_at: String? = null

        @SerializedName("crop")
        @Expose
        var crop: Crop = Crop()
    }

    class Crop {
        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("image")
        @Expose
        var image: String? = null
    }
}
