/*
 * Shows product categories as cards, each with a title and an image loaded by Glide. Tapping a
 * card swaps the view inside nav_products_catalog for a new ProductListFragment and passes it the
 * category id and title. The activity passed in must be non-null by the time rows are bound,
 * because both image loading and the tap handling go through it.
 */
package app.prilalor.ui.adapter

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.fragments.ProductListFragment
import app.prilalor.ui.model.ProductCategory
import com.bumptech.glide.Glide

class ProductCategoryAdapter(
    var beanList: List<ProductCategory>,
    var activity: Activity?,
    var supportFragmentManager:FragmentManager
): RecyclerView.Adapter<ProductCategoryAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_product_category,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val bean = beanList[position]

        holder.textview_title.text=bean.title

        // The `activity!!` throws if the adapter was built with a null activity, and Glide ties
        // the image load to that activity's lifecycle.
        Glide.with(activity!!).load(bean.image).into(holder.imageview_user_photo)

        holder.cardview_product_category.setOnClickListener{

            // Each tap builds a fresh fragment, and its arguments are set before the commit so
            // that it can read them when it is created.
            val fragment: Fragment = ProductListFragment()
            val changeFragment = supportFragmentManager.beginTransaction()
            val bundle = Bundle()
            bundle.putString("category_id", bean.id)
            bundle.putString("category_title", bean.title)
            // Both values are stored as the String "0", so the receiving fragment has to read them
            // with getString; getInt on these keys would return its default instead.
            bundle.putString("index", "0")
            bundle.putString("subcatid", "0")
            fragment.setArguments(bundle)

            // The transaction is not added to the back stack, so pressing back does not bring this
            // category list back.
            changeFragment.replace(R.id.nav_products_catalog, fragment).commit()

        }


    }

    override fun getItemCount(): Int {
        return beanList.size
    }

    inner class MyViewHolder(userview: View):RecyclerView.ViewHolder(userview) {

        var imageview_user_photo: ImageView =userview.findViewById(R.id.imageview_user_photo)
        var textview_title: TextView =userview.findViewById(R.id.textview_title)
        var cardview_product_category: CardView =userview.findViewById(R.id.cardview_product_category)
    }

}
