package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the requestOtp answer. isNon_exist is true when the mobile number has no account
 * yet, which sends the user on to sign-up. Both flags stay false when their keys are absent.
 */
class RequestOtp {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("isNon_exist")
    @Expose
    var isNon_exist = false
}
