/*
 * Fetches crop information from the remote API and hands each result to the UI as LiveData. Each
 * fetch method follows the same path: it sets the shared isLoading flag to true, reads the
 * language and access token from SharedPrefsManager, and enqueues a Retrofit call. It then returns
 * a fresh LiveData that gets the body on a 2xx response and null otherwise. The isLoading flag is
 * the only mutable state the fetches share, and both callbacks of every call clear it. A companion
 * getInstance hands out one lazily created shared instance.
 */
package app.prilalor.ui.viewmodel

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.prilalor.repository.WebService
import app.prilalor.ui.model.CropChart
import app.prilalor.ui.model.CropDetails
import app.prilalor.ui.model.CropDiseasesKit
import app.prilalor.ui.model.CropQuality
import app.prilalor.ui.model.CropSymptoms
import app.prilalor.ui.model.CropVarieties
import app.prilalor.ui.model.MandiRate
import app.prilalor.utils.SharedPrefsManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CropDetailViewModel : ViewModel() {
    /**
     * Backing holder for text with a fixed initial value; nothing in this class writes to it
     * afterwards.
     */
    private val _text = MutableLiveData<String>().apply {
        value = "This is home Fragment"
    }
    val text: LiveData<String> = _text
    /**
     * Loading flag shared by every fetch in this instance. Each method sets it true before
     * enqueueing and both of its callbacks set it false, so with overlapping requests it turns
     * false as soon as the first one completes.
     */
    internal var isLoading = MutableLiveData<Boolean>()
    /**
     * Returns at once with an empty LiveData and the value arrives later from a callback, so
     * callers must observe the result rather than read its value right away.
     */
    fun getCropsDetail(crop_type: String?): LiveData<CropDetails> {
        isLoading!!.value = true
        val result = MutableLiveData<CropDetails>()
        // The language is passed first and the access token second, then the crop type; prefixing
        // with "" means each argument is always a non-null String.
        WebService.getInstance().api.getCropsDetail(
            "" + SharedPrefsManager.getInstance().getString(
                "language"
            ),
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            crop_type
        )
            .enqueue(object : Callback<CropDetails> {
                override fun onResponse(
                    call: Call<CropDetails>,
                    response: Response<CropDetails>
                ) {
                    // Because setValue notifies active observers immediately, isLoading observers
                    // hear that loading ended before result observers receive the data; setValue
                    // also requires these callbacks to run on the main thread.
                    isLoading!!.value = false
                    // isSuccessful covers HTTP codes 200 to 299. For example, a 404 takes the else
                    // branch and publishes null, which is the same value onFailure publishes, so
                    // observers cannot tell an error status from a network failure.
                    if (response.isSuccessful) {
                        // Response.body() is nullable, so even a 2xx reply can publish null.
                        result.value = response.body()
                    } else
                        result.value = null
                }

                // Runs when no HTTP response was obtained, for example after a timeout or with no
                // connection; it publishes null before clearing the flag, the reverse of the order
                // in onResponse.
                override fun onFailure(call: Call<CropDetails>, t: Throwable) {
                    result.value = null
                    isLoading!!.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }


    /**
     * Uses the same request shape, callbacks and null-on-error contract as getCropsDetail, but for
     * the chart endpoint and the CropChart model.
     */
    fun getCropChart(crop_type: String?): LiveData<CropChart> {
        isLoading!!.value = true
        val result = MutableLiveData<CropChart>()
        WebService.getInstance().api.getCropChart(
            "" + SharedPrefsManager.getInstance().getString(
                "language"
            ),
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            crop_type
        )
            .enqueue(object : Callback<CropChart> {
                override fun onResponse(
                    call: Call<CropChart>,
                    response: Response<CropChart>
                ) {
                    isLoading!!.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<CropChart>, t: Throwable) {
                    result.value = null
                    isLoading!!.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }


    /**
     * Calls getFertilizerOfCrop, and the reply is parsed as CropSymptoms; apart from that, the
     * flow matches getCropsDetail.
     */
    fun getFertilizerOfCrop(crop_type: String?): LiveData<CropSymptoms> {
        isLoading!!.value = true
        val result = MutableLiveData<CropSymptoms>()
        WebService.getInstance().api.getFertilizerOfCrop(
            "" + SharedPrefsManager.getInstance().getString(
                "language"
            ),
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            crop_type
        )
            .enqueue(object : Callback<CropSymptoms> {
                override fun onResponse(
                    call: Call<CropSymptoms>,
                    response: Response<CropSymptoms>
                ) {
                    isLoading!!.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<CropSymptoms>, t: Throwable) {
                    result.value = null
                    isLoading!!.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }


    /**
     * Fetches the crop kit as CropDiseasesKit, with the same loading and null-on-error handling as
     * the methods above.
     */
    fun getCropKit(crop_type: String?): LiveData<CropDiseasesKit> {
        isLoading!!.value = true
        val result = MutableLiveData<CropDiseasesKit>()
        WebService.getInstance().api.getCropKit(
            "" + SharedPrefsManager.getInstance().getString(
                "language"
            ),
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            crop_type
        )
            .enqueue(object : Callback<CropDiseasesKit> {
                override fun onResponse(
                    call: Call<CropDiseasesKit>,
                    response: Response<CropDiseasesKit>
                ) {
                    isLoading!!.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<CropDiseasesKit>, t: Throwable) {
                    result.value = null
                    isLoading!!.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }

    /**
     * The crop id and date may be null, while the quality and variety ids are non-null; all four
     * are passed after the language and token, in that order.
     */
    fun getMandiCropDetail(
        crop_id: String?,
        date: String?,
        qualityId: String,
        varietyId: String
    ): LiveData<MandiRate> {
        isLoading.value = true
        val result = MutableLiveData<MandiRate>()
        WebService.getInstance().api.getCropsMandiRates(
            "" + SharedPrefsManager.getInstance().getString(
                "language"
            ),
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            crop_id, date, qualityId, varietyId
        )
            .enqueue(object : Callback<MandiRate> {
                override fun onResponse(
                    call: Call<MandiRate>,
                    response: Response<MandiRate>
                ) {
                    isLoading.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                // Publishes null and clears the flag without writing a log entry.
                override fun onFailure(call: Call<MandiRate>, t: Throwable) {
                    result.value = null
                    isLoading.value = false
                }
            })
        return result
    }


    /**
     * Sends the getCropsDetail request with the same arguments as getCropsDetail and returns the
     * reply as CropDetails.
     */
    fun getCropsDripNutrigation(crop_type: String?): LiveData<CropDetails> {
        isLoading!!.value = true
        val result = MutableLiveData<CropDetails>()
        WebService.getInstance().api.getCropsDetail(
            "" + SharedPrefsManager.getInstance().getString(
                "language"
            ),
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            crop_type
        )
            .enqueue(object : Callback<CropDetails> {
                override fun onResponse(
                    call: Call<CropDetails>,
                    response: Response<CropDetails>
                ) {
                    isLoading!!.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<CropDetails>, t: Throwable) {
                    result.value = null
                    isLoading!!.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }

    fun getCropVarietiesList(cropId: String): LiveData<CropVarieties> {
        isLoading!!.value = true
        val result = MutableLiveData<CropVarieties>()
        // Here the access token comes before the language, the reverse of the crop-detail calls
        // above, and the crop id comes last.
        WebService.getInstance().api.getCropVarietiesList(
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            "" + SharedPrefsManager.getInstance().getString(
                "language"
            ), cropId
        )
            .enqueue(object : Callback<CropVarieties> {
                override fun onResponse(
                    call: Call<CropVarieties>,
                    response: Response<CropVarieties>
                ) {
                    isLoading!!.value = false
                    if (response.isSuccessful) {
                        // Logs the body at error level on both branches.
                        Log.e("TAG", "variety=======: " + response.body())
                        result.value = response.body()

                    } else {
                        Log.e("TAG", "variety=======: " + response.body())
                        result.value = null
                    }
                }

                override fun onFailure(call: Call<CropVarieties>, t: Throwable) {
                    result.value = null
                    isLoading!!.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }

    /**
     * Takes no crop argument and sends only the token and then the language; it publishes the
     * CropQuality body or null.
     */
    fun getCropQualityList(): LiveData<CropQuality> {
        isLoading!!.value = true
        val result = MutableLiveData<CropQuality>()
        WebService.getInstance().api.getCropQualityList(
            "" + SharedPrefsManager.getInstance().getString("access_token"),
            "" + SharedPrefsManager.getInstance().getString(
                "language"
            )
        )
            .enqueue(object : Callback<CropQuality> {
                override fun onResponse(
                    call: Call<CropQuality>,
                    response: Response<CropQuality>
                ) {
                    isLoading!!.value = false
                    if (response.isSuccessful) {
                        result.value = response.body()
                    } else
                        result.value = null
                }

                override fun onFailure(call: Call<CropQuality>, t: Throwable) {
                    result.value = null
                    isLoading!!.value = false
                    Log.e("API error", "" + t.toString())
                }
            })
        return result
    }

    companion object {
        /**
         * Static holder for the instance that getInstance returns; nothing in the class clears it,
         * so the instance lives as long as the companion does.
         */
        private var instance: CropDetailViewModel? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): CropDetailViewModel {
                if (instance == null) {
                    if (instance == null) {
                        instance = CropDetailViewModel()
                    }
                }
                return instance!!
        }
    }
}
