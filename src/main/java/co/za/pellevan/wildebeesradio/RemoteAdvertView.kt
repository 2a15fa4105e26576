/*
 * Shows a sponsor banner that stays hidden until a remote JSON file and one of its images load. On
 * attach it shows the first valid advert, then a self-reposting task reloads the JSON every minute
 * and moves to the next advert. Network and decoding run on a single background thread, an atomic
 * flag drops a load that overlaps one still running, and each result is applied on the UI thread
 * through post. Displayed state (adverts, currentIndex, clickUrl) is written only inside those
 * posted blocks, and only while the view is attached.
 */
package co.za.pellevan.wildebeesradio

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Remote advertisement banner that loads its adverts from a JSON file.
 *
 * Supported JSON formats:
 * 1. Multiple adverts:
 * {
 *   "enabled": true,
 *   "adverts": [
 *     {"enabled": true, "image_url": "https://.../advert-1.jpg", "click_url": "https://.../advert-1/", "alt_text": "Advert 1"},
 *     {"enabled": true, "image_url": "https://.../advert-2.jpg", "click_url": "https://.../advert-2/", "alt_text": "Advert 2"}
 *   ]
 * }
 *
 * 2. Single advert:
 * {"enabled": true, "image_url": "https://.../advert.jpg", "click_url": "https://...", "alt_text": "..."}
 *
 * On every one-minute refresh, the next enabled advert is displayed.
 */
class RemoteAdvertView(context: Context) : FrameLayout(context) {

    private data class Advert(
        val imageUrl: String,
        val clickUrl: String,
        val altText: String
    )

    private val imageView = ImageView(context)
    /**
     * One thread, so downloads run one after another and never block the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * True while a load is in progress; it is reset in the worker's finally block.
     */
    private val refreshRunning = AtomicBoolean(false)

    /**
     * The list from the last successful display; the next index is computed from it on the worker
     * thread.
     */
    private var adverts: List<Advert> = emptyList()
    private var currentIndex = 0
    /**
     * Null means taps do nothing; it is cleared whenever the banner is hidden.
     */
    private var clickUrl: String? = null

    @Volatile
    private var isAttached = false

