/*
 * Gson model for a drip nutrigation response: a status flag, a message and one result for a crop.
 * The result carries descriptive text, a list of detail rows and a list of title/value attribute
 * pairs. Each detail row covers a day window and lists fertilizer and nutrient amounts for that
 * window. All amounts are strings, so any arithmetic needs parsing first.
 */
package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CropDripNutrigation {
    @SerializedName("status")
    @Expose
    var status:Boolean = false

    @SerializedName("message")
    @Expose
    var message:String? = null

    @SerializedName("result")
    @Expose
    var result: Result? = null

    class Result {

        @SerializedName("crop")
        @Expose
        var crop:String? = null

        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("type")
        @Expose
        var type: String? = null

        @SerializedName("note")
        @Expose
        var note: String? = null

        /**
         * Null when the key is absent, which differs from an empty list sent by the server.
         */
        @SerializedName("details")
        @Expose
        var details: List<Details>? = null

        @SerializedName("crop_attribute")
        @Expose
        var crop_attribute: List<Crop_attribute>? = null
    }

    /**
     * Generic label and value pair; both are free text with no fixed set of titles.
     */
    class Crop_attribute {
        @SerializedName("title")
        @Expose
        var title:String? = null

        @SerializedName("value")
        @Expose
        var value:String? = null

    }

    /**
     * One row per day window of the crop's schedule.
     */
    class Details {
        /**
         * start_day, end_day and total_days are read independently. Nothing here makes total_days
         * agree with the window, and each defaults to 0 when absent.
         */
        @SerializedName("start_day")
        @Expose
        var start_day:Int = 0

        @SerializedName("end_day")
        @Expose
        var end_day:Int = 0

        @SerializedName("total_days")
        @Expose
        var total_days:Int = 0

        /**
         * Fertilizer amounts follow; each stays null when its key is missing.
         */
        @SerializedName("fertilizers_urea")
        @Expose
        var fertilizers_urea:String? = null

        @SerializedName("fertilizers_map")
        @Expose
        var fertilizers_map:String? = null

        @SerializedName("fertilizers_amm_sulphate")
        @Expose
        var fertilizers_amm_sulphate:String? = null

        @SerializedName("fertilizers_mop")
        @Expose
        var fertilizers_mop:String? = null

        /**
         * Digit-based keys are mapped one to one by SerializedName, so the Kotlin names match the
         * JSON keys exactly.
         */
        @SerializedName("fertilizers_13_00_45")
        @Expose
        var fertilizers_13_00_45:String? = null

        @SerializedName("fertilizers_12_61_00")
        @Expose
        var fertilizers_12_61_00:String? = null

        @SerializedName("fertilizers_0_0_50")
        @Expose
        var fertilizers_0_0_50:String? = null

        @SerializedName("fertilizers_mgso4")
        @Expose
        var fertilizers_mgso4:String? = null

        @SerializedName("white_potas")
        @Expose
        var white_potas:String? = null

        @SerializedName("h3po4")
        @Expose
        var h3po4:String? = null

        @SerializedName("ca3n2")
        @Expose
        var ca3n2:String? = null

        /**
         * Nutrient amounts for the same window, also strings.
         */
        @SerializedName("nutrients_n")
        @Expose
        var nutrients_n:String? = null

        @SerializedName("nutrients_p")
        @Expose
        var nutrients_p:String? = null

        @SerializedName("nutrients_k")
        @Expose
        var nutrients_k:String? = null

        @SerializedName("nutrients_mgo")
        @Expose
        var nutrients_mgo:String? = null

        /**
         * Free text for the row, not parsed here.
         */
        @SerializedName("life_cycle")
        @Expose
        var life_cycle:String? = null
    }
}
