package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model shared by the news, training and weather notification lists.
 */
class WheatherNotificationModel {
    /**
     * A val so callers can smart-cast it after a null check; Gson still writes the field by
     * reflection.
     */
    @SerializedName("result")
    @Expose
    val result: MutableList<Result>? = null

    class Result {
        @SerializedName("id")
        @Expose
        var id: Int = 0

        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("title")
        @Expose
        var title: String? = null

        /**
         * HTML body shown on the detail screen.
         */
        @SerializedName("content")
        @Expose
        var content: String? = null

        @SerializedName("created_at")
        @Expose
        var created_at: String? = null
    }
}