    /**
     * Each run schedules itself again, so refreshes continue until removeCallbacks stops the
     * chain.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            loadAdverts(advanceToNext = true)
            postDelayed(this, REFRESH_INTERVAL)
        }
    }

    init {
        // Hidden at first, so nothing shows until a load succeeds.
        visibility = GONE
        setBackgroundColor(Color.rgb(17, 24, 39))

        imageView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // Preserve the full advert image rather than cropping it.
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.adjustViewBounds = false
        imageView.contentDescription = "Sponsor advertisement"
        addView(imageView)

        // Full width and 150 dp high, converted to pixels by dp.
        layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            dp(150)
        )

        isClickable = true
        setOnClickListener {
            val target = clickUrl ?: return@setOnClickListener
            // Only https links open; any other target is ignored.
            if (!target.startsWith("https://", ignoreCase = true)) return@setOnClickListener

            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(target))
                )
            } catch (error: Exception) {
                // Catches failures such as no app being able to handle the link, so a tap cannot
                // crash the view.
                Log.e(TAG, "Could not open advert link", error)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
        // Clearing first stops a repeated attach from starting a second refresh chain.
        removeCallbacks(refreshTask)
        // advanceToNext false always starts again at the first advert.
        loadAdverts(advanceToNext = false)
        postDelayed(refreshTask, REFRESH_INTERVAL)
    }

    override fun onDetachedFromWindow() {
        isAttached = false
        removeCallbacks(refreshTask)
        super.onDetachedFromWindow()
    }

    private fun loadAdverts(advanceToNext: Boolean) {
        // If a load is already running, this call is dropped, not queued.
        if (!refreshRunning.compareAndSet(false, true)) return

        worker.execute {
            try {
                val json = downloadText(ADVERT_JSON_URL)
                val root = JSONObject(json)

                // A missing or false root "enabled" hides the banner; the stored list and index
                // stay as they were.
                if (!root.optBoolean("enabled", false)) {
                    post {
                        // The view may have been detached while the download ran.
                        if (!isAttached) return@post
                        visibility = GONE
                        clickUrl = null
                    }
                    return@execute
                }

                val loadedAdverts = mutableListOf<Advert>()
                val adArray = root.optJSONArray("adverts")

                if (adArray != null) {
                    for (index in 0 until adArray.length()) {
                        val item = adArray.optJSONObject(index) ?: continue
                        // Items default to enabled, unlike the root, which defaults to disabled.
                        if (!item.optBoolean("enabled", true)) continue

                        val imageUrl = item.optString("image_url", "").trim()
                        val adClickUrl = item.optString("click_url", "").trim()
                        val altText = item.optString("alt_text", "Sponsor advertisement")

                        // Both URLs must start with https (in any case); otherwise the item is
                        // skipped without a log.
                        if (
                            imageUrl.startsWith("https://", ignoreCase = true) &&
                            adClickUrl.startsWith("https://", ignoreCase = true)
                        ) {
                            loadedAdverts += Advert(imageUrl, adClickUrl, altText)
                        }
                    }
                } else {
                    // With no "adverts" array, the root object itself is read as a single advert.
                    val imageUrl = root.optString("image_url", "").trim()
                    val adClickUrl = root.optString("click_url", "").trim()
                    val altText = root.optString("alt_text", "Sponsor advertisement")

                    if (
                        imageUrl.startsWith("https://", ignoreCase = true) &&
                        adClickUrl.startsWith("https://", ignoreCase = true)
                    ) {
                        loadedAdverts += Advert(imageUrl, adClickUrl, altText)
                    }
                }

                if (loadedAdverts.isEmpty()) {
                    post {
                        if (!isAttached) return@post
                        visibility = GONE
                        clickUrl = null
                    }
                    return@execute
                }

                // Example: three adverts were shown before with currentIndex 2, so (2+1) % 3 = 0
                // wraps to the first. If the list shrank from 5 to 2 with currentIndex 4, (4+1) %
                // 2 = 1. The modulo of the new size keeps the index in range.
                val nextIndex = when {
                    !advanceToNext -> 0
                    adverts.isEmpty() -> 0
                    else -> (currentIndex + 1) % loadedAdverts.size
                }

                val selectedAdvert = loadedAdverts[nextIndex]
                val bitmap = downloadBitmap(selectedAdvert.imageUrl)

                // The banner keeps its old advert and currentIndex, so the next refresh tries the
                // same position again.
                if (bitmap == null) {
                    Log.e(TAG, "Could not decode advert image")
                    return@execute
                }

                post {
                    if (!isAttached) return@post

                    // List and index are committed only once an image is ready to show.
                    adverts = loadedAdverts
                    currentIndex = nextIndex
                    imageView.setImageBitmap(bitmap)
                    imageView.contentDescription = selectedAdvert.altText
                    contentDescription = selectedAdvert.altText
                    clickUrl = selectedAdvert.clickUrl
                    visibility = VISIBLE

                    // Logs the position as 1-based.
                    Log.i(TAG, "Displayed advert ${currentIndex + 1} of ${adverts.size}")
                }
            } catch (error: Exception) {
                // HTTP errors, network failures and bad JSON all end here and leave the banner
                // unchanged.
                Log.e(TAG, "Failed to load remote advert", error)
            } finally {
                // Runs on every path, including the early returns, so later loads are not locked
                // out.
                refreshRunning.set(false)
            }
        }
    }

    private fun downloadText(urlString: String): String {
        val connection = URL(urlString).openConnection() as HttpURLConnection

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            // Asks any cache to revalidate, so an edited JSON file takes effect.
            connection.setRequestProperty("Cache-Control", "no-cache")

            // Any status outside 2xx throws, and loadAdverts catches it.
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Advert JSON HTTP ${connection.responseCode}")
            }

            // Reads the whole body as UTF-8 text.
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadBitmap(urlString: String): Bitmap? {
        val connection = URL(urlString).openConnection() as HttpURLConnection

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Cache-Control", "no-cache")

            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Advert image HTTP ${connection.responseCode}")
            }

            // decodeStream returns null when the bytes are not a decodable image.
            connection.inputStream.use { input ->
                BitmapFactory.decodeStream(input)
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun dp(value: Int): Int {
        // Example: at density 2.0, 150 becomes 300 px; any fraction is cut off.
        return (value * resources.displayMetrics.density).toInt()
    }

    companion object {
        private const val TAG = "RadioAdvert"

        private const val ADVERT_JSON_URL =
            "https://adverts.example/banners/advert.json"

        /**
         * One minute in milliseconds.
         */
        private const val REFRESH_INTERVAL = 60L * 1000L
    }
}
