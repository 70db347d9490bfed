// Stand-in for the maker's HTTP library (kmphttp), which is not served: only the members this
// library calls, handing on to OkHttp.
package kmphttp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource

class RedirectOptions(val followRedirects: Boolean)

class KmpHttpClient(private val okHttp: OkHttpClient = OkHttpClient()) {
    val defaultRedirectOptions = RedirectOptions(followRedirects = true)

    /** Runs [request] on an IO dispatcher; the caller closes the response. */
    suspend fun execute(request: Request, redirectOptions: RedirectOptions, listener: Any?): Response =
        withContext(Dispatchers.IO) {
            okHttp.newBuilder().followRedirects(redirectOptions.followRedirects).build().newCall(request).execute()
        }
}

class AsyncSource(private val source: BufferedSource) {
    suspend fun read(sink: Buffer, byteCount: Long): Long = withContext(Dispatchers.IO) { source.read(sink, byteCount) }
}

fun ResponseBody.asyncSource(): AsyncSource = AsyncSource(source())
