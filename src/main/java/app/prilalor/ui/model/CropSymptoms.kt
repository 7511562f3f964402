package app.prilalor.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getSymptoms answer (deficiency symptoms tab). result is declared non-null and
 * starts empty, so an absent key reads as no rows.
 */
class CropSymptoms {
    @SerializedName("result")
    @Expose
    var result: List<Result> = emptyList()

    /**
     * One deficiency with its symptoms. Parcelable because it travels to the detail screen in a
     * bundle.
     */
    class Result() : Parcelable {
        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("symptoms")
        @Expose
        var symptoms: MutableList<Symptoms>? = null

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this() {
            image = parcel.readString()
            title = parcel.readString()
            symptoms = parcel.createTypedArrayList(Symptoms.CREATOR)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(image)
            parcel.writeString(title)
            parcel.writeTypedList(symptoms)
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
     * One symptom. multipleimage is an ArrayList because it is put in a bundle as a string array
     * list for the image gallery.
     */
    class Symptoms() : Parcelable {
        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("reason")
        @Expose
        var reason: String? = null

        @SerializedName("big_image")
        @Expose
        var big_image: String? = null

        @SerializedName("multipleimage")
        @Expose
        var multipleimage: ArrayList<String>? = null

        @SerializedName("description")
        @Expose
        var description: String? = null

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this() {
            image = parcel.readString()
            reason = parcel.readString()
            big_image = parcel.readString()
            multipleimage = parcel.createStringArrayList()
            description = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(image)
            parcel.writeString(reason)
            parcel.writeString(big_image)
            parcel.writeStringList(multipleimage)
            parcel.writeString(description)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Symptoms> {
            override fun createFromParcel(parcel: Parcel): Symptoms {
                return Symptoms(parcel)
            }

            override fun newArray(size: Int): Array<Symptoms?> {
                return arrayOfNulls(size)
            }
        }
    }
}
