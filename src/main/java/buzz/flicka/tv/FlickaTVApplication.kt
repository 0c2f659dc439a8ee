/*
 * Sets up the application process and its image loading. When the process starts it stores itself
 * in a static holder, which lets code without a Context (such as the entitlement cache and
 * NetworkClient) reach it, and then schedules background sync. Coil gets its loader from
 * newImageLoader.
 */
package buzz.flicka.tv

import android.app.Application
import buzz.flicka.tv.core.sync.FlickaTVSyncWorker
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import okhttp3.OkHttpClient

class FlickaTVApplication : Application(), ImageLoaderFactory {

    companion object {
        /**
         * Set only in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: FlickaTVApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before scheduling, so instance is ready for the rest of onCreate.
        instance = this
        // Schedule background synchronization
        FlickaTVSyncWorker.schedule(this)
    }


    // Coil image loader with memory and disk caches
    override fun newImageLoader(): ImageLoader {
        // A plain client, separate from NetworkClient's, so image fetches skip its retry
        // interceptor and added headers.
        val okHttpClient = OkHttpClient.Builder().build()
        // Cache headers are ignored, so cached images are reused whatever their HTTP expiry.
        return ImageLoader.Builder(this)
            .okHttpClient(okHttpClient)
            .respectCacheHeaders(false)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25) // 25% of available memory
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(200L * 1024 * 1024) // 200 MB disk cache
                    .build()
            }
            .crossfade(true)
            .build()
    }
}
