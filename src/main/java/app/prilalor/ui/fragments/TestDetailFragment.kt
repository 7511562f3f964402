/*
 * Shows the products passed in the arguments as one horizontal row, scrolled to the item at the
 * given index. Previous and forward buttons move that index one item at a time and scroll to it.
 * onViewCreated copies every argument into the fields, and those fields are the state the buttons
 * and backpress() share. onResume makes the root view catch the back key. backpress() then swaps
 * the nav_products_catalog container to the favourites screen or to the product list, handing back
 * the category and the current index.
 */
package app.prilalor.ui.fragments

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prilalor.R
import app.prilalor.ui.adapter.ProductDetailListAdapter
import app.prilalor.ui.model.ProductList

class TestDetailFragment : BaseFragment() {

    lateinit var root: View

    var rvProductList: RecyclerView? = null

    var product_list: List<ProductList> = ArrayList()
    var posindexing: String = ""
    var category_id: String = ""
    var category_title: String = ""
    var type: String = ""
    var mobile_number: String = ""
    var subcatid: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        root = inflater.inflate(R.layout.fragment_test_detail, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvProductList = root.findViewById(R.id.rvProductList)

        // The list must be present, because a missing "arraylist" entry makes the !! throw here.
        product_list= requireArguments().getParcelableArrayList<ProductList>("arraylist")!!
        // A missing key becomes the text "null" through toString(). For "index" that makes the
        // toInt() calls below throw NumberFormatException.
        posindexing= requireArguments().getString("index").toString()
        category_id= requireArguments().getString("category_id").toString()
        category_title= requireArguments().getString("category_title").toString()
        mobile_number= requireArguments().getString("mobile_number").toString()
        type= requireArguments().getString("type").toString()
        subcatid= requireArguments().getString("subcatid").toString()


        // A span count of 1 with horizontal orientation gives a single row that scrolls sideways,
        // one product after another.
        val gridLayoutManager = GridLayoutManager(activity, 1, GridLayoutManager.HORIZONTAL, false)
        rvProductList!!.layoutManager=gridLayoutManager
        // Places the item at the passed index 20 pixels from the start edge, so the screen opens
        // on that product.
        gridLayoutManager.scrollToPositionWithOffset(posindexing.toInt(), 20)
        // mobile_number goes only to the adapter, and backpress() does not pass it back.
        rvProductList!!.adapter = ProductDetailListAdapter(product_list,mobile_number,requireActivity())

        requireView().findViewById<ImageView>(R.id.btnprevious).setOnClickListener {
            // The index is kept as text so backpress() can hand it back unchanged. It stops at 0,
            // the first item.
            posindexing=(posindexing.toInt()-1).coerceAtLeast(0).toString()
            if(posindexing.toInt()>=0) {
                gridLayoutManager.scrollToPositionWithOffset(posindexing.toInt(), 20)
            }
        }

        requireView().findViewById<ImageView>(R.id.btnforward).setOnClickListener {
            posindexing=(posindexing.toInt()+1).coerceAtMost(product_list.size-1).toString()
            // The index stops at size-1, the last item. For example, with 5 items, forward from 4
            // stays at 4.
            if( posindexing.toInt()<=product_list.size-1) {
                gridLayoutManager.scrollToPositionWithOffset(posindexing.toInt(), 20)
            }
        }

    }

    fun backpress(){
        // Only a type of "favourite", after trimming spaces, returns to the favourites screen,
        // with empty arguments. Any other value, including "null" from a missing key, returns to
        // the product list.
        if (type.trim() == "favourite") {
            val fragment = ProductFavFragment()
            fragment.arguments = Bundle()
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.nav_products_catalog, fragment).commit()
        } else {
            val fragment = ProductListFragment()
            val bundle = Bundle()
            bundle.putString("category_id", category_id)
            bundle.putString("category_title", category_title)
            // The index goes back as last moved by the buttons, not as it was received.
            bundle.putString("index", posindexing)
            bundle.putString("subcatid", subcatid)
            fragment.setArguments(bundle)
            requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.nav_products_catalog, fragment)
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // The view must be focusable and hold focus, or the key listener below never receives the
        // back key.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                backpress()
                return@setOnKeyListener true
            }
            false
        }
    }
}
