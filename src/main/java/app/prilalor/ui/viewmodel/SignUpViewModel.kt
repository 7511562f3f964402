/*
 * Submits the sign-up form through a single Retrofit call and returns a LiveData. The callback
 * fills it with the returned VendorData, or with null on an error status or network failure. The
 * shared instance's isLoading is raised before enqueueing and cleared in either callback, so the
 * method must run on the main thread.
 */
package app.prilalor.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.prilalor.repository.WebService
import app.prilalor.ui.model.VendorData
import app.prilalor.utils.SharedPrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignUpViewModel : ViewModel() {
    internal var isLoading = MutableLiveData<Boolean>()

    companion object {
        private var instance: SignUpViewModel? = null

        @Synchronized
        fun getInstance(): SignUpViewModel {
            if (instance == null && instance == null) {
                instance = SignUpViewModel()
            }
            return instance!!
        }
    }

    /**
     * Parameters are forwarded positionally, with the device type fixed to "Android" and the
     * device token read from the "token" preference at call time. The token skips the empty-string
     * prefix that other calls use, so whatever getString returns is passed through unchanged.
     */
    fun signUp(
        name: String?,
        mobile_number: String?,
        otp: String?,
        city: String?,
        address: String?,
        country: String?,
        zipcode: String?,
        latitude: String?,
        longitude: String?,
        locality: String?
    ): LiveData<VendorData?> {
        // Get the LiveData data from api.
        isLoading.value = true
        val data: MutableLiveData<VendorData?> = MutableLiveData()
        WebService.getInstance().getApi()
            .userSignup(
                name,
                mobile_number,
                otp,
                city,
                address,
                country,
                zipcode,
                latitude,
                longitude,
                "Android",
                SharedPrefsManager.getInstance().getString("token"),
                locality
            )
            .enqueue(object : Callback<VendorData> {
                override fun onResponse(
                    call: Call<VendorData>,
                    response: Response<VendorData>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        // body() can be null even on a 2xx reply, so observers may see null here
                        // too.
                        data.value = response.body()
                    } else {
                        data.value = null
                    }
                }

                override fun onFailure(call: Call<VendorData>, t: Throwable) {
                    data.value = null
                    isLoading.value = false
                    Log.e("API error", t.toString())
                }
            })
        return data
    }

}
