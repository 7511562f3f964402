/*
 * Submits expert-advice requests and loads past advice from the remote API, exposing each reply as
 * LiveData. Each of the three methods sets the shared isLoading flag and enqueues a Retrofit call
 * using values read from SharedPrefsManager. It returns a fresh LiveData that later holds the body
 * on a 2xx response, or null otherwise. requestExpert uploads a multipart form, while the two read
 * methods send the language, the token and an id. getInstance hands out one lazily created shared
 * instance.
 */
package app.prilalor.ui.viewmodel

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.prilalor.repository.WebService
import app.prilalor.ui.model.ApiResponse
import app.prilalor.ui.model.ExpertAdviceDetail
import app.prilalor.ui.model.ExpertAdviceList
import app.prilalor.utils.SharedPrefsManager

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExpertAdviceViewModel : ViewModel() {

    /**
     * Shared by all three methods, so with overlapping calls it turns false when the first one
     * completes.
     */
    internal var isLoading = MutableLiveData<Boolean>()



    /**
     * Every form field arrives already wrapped as a RequestBody and the files as a list of
     * MultipartBody.Part, so the caller builds the multipart content. Only the access token is
     * read here, and no language value is sent.
     */
    fun requestExpert(
                      vendor_id: RequestBody,
                      cropId: RequestBody,
                      description: RequestBody,
                      area_unit: RequestBody,
                      farm_area: RequestBody,
                      no_defective_plants: RequestBody,
                      irrigation_type: RequestBody,
                      crop_varity: RequestBody,
                      soil_id: RequestBody, userfile: List<MultipartBody.Part>
    ): LiveData<ApiResponse> {
        isLoading.value = true
        val result = MutableLiveData<ApiResponse>()
        // The remaining arguments pass through in the order received, with the file parts last.
        WebService.getInstance().api.requestExpertAdvice(
            "" + SharedPrefsManager.getInstance().getString(
                "access_token"), vendor_id, cropId,
            description, area_unit, farm_area, no_defective_plants, irrigation_type,
            crop_varity, soil_id, userfile
        )
            .enqueue(object : Callback<ApiResponse> {
                override fun onResponse(
                    call: Call<ApiResponse>,
                    response: Response<ApiResponse>
                ) {
                    // Cleared before the result is set, so loading observers are notified before
                    // result observers.
                    isLoading.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    // A transport failure publishes the same null as an error status, so observers
                    // learn only that no body came back.
                    result.value = null
                    isLoading.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result

    }

    /**
     * queryId may be null and is passed through unchanged after the language and the token.
     */
    fun getExpertAdviceHistoryDetail(queryId: String?): LiveData<ExpertAdviceDetail> {
        isLoading.value = true
        val result = MutableLiveData<ExpertAdviceDetail>()
        WebService.getInstance().api.getExpertAdvice(
            "" + SharedPrefsManager.getInstance().getString(
                "language"), "" + SharedPrefsManager.getInstance().getString("access_token"),
            queryId
        )
            .enqueue(object : Callback<ExpertAdviceDetail> {
                override fun onResponse(
                    call: Call<ExpertAdviceDetail>,
                    response: Response<ExpertAdviceDetail>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<ExpertAdviceDetail>, t: Throwable) {
                    result.value = null
                    isLoading.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }
    /**
     * Takes a non-null vendor id and sends it after the language and the token; publishes the
     * list, or null on an error status or a failure.
     */
    fun getExpertAdvicesList(vendor_id:String):LiveData<ExpertAdviceList>{
        isLoading.value = true
        val result = MutableLiveData<ExpertAdviceList>()
        WebService.getInstance().api.getExpertAdvicesList(
            "" + SharedPrefsManager.getInstance().getString(
                "language"), "" + SharedPrefsManager.getInstance().getString("access_token"),
            vendor_id
        )
            .enqueue(object : Callback<ExpertAdviceList> {
                override fun onResponse(
                    call: Call<ExpertAdviceList>,
                    response: Response<ExpertAdviceList>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<ExpertAdviceList>, t: Throwable) {
                    result.value = null
                    isLoading.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }
    companion object {
        private var instance: ExpertAdviceViewModel? = null

        @Synchronized
        fun getInstance(): ExpertAdviceViewModel {
            if (instance == null) {
                if (instance == null) {
                    instance =
                        ExpertAdviceViewModel()
                }
            }
            return instance!!
        }
    }
}
