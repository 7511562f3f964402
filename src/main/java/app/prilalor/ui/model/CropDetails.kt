package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getCrop answer (drip nutrigation tab): one crop with its attributes, its
 * schedule rows and an HTML note. Every list stays null when its key is absent.
 */
class CropDetails {
    @SerializedName("result")
    @Expose
    var result: Result? = null

    class Result {
        @SerializedName("crop")
        @Expose
        var crop: String? = null

        @SerializedName("crop_attribute")
        @Expose
        var crop_attribute: List<Crop_attribute>? = null

        @SerializedName("details")
        @Expose
        var details: List<Details>? = null

        /**
         * HTML, shown in a WebView.
         */
        @SerializedName("note")
        @Expose
        var note: String? = null
    }

    class Crop_attribute {
        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("value")
        @Expose
        var value: String? = null
    }

    /**
     * One schedule row from start_day to end_day of the crop's life, with its own option grid.
     */
    class Details {
        @SerializedName("start_day")
        @Expose
        var start_day: Int = 0

        @SerializedName("end_day")
        @Expose
        var end_day: Int = 0

        @SerializedName("life_cycle")
        @Expose
        var life_cycle: String? = null

        @SerializedName("options")
        @Expose
        var options: List<Options>? = null
    }

    class Options {
        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("value")
        @Expose
        var value: String? = null
    }
}
