package buzz.flicka.tv.core.network

import buzz.flicka.tv.FlickaTVApplication
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkClient {
    // Setting: -Dflicka.api.base overrides the backend address.
    val BASE_URL: String = System.getProperty("flicka.api.base", "https://api.streaming-backend.example/")

    private const val MAX_RETRIES = 3
    private const val INITIAL_BACKOFF_MS = 500L

    // Adds client headers and retries on 429, non-4xx errors, 408 and I/O failures with exponential backoff
    private val resilientInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
            .newBuilder()
            .header("User-Agent", "Flicka-TV/1.0.0 (Android TV)")
            .header("X-App-Platform", "android_tv")
            .header("Accept", "application/json")
            .build()

        var response: okhttp3.Response? = null
        var exception: IOException? = null
        
        for (attempt in 0 until MAX_RETRIES) {
            try {
                response?.close()
                response = chain.proceed(originalRequest)
                
                // Handle dynamic rate limits (HTTP 429) with Retry-After headers; a 429 on the last
                // attempt is returned as it is
                if (response.code == 429 && attempt < MAX_RETRIES - 1) {
                    val retryAfterHeader = response.header("Retry-After")
                    val retryAfterSeconds = retryAfterHeader?.toLongOrNull() ?: 2L
                    val delayMs = (retryAfterSeconds * 1000L).coerceAtMost(10000L)
                    
                    response.close()
                    Thread.sleep(delayMs)
                    continue
                }

                // Retry on unsuccessful responses outside 4xx, or on request timeout (408)
                if (!response.isSuccessful && (response.code !in 400..499 || response.code == 408)) {
                    val delayMs = (INITIAL_BACKOFF_MS * Math.pow(2.0, attempt.toDouble())).toLong()
                    Thread.sleep(delayMs)
                    continue
                }
                
                return@Interceptor response
            } catch (e: IOException) {
                exception = e
                // The earlier response is closed; a failed last attempt gives its I/O error
                response = null
                val delayMs = (INITIAL_BACKOFF_MS * Math.pow(2.0, attempt.toDouble())).toLong()
                try {
                    Thread.sleep(delayMs)
                } catch (ie: InterruptedException) {}
            }
        }
        
        // Return final response or rethrow final exception
        if (response != null) {
            response
        } else {
            throw exception ?: IOException("Network request failed after $MAX_RETRIES retries")
        }
    }

    private val okHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(resilientInterceptor)

        try {
            val context = FlickaTVApplication.instance
            val cacheDir = File(context.cacheDir, "tv_http_cache")
            val cache = Cache(cacheDir, 10L * 1024L * 1024L)
            builder.cache(cache)
        } catch (e: Exception) {
            // Continue without an HTTP cache
        }

        builder.build()
    }

    val apiService: FlickaApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FlickaApiService::class.java)
    }
}
