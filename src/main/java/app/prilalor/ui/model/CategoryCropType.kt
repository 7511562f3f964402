/*
 * Gson model for a response made of a status flag, a message and a list of crop category entries.
 * Each entry holds an id, a selected marker and optional colour, image and crop text.
 */
package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CategoryCropType {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("result")
    @Expose
    var result: List<Result>? = null

    class Result {
        @SerializedName("id")
        @Expose
        var id:Int=0

        @SerializedName("selected")
        @Expose
        var selected:Int?=0

        /**
         * These string defaults are the literal text "null", not a null reference, so an absent
         * key leaves that text in place.
         */
        @SerializedName("bg_color")
        @Expose
        var bg_color:String?="null"

        @SerializedName("image")
        @Expose
        var image:String?="null"

        @SerializedName("crop")
        @Expose
        var crop:String?="null"
    }
}
