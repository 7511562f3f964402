/*
 * Fetches three notification lists that share the WheatherNotificationModel shape, each sent with
 * the stored access token and the stored language. Each method reads both values from
 * SharedPrefsManager at call time, raises isLoading and enqueues the Retrofit call. It returns a
 * fresh LiveData, which the callback later fills with the body or null. One instance and one
 * isLoading flag are shared, so when fetches overlap, the first to finish clears the flag. The
 * methods must be called on the main thread, as they set isLoading.value directly.
 */
package app.prilalor.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.prilalor.repository.WebService
import app.prilalor.ui.model.WheatherNotificationModel
import app.prilalor.utils.SharedPrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsViewModel : ViewModel() {
    /**
     * Set to true when any fetch starts and to false in both callback branches of whichever fetch
     * ends.
     */
    internal var isLoading = MutableLiveData<Boolean>()

    companion object {
        private var instance: NotificationsViewModel? = null

        // Lazily creates the single shared instance under the companion's lock.
        @Synchronized
        fun getInstance(): NotificationsViewModel {
            if (instance == null && instance == null) {
                instance = NotificationsViewModel()
            }
            return instance!!
        }
    }

    fun getWeatherNotification(): LiveData<WheatherNotificationModel?> {
        // Get the LiveData data from api.
        isLoading.value = true
        val data: MutableLiveData<WheatherNotificationModel?> = MutableLiveData()
        // Prefixing with an empty string turns each stored value into a String; if getString
        // returns null, Kotlin string concatenation sends the text "null" instead.
        WebService.getInstance().getApi().getWeatherNotification(
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            "" + SharedPrefsManager.getInstance().getString("language")
        )
            .enqueue(object : Callback<WheatherNotificationModel> {
                override fun onResponse(
                    call: Call<WheatherNotificationModel>,
                    response: Response<WheatherNotificationModel>
                ) {
                    isLoading.value = false
                    // A 2xx reply may still carry a null body, so the holder can receive null on
                    // success as well as on errors.
                    if (response.isSuccessful) {
                        data.value = response.body()
                    } else {
                        data.value = null
                    }
                }

                // Transport errors are only logged; the holder gets null exactly as for a non-2xx
                // reply.
                override fun onFailure(call: Call<WheatherNotificationModel>, t: Throwable) {
                    data.value = null
                    isLoading.value = false
                    Log.e("API error", t.toString())
                }
            })
        return data
    }

    /**
     * Calls the getTrainingNotification endpoint, passing the token first and the language second,
     * the same order as the weather fetch.
     */
    fun getFarmerNotification(): LiveData<WheatherNotificationModel?> {
        // Get the LiveData data from api.
        isLoading.value = true
        val data: MutableLiveData<WheatherNotificationModel?> = MutableLiveData()
        WebService.getInstance().getApi().getTrainingNotification(
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            "" + SharedPrefsManager.getInstance().getString("language")
        )
            .enqueue(object : Callback<WheatherNotificationModel> {
                override fun onResponse(
                    call: Call<WheatherNotificationModel>,
                    response: Response<WheatherNotificationModel>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        data.value = response.body()
                    } else {
                        data.value = null
                    }
                }

                override fun onFailure(call: Call<WheatherNotificationModel>, t: Throwable) {
                    data.value = null
                    isLoading.value = false
                    Log.e("API error", t.toString())
                }
            })
        return data
    }

    /**
     * Same flow against getAgricultureNotification; results arrive in a separate holder, so
     * weather, training and agriculture observers never mix.
     */
    fun getAgricultureNotification(): LiveData<WheatherNotificationModel?> {
        // Get the LiveData data from api.
        isLoading.value = true
        val data: MutableLiveData<WheatherNotificationModel?> = MutableLiveData()
        WebService.getInstance().getApi().getAgricultureNotification(
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            "" + SharedPrefsManager.getInstance().getString("language")
        )
            .enqueue(object : Callback<WheatherNotificationModel> {
                override fun onResponse(
                    call: Call<WheatherNotificationModel>,
                    response: Response<WheatherNotificationModel>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        data.value = response.body()
                    } else {
                        data.value = null
                    }
                }

                override fun onFailure(call: Call<WheatherNotificationModel>, t: Throwable) {
                    data.value = null
                    isLoading.value = false
                    Log.e("API error", t.toString())
                }
            })
        return data
    }
}
