/*
 * Tests three things: URL validation in MicrogServerConfig.httpsUrl, MicrogDownload.download
 * against a local MicrogHttps server, and the Microg calls on ContainerManager's service. Download
 * failures are checked through their exception message, compared with the app's string resources.
 * A change to those strings, or to which failure a case maps to, therefore breaks these tests. The
 * service test also walks the import order: one component at first, then the remaining two, then
 * enabling.
 */
package com.cw.vir

import android.net.Uri
import com.cw.vir.ContainerImportApi.MicrogComponent
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.RuntimeEnvironment

/** The rules the microG download and import rest on, and the service's microG calls. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the local HTTPS server
class MicrogRulesTest {
    /**
     * A getter, so each use asks Robolectric for the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun httpsUrlAcceptsOnlyPlainHttpsAddresses() {
        // Only the parsed host is checked; an explicit port is accepted.
        assertEquals("127.0.0.1", MicrogServerConfig.httpsUrl("https://127.0.0.1:8443/a.apk").host)
        // Covers plain http, user info, an empty host and a missing scheme; each must throw. The
        // URL doubles as the assertion message.
        for (bad in listOf("http://127.0.0.1/a.apk", "https://user:pw@127.0.0.1/a.apk", "https:///a.apk", "127.0.0.1/a.apk")) {
            assertThrows(bad, IllegalArgumentException::class.java) { MicrogServerConfig.httpsUrl(bad) }
        }
    }

    @Test
    fun downloadRefusesWrongChecksumEmptyBodyOversizeAndHttpErrors() = MicrogHttps().use { server ->
        val body = "not really an apk".toByteArray()
        server.serve("/ok", body)
        // A length of 0 means chunked encoding; nothing is written, so the client receives an
        // empty body.
        server.routes["/empty"] = { it.sendResponseHeaders(200, 0) }
        // Declares a length the download is expected to refuse as over its limit. No body follows.
        server.routes["/huge"] = { it.sendResponseHeaders(200, 300_000_000L) }
        val out = File.createTempFile("microg", ".apk")
        // A null message means success, and the file then holds exactly the served bytes.
        assertNull(fetch(server, "/ok", sha256(body), out))
        assertArrayEquals(body, out.readBytes())
        // Correct body, wrong expected hash.
        assertEquals(app.getString(R.string.microg_download_checksum), fetch(server, "/ok", sha256("other".toByteArray())))
        assertEquals(app.getString(R.string.microg_download_incomplete), fetch(server, "/empty"))
        assertEquals(app.getString(R.string.microg_download_limit), fetch(server, "/huge"))
        // An unrouted path gets the server's 404, and the message embeds that code.
        assertEquals(app.getString(R.string.microg_download_http, 404), fetch(server, "/missing"))
    }

    @Test
    fun redirectsAreFollowedByHandWithinSixRequestsAndOnlyToHttps() = MicrogHttps().use { server ->
        server.serve("/file", "apk".toByteArray())
        // Registers a 302 with no body. A null location leaves out the Location header.
        fun redirect(path: String, location: String?) {
            server.routes[path] = { exchange ->
                location?.let { exchange.responseHeaders.add("Location", it) }
                exchange.sendResponseHeaders(302, -1)
            }
        }
        // A relative Location, which resolves against /hop to /file.
        redirect("/hop", "file")
        redirect("/loop", "/loop")
        redirect("/plain", "http://127.0.0.1:9/file")
        redirect("/nowhere", null)
        assertNull(fetch(server, "/hop"))
        assertEquals(app.getString(R.string.microg_download_redirect_max), fetch(server, "/loop"))
        // A self-redirect stops after six requests in all, counted on the server side.
        assertEquals(6, server.hits("/loop"))
        // The redirect to plain http is expected to fail with this message instead of being
        // followed.
        assertEquals(app.getString(R.string.microg_server_no_credentials), fetch(server, "/plain"))
        assertEquals(app.getString(R.string.microg_download_redirect_missing), fetch(server, "/nowhere"))
    }

    @Test
    fun serviceMicrogCallsGiveResultsOrCodedErrors() = runBlocking {
        // A fresh ContainerManager on the Robolectric application, with nothing imported yet.
        val service = ContainerManager(app).service
        val gms = MicrogHttps.fixture("microg-gms")
        // Casts the failure. A successful result makes this throw, which fails the test.
        fun code(result: Result<*>) = (result.exceptionOrNull() as ContainerException).code
        // Enabling with no component imported.
        assertEquals(ContainerError.NOT_FOUND, code(service.setMicrogEnabled(true)))
        // A GMS APK offered as GSF_CORE fails with IO, and so does a nonexistent file.
        assertEquals(ContainerError.IO, code(service.importMicrog(MicrogComponent.GSF_CORE, gms)))
        assertEquals(ContainerError.IO, code(service.importMicrog(MicrogComponent.GMS_CORE, File(gms.parent, "none.apk"))))
        assertEquals(ContainerError.INVALID_ARGUMENT, code(service.importMicrog(MicrogComponent.GMS_CORE, Uri.fromFile(gms))))
        assertEquals("com.google.android.gms", service.importMicrog(MicrogComponent.GMS_CORE, gms).getOrThrow().packageName)
        // Only the components still missing are listed, one a line.
        val line = { name: Int, pkg: String -> "• " + app.getString(R.string.microg_component_package_format, app.getString(name), pkg) }
        // With only GMS_CORE imported, vending comes before GSF; each entry starts with "• " and
        // entries are joined by "\n".
        assertEquals(
            line(R.string.microg_filename_vending, "com.android.vending") + "\n" + line(R.string.microg_filename_gsf, "com.google.android.gsf"),
            MicroGInstaller.missingSummary(app),
        )
        service.importMicrog(MicrogComponent.VENDING_CORE, MicrogHttps.fixture("microg-vending")).getOrThrow()
        service.importMicrog(MicrogComponent.GSF_CORE, MicrogHttps.fixture("microg-gsf")).getOrThrow()
        // Once every component is present, the summary is the empty string.
        assertEquals("", MicroGInstaller.missingSummary(app))
        service.setMicrogEnabled(true).getOrThrow()
        assertTrue(service.isMicrogEnabled().getOrThrow())
    }

    /**
     * Runs one download and returns its failure message, or null on success. A null sha means no
     * checksum is expected. Progress is ignored, and out defaults to a new temp file.
     */
    private fun fetch(server: MicrogHttps, path: String, sha: String? = null, out: File = File.createTempFile("microg", ".apk")) =
        runBlocking {
            runCatching { MicrogDownload.download(MicrogServerConfig.Source(server.url(path), sha), out) { _, _ -> } }
        }.exceptionOrNull()?.message

    /**
     * Lowercase hex, two digits per byte; for example, byte 0x0a becomes "0a".
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
