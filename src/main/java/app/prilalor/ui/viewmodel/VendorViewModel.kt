/*
 * Runs three vendor lookups over Retrofit, each returning a fresh LiveData that its callback fills
 * with the parsed body, or null on a non-2xx status or failure. verifyVendor sends only the vendor
 * id. getVendorData adds the language, access token, device type and device token from
 * SharedPrefsManager, and getVendorSettings sends the language and the id. All three share one
 * isLoading flag on the single companion-held instance, set synchronously. Calls therefore belong
 * on the main thread, and overlapping calls clear the flag early.
 */
package app.prilalor.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.prilalor.repository.WebService
import app.prilalor.ui.model.TermsCondition
import app.prilalor.ui.model.VendorData
import app.prilalor.utils.SharedPrefsManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VendorViewModel : ViewModel() {

    /**
     * Shared by all three lookups; the first callback to arrive resets it even if other lookups
     * are still in flight.
     */
    internal var isLoading = MutableLiveData<Boolean>()

    companion object {
        private var instance: VendorViewModel? = null

        @Synchronized
        fun getInstance(): VendorViewModel {
            if (instance == null && instance == null) {
                instance = VendorViewModel()
            }
            return instance!!
        }
    }

    /**
     * Sends the id without a token or language, so this lookup does not depend on stored
     * preferences.
     */
    fun verifyVendor(vendorId: String?): LiveData<VendorData?> {
        isLoading.value = true
        val data: MutableLiveData<VendorData?> = MutableLiveData()

        WebService.getInstance().getApi()
            .verifyVendor(vendorId)
            .enqueue(object : Callback<VendorData> {
                override fun onResponse(
                    call: Call<VendorData>,
                    response: Response<VendorData>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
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

    fun getVendorData(vendorId: String?): LiveData<VendorData?> {
        isLoading.value = true
        val data: MutableLiveData<VendorData?> = MutableLiveData()
        // The argument order here is language first, then access token, the reverse of the
        // notification calls, and swapping them would put each value in the other's slot. The
        // device type is fixed to "Android", and any stored value for which getString returns null
        // is sent as the text "null".
        WebService.getInstance().getApi()
            .getVendorData(
                "" + SharedPrefsManager.getInstance().getString("language"),
                "" + SharedPrefsManager.getInstance().getString("access_token"),
                vendorId,
                "Android", "" + SharedPrefsManager.getInstance()
                    .getString("token")
            )
            .enqueue(object : Callback<VendorData> {
                override fun onResponse(
                    call: Call<VendorData>,
                    response: Response<VendorData>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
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

    /**
     * The second argument is an empty string literal, so only the language and venderId vary.
     * venderId is non-null, unlike the ids of the other two lookups.
     */
    fun getVendorSettings(venderId: String): LiveData<TermsCondition?> {

        isLoading.value = true
        val data: MutableLiveData<TermsCondition?> = MutableLiveData()

        WebService.getInstance().getApi()
            .getVendorSettings(
                "" + SharedPrefsManager.getInstance().getString("language"),
                "", venderId
            )
            .enqueue(object : Callback<TermsCondition> {
                override fun onResponse(
                    call: Call<TermsCondition>,
                    response: Response<TermsCondition>
                ) {
                    isLoading.value = false
                    // Successful replies may still have a null body, which reaches observers the
                    // same way as an error.
                    if (response.isSuccessful) {
                        data.value = response.body()
                    } else {
                        data.value = null
                    }
                }

                // Failures are logged under the "API error" tag and reported as null.
                override fun onFailure(call: Call<TermsCondition>, t: Throwable) {
                    data.value = null
                    isLoading.value = false
                    Log.e("API error", t.toString())
                }
            })

        return data
    }


}
