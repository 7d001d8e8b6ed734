/*
 * Downloads a microG package over HTTP into a local file, capping its size at 256 MiB and
 * optionally checking a SHA-256 checksum. The download function first calls open, which makes up
 * to six requests itself and follows redirects until one returns 200, then hands back that live
 * connection. Bytes are streamed through a 64 KiB buffer into both the file and the digest, with
 * progress reports throttled. Each failure surfaces as an IOException carrying a localized
 * message.
 */
package com.cw.vir

import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal object MicrogDownload {
    private const val MAX_BYTES = 268_435_456L
    private val redirectCodes = setOf(301, 302, 303, 307, 308)

    suspend fun download(
        source: MicrogServerConfig.Source,
        destination: File,
        onProgress: suspend (downloaded: Long, total: Long?) -> Unit
    ) = withContext(Dispatchers.IO) {
        // The connection returned here has already answered with status 200, and the finally block
        // below is what closes it.
        var connection = open(source.url)
        try {
            // A missing, non-numeric or non-positive Content-Length yields null, so the total is
            // reported as unknown and only the empty-body check applies at the end.
            val size = connection.getHeaderField("Content-Length")
                ?.toLongOrNull()
                ?.takeIf { it > 0 }
            // Rejecting early avoids reading a body that the loop would abort anyway once it
            // passed the limit.
            if (size != null && size > MAX_BYTES) {
                throw IOException(AppStrings.get(R.string.microg_download_limit))
            }
            val digest = source.sha256?.let { MessageDigest.getInstance("SHA-256") }
            val buffer = ByteArray(64 * 1024)
            var downloaded = 0L
            var lastProgress = SystemClock.elapsedRealtime()
            onProgress(0L, size)
            connection.inputStream.buffered().use { input ->
                destination.outputStream().buffered().use { output ->
                    while (true) {
                        // Checks for cancellation before each read so a cancelled coroutine stops
                        // copying promptly.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read == -1) break
                        downloaded += read
                        if (downloaded > MAX_BYTES) {
                            throw IOException(AppStrings.get(R.string.microg_download_limit))
                        }
                        digest?.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // Report progress at most every 150 ms.
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastProgress >= 150) {
                            onProgress(downloaded, size)
                            lastProgress = now
                        }
                    }
                }
            }
            // For example, a Content-Length of 1000 with 998 bytes read fails here, and so does
            // any empty body.
            if (downloaded == 0L || size != null && downloaded != size) {
                throw IOException(AppStrings.get(R.string.microg_download_incomplete))
            }
            if (digest != null) {
                // Produces lowercase hex, so the expected value must also be lowercase hex to
                // match.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (actual != source.sha256) {
                    throw IOException(AppStrings.get(R.string.microg_download_checksum))
                }
            }
            // This final report means the caller always sees the complete count, even if the last
            // throttled update was skipped.
            onProgress(downloaded, size)
        } finally {
            connection.disconnect()
        }
    }

    // Follows at most 6 hops, handling redirects manually.
    private suspend fun open(address: String): HttpURLConnection {
        var url = MicrogServerConfig.httpsUrl(address)
        repeat(6) {
            coroutineContext.ensureActive()
            val connection = url.openConnection() as HttpURLConnection
            try {
                // Redirects are handled here so that every hop passes through httpsUrl again.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 12_000
                connection.readTimeout = 12_000
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive, */*")
                // Asking for no compression keeps the count of bytes read comparable with
                // Content-Length.
                connection.setRequestProperty("Accept-Encoding", "identity")
                val status = connection.responseCode
                if (status == HttpURLConnection.HTTP_OK) return connection
                if (status !in redirectCodes) {
                    throw IOException(AppStrings.get(R.string.microg_download_http, status))
                }
                val next = connection.getHeaderField("Location")
                    ?: throw IOException(AppStrings.get(R.string.microg_download_redirect_missing))
                // A relative Location is resolved against the current URL.
                url = MicrogServerConfig.httpsUrl(URL(url, next).toExternalForm())
            } catch (error: Exception) {
                connection.disconnect()
                throw error
            }
            // Each redirect response is closed before the next request, and after six non-200
            // responses the loop ends.
            connection.disconnect()
        }
        throw IOException(AppStrings.get(R.string.microg_download_redirect_max))
    }
}
