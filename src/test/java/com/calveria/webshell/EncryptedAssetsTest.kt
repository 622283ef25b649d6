package com.calveria.webshell

import app.resource.AssetResourceLister
import app.resource.MemoryResourceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedAssetsTest {

    @Test
    fun skipsFilesTooSmallOrUndecryptableAndServesTheRest() {
        val activity = launchApp().get()
        activity.firstPage()
        // src/test/assets adds bad/tiny.bin (shorter than an IV) and bad/broken.bin (no whole block).
        assertEquals(
            listOf("bad/broken.bin", "bad/tiny.bin", "index.html").map { "1764398533_dl3gXjynOo7KDYTO/$it" },
            AssetResourceLister(activity).listAssets("1764398533_dl3gXjynOo7KDYTO").sorted()
        )
        // serve returns null for a path the cache lacks, so the two bad files were skipped while
        // index.html was kept.
        assertNull(activity.serve("https://app.local/bad/tiny.bin"))
        assertNull(activity.serve("https://app.local/bad/broken.bin"))
        assertNotNull(activity.serve("https://app.local/index.html"))
    }

    @Test
    fun servesEachPathWithItsMimeTypeAndOnlyFromAppLocal() {
        val activity = launchApp().get()
        // Loads straight into the shared cache that ShieldWebViewClient reads, with no decryption
        // step.
        MemoryResourceManager.sharedCache.createManager()
            .load(mapOf("js/app.js" to "app()".toByteArray(), "img/logo.png" to byteArrayOf(1, 2)))
        val js = activity.serve("https://app.local/js/app.js")!!
        assertEquals("text/javascript", js.mimeType)
        assertEquals("UTF-8", js.encoding)
        assertEquals("app()", js.data.reader().readText())
        val png = activity.serve("https://app.local/img/logo.png")!!
        assertEquals("image/png", png.mimeType)
        assertNull(png.encoding)
        // A wrong host or a plain http scheme gets null even though the path is cached.
        assertNull(activity.serve("https://other.host/js/app.js"))
        assertNull(activity.serve("http://app.local/js/app.js"))
    }
}
