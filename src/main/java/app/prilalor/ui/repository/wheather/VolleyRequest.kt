/*
 * Builds a Volley request for one city's forecast, signed with OAuth 1.0 HMAC-SHA1. Volley calls
 * getUrl to form the address from cityName. getHeaders signs that same URL and adds the app id
 * header, and parseNetworkResponse decodes the body to text for the String listener. The type
 * parameter T appears only in parseResponse.
 */
package app.prilalor.ui.repository.wheather

import com.android.volley.AuthFailureError
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import net.oauth.OAuthAccessor
import net.oauth.OAuthConsumer

class VolleyRequest<T>(
    var cityName: String,
    method: Int,
    url: String?,
    requestBody: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) : JsonRequest<String>(method, url, requestBody, listener, errorListener) {
    val appId = "YOUR_APP_ID"

    val CONSUMER_KEY =
        "YOUR_CONSUMER_KEY"
    val CONSUMER_SECRET = "YOUR_CONSUMER_SECRET"
    /**
     * getUrl appends the query to this; for example, cityName "San Jose" gives
     * ?location=San+Jose,cn&format=json&u=c.
     */
    val baseUrl = "https://weather-ydn-yql.media.yahoo.com/forecastrss"
    /*
    *Follows Oauth 1.0
    */
    @Throws(AuthFailureError::class)
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        val consumer =
            OAuthConsumer(null, CONSUMER_KEY, CONSUMER_SECRET, null)
        consumer.setProperty("oauth_signature_method", "HMAC-SHA1")
        val accessor = OAuthAccessor(consumer)
        // Any exception raised while signing is rethrown as AuthFailureError with the same
        // message.
        try {
            // Signs a GET over getUrl(), the same string Volley sends, so the signature covers the
            // current cityName.
            val request = accessor.newRequestMessage("GET", getUrl(), null)
            val oAuthHeader = request.getAuthorizationHeader(null)
            params["Authorization"] = oAuthHeader
        } catch (e: Exception) {
            throw AuthFailureError(e.message)
        }
        params["X-Yahoo-App-Id"] = appId
        params["Content-Type"] = "application/json"
        return params
    }

    /**
     * cityName is read on each call and inserted form-encoded (UTF-8), so a space, "&" or a
     * non-ASCII letter stays part of the location; the signature decodes the query the same way.
     */
    override fun getUrl(): String = "$baseUrl?location=${URLEncoder.encode(cityName, "UTF-8")},cn&format=json&u=c"

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        try {
            // A null body is read as zero bytes, which gives an empty string; the charset comes
            // from the Content-Type header, with Volley's default when none is given.
            val jsonString = String(
                response.data ?: ByteArray(0),
                Charset.forName(
                    HttpHeaderParser.parseCharset(
                        response.headers
                    )
                )
            )
            // Its result is not kept; listeners receive the decoded text, cached according to the
            // response headers.
            parseResponse(jsonString)
            return Response.success(
                jsonString,
                HttpHeaderParser.parseCacheHeaders(response)
            )
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (e: JsonSyntaxException) {
            return Response.error(ParseError(e))
        }
    }

    private fun parseResponse(jsonObject: String): T? {
        return null
    }
}
