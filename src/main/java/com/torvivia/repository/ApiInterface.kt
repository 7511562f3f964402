/*
 * Declares the Retrofit service contract for the backend: each method maps to one relative
 * endpoint and returns an unexecuted Call that the caller must execute or enqueue. Most
 * authenticated calls carry the token in an Authorization header and the response language in an
 * X-localization header. The two weather calls instead pass a key and language as query
 * parameters. Sign-in runs through requestOtp first, then register or login with the received
 * code. Request bodies are form-encoded fields or multipart parts, and responses come back as the
 * model types or, for weather, a raw Gson JsonObject.
 */
package com.torvivia.repository

import app.prilalor.ui.model.Advertize
import app.prilalor.ui.model.ApiResponse
import app.prilalor.ui.model.CategoryCropType
import app.prilalor.ui.model.CropChart
import app.prilalor.ui.model.CropDetails
import app.prilalor.ui.model.CropDiseasesKit
import app.prilalor.ui.model.CropList
import app.prilalor.ui.model.CropQuality
import app.prilalor.ui.model.CropSymptoms
import app.prilalor.ui.model.CropTypes
import app.prilalor.ui.model.CropVarieties
import app.prilalor.ui.model.ExpertAdviceDetail
import app.prilalor.ui.model.ExpertAdviceList
import app.prilalor.ui.model.LoginModel
import app.prilalor.ui.model.MandiRate
import app.prilalor.ui.model.PaymentModel
import app.prilalor.ui.model.RequestOtp
import app.prilalor.ui.model.TermsCondition
import app.prilalor.ui.model.UserCrops
import app.prilalor.ui.model.VendorData
import app.prilalor.ui.model.WhatsNew
import app.prilalor.ui.model.WheatherNotificationModel

import com.google.gson.JsonObject

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit generates the implementation from these annotations, so a malformed method fails when
 * Retrofit parses it, not at compile time.
 */
interface ApiInterface {
    /**
     * Sends only the number; Retrofit drops a form field whose value is null, so a null mobile
     * yields an empty form body.
     */
    @FormUrlEncoded
    @POST("requestOtp")
    fun userRequestOtp(@Field("mobile_number") mobile: String?): Call<RequestOtp>

    /**
     * Posts to the same requestOtp endpoint as userRequestOtp but with the full profile; null
     * arguments are left out of the form rather than sent as empty strings.
     */
    @FormUrlEncoded
    @POST("requestOtp")
    fun userRequestOtpSignuP(
        @Field("name") userName: String?,
        @Field("mobile_number") mobile: String?,
        @Field("city") city: String?,
        @Field("address") address: String?,
        @Field("country") countryName: String?,
        @Field("zipcode") postalCode: String?,
        @Field("latitude") latitude: String?,
        @Field("longitude") longitude: String?,
        @Field("device_type") deviceType: String?,
        @Field("device_token") deviceToken: String?,
        @Field("locality") locality: String?
    ): Call<RequestOtp>

    /**
     * Repeats the profile fields from the requestOtp step together with the otp code that step
     * produced.
     */
    @FormUrlEncoded
    @POST("register")
    fun userSignup(
        @Field("name") userName: String?,
        @Field("mobile_number") mobile: String?,
        @Field("otp") odp: String?,
        @Field("city") city: String?,
        @Field("address") address: String?,
        @Field("country") countryName: String?,
        @Field("zipcode") postalCode: String?,
        @Field("latitude") latitude: String?,
        @Field("longitude") longitude: String?,
        @Field("device_type") deviceType: String?,
        @Field("device_token") deviceToken: String?,
        @Field("locality") locality: String?
    ): Call<VendorData>

    /**
     * Exchanges the number and OTP for a LoginModel; device_type and device_token accompany it as
     * on sign-up.
     */
    @FormUrlEncoded
    @POST("login")
    fun userLogin(
        @Field("mobile_number") mobile: String?,
        @Field("otp") odp: String?,
        @Field("device_type") deviceType: String?,
        @Field("device_token") deviceToken: String?
    ): Call<LoginModel>

    /**
     * Carries no Authorization header, only the code field.
     */
    @FormUrlEncoded
    @POST("verifyVendor")
    fun verifyVendor(@Field("code") code: String?): Call<VendorData>

