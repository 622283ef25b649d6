/*
 * Lists the files under one asset folder, decrypts each with AES-CBC using the native AES key, and
 * fills a manager from the shared MemoryResourceManager cache with the results. A file that is too
 * short or fails to decrypt is logged and left out. A wrong key length, a listing failure or a
 * manager failure ends the call with an exception.
 */
package startup

import android.util.Log
import app.resource.AssetResourceLister
import app.resource.MemoryResourceManager
import com.calveria.webshell.MainActivity
import com.calveria.webshell.native_.NativeBridge
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Resource loader for the encrypted assets.
 * Decrypts each asset file and skips the ones that fail.
 */
class AssetDecryptLoader(private val activity: MainActivity) {

    /**
     * Load and decrypt all resources under the encrypted assets folder.
     */
    fun load(): MemoryResourceManager {
        // Folder inside the APK assets, and also the prefix removed from each path to form its
        // resource key.
        val assetsDir = "1764398533_dl3gXjynOo7KDYTO"

        val aesKey = NativeBridge.getAesKey()
        val hmacKey = NativeBridge.getHmacKey()

        val lister = AssetResourceLister(activity)

        val resources = mutableMapOf<String, ByteArray>()

        // A wrong length throws before any file is read, and outside the try, so it is not logged
        // here.
        require(aesKey.size == 32) { "AES key must be 32 bytes (256 bits)" }
        require(hmacKey.size == 32) { "HMAC key must be 32 bytes (256 bits)" }

        try {
            val fileList = lister.listAssets(assetsDir)

            fileList.forEach { relativePath ->
                try {
                    val data = activity.assets.open(relativePath).use { it.readBytes() }

                    // Each file starts with a 16-byte IV followed by the ciphertext
                    if (data.size < 16) {
                        Log.w("ResourceLoader", "File too small, skipping: $relativePath")
                        return@forEach
                    }
                    // For example, a 48-byte file gives a 16-byte IV and 32 bytes of ciphertext,
                    // which unpad to 16 to 31 bytes.
                    val iv = data.sliceArray(0 until 16)
                    val encrypted = data.sliceArray(16 until data.size)
                    require(iv.size == 16) { "IV must be 16 bytes" }
                    // A new Cipher is made for each file because each file has its own IV.
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))
                    // Bad padding or a length that is not a multiple of 16 throws here and lands
                    // in the catch below.
                    val decrypted = cipher.doFinal(encrypted)

                    // substringAfter keeps the whole path when the prefix is missing, and a
                    // repeated key overwrites the earlier entry.
                    resources[relativePath.substringAfter("$assetsDir/")] = decrypted
                } catch (e: Exception) {
                    Log.e("ResourceLoader", "Failed to decrypt file: $relativePath", e)
                }
            }

            // Create a manager from the shared cache and fill it
            val cache = MemoryResourceManager.sharedCache
            val manager = cache.createManager()
            // Receives only the files that decrypted, and can receive an empty map.
            manager.load(resources)
            return manager

        } catch (e: Exception) {
            Log.e("ResourceLoader", "Failed to load resources", e)
            // Rethrown so the caller can show its error page.
            throw e
        }
    }
}
