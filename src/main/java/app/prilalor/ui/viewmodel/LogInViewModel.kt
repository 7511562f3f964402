/*
 * Wraps three Retrofit calls for login and OTP requests, and all three follow the same path. Each
 * raises isLoading, creates a fresh MutableLiveData, enqueues the call and returns that holder at
 * once for the caller to observe. The callback later writes the parsed body or null into the
 * holder and clears isLoading. Callers must invoke these methods on the main thread, because
 * isLoading.value is set synchronously before enqueueing. One instance is shared through the
 * companion, so every request it starts shares the same isLoading.
 */
package app.prilalor.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.prilalor.repository.WebService
import app.prilalor.ui.model.LoginModel
import app.prilalor.ui.model.RequestOtp
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogInViewModel : ViewModel() {
    /**
     * All three requests share this flag, so when requests overlap, whichever finishes first sets
     * it to false while the others are still pending.
     */
    internal var isLoading = MutableLiveData<Boolean>()
    companion object {
        private var instance: LogInViewModel? = null

        // Synchronized on the companion, so concurrent first calls still create a single instance,
        // which every later call returns.
        @Synchronized
        fun getInstance(): LogInViewModel {
            if (instance == null && instance == null) {
                instance = LogInViewModel()
            }
            return instance!!
        }
    }

    fun userLogin(
        mobile_number: String?,
        otp: String?,
        device_type: String?,
        device_token: String?
    ): LiveData<LoginModel?> {
        // Get the LiveData data from api.
        isLoading.value = true
        // A new holder per call, so each observer sees only the result of its own request; it
        // stays empty until the callback runs.
        val data: MutableLiveData<LoginModel?> = MutableLiveData()
        WebService.getInstance().getApi()
            .userLogin(mobile_number, otp, device_type, device_token).enqueue(
                object : Callback<LoginModel> {
                    override fun onResponse(
                        call: Call<LoginModel>,
                        response: Response<LoginModel>
                    ) {
                        isLoading.value = false
                        // Success here means a 2xx status; body() can still be null, so observers
                        // must handle null in both branches.
                        if (response.isSuccessful) {
                            data.value = response.body()
                        } else {
                            // Non-2xx responses and network failures both surface as null, so
                            // observers cannot tell them apart from this value.
                            data.value = null
                        }
                    }

                    override fun onFailure(call: Call<LoginModel>, t: Throwable) {
                        data.value = null
                       isLoading.value = false
                        Log.e("API error", t.toString())
                    }
                })
        return data
    }

    /**
     * Sends only the mobile number to the request-OTP endpoint and delivers the RequestOtp reply,
     * or null on any error.
     */
    fun userVerifyOtp(mobileNo: String?): LiveData<RequestOtp?> {
        // Get the LiveData data from api.
        isLoading.value = true
        val data: MutableLiveData<RequestOtp?> = MutableLiveData()
        WebService.getInstance().getApi().userRequestOtp(mobileNo)
            .enqueue(object : Callback<RequestOtp> {
                override fun onResponse(
                    call: Call<RequestOtp>,
                    response: Response<RequestOtp>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        data.value = response.body()
                    } else {
                        data.value = null
                    }
                }

                override fun onFailure(call: Call<RequestOtp>, t: Throwable) {
                    data.value = null
                    isLoading.value = false
                    Log.e("API error", t.toString())
                }
            })
        return data
    }

    /**
     * Forwards the eleven arguments positionally to userRequestOtpSignuP, with locality last, so
     * reordering parameters on either side silently swaps fields.
     */
    fun userVerifyOtpSignUp(
        name: String?,
        mobileNo: String?,
        city: String?,
        address: String?,
        country: String?,
        zipcode: String?,
        latitude: String?,
        longitude: String?,
        device_type: String?,
        device_token: String?,
        locality: String?
    ): LiveData<RequestOtp?> {
        // Get the LiveData data from api.
        isLoading.value = true
        val data: MutableLiveData<RequestOtp?> = MutableLiveData()
        WebService.getInstance().getApi()
            .userRequestOtpSignuP(
                name,
                mobileNo,
                city,
                address,
                country,
                zipcode,
                latitude,
                longitude,
                device_type,
                device_token, locality
            ).enqueue(object : Callback<RequestOtp> {
                override fun onResponse(
                    call: Call<RequestOtp>,
                    response: Response<RequestOtp>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        data.value = response.body()
                    } else {
                        data.value = null
                    }
                }

                override fun onFailure(call: Call<RequestOtp>, t: Throwable) {
                    data.value = null
                    isLoading.value = false
                    Log.e("API error", t.toString())
                }
            })
        return data
    }
}
