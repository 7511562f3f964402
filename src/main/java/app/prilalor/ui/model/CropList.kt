package app.prilalor.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getCrops answer (the crops a farmer can pick) and for the setUserCrops
 * answer, which carries only status and message.
 */
class CropList {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("result")
    @Expose
    var result: ArrayList<Result>? = null

    /**
     * Parcelable because a whole row travels in navigation bundles. selected and selectedCrop are
     * changed by the selection grid as the user taps.
     */
    class Result() : Parcelable {
        @SerializedName("id")
        @Expose
        var id: Int = 0

        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("crop")
        @Expose
        var crop: String? = null

        /**
         * A colour string such as "#RRGGBB"; it goes to Color.parseColor.
         */
        @SerializedName("bg_color")
        @Expose
        var bg_color: String? = null

        @SerializedName("selected")
        @Expose
        var selected: Boolean = false

        /**
         * 1 when the crop is among the user's crops, else 0.
         */
        @SerializedName("selectedCrop")
        @Expose
        var selectedCrop: Int? = 0

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readInt()
            image = parcel.readString()
            crop = parcel.readString()
            bg_color = parcel.readString()
            selected = parcel.readByte() != 0.toByte()
            selectedCrop = parcel.readValue(Int::class.java.classLoader) as Int?
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeString(image)
            parcel.writeString(crop)
            parcel.writeString(bg_color)
            parcel.writeByte(if (selected) 1 else 0)
            parcel.writeValue(selectedCrop)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Result> {
            override fun createFromParcel(parcel: Parcel): Result {
                return Result(parcel)
            }

            override fun newArray(size: Int): Array<Result?> {
                return arrayOfNulls(size)
            }
        }
    }
}