    /**
     * Header order here is language then token, the reverse of getCategories and several crop
     * calls, so positional arguments must be checked per method.
     */
    @FormUrlEncoded
    @POST("getVendorSettings")
    fun getVendorSettings(
        @Header("X-localization") lang: String,
        @Header("Authorization") token: String, @Field("vendor_id") vendor_id: String
    ): Call<TermsCondition>

    /**
     * vendor_id, device_type and device_token are nullable, and Retrofit omits each null one, so
     * the server may receive any subset of them.
     */
    @FormUrlEncoded
    @POST("getVendor")
    fun getVendorData(
        @Header("X-localization") lang: String,
        @Header("Authorization") token: String, @Field("vendor_id") vendor_id: String?, @Field("device_type") device_type: String?, @Field("device_token") device_token: String?
    ): Call<VendorData>

    @GET("getWhatsNew")
    fun getWatsNew(@Header("X-localization") language: String, @Header("Authorization") token: String): Call<WhatsNew>

    /**
     * forecast and weather take their key in the appid query parameter and no Authorization
     * header, so they only work against a base URL that accepts that query format; the body is
     * left as a raw JsonObject.
     */
    @GET("forecast")
    fun getWeatherForecast(
        @Query("q") cityName: String, @Query("appid") apiKey: String, @Query("lang") lang: String, @Query("units") units: String
    ): Call<JsonObject>

    /**
     * Same query set as getWeatherForecast; only the path differs.
     */
    @GET("weather")
    fun getWeatherInfo(
        @Query("q") cityName: String, @Query("appid") apiKey: String, @Query("lang") lang: String, @Query("units") units: String
    ): Call<JsonObject>


    /**
     * Each text field is a RequestBody part named by its annotation, and every element of file
     * becomes its own part, so an empty list sends the text parts alone. Wire names differ from
     * parameter names, e.g. no_affected_plants goes out as no_defective_plants and soil_type_id as
     * soil_id.
     */
    @Multipart
    @POST("requestExpertAdvice")
    fun requestExpertAdvice(
        @Header("Authorization") token: String,
        @Part("vendor_id") vendor_id: RequestBody,
        @Part("crop_id") crop_id: RequestBody,
        @Part("description") description: RequestBody,
        @Part("area_unit") area_unit: RequestBody,
        @Part("farm_area") farm_area: RequestBody,
        @Part("no_defective_plants") no_affected_plants: RequestBody,
        @Part("irrigation_type") irrigation_type: RequestBody,
        @Part("crop_varity") crop_verity: RequestBody,
        @Part("soil_id") soil_type_id: RequestBody,
        @Part file:  List<MultipartBody.Part>): Call<ApiResponse>


    /**
     * file is nullable; a null part is skipped, leaving only name and mobile_number.
     */
    @Multipart
    @POST("requestSoilTesting")
    fun requestSoilTesting(
        @Header("Authorization") token: String,
        @Part("name") name: RequestBody,
        @Part("mobile_number") mobile_number: RequestBody,
        @Part file: MultipartBody.Part?
    ): Call<ApiResponse>

    /**
     * Both ids are non-null strings here, unlike getExpertAdvice where query_id may be null and is
     * then omitted.
     */
    @FormUrlEncoded
    @POST("getPayments")
    fun getPayments(
        @Header("X-localization") language: String,

        @Header("Authorization") token: String,
        @Field("query_id") query_id: String,
        @Field("vendor_id") vendor_id: String): Call<PaymentModel>

    /**
     * vendor_id goes into the URL query string because this is a GET.
     */
    @GET("getExpertAdvices")
    fun getExpertAdvicesList(
        @Header("X-localization") language: String,

        @Header("Authorization") token: String,
        @Query("vendor_id") vendor_id: String): Call<ExpertAdviceList>


    @FormUrlEncoded
    @POST("getExpertAdvice")
    fun getExpertAdvice(
        @Header("X-localization") language: String,
        @Header("Authorization") token: String,
        @Field("query_id") query_id: String?): Call<ExpertAdviceDetail>


    /**
     * POST with no body parameter, so Retrofit sends an empty request body.
     */
    @POST("getCrops")
    fun getCropsList(
        @Header("X-localization") language: String,
        @Header("Authorization") token: String): Call<CropList>

    /**
     * Token comes first here, language second.
     */
    @GET("getCategories")
    fun getCategories(@Header("Authorization") token: String, @Header("X-localization") language: String): Call<CropTypes>

