/*
 * Tests the security gate. A device whose build tags contain test-keys gets only the failure page
 * listing that reason, a check that fails after start replaces the app page and ends the poller,
 * and the error page HTML-encodes its message.
 */
package com.calveria.webshell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SecurityTest {

    @Test
    fun insecureDeviceGetsOnlyTheFailurePage() {
        // Set before launch, so the first check already fails and no app URL may load.
        ShadowBuild.setTags("test-keys")
        val web = launchApp().get().firstPage()
        assertNull(web.lastLoadedUrl)
        assertTrue(web.lastLoadDataWithBaseURL.data.contains("<li>Root detected: system built with test-keys</li>"))
    }

    @Test
    fun pollerShowsTheFailurePageWhenACheckFailsLaterThenStops() {
        val activity = launchApp().get()
        val web = activity.firstPage()
        assertEquals("https://app.local/index.html", web.lastLoadedUrl)
        val poller = ReflectionHelpers.getField<Thread>(activity, "securityThread")
        // Set after the app page has loaded, so only a later poll can see it.
        ShadowBuild.setTags("test-keys")
        // Waits on the main looper until the failure page replaces the app page.
        idleUntil { web.lastLoadDataWithBaseURL?.data?.contains("Security Check Failed") == true }
        poller.join(5_000)
        assertFalse(poller.isAlive)
    }

    @Test
    fun errorPageShowsTheMessageHtmlEncoded() {
        val activity = launchApp().get()
        activity.firstPage()
        // The message holds <, >, & and quotes, and each must appear encoded in the page data.
        MainActivity.showErrorPage(activity, "bad <key> & \"iv\"")
        val page = shadowOf(activity.webView).lastLoadDataWithBaseURL
        assertEquals("https://app.local/", page.baseUrl)
        assertTrue(page.data.contains("bad &lt;key&gt; &amp; &quot;iv&quot;"))
    }
}
