package co.za.pellevan.wildebeesradio

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts MainActivity as the host does. adverts.example is answered by a MockWebServer on
 * 127.0.0.1:443, which the test JVM's hosts file points the name at.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteAdvertViewTest {

    private val server = MockWebServer()

    // Answers by path; any other image path gets a good PNG, anything else a 404.
    private val answers = ConcurrentHashMap<String, MockResponse>()
    private lateinit var png: ByteArray
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var banner: RemoteAdvertView

    @Before
    fun startStandIn() {
        val bytes = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, bytes)
        png = bytes.toByteArray()

        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("adverts.example")
            .build()
        server.useHttps(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(),
            false
        )
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate)
                .build()
                .sslSocketFactory()
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return answers[path]
                    ?: if (path.startsWith("/img/")) MockResponse().setBody(Buffer().write(png))
                    else MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    @After
    fun stopStandIn() {
        server.shutdown()
    }

    @Test
    fun startShowsTheFirstEnabledHttpsAdvert() {
        serveJson(
            list(
                advert("Disabled", "\"enabled\": false, "),
                """{"image_url": "https://adverts.example/img/Plain.png",
                    "click_url": "http://adverts.example/go/Plain", "alt_text": "Plain"}""",
                advert("Good")
            )
        )
        start()
        assertShows("Good")
    }

    @Test
    fun singleAdvertWithoutListIsShown() {
        serveJson(advert("Single"))
        start()
        assertShows("Single")
    }

    @Test
    fun refreshShowsTheNextAdvertAndWraps() {
        // A has no "enabled" key, which counts as enabled.
        serveJson(list(advert("A", ""), advert("B"), advert("C")))
        start()
        for (expected in listOf("A", "B", "C", "A")) {
            assertShows(expected)
            refresh()
        }
    }

    @Test
    fun tapOpensTheShownAdvertsLink() {
        serveJson(list(advert("A")))
        start()
        banner.performClick()

        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://adverts.example/go/A"), intent.data)
    }

    @Test
    fun disabledOrUnusableAdvertsHideTheBannerAndItsLink() {
        val good = list(advert("A"))
        serveJson(good)
        start()
        for (
            hiding in listOf(
                """{"enabled": false, "adverts": [${advert("A")}]}""",
                """{"adverts": [${advert("A")}]}""",
                list(
                    advert("Off", "\"enabled\": false, "),
                    """{"image_url": "http://adverts.example/img/A.png",
                        "click_url": "https://adverts.example/go/A"}"""
                )
            )
        ) {
            serveJson(hiding)
            refresh()
            assertEquals(hiding, View.GONE, banner.visibility)
            banner.performClick()
            assertNull(hiding, shadowOf(controller.get()).nextStartedActivity)

            serveJson(good)
            refresh()
            assertShows("A")
        }
    }

    @Test
    fun detachedBannerStopsRefreshing() {
        serveJson(list(advert("A"), advert("B")))
        start()
        val requests = server.requestCount
        controller.pause().stop().destroy()

        refresh()
        assertEquals(requests, server.requestCount)
        assertShows("A")
    }

    @Test
    fun failedAnswersKeepTheShownAdvertAndItsStep() {
        val adverts = list(advert("A"), advert("B"), advert("C"))
        serveJson(adverts)
        start()

        answers[JSON_PATH] = MockResponse().setResponseCode(500)
        refresh()
        assertShows("A")

        // B's image does not decode: A stays, and the next refresh tries B again, not C.
        serveJson(adverts)
        answers["/img/B.png"] = MockResponse().setBody("not an image")
        refresh()
        assertShows("A")
        answers.remove("/img/B.png")
        refresh()
        assertShows("B")
    }

    private fun advert(name: String, enabled: String = "\"enabled\": true, ") =
        """{$enabled"image_url": "https://adverts.example/img/$name.png",
            "click_url": "https://adverts.example/go/$name", "alt_text": "$name"}"""

    private fun list(vararg adverts: String) =
        """{"enabled": true, "adverts": [${adverts.joinToString()}]}"""

    private fun serveJson(json: String) {
        answers[JSON_PATH] = MockResponse().setBody(json)
    }

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)!!
        banner = (content.getChildAt(0) as ViewGroup).getChildAt(0) as RemoteAdvertView
        settle()
    }

    /** Runs one minute on the main looper, which is when the banner refreshes. */
    private fun refresh() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1))
        settle()
    }

    /** Idles the main looper until the banner's worker has finished its load and posted it. */
    private fun settle() {
        val running = RemoteAdvertView::class.java.getDeclaredField("refreshRunning")
            .apply { isAccessible = true }
            .get(banner) as AtomicBoolean
        val deadline = System.currentTimeMillis() + 20_000
        while (running.get() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        shadowOf(getMainLooper()).idle()
    }

    private fun assertShows(altText: String) {
        val image = banner.getChildAt(0) as ImageView
        assertEquals(View.VISIBLE, banner.visibility)
        assertNotNull(image.drawable)
        assertEquals(altText, image.contentDescription)
        assertEquals(altText, banner.contentDescription)
    }

    private companion object {
        const val JSON_PATH = "/banners/advert.json"
    }
}
