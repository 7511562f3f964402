package app.prilalor.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getKits answer (diseases and kits tab). Diseases and Kits are Parcelable
 * because each travels whole to its detail screen in a bundle, and their items with them.
 */
class CropDiseasesKit {
    @SerializedName("result")
    @Expose
    var result: Result? = null

    class Result {
        @SerializedName("diseases")
        @Expose
        var diseases: List<Diseases>? = null

        @SerializedName("kits")
        @Expose
        var kits: List<Kits>? = null
    }

    class Diseases() : Parcelable {
        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("items")
        @Expose
        var items: List<DiseasesItems>? = null

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this() {
            image = parcel.readString()
            title = parcel.readString()
            items = parcel.createTypedArrayList(DiseasesItems.CREATOR)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(image)
            parcel.writeString(title)
            parcel.writeTypedList(items)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Diseases> {
            override fun createFromParcel(parcel: Parcel): Diseases {
                return Diseases(parcel)
            }

            override fun newArray(size: Int): Array<Diseases?> {
                return arrayOfNulls(size)
            }
        }
    }

    class Kits() : Parcelable {
        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("items")
        @Expose
        var items: List<Items>? = null

        /**
         * Reads fields in exactly the order writeToParcel writes them.
         */
        constructor(parcel: Parcel) : this() {
            image = parcel.readString()
            title = parcel.readString()
            items = parcel.createTypedArrayList(Items.CREATOR)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(image)
            parcel.writeString(title)
            parcel.writeTypedList(items)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Kits> {
            override fun createFromParcel(parcel: Parcel): Kits {
                return Kits(parcel)
            }

            override fun newArray(size: Int): Array<Kits?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * One entry of a disease: the same fields as a kit's Items, with its own parcel creator.
     */
    class DiseasesItems : Items {
        constructor() : super()

        constructor(parcel: Parcel) : super(parcel)

        companion object CREATOR : Parcelable.Creator<DiseasesItems> {
            override fun createFromParcel(parcel: Parcel): DiseasesItems {
                return DiseasesItems(parcel)
            }

            override fun newArray(size: Int): Array<DiseasesItems?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * One product of a kit. multipleimage is an ArrayList because it is put in a bundle as a
     * string array list for the image gallery.
     */
    open class Items() : Parcelable {
        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("title")
        @Expose
        var title: String? = null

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
            title = parcel.readString()
            big_image = parcel.readString()
            multipleimage = parcel.createStringArrayList()
            description = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(image)
            parcel.writeString(title)
            parcel.writeString(big_image)
            parcel.writeStringList(multipleimage)
            parcel.writeString(description)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Items> {
            override fun createFromParcel(parcel: Parcel): Items {
                return Items(parcel)
            }

            override fun newArray(size: Int): Array<Items?> {
                return arrayOfNulls(size)
            }
        }
    }
}
