package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getWhatsNew answer. Nothing reads its content, so only the common status
 * and message are mapped.
 */
class WhatsNew {
    @SerializedName("status")
    @Expose
    var status = false

    @SerializedName("message")
    @Expose
    var message: String? = null
}
