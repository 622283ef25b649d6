/*
 * Tests the image chooser through ShieldWebChromeClient and MainActivity. Each showChooser
 * registers a callback that appends to answers, and pick delivers a chooser result to the
 * activity. Only readable URIs reach the page, a cancel or an all-unreadable pick gives null, and
 * the permission flow either reopens the chooser or answers null after a toast or a settings
 * dialog.
 */
package com.calveria.webshell

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import app.web.ShieldWebChromeClient
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    /**
     * This is the permission ShieldWebChromeClient picks on API 33 and later, and these tests
     * expect that branch.
     */
    private val permission = Manifest.permission.READ_MEDIA_IMAGES
    /**
     * JUnit makes a new instance for each test method, so each test gets its own launched activity
     * and its own answers list.
     */
    private val activity = launchApp().get()
    private val client = shadowOf(activity.webView).webChromeClient as ShieldWebChromeClient
    private val answers = mutableListOf<Array<Uri>?>()

    /**
     * Every answer the callback receives, null included, is appended to answers in order.
     */
    private fun showChooser() = client.onShowFileChooser(activity.webView, { answers.add(it) }, null)

    private fun pick(resultCode: Int, data: Intent?) {
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, chooser.requestCode)
        val picker = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", picker.type)
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data)
    }

    /**
     * A temporary file the content resolver can open; unreadable names a file that does not exist,
     * so opening it fails.
     */
    private fun readable() = Uri.fromFile(File.createTempFile("picked", ".png").apply { deleteOnExit() })
    private val unreadable = Uri.fromFile(File("/nonexistent/picked.png"))

    @Test
    fun readablePickedFilesReachThePage() {
        shadowOf(activity.application).grantPermissions(permission)
        val one = readable()
        val two = readable()
        showChooser()
        pick(Activity.RESULT_OK, Intent().setData(one))
        showChooser()
        // Several picks arrive as ClipData; the expected answer keeps their order and drops the
        // unreadable middle item.
        pick(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri(null, two).apply { addItem(ClipData.Item(unreadable)); addItem(ClipData.Item(one)) }
        })
        assertArrayEquals(arrayOf(one), answers[0])
        assertArrayEquals(arrayOf(two, one), answers[1])
    }

    @Test
    fun cancelOrNothingReadableGivesNull() {
        shadowOf(activity.application).grantPermissions(permission)
        showChooser()
        pick(Activity.RESULT_CANCELED, null)
        showChooser()
        pick(Activity.RESULT_OK, Intent().setData(unreadable))
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
    }

    @Test
    fun storagePermissionGrantedReopensTheChooser() {
        showChooser()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1002, request.requestCode)
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        // The test answers the permission request itself; a grant is expected to open the chooser
        // that pick then reads.
        activity.onRequestPermissionsResult(1002, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        pick(Activity.RESULT_OK, Intent().setData(readable()))
        assertEquals(1, answers.single()!!.size)
    }

    @Test
    fun storagePermissionDeniedGivesToastOrSettingsDialogAndNullOnce() {
        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        // With a rationale to show, a denial is expected to give a toast; without one, it gives a
        // dialog whose positive button opens the app's settings page.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        showChooser()
        activity.onRequestPermissionsResult(1002, arrayOf(permission), denied)
        assertEquals("需要存储权限才能选择图片", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, false)
        showChooser()
        activity.onRequestPermissionsResult(1002, arrayOf(permission), denied)
        // Clears earlier starts so that nextStartedActivity is the settings intent from the dialog
        // button.
        shadowOf(activity).clearNextStartedActivities()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), settings.data)
        // Each of the two denials answers the page with null exactly once.
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
    }
}
