package app.prilalor.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getUserCrops answer: the farmer's chosen crops, each with its latest mandi
 * rate. message and result are declared non-null; an absent key leaves "" and an empty list.
 */
class UserCrops {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("message")
    @Expose
    var message: String = ""

    @SerializedName("result")
    @Expose
    var result: List<Result> = emptyList()

    /**
     * Parcelable because the whole crop travels to the crop detail tabs and the expert advice form
     * under "crops_data".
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
         * "1" marks the crop picked in the mandi filters, "0" the others.
         */
        @SerializedName("selected")
        @Expose
        var selected: String = ""

        /**
         * Declared non-null so callers can read the prices after their `!= null` test, which
         * cannot smart-cast a list element. It is null for a crop with no rate yet: it starts null
         * here, Gson writes null for a JSON null, and the parcel carries the null through.
         */
        @SerializedName("mandi_rate")
        @Expose
        var mandi_rate: Mandi_rate = asDeclaredType(null)

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readInt()
            image = parcel.readString()
            crop = parcel.readString()
            selected = parcel.readString() ?: ""
            mandi_rate = asDeclaredType(parcel.readParcelable<Mandi_rate>(Mandi_rate::class.java.classLoader))
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(id)
            parcel.writeString(image)
            parcel.writeString(crop)
            parcel.writeString(selected)
            parcel.writeParcelable(mandi_rate, flags)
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

    /**
     * A crop's mandi rate. Gson fills max_price, min_price and date from the "mandi_rate" object;
     * the screens build one row per crop with the 7-argument constructor, adding the crop's image,
     * name, id and selected flag.
     */
    class Mandi_rate(
        @SerializedName("image")
        @Expose
        var image: String?,

        @SerializedName("crop")
        @Expose
        var crop: String?,

        @SerializedName("id")
        @Expose
        var id: Int,

        @SerializedName("max_price")
        @Expose
        var max_price: Int,

        @SerializedName("min_price")
        @Expose
        var min_price: Int,

        @SerializedName("date")
        @Expose
        var date: String?,

        /**
         * "1" highlights the row. Gson leaves it null inside a parsed "mandi_rate" object, which
         * carries no such key; the parcel reads that back as "".
         */
        @SerializedName("selected")
        @Expose
        var selected: String
    ) : Parcelable {

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString() ?: ""
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(image)
            parcel.writeString(crop)
            parcel.writeInt(id)
            parcel.writeInt(max_price)
            parcel.writeInt(min_price)
            parcel.writeString(date)
            parcel.writeString(selected)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Mandi_rate> {
            override fun createFromParcel(parcel: Parcel): Mandi_rate {
                return Mandi_rate(parcel)
            }

            override fun newArray(size: Int): Array<Mandi_rate?> {
                return arrayOfNulls(size)
            }
        }
    }
}

/**
 * Returns value as the declared type without a null check (T is erased, so the cast is
 * unchecked). Only UserCrops.Result.mandi_rate uses it, to hold the null Gson gives a crop with no
 * rate.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> asDeclaredType(value: Any?): T = value as T
