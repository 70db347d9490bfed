package io.eltavan.dynamicengine

import java.io.IOException

import kmpcommon.log.Logger

import kmphttp.KmpHttpClient
import kmphttp.asyncSource

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.Request

import okio.Buffer
import okio.FileSystem
import okio.Path

/**
 * The cache layer behind the JS engine. It keeps a downloaded bundle and its meta in
 * [directory] on [fileSystem].
 *
 * **`bundle.meta`** is one file, three newline-separated lines:
 * ```
 * version
 * last_fetch
 * signature        // may be empty
 * ```
 * The cached bytes are re-verified against the stored signature before [getCached] trusts them.
 *
 * @param client HTTP client used to download bundles.
 * @param config the `js/config` source.
 * @param name engine key, part of the signed data.
 * @param publicKey the build's verification key; blank means no bundle is ever authentic, so
 *   cached bundles are rejected and [fetchIfAny] never downloads.
 * @param embedVersion the version of the embedded bundle.
 * @param embedSource the embed body as a suspend function, invoked once and memoized.
 * @param fileSystem [okio.FileSystem] holding the cache.
 * @param directory where `bundle.js` and `bundle.meta` live.
 * @param now time source for `last_fetch`.
 * @param logger optional.
 * @param ioDispatcher file I/O runs here via `withContext`.
 */
