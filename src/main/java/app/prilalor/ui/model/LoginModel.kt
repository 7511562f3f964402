package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the login answer. access_token is the bare token; the caller adds "Bearer ".
 */
class LoginModel {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("message")
    @Expose
    var message: String? = null

    @SerializedName("access_token")
    @Expose
    var access_token: String? = null

    @SerializedName("user")
    @Expose
    var user: User? = null

    class User {
        @SerializedName("id")
        @Expose
        var id: Int = 0

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("mobile_number")
        @Expose
        var mobile_number: String? = null
    }
}
