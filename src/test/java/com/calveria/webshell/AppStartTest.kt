/*
 * Robolectric tests of how the app starts and ends: the native keys, the first page served from
 * the decrypted cache, the registered JavaScript bridge, back navigation, and shutdown of the
 * polling thread and the WebView. Most tests launch MainActivity through launchApp and wait for
 * its first page before inspecting the WebView shadow.
 */
package com.calveria.webshell

import android.os.Looper
import app.web.NativeJsBridge
import com.calveria.webshell.native_.NativeBridge
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun loadsNativeKeys() {
        // AppCore, the manifest's Application, has loaded libshield-native by now.
        assertEquals(32, NativeBridge.getAesKey().size)
        assertEquals(32, NativeBridge.getHmacKey().size)
    }

    @Test
    fun startsTheEncryptedApp() {
        val activity = launchApp().get()
        val url = activity.firstPage().lastLoadedUrl
        assertEquals("https://app.local/index.html", url)
        // serve sends the request through the app's WebViewClient, so the bytes come from the
        // in-memory cache.
        val page = activity.serve(url)!!
        assertEquals("text/html", page.mimeType)
        assertEquals("UTF-8", page.encoding)
        val html = page.data.readBytes()
        // The served page must match the plain source file byte for byte.
        assertArrayEquals(File("src/main/web/index.html").readBytes(), html)
        // Prints the page text with tags removed and whitespace collapsed, for the test log.
        println("WebView loaded $url, showing: " + String(html).replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim())
    }

    @Test
    fun registersTheNativeBridge() {
        val activity = launchApp().get()
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("NativeApp") is NativeJsBridge)
    }

    @Test
    fun backWalksHistoryThenFinishes() {
        val activity = launchApp().get()
        val web = activity.firstPage()
        // The page navigated once: the WebView has one entry to go back to.
        web.pushEntryToHistory(web.lastLoadedUrl)
        web.pushEntryToHistory("https://app.local/other.html")
        // The first press is expected to call goBack once and keep the activity; the second is
        // expected to finish it.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyStopsPollerAndWebView() {
        val app = launchApp()
        val activity = app.get()
        activity.firstPage()
        // securityThread is read from MainActivity by reflection and must be running once the
        // first page is shown.
        val poller = ReflectionHelpers.getField<Thread>(activity, "securityThread")
        assertTrue(poller.isAlive)
        val webView = activity.webView
        app.pause().stop().destroy()
        // Waits up to five seconds for the thread to end after destroy.
        poller.join(5_000)
        assertFalse(poller.isAlive)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun closingBeforeTheFirstCheckLoadsNothing() {
        // Only create runs here, so the activity is destroyed before it is started or resumed.
        val app = Robolectric.buildActivity(MainActivity::class.java).create()
        val web = shadowOf(app.get().webView)
        app.destroy()
        // Idles the main looper for about a second in 10 ms steps so late work can run; afterwards
        // no URL or generated page may be loaded and no poller thread may exist.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(web.lastLoadedUrl ?: web.lastLoadDataWithBaseURL)
        assertNull(ReflectionHelpers.getField<Thread>(app.get(), "securityThread"))
    }
}
