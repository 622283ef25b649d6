/*
 * Handles a page's file input along two paths. If the storage permission is granted,
 * onShowFileChooser opens the chooser at once; if not, it only requests the permission and leaves
 * the next step to the activity's permission result. The callback is kept in filePathCallback so
 * the code that receives either result can answer the page, and canOpenUri lets that code keep
 * only URIs it can read.
 */
package app.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Opens the image chooser for the page's file inputs, after the storage permission is granted.
 * The activity hands the chooser's result (REQUEST_FILE_CHOOSER) and the permission's
 * (REQUEST_PERMISSION) to filePathCallback.
 */
class ShieldWebChromeClient(val activity: Activity) : WebChromeClient() {

    var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Only the latest callback is kept; a second call before an answer replaces the first.
        this.filePathCallback = filePathCallback
        if (ContextCompat.checkSelfPermission(activity, STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(STORAGE_PERMISSION), REQUEST_PERMISSION)
        } else {
            openFileChooser(fileChooserParams)
        }
        // Returning true tells the WebView that this client will answer through the callback.
        return true
    }

    fun openFileChooser(fileChooserParams: FileChooserParams?) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        activity.startActivityForResult(Intent.createChooser(intent, fileChooserParams?.title), REQUEST_FILE_CHOOSER)
    }

    fun canOpenUri(uri: Uri): Boolean = try {
        // A null stream or any exception counts as unreadable; use closes the stream at once,
        // since only opening it matters.
        activity.contentResolver.openInputStream(uri)?.use { true } ?: false
    } catch (e: Exception) {
        false
    }

    companion object {
        const val REQUEST_FILE_CHOOSER = 1001
        const val REQUEST_PERMISSION = 1002
        /**
         * API 33 and later ask for READ_MEDIA_IMAGES, and older versions ask for
         * READ_EXTERNAL_STORAGE.
         */
        private val STORAGE_PERMISSION = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }
}