internal class DefaultJsSourceProvider(
    private val client: KmpHttpClient,
    private val config: JsConfigProvider,
    private val name: String,
    private val publicKey: String,
    private val embedVersion: Long,
    private val embedSource: suspend () -> String,
    private val fileSystem: FileSystem,
    private val directory: Path,
    private val now: () -> Long,
    logger: Logger?,
    private val ioDispatcher: CoroutineDispatcher,
) : JsSourceProvider {

    private val log = logger?.fork("js-source")

    /** Guards the embed memo and the whole `bundle.meta`/`bundle.js` read-modify-write set. */
    private val lock = Mutex()

    /** Memo of the embed source and its version. */
    private var embed: Pair<String, Long>? = null

    private val bundleFile: Path get() = directory.resolve("bundle.js")
    private val metaFile: Path get() = directory.resolve("bundle.meta")

    private class Meta(val version: Long, val lastFetch: Long, val signature: String)

    /** null when there's no meta, when it can't be read, or when it doesn't parse. */
    private fun readMeta(): Meta? = try {
        if (!fileSystem.exists(metaFile)) {
            null
        } else {
            val lines = fileSystem.read(metaFile) { readUtf8() }.lines()
            val version = lines.getOrNull(0)?.toLongOrNull()
            val lastFetch = lines.getOrNull(1)?.toLongOrNull()
            if (version == null || lastFetch == null) {
                null
            } else {
                // A missing third line yields an empty signature.
                Meta(version, lastFetch, lines.getOrNull(2).orEmpty())
            }
        }
    } catch (e: IOException) {
        log?.log(Logger.Level.WARN, "bundle meta unreadable — treating as no cache", e)
        null
    }

    private fun writeMeta(meta: Meta) {
        fileSystem.createDirectories(directory)
        fileSystem.write(metaFile, mustCreate = false) {
            writeUtf8("${meta.version}\n${meta.lastFetch}\n${meta.signature}\n")
        }
    }

    /** Without a key nothing is authentic. */
    private fun authentic(version: Long, bytes: Buffer, signature: String): Boolean =
        publicKey.isNotBlank() && verifyBundleSignature(
            publicKey,
            name,
            version,
            bytes.sha256().hex(),
            signature,
        )

    /**
     * The disk bundle when its version is at least [embedVersion] and its signature checks out.
     * A disk bundle that fails its signature is deleted and the meta's version stamped `-1`
     * (`last_fetch` kept). Anything else that doesn't qualify answers null.
     */
    override suspend fun getCached(): Pair<String, Long>? = lock.withLock {
        withContext(ioDispatcher) {
            val meta = readMeta() ?: return@withContext null
            // An older disk bundle loses to the embed, so its bytes are never read.
            if (meta.version < embedVersion) return@withContext null
            val bytes = try {
                if (!fileSystem.exists(bundleFile)) return@withContext null
                fileSystem.read(bundleFile) { Buffer().also { readAll(it) } }
            } catch (e: IOException) {
                log?.log(Logger.Level.WARN, "cached bundle unreadable — falling back to embed", e)
                return@withContext null
            }
            if (!authentic(meta.version, bytes, meta.signature)) {
                log?.log(
                    Logger.Level.WARN,
                    "cached $name bundle v${meta.version} fails its signature — deleted",
                )
                fileSystem.delete(bundleFile, mustExist = false)
                // `-1` sits below any non-negative [embedVersion], so later calls stop at the
                // version check. Keeping `last_fetch` leaves fetch timing unchanged.
                writeMeta(Meta(version = -1L, lastFetch = meta.lastFetch, signature = ""))
                return@withContext null
            }
            bytes.readUtf8() to meta.version
        }
    }

    override suspend fun getEmbed(): Pair<String, Long> = lock.withLock {
        // Runs under the lock, so concurrent first callers invoke `embedSource` once. If it
        // throws, the memo stays null and the next call retries.
        embed ?: (embedSource() to embedVersion).also { embed = it }
    }

    override suspend fun lastFetch(): Long = lock.withLock {
        // `0` when there is no usable meta.
        withContext(ioDispatcher) { readMeta()?.lastFetch ?: 0L }
    }

    /**
     * Fetches the config and stamps `last_fetch`, also when the config fetch fails. Downloads
     * only when a key is set and the remote version is newer than [currentVersion] (`<=` → null).
     * Returns [consume]'s value on authentic bytes, **throws [BundleSignatureException] on an
     * invalid signature**, and only persists bundle+meta after [consume] succeeds — a thrown
     * consumer leaves the old bundle untouched.
     */
    override suspend fun <T> fetchIfAny(
        currentVersion: Long,
        consume: suspend (bundle: String, version: Long) -> T,
    ): T? {
        val remote = try {
            config.fetchConfig()
        } catch (e: Throwable) {
            // If stamping also fails, that failure is attached as suppressed so the config error
            // is the one that propagates.
            runCatching { stampLastFetch() }.exceptionOrNull()?.let(e::addSuppressed)
            throw e
        }
        // Stamped before the key and version checks, so `last_fetch` advances even when nothing is
        // downloaded.
        stampLastFetch()
        if (remote == null) return null
        if (publicKey.isBlank()) return null
        // An equal version is not downloaded again.
        if (remote.version <= currentVersion) return null

        val bytes = download(remote.url)
        // Verified before `consume` and before any write, so rejected bytes never reach the
        // consumer or the disk.
        if (!authentic(remote.version, bytes, remote.signature)) {
            throw BundleSignatureException(
                "$name bundle v${remote.version} from ${remote.url} fails its signature",
            )
        }
        // `snapshot()` decodes without consuming the buffer, so the same bytes are still there for
        // `writeAll` below.
        val bundle = bytes.snapshot().utf8()
        // Runs outside the lock: `Mutex` is not reentrant, so a consumer that calls back into this
        // provider would otherwise deadlock.
        val result = consume(bundle, remote.version)

        // Only reached when `consume` didn't throw: persist bundle+meta after confirmed success
        lock.withLock {
            withContext(ioDispatcher) {
                fileSystem.createDirectories(directory)
                // Bundle is written before meta. If the meta write fails, the old signature no
                // longer matches the new bytes, so `getCached` rejects and deletes them.
                fileSystem.write(bundleFile, mustCreate = false) { writeAll(bytes) }
                writeMeta(Meta(remote.version, now(), remote.signature))
            }
        }
        return result
    }

    /**
     * Rewrites the meta with `last_fetch = now()`, keeping its version and signature
     * (`-1` and empty when there is no meta yet).
     */
    private suspend fun stampLastFetch() {
        lock.withLock {
            withContext(ioDispatcher) {
                // Read and rewrite happen under one lock hold, so a concurrent fetch cannot lose
                // its version or signature here.
                val prior = readMeta()
                writeMeta(
                    Meta(
                        version = prior?.version ?: -1L,
                        lastFetch = now(),
                        signature = prior?.signature.orEmpty(),
                    ),
                )
            }
        }
    }

    /** 64 KB chunked read off the response body's async source. */
    private suspend fun download(url: String): Buffer {
        val response = client.execute(Request.Builder().url(url).build(), client.defaultRedirectOptions, null)
        return try {
            // A non-200 status throws `IllegalStateException`. The `finally` still closes the
            // response.
            check(response.code == 200) { "bundle download answered HTTP ${response.code}" }
            val source = response.body.asyncSource()
            val bytes = Buffer()
            val chunk = Buffer()
            while (true) {
                val read = source.read(chunk, 64 * 1024L)
                if (read == -1L) break
                // Moves exactly `read` bytes, draining `chunk` for the next read.
                bytes.write(chunk, read)
            }
            bytes
        } finally {
            // A close failure is swallowed so it cannot replace the result or the original
            // exception.
            runCatching { response.close() }
        }
    }
}
