/*
 * Connects a WebView page to Android's document pickers for uploads and downloads. A file-chooser
 * request opens ACTION_OPEN_DOCUMENT, checks each returned content URI on a background thread, and
 * hands the URIs to the page's callback. A download either fetches an HTTPS URL with the page's
 * cookies, or reads a blob URL's bytes out of the page in base64 slices, into a cache file. It
 * then opens ACTION_CREATE_DOCUMENT and copies that file to the chosen place. Shared state changes
 * in UI-thread callbacks, and a generation counter that navigation() bumps lets late results from
 * an earlier page be dropped.
 */
package com.obnorix.staff

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.provider.DocumentsContract
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Both result launchers are registered while the object is built, so AndroidX requires it to be
 * created before the activity reaches STARTED.
 */
internal class NativeFiles(private val activity: ComponentActivity, private val web: WebView) {
    /**
     * A finished temporary file, with the name and MIME type to offer in the save dialog and the
     * generation it was started for.
     */
    private data class Download(val file: File, val name: String, val mime: String, val generation: Int)
    /**
     * One worker thread, so fetches, copies, chunk appends and deletions run one at a time in the
     * order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The page's open chooser callback; while it is set, new choosers and downloads are refused.
     */
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var chooserGeneration = -1
    private var multiple = false
    private var pending: Download? = null
    /**
     * Cache file of the current transfer, deleted by finishTransfer.
     */
    private var temporary: File? = null
    /**
     * True from the start of a download until finishTransfer runs for its generation.
     */
    private var busy = false
    // Bumped on every navigation; work started for an older value is discarded.
    @Volatile
    private var generation = 0
    /**
     * Each picker flag is true between launch and its result callback, so no second picker can be
     * started over it.
     */
    private var openPickerActive = false
    private var savePickerActive = false
    private val openDocument = activity.registerForActivityResult(StartActivityForResult()) { result ->
        openPickerActive = false
        // A null chooser means navigation already answered the page, so this result is ignored.
        val callback = chooser ?: return@registerForActivityResult
        val activeChooserGeneration = chooserGeneration
        val parsed = ArrayList<Uri>()
        val data = result.data
        val clip = data?.clipData
        // A multi-selection arrives in clipData and a single selection in data; more than
        // MAX_SELECTION clip items leaves the list empty, which is then rejected.
        if (data != null && clip != null) {
            if (clip.itemCount <= NativeFilePolicy.MAX_SELECTION) for (index in 0 until clip.itemCount) parsed.add(clip.getItemAt(index).uri)
        } else data?.data?.let(parsed::add)
        // Rejected cases include cancel, a page change, no URI, or two URIs in single mode; the
        // callback gets null.
        if (result.resultCode != android.app.Activity.RESULT_OK || !current(activeChooserGeneration) ||
            parsed.isEmpty() || (!multiple && parsed.size != 1)) {
            chooser = null
            callback.onReceiveValue(null)
            return@registerForActivityResult
        }
        io.execute {
            // Duplicate URIs are removed before checking and returning.
            val uris = parsed.distinct()
            // Each URI must pass permitted and also open for reading; the open is done here, off
            // the UI thread.
            val valid = uris.all { uri -> permitted(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) &&
                runCatching { activity.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false }
                    .getOrDefault(false)
            }
            activity.runOnUiThread {
                // If the chooser was cleared or replaced meanwhile, this answer belongs to an
                // older request and is dropped.
                if (chooser != callback) return@runOnUiThread
                chooser = null
                // The callback is answered in every remaining case, with null when any URI failed
                // or the page changed.
                callback.onReceiveValue(if (valid && current(activeChooserGeneration)) uris.toTypedArray() else null)
                if (!valid && current(activeChooserGeneration)) {
                    notice("Seçilen dosya okunamadı. Dosyalar uygulamasından tekrar seçin.")
                }
            }
        }
    }
    private val saveDocument = activity.registerForActivityResult(StartActivityForResult()) { result ->
        savePickerActive = false
        // A null pending means finishTransfer already ended this download.
        val download = pending ?: return@registerForActivityResult
        pending = null
        val uri = result.data?.data
        // Cancel or a page change ends the transfer without a message; the temp file is still
        // removed.
        if (result.resultCode != android.app.Activity.RESULT_OK || uri == null || !current(download.generation)) {
            finishTransfer(download.generation)
            return@registerForActivityResult
        }
        if (!permitted(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            fail(download.generation, "Seçilen konuma yazma izni alınamadı.")
            return@registerForActivityResult
        }
        io.execute {
            val copied = runCatching {
                // Mode "wt" truncates the target, so a longer existing document keeps no leftover
                // bytes.
                activity.contentResolver.openOutputStream(uri, "wt").use { output ->
                    if (output == null) error("output")
                    download.file.inputStream().use { input ->
                        val buffer = ByteArray(32 * 1024); var read: Int
                        while (true) {
                            // A navigation mid-copy throws here, and the copy counts as failed.
                            check(generation == download.generation)
                            read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }.isSuccess
            // A failed copy tries to remove the partly written document.
            if (!copied) runCatching { DocumentsContract.deleteDocument(activity.contentResolver, uri) }
            activity.runOnUiThread {
                if (current(download.generation)) notice(if (copied) "Dosya seçtiğiniz konuma kaydedildi."
                else "Dosya kaydedilemedi. Tekrar deneyin.")
                // finishTransfer acts only if the generation still matches, so calling it here is
                // harmless after navigation.
                finishTransfer(download.generation)
            }
        }
    }

    /**
     * Always returns true, so WebView leaves the request to this class; the callback is answered
     * exactly once, either here with null or later by the result handler or by navigation. Save
     * mode and untrusted pages are refused.
     */
    fun choose(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        if (!NativeRoutes.trusted(web.url.orEmpty()) || busy || chooser != null ||
            openPickerActive || savePickerActive ||
            params.mode !in listOf(WebChromeClient.FileChooserParams.MODE_OPEN,
                WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)) {
            callback.onReceiveValue(null)
            return true
        }
        chooser = callback; chooserGeneration = generation
        multiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        val mimes = NativeFilePolicy.accepts(params.acceptTypes)
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (mimes.size == 1) mimes[0] else "*/*").putExtra(Intent.EXTRA_MIME_TYPES, mimes)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            openPickerActive = true
            openDocument.launch(intent)
        } catch (_: Exception) {
            // If no activity can handle the intent, all chooser state is reset and the page gets
            // null.
            openPickerActive = false; chooser = null; callback.onReceiveValue(null)
            notice("Bu cihazda dosya seçici açılamadı.")
        }
        return true
    }

    /**
     * Checks run in order: trusted page, no other file operation, allowed type or blob and size,
     * then a trusted target URL. A length of -1 (unknown) passes the size check and is limited
     * later while copying.
     */
    fun download(url: String, disposition: String?, mime: String?, length: Long) {
        if (!NativeRoutes.trusted(web.url.orEmpty())) return
        if (busy || chooser != null || openPickerActive || savePickerActive) {
            notice("Önce açık dosya işlemini tamamlayın.")
            return
        }
        if ((!NativeFilePolicy.blob(url) && !NativeFilePolicy.downloadable(mime)) ||
            length > NativeFilePolicy.MAX_BYTES) {
            notice("Bu dosya türü veya bağlantı henüz desteklenmiyor. İndirme sınırı 20 MB.")
            return
        }
        if (!NativeRoutes.trusted(url) && !NativeFilePolicy.blob(url)) {
            notice("Bu dosya türü veya bağlantı henüz desteklenmiyor. İndirme sınırı 20 MB.")
            return
        }
        // busy is set before either branch and is cleared only through finishTransfer, which runs
        // on failure, on the save result, or on navigation.
        busy = true; val currentGeneration = generation
        val guessed = URLUtil.guessFileName(url, disposition, mime)
        val name = NativeFilePolicy.filename(guessed, NativeFilePolicy.mime(mime))
        notice("Dosya hazırlanıyor…")
        if (NativeFilePolicy.blob(url)) {
            readBlob(url, name, currentGeneration)
            return
        }
        // Cookie and user agent are read on the UI thread and passed to the worker, because the
        // request is made outside the WebView.
        val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
        val agent = web.settings.userAgentString
        io.execute {
            val copied = fetch(url, disposition, currentGeneration, cookie, agent)
            if (copied != null) activity.runOnUiThread {
                // A file that arrives after navigation is deleted at once.
                if (current(currentGeneration)) { temporary = copied.file; offerSave(copied) }
                else copied.file.delete()
            } else activity.runOnUiThread {
                fail(currentGeneration, "Dosya indirilemedi. Oturumu, bağlantıyı ve 20 MB sınırını kontrol edin.")
            }
        }
    }

    /**
     * Returns null on any failure and deletes the partial file. At most five requests are made, so
     * a chain of five redirects ends in null.
     */
    private fun fetch(url: String, disposition: String?, currentGeneration: Int, cookie: String, userAgent: String?): Download? {
        val started = System.nanoTime(); var locator = url
        var output: File? = null
        return try {
            // Redirects are followed by hand so every hop is checked against the trusted routes.
            repeat(5) {
                if (generation != currentGeneration || !NativeRoutes.trusted(locator)) return null
                // A plain http locator fails this cast, and the catch turns that into null.
                val connection = URL(locator).openConnection() as HttpsURLConnection
                try {
                    connection.instanceFollowRedirects = false; connection.connectTimeout = 15_000; connection.readTimeout = 20_000
                    connection.useCaches = false
                    connection.setRequestProperty("Cookie", cookie); connection.setRequestProperty("User-Agent", userAgent)
                    // Identity encoding keeps the counted bytes comparable with Content-Length.
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    connection.setRequestProperty("Cache-Control", "no-store")
                    val status = connection.responseCode
                    if (status in listOf(301, 302, 303, 307, 308)) {
                        locator = NativeFilePolicy.redirect(locator, connection.getHeaderField("Location").orEmpty())
                            ?: error("redirect")
                        return@repeat
                    }
                    // contentLengthLong is -1 when the header is missing, so the copy loop
                    // enforces the cap instead.
                    if (status != HttpURLConnection.HTTP_OK || connection.contentLengthLong > NativeFilePolicy.MAX_BYTES) return null
                    val contentMime = NativeFilePolicy.mime(connection.contentType)
                    if (!NativeFilePolicy.downloadable(contentMime)) return null
                    output = File.createTempFile("rd-transfer-", ".part", activity.cacheDir)
                    var copied = 0L
                    connection.inputStream.use { input -> FileOutputStream(output!!).use { file ->
                        val buffer = ByteArray(32 * 1024); var read: Int
                        while (true) {
                            // The 60-second budget is measured from the first request, so it
                            // covers every redirect hop; require throws and the catch deletes the
                            // partial file.
                            require(generation == currentGeneration && System.nanoTime() - started < 60_000_000_000L)
                            read = input.read(buffer)
                            if (read < 0) break
                            // The 20 MiB cap is enforced on counted bytes, since
                            // the header may be absent or wrong.
                            copied += read; require(copied <= NativeFilePolicy.MAX_BYTES); file.write(buffer, 0, read)
                        }
                    } }
                    // When a length was announced, a short or long body is rejected.
                    require(connection.contentLengthLong < 0 || copied == connection.contentLengthLong)
                    // The name is derived again from the final URL and from the server's
                    // Content-Disposition, falling back to the one the page supplied.
                    return Download(output!!, NativeFilePolicy.filename(
                        URLUtil.guessFileName(locator, connection.getHeaderField("Content-Disposition") ?: disposition, contentMime),
                        contentMime), contentMime, currentGeneration)
                } finally { connection.disconnect() }
            }
            // Reached only when all five attempts were redirects.
            null
        } catch (_: Exception) { output?.delete(); null }
    }

    /**
     * The script runs in the page, which alone can resolve a blob URL. It fetches the blob,
     * rejects anything over MAX_BLOB_BYTES, reads it as a data URL, and stores the base64 part in
     * a window object tagged with the generation. JSONObject.quote turns the URL into a JavaScript
     * string literal.
     */
    private fun readBlob(url: String, name: String, currentGeneration: Int) {
        web.evaluateJavascript(
            "(()=>{const s={version:$currentGeneration,state:'wait'};window.__rdNativeFile=s;fetch(${JSONObject.quote(url)}).then(r=>r.blob()).then(b=>{if(b.size>${NativeFilePolicy.MAX_BLOB_BYTES})throw Error();s.mime=b.type;s.size=b.size;const f=new FileReader();f.onload=()=>{s.data=f.result.split(',')[1];s.state='ready';};f.onerror=()=>s.state='error';f.readAsDataURL(b);}).catch(()=>s.state='error');})()",
            null
        )
        pollBlob(name, currentGeneration, 0)
    }

    /**
     * Polls every 200 ms; after 61 polls (about 12 s) a state still at 'wait' fails validation
     * below.
     */
    private fun pollBlob(name: String, currentGeneration: Int, attempt: Int) {
        web.postDelayed({
            if (!current(currentGeneration)) return@postDelayed
            // Only metadata and the base64 length are returned, not the data itself.
            web.evaluateJavascript("(()=>{const s=window.__rdNativeFile;return s?{version:s.version,state:s.state,mime:s.mime,size:s.size,length:s.data?.length}:null})()") {
                if (!current(currentGeneration)) return@evaluateJavascript
                val data = runCatching { JSONObject(it) }.getOrNull()
                if (data != null && data.optString("state") == "wait" && attempt < 60) {
                    pollBlob(name, currentGeneration, attempt + 1); return@evaluateJavascript
                }
                val size = data?.optLong("size", -1) ?: -1; val encoded = data?.optInt("length", -1) ?: -1
                val contentMime = NativeFilePolicy.mime(data?.optString("mime"))
                // Base64 text of the reported size must have exactly this length.
                val valid = data != null && data.optInt("version") == currentGeneration &&
                    data.optString("state") == "ready" && NativeFilePolicy.downloadable(contentMime) &&
                    size in 0..NativeFilePolicy.MAX_BLOB_BYTES && 4L * ((size + 2) / 3) == encoded.toLong()
                // Example: a 10-byte blob gives 4 * ((10 + 2) / 3) = 16 characters, and any other
                // reported length is rejected.
                if (!valid) { fail(currentGeneration, "Sayfanın ürettiği dosya alınamadı. Bu tür indirmelerde sınır 5 MB."); return@evaluateJavascript }
                try {
                    // temporary is set before copying, so every failure path deletes the file.
                    temporary = File.createTempFile("rd-transfer-", ".part", activity.cacheDir)
                    copyBlob(Download(temporary!!, NativeFilePolicy.filename(name, contentMime), contentMime,
                        currentGeneration), 0, encoded, size)
                } catch (_: Exception) { fail(currentGeneration, "Geçici dosya hazırlanamadı.") }
            }
        }, 200)
    }

    /**
     * Walks the page's base64 string in 65,536-character slices, a multiple of 4 so each slice
     * decodes alone. Each slice is decoded and appended on the worker, then the next step runs on
     * the UI thread. Example: 150,000 characters give slices 0–65,536, 65,536–131,072 and
     * 131,072–150,000.
     */
    private fun copyBlob(download: Download, index: Int, encoded: Int, size: Long) {
        if (!current(download.generation)) return
        if (index == encoded) {
            // The decoded file must match the size the page reported.
            if (download.file.length() != size) { fail(download.generation, "Dosya aktarımı eksik kaldı."); return }
            web.evaluateJavascript("delete window.__rdNativeFile", null); offerSave(download); return
        }
        val next = minOf(index + 65_536, encoded)
        web.evaluateJavascript("window.__rdNativeFile?.data?.slice($index,$next)||null") { value ->
            if (!current(download.generation)) return@evaluateJavascript
            io.execute {
                val chunk = runCatching {
                    // A null or non-string result, or a slice of the wrong length, fails here and
                    // ends the transfer.
                    check(generation == download.generation); (JSONTokener(value).nextValue() as String).also { require(it.length == next - index) }
                }.getOrNull()
                val copied = chunk?.let { runCatching { download.file.appendBytes(Base64.decode(it, Base64.NO_WRAP)) }.isSuccess } == true
                activity.runOnUiThread {
                    if (copied) copyBlob(download, next, encoded, size)
                    else fail(download.generation, "Dosya aktarımı tamamlanamadı.")
                }
            }
        }
    }

    private fun offerSave(download: Download) {
        if (!current(download.generation)) return
        // The save result handler takes the download from pending.
        pending = download
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(download.mime).putExtra(Intent.EXTRA_TITLE, download.name)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        try { savePickerActive = true; saveDocument.launch(intent) }
        catch (_: Exception) { savePickerActive = false; fail(download.generation, "Bu cihazda kaydetme ekranı açılamadı.") }
    }

    /**
     * Accepts only content URIs whose authority resolves to a provider in another app and for
     * which this process holds the requested grant. An authority containing '@' is refused, and
     * any exception counts as false.
     */
    private fun permitted(uri: Uri, mode: Int) = runCatching {
        if (uri.scheme != "content") return@runCatching false
        val app = uri.authority?.takeIf { it.isNotBlank() && '@' !in it }
            ?.let { activity.packageManager.resolveContentProvider(it, 0)?.applicationInfo } ?: return@runCatching false
        app.uid != Process.myUid() && activity.checkUriPermission(uri, Process.myPid(), Process.myUid(), mode) ==
                PackageManager.PERMISSION_GRANTED
    }.getOrDefault(false)

    /**
     * A result still applies only if the generation is unchanged, the activity is alive and the
     * WebView is still on a trusted route.
     */
    private fun current(value: Int) = generation == value && !activity.isDestroyed &&
        NativeRoutes.trusted(web.url.orEmpty())
    private fun notice(message: String) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    /**
     * The message is shown only for the current page, but cleanup is always attempted.
     */
    private fun fail(value: Int, message: String) { if (current(value)) notice(message); finishTransfer(value) }
    private fun finishTransfer(value: Int) {
        // A stale generation returns here, so a late callback cannot reset a newer transfer.
        if (value != generation) return
        if (!activity.isDestroyed) web.evaluateJavascript("delete window.__rdNativeFile", null)
        pending = null; busy = false
        // Deletion runs on the worker, after any copy already queued there.
        temporary?.let { io.execute { it.delete() } }; temporary = null
    }

    /**
     * Cleanup runs before the bump so it still matches; the new value then makes every in-flight
     * step stop.
     */
    fun navigation() { finishTransfer(generation); generation += 1; chooser?.onReceiveValue(null); chooser = null }
    /**
     * shutdown still runs tasks already queued, including temp-file deletions, but accepts no new
     * ones.
     */
    fun destroy() { navigation(); io.shutdown() }
}
