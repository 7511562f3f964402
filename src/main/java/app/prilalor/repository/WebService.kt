package app.prilalor.repository

import com.torvivia.repository.ApiInterface
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WebService private constructor() {

    internal val api: ApiInterface
    internal val apiWeather: ApiInterface
    init {

        // Both Retrofit instances share this client, its connection pool and its five-minute
        // timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES).build()
        // The base URL ends with "/" so that relative endpoint paths resolve beneath it.
        api = Retrofit.Builder()
                .baseUrl(backendUrl)
              .addConverterFactory(GsonConverterFactory.create())
            .client(client).build().create(ApiInterface::class.java)

        // This uses the same ApiInterface type, so which host a call reaches depends only on
        // whether api or apiWeather is used.
        apiWeather = Retrofit.Builder()
            .baseUrl(weatherUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client).build().create(ApiInterface::class.java)

    }

    fun getApi(): ApiInterface = api

    /**
     * Simulate a short delay like a network operation.
     */
    private fun simulateDelay() {
        try {
            Thread.sleep(10)
        } catch (e: InterruptedException) {
            e.printStackTrace()

        }

    }

    companion object {

        private var instance: WebService? = null

        /**
         * The backend and weather base URLs and the weather key are settings: system properties,
         * with the service URLs as defaults. Raw OkHttp calls build their URLs from backendUrl.
         */
        val backendUrl: String
            get() = System.getProperty("prilalor.backend.url", "https://backend.example/webservices/v1/")
        val weatherUrl: String
            get() = System.getProperty("prilalor.weather.url", "https://api.openweathermap.org/data/2.5/")
        val weatherKey: String
            get() = System.getProperty("prilalor.weather.key", "YOUR_OPENWEATHER_KEY")

        /**
         * Use this method to get access to the shared WebService object.
         * @return the WebService object
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): WebService {
                // The getter is synchronized, so concurrent first calls still create a single
                // WebService.
                if (instance == null) {
                    if (instance == null) {
                        instance = WebService()
                    }
                }
                return instance!!
        }
    }


}
