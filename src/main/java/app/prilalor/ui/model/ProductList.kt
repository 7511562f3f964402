/*
 * Carries one product's text fields and lets Android pass it between components as a Parcelable.
 * Every field is a nullable String. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor reads them back in that same order, so the two sequences must change together
 * or values will land in the wrong fields.
 */
package app.prilalor.ui.model

import android.os.Parcel
import android.os.Parcelable

class ProductList() : Parcelable {
    var category_sub_category: String? = null
    var title: String? = null
    var id: String? = null
    var image: String? = null
    var amount: String? = null
    var short_detail: String? = null
    var full_detail: String? = null
    var is_wishlist: String? = null

    constructor(parcel: Parcel) : this() {
        category_sub_category = parcel.readString()
        title = parcel.readString()
        id = parcel.readString()
        image = parcel.readString()
        amount = parcel.readString()
        short_detail = parcel.readString()
        full_detail = parcel.readString()
        is_wishlist = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category_sub_category)
        parcel.writeString(title)
        parcel.writeString(id)
        parcel.writeString(image)
        parcel.writeString(amount)
        parcel.writeString(short_detail)
        parcel.writeString(full_detail)
        parcel.writeString(is_wishlist)
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The platform calls newArray for array unmarshalling; it returns an all-null array of the
     * requested size for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<ProductList> {
        override fun createFromParcel(parcel: Parcel): ProductList {
            return ProductList(parcel)
        }

        override fun newArray(size: Int): Array<ProductList?> {
            return arrayOfNulls(size)
        }
    }

}
