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
                .baseUrl("https://backend.example/webservices/v1/")
              .addConverterFactory(GsonConverterFactory.create())
            .client(client).build().create(ApiInterface::class.java)

        // This uses the same ApiInterface type, so which host a call reaches depends only on
        // whether api or apiWeather is used.
        apiWeather = Retrofit.Builder()
            .baseUrl("https://api.openweathermap.org/data/2.5/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(client).build().create(ApiInterface::class.java)

    }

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

        private var projectRepository: WebService? = null

        /**
         * Use this method to get access to the shared WebService object.
         * @return the WebService object
         */
        @get:Synchronized
        val instance: WebService
            get() {
                // The getter is synchronized, so concurrent first calls still create a single
                // WebService.
                if (projectRepository == null) {
                    if (projectRepository == null) {
                        projectRepository = WebService()
                    }
                }
                return projectRepository!!
            }
    }


}
