/*
 * Shows current weather and a forecast list for a city. It loads a default city first, then
 * whatever name the user types. onCreateView inflates the layout and stores it in root, which
 * every later view lookup goes through. onViewCreated sets up the list, then starts both requests
 * on the shared CropListViewModel instance. Each request's result is observed with the view
 * lifecycle owner and written straight into the views. The check button repeats both requests for
 * a non-empty name and hides the keyboard, or flags the input field and shows a toast.
 */
package app.prilalor.ui.fragments

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import app.prilalor.R
import app.prilalor.ui.Utils.DateHelper
import app.prilalor.ui.adapter.WeatherAdapter
import app.prilalor.ui.viewmodel.CropListViewModel

import kotlinx.android.synthetic.main.fragment_wheather.*
import kotlinx.android.synthetic.main.fragment_wheather.view.*

import java.sql.DriverManager
import java.util.Date

class WheatherFragment : BaseFragment() {
    /**
     * Set in onCreateView; reading it before then throws, because it is lateinit.
     */
    lateinit var root: View
    /**
     * City requested when the view is first created, before the user types anything.
     */
    var defaultCityName = "indore"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_wheather, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager is set here once, so the adapter created in each forecast result only
        // has to be swapped in.
        root.foreCastRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // The two requests are independent and observed separately, so current weather and
        // forecast can arrive in either order.
        getWeatherApi(defaultCityName)
        getWeatherForecastApi(defaultCityName)

        root.checkWeather.setOnClickListener {
            // Only a zero-length name is rejected; text made of spaces still triggers both
            // requests.
            if (!TextUtils.isEmpty(root.editcityName.text.toString())) {
                getWeatherApi(root.editcityName.text.toString())
                getWeatherForecastApi(root.editcityName.text.toString())
                hideSoftKeyboard(editcityName)
            } else {
                // The same message goes to the field's error marker and to a long toast.
                editcityName.error = "कृपया शहर का नाम लिखें"
                Toast.makeText(activity, "कृपया शहर का नाम लिखें", Toast.LENGTH_LONG).show()
            }
        }

    }

    private fun getWeatherApi(cityname: String) {
        // The observer is tied to the fragment view's lifecycle, so it goes with the view.
        CropListViewModel.getInstance().getWeatherApi(cityname).observe(
            viewLifecycleOwner,
            { model ->

                root.address.text = model.name + ", " + model.sys?.country
                // main is force-unwrapped here and below, so a result without it throws instead of
                // leaving the fields blank.
                root.humidity.text = model.main!!.humidity.toString() + "%"
                root.temp.text = model.main!!.temp.toString() + " ℃"
                root.wind.text = "" + model.wind?.speed + "m/s"
                // sunrise and sunset are in seconds and Date takes milliseconds, so 1000 s becomes
                // 1,000,000 ms. A missing sys or value throws at the !!.
                root.sunrise.text = DateHelper.formatTIMEIN12HRS(Date(model.sys?.sunrise!! * 1000))
                root.sunset.text = DateHelper.formatTIMEIN12HRS(Date(model.sys?.sunset!! * 1000))
                root.pressure.text = model.main!!.pressure.toString() + " mb"
                Log.e("pbdate ", "" + model.dt)
                // dt gets the same seconds-to-milliseconds step before RFC 822 formatting, and the
                // result is shown as the update time.
                val formattedString = DateHelper.formatRFC822(Date(model.dt!! * 1000))
                DriverManager.println("  =================================>>>>>       " + formattedString)

                root.updatedAt.text = formattedString

            }
        )
    }

    private fun getWeatherForecastApi(cityname: String) {
        CropListViewModel.getInstance().getWeatherForecastApi(cityname).observe(
            viewLifecycleOwner,
            { model ->
                val adapter = WeatherAdapter(model.list, activity)
                // Each emission builds a new adapter over the latest list and replaces the
                // previous one.
                root.foreCastRecyclerView?.adapter = adapter
            }
        )
    }

    /**
     * Uses the input's window token to close the keyboard opened for that field.
     */
    private fun hideSoftKeyboard(input: EditText) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(input.windowToken, 0)
    }
}
