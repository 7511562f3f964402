/*
 * Loads the list of crop types from the remote API and exposes it as LiveData. getCropTypes sets
 * isLoading and sends the access token and then the language from SharedPrefsManager. It returns a
 * new LiveData that later gets the body on a 2xx response, or null on an error status or a
 * failure. A companion getInstance returns one lazily created shared instance.
 */
package app.prilalor.ui.viewmodel

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.prilalor.repository.WebService
import app.prilalor.ui.model.CropTypes
import app.prilalor.utils.SharedPrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardViewModel : ViewModel() {
    /**
     * Loading flag that stays true from the moment getCropTypes enqueues until one of its
     * callbacks runs.
     */
    internal var isLoading = MutableLiveData<Boolean>()
    fun getCropTypes(): LiveData<CropTypes> {
        isLoading!!.value = true
        val result = MutableLiveData<CropTypes>()
        WebService.getInstance().api.getCropTypes(
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            "" + SharedPrefsManager.getInstance().getString(
                "language"))
            .enqueue(object : Callback<CropTypes> {
                override fun onResponse(
                    call: Call<CropTypes>,
                    response: Response<CropTypes>
                ) {
                    isLoading!!.value = false
                    // An error status such as 500 and a failed connection both publish null, so
                    // observers cannot tell the two apart by the value.
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<CropTypes>, t: Throwable) {
                    result.value = null
                    isLoading!!.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }

    companion object {
        private var instance: DashboardViewModel? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): DashboardViewModel {
                if (instance == null) {
                    if (instance == null) {
                        instance = DashboardViewModel()
                    }
                }
                return instance!!
        }
    }
}
