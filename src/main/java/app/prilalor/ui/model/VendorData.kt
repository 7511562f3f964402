/*
 * Mutable Gson model of a vendor response, where each field carries @Expose and most carry
 * @SerializedName to fix its JSON key. VendorData holds the Vendor record, which holds Settings.
 * Settings may carry two update-check records, each keyed by the single literal name
 * "app.prilalor". Nullable fields stay null when their key is absent, while status and vendor_id
 * keep false and 0.
 */
package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VendorData {
    @Expose
    @SerializedName("message")
    var message: String? = null

    @Expose
    @SerializedName("status")
    var status = false

    @Expose
    @SerializedName("vendor")
    var vendor: Vendor? = null

    class Vendor {
        @Expose
        @SerializedName("app_address_image")
        var app_address_image: String? = null

        @Expose
        @SerializedName("app_logo")
        var app_logo: String? = null

        @Expose
        @SerializedName("app_splash_screen")
        var app_splash_screen: String? = null

        @Expose
        @SerializedName("app_title")
        var app_title: String? = null

        @Expose
        @SerializedName("settings")
        var settings: Settings? = null

        /**
         * Stays 0 when the key is absent, so 0 cannot be told apart from a missing id.
         */
        @Expose
        @SerializedName("vendor_id")
        var vendor_id = 0

        @Expose
        @SerializedName("whats_new")
        var whats_new: String? = null
    }

    class Settings {
        // Filled in by Gson only
        @Expose
        @SerializedName("app_version")
        var appVersion: AppVersion? = null
            /**
             * Kotlin callers cannot assign this, but Gson writes the backing field through
             * reflection, so the private setter does not stop parsing.
             */
            private set

        @Expose
        var debugAppVersion: DebugAppVersion? = null
            private set

        @Expose
        @SerializedName("introduction_video")
        var introduction_video: String? = null

        @Expose
        @SerializedName("terms_and_conditions")
        var terms_and_conditions: String? = null
    }

    /**
     * The key "app.prilalor" is one literal JSON name, not a nested path.
     */
    class AppVersion {
        @Expose
        @SerializedName("app.prilalor")
        var appPrilalor: AppPrilalorLive? = null
    }

    class DebugAppVersion {
        @Expose
        @SerializedName("app.prilalor")
        var appPrilalor: AppPrilalorDebug? = null
    }

    class AppPrilalorDebug {
        @Expose
        @SerializedName("enable")
        var enable: Boolean? = null

        @Expose
        @SerializedName("force")
        var force: Boolean? = null

        @Expose
        @SerializedName("minVersionName")
        var minVersionName: String? = null
    }

    /**
     * Unlike AppPrilalorDebug, this record also carries minVersionCode, so an integer version
     * comparison is possible only for the live entry.
     */
    class AppPrilalorLive {
        @Expose
        @SerializedName("enable")
        var enable: Boolean? = null

        @Expose
        @SerializedName("force")
        var force: Boolean? = null

        @Expose
        @SerializedName("minVersionName")
        var minVersionName: String? = null

        /**
         * Null when the response omits the code, so any comparison must handle a missing value.
         */
        @Expose
        @SerializedName("minVersionCode")
        var minVersionCode: Int? = null
    }
}
