/*
 * Gson reads a crop category answer into a nullable list of rows, each holding an id, a title and
 * an item image.
 */
package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the crop category lists (getCropCategories, getCategories).
 */
class CropTypes {
    @SerializedName("result")
    @Expose
    var result: List<Result>? = null

    class Result {
        /**
         * Stays 0 when the key is absent.
         */
        @SerializedName("id")
        @Expose
        var id: Int = 0

        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("item_image")
        @Expose
        var item_image: String? = null
    }
}
