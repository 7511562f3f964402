package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getCropsMandiRates answer: one row per mandi. result is declared non-null and
 * starts empty, so an absent key reads as no rows.
 */
class MandiRate {
    @SerializedName("result")
    @Expose
    var result: List<Result> = emptyList()

    class Result {
        @SerializedName("mandi_name")
        @Expose
        var mandi_name: String? = null

        @SerializedName("min_price")
        @Expose
        var min_price: Int = 0

        @SerializedName("max_price")
        @Expose
        var max_price: Int = 0

        /**
         * Variety and quality titles may be empty; the row then hides that line.
         */
        @SerializedName("variety_title")
        @Expose
        var variety_title: String? = null

        @SerializedName("quality_title")
        @Expose
        var quality_title: String? = null

        @SerializedName("remark")
        @Expose
        var remark: String? = null

        @SerializedName("date")
        @Expose
        var date: String? = null
    }
}
