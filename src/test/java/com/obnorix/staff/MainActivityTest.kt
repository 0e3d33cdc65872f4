package com.obnorix.staff

import android.app.Activity
import android.app.AlertDialog
import android.provider.Settings
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Another app's document provider: serves the files of its folder. */
class Documents : ContentProvider() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

fun request(url: String, method: String = "GET") = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun start(intent: Intent? = null): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
val MainActivity.web get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun clearPortal() { Portal.answers.clear(); Portal.requests.clear() }

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private val detail = "https://staff.example/app/siparisler?detail=4&notification=1"

    @Test fun startOpensTheSignInPageOrATrustedDetailUrl() {
        assertEquals(NativePagePolicy.LOGIN_URL, shadowOf(start().get().web).lastLoadedUrl)
        assertEquals(NativePagePolicy.LOGIN_URL, shadowOf(start(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/app/"))).get().web).lastLoadedUrl)
        val app = start(Intent(Intent.ACTION_VIEW, Uri.parse(detail)))
        assertEquals(detail, shadowOf(app.get().web).lastLoadedUrl)
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://staff.example/app/mutfak?detail=2&notification=1")))
        assertEquals("https://staff.example/app/mutfak?detail=2&notification=1", shadowOf(app.get().web).lastLoadedUrl)
    }

    @Test fun staffLinksStayAndOthersOpenOutside() {
        val activity = start().get()
        val client = shadowOf(activity.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(detail)))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://other.example/page")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/page", opened.dataString)
    }

    private fun documents(activity: Activity, mode: Int) {
        val info = ProviderInfo().apply {
            authority = "com.other.files"; name = Documents::class.java.name; packageName = "com.other.files"
            applicationInfo = ApplicationInfo().apply { packageName = "com.other.files"; uid = 10999 }
        }
        shadowOf(activity.packageManager).addOrUpdateProvider(info)
        Robolectric.buildContentProvider(Documents::class.java).create(info)
        activity.grantUriPermission(activity.packageName, Uri.parse("content://com.other.files/"), mode)
    }

    @Test fun aPickedReadableFileReachesThePageAndAnUnreadableOneAnswersNull() {
        val activity = start().get()
        documents(activity, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        File(activity.cacheDir, "menu.pdf").writeText("%PDF")
        for ((name, expected) in listOf("menu.pdf" to true, "missing.pdf" to false)) {
            var answer: Array<Uri>? = emptyArray()
            val params = object : FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(".pdf")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            }
            assertTrue(shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, ValueCallback { answer = it }, params))
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            assertEquals("application/pdf", picker.type)
            val picked = Uri.parse("content://com.other.files/$name")
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
            Portal.until { answer?.isEmpty() != true }
            assertEquals(if (expected) listOf(picked) else null, answer?.toList())
        }
    }

    /** Answers the save picker with another app's document and returns what was written to it. */
    private fun save(activity: MainActivity, title: String): String {
        documents(activity, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        var picker: Intent? = null
        Portal.until { picker = shadowOf(activity).nextStartedActivityForResult?.intent; picker != null }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker!!.action)
        assertEquals(title, picker!!.getStringExtra(Intent.EXTRA_TITLE))
        val document = Uri.parse("content://com.other.files/saved")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
        Portal.until { written.size() > 0 }
        return written.toString()
    }

    @Test fun anHttpsDownloadIsFetchedWithThePageCookieAndSaved() {
        Portal.answers["/app/rapor"] = Triple(200, "text/csv", "masa,tutar\n4,120\n")
        android.webkit.CookieManager.getInstance().setCookie("https://staff.example/", "session=abc")
        val activity = start().get()
        shadowOf(activity.web).downloadListener.onDownloadStart("https://staff.example/app/rapor", "", "attachment; filename=\"Rapor.csv\"", "text/csv", 17)
        assertEquals("masa,tutar\n4,120\n", save(activity, "Rapor.csv"))
        assertTrue(Portal.requests.any { it.startsWith("GET /app/rapor ") && it.endsWith("session=abc") })
    }

    @Test fun aBlobDownloadIsReadFromThePageAndSaved() {
        val activity = start().get()
        val shadow = shadowOf(activity.web)
        shadow.downloadListener.onDownloadStart("blob:https://staff.example/0f8b5c2e-1a2b-4c3d-8e9f-0123456789ab", "", null, "text/csv", 0)
        val version = Regex("version:(\\d+)").find(shadow.lastEvaluatedJavascript)!!.groupValues[1]
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("{\"version\":$version,\"state\":\"ready\",\"mime\":\"text/csv\",\"size\":4,\"length\":8}")
        assertEquals("window.__rdNativeFile?.data?.slice(0,8)||null", shadow.lastEvaluatedJavascript)
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("\"YSxiCg==\"")
        assertEquals("a,b\n", save(activity, "0f8b5c2e-1a2b-4c3d-8e9f-0123456789ab.csv"))
    }

    private val orders = "https://staff.example/app/siparisler"
    private val later = System.currentTimeMillis() / 1000 + 3600

    private fun finish(activity: MainActivity, url: String) {
        activity.web.loadUrl(url)
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, url)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test fun aStaffPageWithATokenRegistersOnceAndALogoutClearsTheBinding() {
        Portal.answers["/app/controller/function"] = Triple(200, "application/json",
            "{\"binding\":\"b-1\",\"scope\":\"branch_1\",\"role\":\"garson\",\"expires_at\":$later}")
        android.webkit.CookieManager.getInstance().setCookie("https://staff.example/", "session=abc")
        val activity = start().get()
        val state = DeviceState(activity)
        state.tokenChanged("fcm-1")
        finish(activity, orders)
        Portal.until { state.binding == "b-1" }
        assertEquals("garson", state.role)
        finish(activity, orders)
        val registrations = Portal.requests.filter { it.startsWith("POST /app/controller/function ") }
        assertEquals(1, registrations.size)
        assertEquals("POST /app/controller/function action=native_device&installation=${state.getInstallation()}&secret=" +
            "${state.installationSecret}&token=fcm-1&platform=android&version=15 session=abc", registrations[0])
        shadowOf(activity.web).webViewClient.shouldInterceptRequest(activity.web, request("https://staff.example/app/logout", "POST"))
        assertEquals("", state.binding)
    }

    @Test fun theExplanationShowsOnceAsksForThePermissionAndTheMenuThenOpensSettingsOrPrivacy() {
        val activity = start().get()
        val state = DeviceState(activity)
        state.tokenChanged("fcm-1")
        state.bindIfCurrent(state.revision, "fcm-1", "b-1", "branch_1", "mutfak", later)
        finish(activity, "https://staff.example/app/mutfak")
        finish(activity, "https://staff.example/app/mutfak")
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        confirm()
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity).clickMenuItem(1)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity).clickMenuItem(2)
        assertEquals(ReleasePolicy.PRIVACY, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test fun aNewerFeedEntryOffersTheDownloadPageAndAnEqualOneDoesNot() {
        fun feed(code: Int, name: String) { Portal.answers["/uygulama-surumleri"] = Triple(200, "application/json",
            "{\"published\":true,\"version_code\":$code,\"version_name\":\"$name\",\"application_id\":\"com.obnorix.staff\"}") }
        feed(15, "1.0.3")
        start()
        Portal.until { Portal.requests.any { it.startsWith("GET /uygulama-surumleri") } }
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, ShadowDialog.getShownDialogs().size)
        feed(16, "1.0.4")
        val activity = start().get()
        Portal.until { ShadowDialog.getShownDialogs().size == 1 }
        confirm()
        assertEquals(ReleasePolicy.DOWNLOAD_PAGE, shadowOf(activity).nextStartedActivity.dataString)
    }
}
