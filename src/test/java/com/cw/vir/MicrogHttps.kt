/*
 * Runs a throwaway HTTPS server on the loopback address for tests. A lazily built PKCS12 key store
 * provides both the server's key and the trust anchor. The constructor installs the matching TLS
 * context as the JVM-wide default for HttpsURLConnection. Every request passes through one root
 * handler, which counts hits per path and then dispatches to the handler stored in routes. Tests
 * therefore register routes after construction and read hits afterwards. close stops the server
 * and puts back the earlier default socket factory and hostname verifier, so it must run (via use)
 * to leave other tests unaffected.
 */
package com.cw.vir

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * An HTTPS server on 127.0.0.1 with a self-signed certificate made by the JDK's keytool; while open,
 * HttpsURLConnection trusts only it. Unknown paths answer 404.
 */
class MicrogHttps : AutoCloseable {
    /**
     * Keyed by the exact request path, with no query. The map is concurrent because tests add or
     * remove routes while executor threads read it.
     */
    val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    /**
     * Counters are created on a path's first request, so 404s are counted too.
     */
    private val counts = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * A cached pool starts new threads as needed, so a handler blocked on a latch does not hold up
     * other requests.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Both defaults are captured before init replaces them, so close can restore them.
     */
    private val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
    /**
     * Port 0 lets the OS choose a free port, which url reads back from server.address. A backlog
     * of 0 means the system default.
     */
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        // Names the JDK's SunJSSE provider explicitly, so the context does not come from some
        // other installed provider.
        val tls = SSLContext.getInstance("TLS", "SunJSSE")
        tls.init(
            KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, PASSWORD) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(keys) }.trustManagers,
            null,
        )
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = executor
        // A single context at "/" receives every path; routing is a plain map lookup.
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // Counting happens before dispatch, so unrouted requests and failing handlers still
            // show up in hits.
            counts.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            try {
                (routes[path] ?: { it.sendResponseHeaders(404, -1) })(exchange)
            } finally {
                // Closing in finally ends the exchange even when a handler throws or sends headers
                // with no body, such as a 302 with length -1.
                exchange.close()
            }
        }
        server.start()
        // From here until close, HttpsURLConnection in this JVM trusts only this key store's
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { host, _ -> host == "127.0.0.1" }
    }

    fun url(path: String) = "https://127.0.0.1:${server.address.port}$path"

    /**
     * Returns 0 for a path that was never requested.
     */
    fun hits(path: String) = counts[path]?.get() ?: 0

    fun serve(path: String, body: ByteArray) {
        // Replaces any earlier route for the path. It sends 200 with the exact length, then the
        // bytes.
        routes[path] = { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.write(body) }
    }

    override fun close() {
        // stop(0) does not wait for exchanges in flight. shutdownNow interrupts handlers, for
        // example one waiting on a latch, and the wait for them is capped at 5 seconds.
        server.stop(0)
        executor.shutdownNow()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier)
    }

    companion object {
        private val PASSWORD = "microg-test".toCharArray()

        /**
         * Generated once per JVM, on first use, and shared by every instance.
         */
        private val keys: KeyStore by lazy {
            // Only the temp file's unique name is kept. The empty file is deleted so that keytool
            // creates the store itself, and deleteOnExit removes the store later.
            val file = File.createTempFile("microg-https", ".p12").apply { delete(); deleteOnExit() }
            // Uses the keytool of the JVM running the tests.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
            ).redirectErrorStream(true).start()
            // The output is read fully before waitFor, so the child cannot block on a full pipe.
            // stderr is merged into it.
            val output = process.inputStream.bufferedReader().readText()
            // A non-zero exit fails with keytool's own output as the message.
            check(process.waitFor() == 0) { output }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
        }

        /**
         * Resolves /fixtures/<name>.apk from test resources. The !! throws when the resource is
         * absent, and toURI gives a usable File only for resources on the file system.
         */
        fun fixture(name: String): File = File(MicrogHttps::class.java.getResource("/fixtures/$name.apk")!!.toURI())
    }
}
