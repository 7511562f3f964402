package app.prilalor.ui.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model for the getExpertAdvice answer: one query with its media URLs and the replies to it.
 * crop and replied_by are declared non-null and start as empty objects.
 */
class ExpertAdviceDetail {
    @SerializedName("result")
    @Expose
    var result: Result? = null

    class Result {
        @SerializedName("id")
        @Expose
        var id: Int = 0

        @SerializedName("crop")
        @Expose
        var crop: Crop = Crop()

        @SerializedName("description")
        @Expose
        var description: String? = null

        @SerializedName("created_at")
        @Expose
        var created_at: String? = null

        /**
         * URLs of the uploaded photos, videos and audio clips.
         */
        @SerializedName("images")
        @Expose
        var images: List<String>? = null

        @SerializedName("videos")
        @Expose
        var videos: List<String>? = null

        @SerializedName("audios")
        @Expose
        var audios: List<String>? = null

        @SerializedName("replies")
        @Expose
        var replies: List<Replies>? = null
    }

    class Crop {
        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("image")
        @Expose
        var image: String? = null
    }

    class Replies {
        @SerializedName("reply")
        @Expose
        var reply: String? = null

        @SerializedName("created_at")
        @Expose
        var created_at: String? = null

        @SerializedName("replied_by")
        @Expose
        var replied_by: RepliedBy = RepliedBy()
    }

    class RepliedBy {
        @SerializedName("name")
        @Expose
        var name: String? = null
    }
}
