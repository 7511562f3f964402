/*
 * Gson model for a crop chart response: a status flag, a message and one result. The result holds
 * two lists, economics entries and plantation chart rows. Nearly every value is kept as a string,
 * so callers must parse numbers themselves. Any field whose key is missing stays null, or 0 for
 * the one Int.
 */
package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CropChart {

    @SerializedName("status")
    @Expose
    var status:Boolean = false

    @SerializedName("message")
    @Expose
    var message:String? = null

    @SerializedName("result")
    @Expose
    var result:Result? = null

    /**
     * Either list can be null when its key is absent, separately from the other.
     */
    class Result {

        @SerializedName("crop_economics")
        @Expose
        var crop_economics:List<Crop_economics>?= null

        @SerializedName("plantation_chart")
        @Expose
        var plantation_chart:List<Plantation_chart>?= null

    }

    /**
     * Each price and production figure has a matching unit field next to it, both as strings.
     * Average expenditure is the only figure with no unit field.
     */
    class Crop_economics {
        @SerializedName("average_price")
        @Expose
        var average_price:String? = null

        @SerializedName("average_price_unit")
        @Expose
        var average_price_unit: String? = null

        @SerializedName("average_expenditure")
        @Expose
        var average_expenditure:String? = null


        @SerializedName("average_production")
        @Expose
        var average_production:String? = null

        @SerializedName("average_production_unit")
        @Expose
        var average_production_unit:String? = null
    }

    class Plantation_chart {
        @SerializedName("crop_name")
        @Expose
        var crop_name:String? = null

        @SerializedName("bed_size")
        @Expose
        var bed_size:String? = null

        /**
         * Stored as an Int, unlike the other fields. It stays 0 when the key is absent, and a
         * non-numeric value fails Gson parsing.
         */
        @SerializedName("line_pattern")
        @Expose
        var line_pattern:Int = 0

        @SerializedName("ideal_production")
        @Expose
        var ideal_production:String? = null

        @SerializedName("general_info")
        @Expose
        var general_info:String? = null

        /**
         * The row, column and plant spacings are strings. The names mark them as centimetres, but
         * nothing here checks or converts them.
         */
        @SerializedName("distance_between_rows_cm")
        @Expose
        var distance_between_rows_cm:String? = null

        @SerializedName("distance_between_columns_cm")
        @Expose
        var distance_between_columns_cm:String? = null

        @SerializedName("distance_between_plants_cm")
        @Expose
        var distance_between_plants_cm:String? = null

    }
}
