package com.obnorix.staff

import android.os.Looper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Answers as the staff portal over HTTPS on this machine's port 443 (src/test/resources/hosts points
 * staff.example here), with a certificate made for this run that the app's connections trust.
 */
object Portal {
    /** Path to status, content type and body; a path not listed answers 404. */
    val answers = ConcurrentHashMap<String, Triple<Int, String, String>>()
    /** "METHOD path body cookie" of each request. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        val store = File.createTempFile("portal", ".p12").apply { delete(); deleteOnExit() }
        val password = "portal".toCharArray()
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "portal",
            "-dname", "CN=staff.example", "-ext", "san=dns:staff.example", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "portal").start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                requests += listOf(exchange.requestMethod, exchange.requestURI.path, exchange.requestBody.readBytes().decodeToString(),
                    exchange.requestHeaders.getFirst("Cookie")).joinToString(" ")
                val (status, type, body) = answers[exchange.requestURI.path] ?: Triple(404, "text/plain", "")
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /** Runs the main looper until the work of the app's threads shows. */
    fun until(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }
}
