package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the plain {status, message} answer of requestExpertAdvice and
 * requestSoilTesting. status stays false when the key is absent.
 */
class ApiResponse {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("message")
    @Expose
    var message: String? = null
}
