package com.aldatix.managers

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.aldatix.EdafApplication
import com.aldatix.R
import com.aldatix.models.Category
import com.aldatix.models.Item
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import io.realm.Realm

/**
 * Item and category visuals, by Glide: a visual's name is fetched from the server's base URL, an absolute URL as it is.
 */
object ImageManager {
    private const val kImageCacheDate = "_kImageCacheDate"
    private const val CACHE_LIFETIME_MILLIS = 7 * 24 * 60 * 60 * 1000L

    private fun urlOf(path: String?): String? = when {
        path.isNullOrEmpty() -> null
        path.contains("://") -> path
        else -> ConnectionManager.getBaseUrl() + path
    }

    @JvmStatic
    fun loadImage(view: ImageView, path: String?) {
        Glide.with(view).load(urlOf(path))
            .placeholder(R.drawable.image_placeholder)
            .error(R.drawable.image_placeholder)
            .into(view)
    }

    @JvmStatic
    fun loadImage(context: Context, target: CustomTarget<Bitmap>, path: String?) {
        Glide.with(context).asBitmap().load(urlOf(path)).into(target)
    }

    /**
     * Clears the cached images when forced or when they are a week old (the server may have changed them),
     * then calls completion on the main thread.
     */
    @JvmStatic
    fun checkAndInvalidateCache(context: Context, force: Boolean, completion: Runnable?) {
        val settings = EdafApplication.getSettingProvider()
        val last = settings.getLong(kImageCacheDate)
        val now = System.currentTimeMillis()
        if (!force && last != 0L && now - last < CACHE_LIFETIME_MILLIS) {
            completion?.run()
            return
        }
        settings.putLong(kImageCacheDate, now)
        if (!force && last == 0L) { // first start: nothing cached yet
            completion?.run()
            return
        }
        val glide = Glide.get(context)
        glide.clearMemory()
        Thread {
            glide.clearDiskCache()
            completion?.let { Handler(Looper.getMainLooper()).post(it) }
        }.start()
    }

    /**
     * Fetches the visuals of all items and categories into the cache (for use offline), then calls completion
     * on the main thread with the number of visuals that could not be fetched.
     */
    @JvmStatic
    fun downloadAllImages(context: Context, realm: Realm, completion: ((failed: Int) -> Unit)?) {
        val paths = LinkedHashSet<String>()
        realm.where(Item::class.java).findAll().forEach { paths.add(it.visual) }
        realm.where(Category::class.java).findAll().forEach { category -> category.visualUrl?.takeIf { it.isNotEmpty() }?.let { paths.add(it) } }
        val requests = Glide.with(context.applicationContext)
        Thread {
            val failed = paths.count { path ->
                runCatching { requests.downloadOnly().load(urlOf(path)).submit().get() }.isFailure
            }
            Handler(Looper.getMainLooper()).post { completion?.invoke(failed) }
        }.start()
    }
}
