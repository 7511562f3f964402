/*
 * Uploads a soil-testing request as multipart form data. The caller builds the name and number
 * RequestBody parts and an optional image part, and the method adds the stored access token. It
 * returns a LiveData, which the Retrofit callback fills with the ApiResponse body, or with null on
 * an error status or failure. The shared isLoading flag is raised before the request and cleared
 * in either callback.
 */
package app.prilalor.ui.viewmodel

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.prilalor.repository.WebService
import app.prilalor.ui.model.ApiResponse
import app.prilalor.utils.SharedPrefsManager
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SoilTestViewModel : ViewModel() {
    internal var isLoading = MutableLiveData<Boolean>()

    companion object {
        private var instance: SoilTestViewModel? = null

        @Synchronized
        fun getInstance(): SoilTestViewModel {
            if (instance == null && instance == null) {
                instance = SoilTestViewModel()
            }
            return instance!!
        }
    }

    /**
     * imageFile may be null and is passed through unchanged, so whether a request without an image
     * is accepted depends on the API declaration and the server.
     */
    fun requestSoilTesting(
        reqName: RequestBody,
        reqNumber: RequestBody,
        imageFile: MultipartBody.Part?
    ): LiveData<ApiResponse?> {
        isLoading.value = true
        val data: MutableLiveData<ApiResponse?> = MutableLiveData()
        // The token is read at call time; if getString returns null, the string concatenation
        // sends the text "null" as the token.
        WebService.getInstance().getApi()
            .requestSoilTesting(
                "" + SharedPrefsManager.getInstance()
                    .getString("access_token"),
                reqName,
                reqNumber,
                imageFile
            ).enqueue(object : Callback<ApiResponse> {
                override fun onResponse(
                    call: Call<ApiResponse>,
                    response: Response<ApiResponse>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        data.value = response.body()
                    } else {
                        data.value = null
                    }
                }

                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    data.value = null
                    isLoading.value = false
                    Log.e("API error", t.toString())
                }
            })
        return data
    }
}
