package app.prilalor.ui.viewmodel

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.prilalor.AppController
import app.prilalor.repository.WebService
import app.prilalor.ui.model.CategoryCropType
import app.prilalor.ui.model.CropList
import app.prilalor.ui.model.CropTypes
import app.prilalor.ui.model.PaymentModel
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.model.WeatherCelciousData
import app.prilalor.ui.model.WeatherModel
import app.prilalor.utils.SharedPrefsManager

import com.google.gson.JsonObject
import com.google.gson.JsonParseException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Crops, mandi rates, payments and weather. Each get method starts one request and returns a new
 * LiveData. The backend methods set it to the body on a 2xx reply, or to null on an error status
 * or a failure. The weather methods set it only when a 2xx reply maps onto the model; otherwise it
 * stays unset, because their observers read the value without a null check.
 */
class CropListViewModel : ViewModel() {

    /**
     * One flag for every request here: true when one starts, false when any one finishes.
     */
    internal var isLoading = MutableLiveData<Boolean>()

    /**
     * The crops a user can choose from, with the user's own marked. The endpoint takes no
     * parameter and always sends the whole list, so the id callers pass is not sent.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getCropsList(id: String?): LiveData<CropList?> {
        return load(WebService.getInstance().api.getCropsList(language(), token()))
    }

    fun submitCropsList(ids: ArrayList<Int>): LiveData<CropList?> {
        return load(WebService.getInstance().api.submitCropsList(token(), ids))
    }

    fun getCropTypes(): LiveData<CropTypes?> {
        // Token first, then language.
        return load(WebService.getInstance().api.getCropTypes(token(), language()))
    }

    /**
     * A null category is sent as "", which asks for the crops of every category.
     */
    fun getCategoryCropTypes(id: String?): LiveData<CategoryCropType?> {
        return load(
            WebService.getInstance().api.getCategoryCropList(token(), language(), id ?: "")
        )
    }

    fun getUserCrops(limit: String): LiveData<UserCrops?> {
        return load(WebService.getInstance().api.getUserCrops(language(), token(), limit))
    }

    /**
     * Every crop, the user's marked as selected, filtered by category and crop ("" for all).
     */
    fun getAllUserCrops(limit: String, categoryId: String, cropId: String): LiveData<UserCrops?> {
        return load(
            WebService.getInstance().api.getAllUserCrops(
                language(), token(), limit, "1", categoryId, cropId
            )
        )
    }

    /**
     * The vendor's whole ledger: an empty query_id asks for every payment.
     */
    fun getPaymentList(vendorId: String): LiveData<PaymentModel?> {
        return load(WebService.getInstance().api.getPayments(language(), token(), "", vendorId))
    }

    fun getWeatherApi(city: String): LiveData<WeatherModel> {
        return loadWeather(
            WebService.getInstance().apiWeather.getWeatherInfo(
                city, WebService.weatherKey, weatherLanguage(), "metric"
            ),
            WeatherModel::class.java
        )
    }

    fun getWeatherForecastApi(city: String): LiveData<WeatherCelciousData> {
        return loadWeather(
            WebService.getInstance().apiWeather.getWeatherForecast(
                city, WebService.weatherKey, weatherLanguage(), "metric"
            ),
            WeatherCelciousData::class.java
        )
    }

    // Token and language are read on every call, so a changed setting applies to the next
    // request. The "" prefix sends the text "null" when a value is absent, as the other view
    // models do.
    private fun token(): String = "" + SharedPrefsManager.getInstance().getString("access_token")

    private fun language(): String = "" + SharedPrefsManager.getInstance().getString("language")

    /** Hindi is the app's language until the user picks one. */
    private fun weatherLanguage(): String =
        SharedPrefsManager.getInstance().getString("language") ?: "hi"

    private fun <T> load(call: Call<T>): LiveData<T?> {
        isLoading.value = true
        val data: MutableLiveData<T?> = MutableLiveData()
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                isLoading.value = false
                if (response.isSuccessful) {
                    data.value = response.body()
                } else {
                    data.value = null
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                data.value = null
                isLoading.value = false
                Log.e("API error", t.toString())
            }
        })
        return data
    }

    private fun <T> loadWeather(call: Call<JsonObject>, type: Class<T>): LiveData<T> {
        isLoading.value = true
        val data = MutableLiveData<T>()
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                isLoading.value = false
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    try {
                        data.value = AppController.gson.fromJson(body, type)
                    } catch (e: JsonParseException) {
                        Log.e("API error", e.toString())
                    }
                } else {
                    // An unknown city answers 404; nothing is posted.
                    Log.e("API error", "weather " + response.code())
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                isLoading.value = false
                Log.e("API error", t.toString())
            }
        })
        return data
    }

    /**
     * A lazily created, synchronized single instance held for the life of the process. It is
     * built directly, so no ViewModelStore clears it.
     */
    companion object {
        private var instance: CropListViewModel? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): CropListViewModel {
            if (instance == null) {
                instance = CropListViewModel()
            }
            return instance!!
        }
    }
}