    @FormUrlEncoded
    @POST("getCropVarieties")
    fun getCropVarietiesList(
        @Header("Authorization") token: String, @Header("X-localization") language: String, @Field("crop_id") crop_id: String
    ): Call<CropVarieties>

    @FormUrlEncoded
    @POST("setUserCrops")
    fun submitCropsList(
        @Header("Authorization") token: String,
        @Field("crop_id[]") crop_list: List<@JvmSuppressWildcards Int>
    ): Call<CropList>

    /**
     * Same header order as getCategories but a different path.
     */
    @GET("getCropCategories")
    fun getCropTypes(@Header("Authorization") token: String, @Header("X-localization") language: String): Call<CropTypes>

    /**
     * Empty-body POST like getCropsList.
     */
    @POST("getQualities")
    fun getCropQualityList(@Header("Authorization") token: String, @Header("X-localization") language: String): Call<CropQuality>

    /**
     * All four filters are nullable and each is omitted when null.
     */
    @FormUrlEncoded
    @POST("getCropsMandiRates")
    fun getCropsMandiRates(
        @Header("X-localization") language: String, @Header("Authorization") token: String,
        @Field("crop_id") crop_id: String?,
        @Field("date") mandi_date: String?, @Field("quality_id") quality_id: String?, @Field("variety_id") variety_id: String?
    ): Call<MandiRate>

    /**
     * Despite the method name, this posts to getSymptoms and parses CropSymptoms.
     */
    @FormUrlEncoded
    @POST("getSymptoms")
    fun getFertilizerOfCrop(
        @Header("X-localization") language: String, @Header("Authorization") token: String,
        @Field("crop_id") crop_id: String?
    ): Call<CropSymptoms>


    @FormUrlEncoded
    @POST("getPlantationChart")
    fun getCropChart(
        @Header("X-localization") language: String, @Header("Authorization") token: String,
        @Field("crop_id") crop_id: String?
    ): Call<CropChart>


    @FormUrlEncoded
    @POST("getKits")
    fun getCropKit(
        @Header("X-localization") language: String, @Header("Authorization") token: String,
        @Field("crop_id") crop_id: String?
    ): Call<CropDiseasesKit>

    /**
     * The only call with a token but no language header.
     */
    @GET("getAdvertisements")
    fun getAdvertisements(
        @Header("Authorization") token: String
    ): Call<Advertize>

    /**
     * Sends only limit; getAllUserCrops posts to the same endpoint with extra filters.
     */
    @FormUrlEncoded
    @POST("getUserCrops")
    fun getUserCrops(
        @Header("X-localization") language: String, @Header("Authorization") token: String,
        @Field("limit") limit_number: String
    ): Call<UserCrops>

    /**
     * All four fields are non-null and always sent, so callers must supply values even for filters
     * they do not use.
     */
    @FormUrlEncoded
    @POST("getUserCrops")
    fun getAllUserCrops(
        @Header("X-localization") language: String,
        @Header("Authorization") token: String,
        @Field("limit") limit_number: String,
        @Field("all_crops") all_crops: String,
        @Field("category_id") category_id: String,
        @Field("crop_id") crop_id: String
    ): Call<UserCrops>

    /**
     * A null crop_id is omitted from the form.
     */
    @FormUrlEncoded
    @POST("getCrop")
    fun getCropsDetail(
        @Header("X-localization") language: String, @Header("Authorization") token: String,
        @Field("crop_id") crop_id: String?
    ): Call<CropDetails>


    /**
     * The three notification calls share the WheatherNotificationModel response, differ only in
     * path and are all sent as empty-body POSTs.
     */
    @POST("getNewsNotification")
    fun getAgricultureNotification(@Header("Authorization") token: String, @Header("X-localization") language: String): Call<WheatherNotificationModel>

    @POST("getWeatherNotification")
    fun getWeatherNotification(@Header("Authorization") token: String, @Header("X-localization") language: String): Call<WheatherNotificationModel>

    @POST("getTraningsNotification")
    fun getTrainingNotification(@Header("Authorization") token: String, @Header("X-localization") language: String): Call<WheatherNotificationModel>


    /**
     * Form POST filtered by category_id to the getCropsList path, which is distinct from the
     * getCrops path used by the method getCropsList.
     */
    @FormUrlEncoded
    @POST("getCropsList")
    fun getCategoryCropList(@Header("Authorization") token: String, @Header("X-localization") language: String, @Field("category_id")
    category_id: String): Call<CategoryCropType>

}
