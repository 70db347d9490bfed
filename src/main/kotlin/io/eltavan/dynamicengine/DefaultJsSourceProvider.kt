package io.eltavan.dynamicengine

import java.io.IOException
import kmpcommon.log.Logger
import kmphttp.KmpHttpClient
import kmphttp.asyncSource
import kotlin.io.use
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * The cache layer behind the JS engine. It keeps a downloaded bundle and its meta in
 * [directory] on [fileSystem].
 *
 * Builds the standard [JsSourceProvider] from a [JsConfigProvider] and an embedded snapshot, and persists the
 * downloaded bundle under [directory].
 *
 * The on-disk cache is a `bundle.js` file next to a `bundle.meta` file
 * (`<version>\n<storedAt>\n<signature>\n<channel>`). [getCached] verifies the signature before handing the bytes out;
 * a cached bundle that fails it is deleted and its meta is marked invalid.
 * The cached bytes are re-verified against the stored signature before [getCached] trusts them.
 *
 * @param client HTTP client used to download bundles.
 * @param config the `js/config` source.
 * @param name engine key, part of the signed data.
 * @param publicKey the build's comma-separated verification keys; blank means no bundle is ever authentic, so
 *   cached bundles are rejected and [fetchIfAny] never downloads.
 * @param embedVersion the version of the embedded bundle.
 * @param embedSource the embed body as a suspend function, invoked once and memoized.
 * @param fileSystem [okio.FileSystem] holding the cache.
 * @param directory where `bundle.js` and `bundle.meta` live.
 * @param now time source for `storedAt`, the last fetch.
 * @param logger optional.
 * @param ioDispatcher file I/O runs here via `withContext`.
 */
class DefaultJsSourceProvider(
    private val client: KmpHttpClient,
    private val config: JsConfigProvider,
    private val name: String,
    internal val publicKey: String,
    private val embedVersion: Long,
    private val embedSource: suspend () -> String,
    private val fileSystem: FileSystem,
    private val directory: Path,
    private val now: () -> Long,
    private val logger: Logger?,
    private val ioDispatcher: CoroutineDispatcher,
) : JsSourceProvider {
    private val log = logger?.fork("js-source")

    /** Guards the embed memo and the whole `bundle.meta`/`bundle.js` read-modify-write set. */
    private val lock = Mutex()

    /** Memo of the embed source and its version. */
    private var embed: Pair<String, Long>? = null
    /**
     * An unknown name only throws once the flow is collected, not when the provider is built.
     */
    override val published: Flow<SignedBundleRef> =
        config.published.map { cfg ->
            when (name) {
                "player" -> cfg.player
                "extract" -> cfg.extract
                "normalize" -> cfg.normalize
                else -> error("unknown JS bundle '$name'")
            }
        }

    private val bundleFile: Path get() = directory.resolve("bundle.js")

    private val metaFile: Path get() = directory.resolve("bundle.meta")

    /** The cached bundle's facts — enough to answer version + origin + re-verify the signature locally. */
    private class Meta(
        val version: Long,
        val storedAt: Long,
        val signature: String,
        val channel: String = "musicx8",
    )

    /** null when there's no meta, when it can't be read, or when it doesn't parse. */
    private fun readMeta(): Meta? {
        return try {
            if (!fileSystem.exists(metaFile)) return null
            val lines = fileSystem.read(metaFile) { readUtf8() }.lines()
            val version = lines.getOrNull(0)?.toLongOrNull()
            val storedAt = lines.getOrNull(1)?.toLongOrNull()
            // A missing or non-numeric version or storedAt counts as no cache.
            if (version == null || storedAt == null) {
                null
            } else {
                Meta(
                    version = version,
                    storedAt = storedAt,
                    // no signature line: the bundle cannot be verified, so the next read discards it
                    signature = lines.getOrNull(2).orEmpty(),
                    // a missing or blank channel line means musicx8
                    channel = lines.getOrNull(3)?.takeIf { it.isNotBlank() } ?: "musicx8",
                )
            }
        } catch (e: IOException) {
            log?.log(Logger.Level.WARN, "bundle meta unreadable — treating as no cache", e)
            null
        }
    }

    private fun writeMeta(meta: Meta) {
        fileSystem.createDirectories(directory)
        fileSystem.sink(metaFile).buffer().use {
            it.writeUtf8("${meta.version}\n${meta.storedAt}\n${meta.signature}\n${meta.channel}\n")
        }
    }

    /** Is [bytes] an authentic signed `$name` bundle at [version]? Any of the comma-separated keys may have signed it. */
    private fun authentic(
        version: Long,
        bytes: Buffer,
        signature: String,
    ): Boolean {
        // Hashing a Buffer does not consume it, so the same bytes can still be read into the
        // snapshot or decoded after this check.
        val hash = bytes.sha256().hex()
        // Blank entries from stray commas are skipped. If no key remains, any() is false and every
        // bundle is rejected.
        return publicKey.split(',').map { it.trim() }.filter { it.isNotEmpty() }.any { key ->
            verifyBundleSignature(key, name, version, hash, signature)
        }
    }

    /**
     * The disk bundle when its version is at least [embedVersion] (or its channel isn't `musicx8`) and its
     * signature checks out.
     * A disk bundle that fails its signature is deleted and the meta's version stamped `-1`
     * (`storedAt` kept). Anything else that doesn't qualify answers null.
     */
    override suspend fun getCached(): Pair<String, Long>? =
        lock.withLock {
            withContext(ioDispatcher) {
                val meta = readMeta() ?: return@withContext null
                // a musicx8 cache older than the embed is never served
                if (meta.version < embedVersion && meta.channel == "musicx8") return@withContext null
                val bytes =
                    try {
                        if (!fileSystem.exists(bundleFile)) return@withContext null
                        fileSystem.source(bundleFile).buffer().use { Buffer().apply { writeAll(it) } }
                    } catch (e: IOException) {
                        log?.log(Logger.Level.WARN, "cached bundle unreadable — falling back to embed", e)
                        return@withContext null
                    }
                if (!authentic(meta.version, bytes, meta.signature)) {
                    log?.log(Logger.Level.WARN, "cached $name bundle v${meta.version} fails its signature — deleted")
                    // delete the bundle file: the next read must not retry the same poisoned bytes
                    fileSystem.delete(bundleFile, mustExist = false)
                    // keep storedAt, mark the meta invalid with version -1 and no signature
                    // `-1` sits below any non-negative [embedVersion], so later calls stop at the
                    // version check. Keeping `storedAt` leaves fetch timing unchanged.
                    writeMeta(Meta(version = -1, storedAt = meta.storedAt, signature = ""))
                    return@withContext null
                }
                // readUtf8 drains the buffer. It is read only after verification.
                bytes.readUtf8() to meta.version
            }
        }

    override suspend fun getEmbed(): Pair<String, Long> =
        lock.withLock {
            // The embed source is loaded once under the lock, so concurrent callers never run it
            // twice.
            embed ?: (embedSource() to embedVersion).also { embed = it }
        }

    override suspend fun lastFetch(): Long = lock.withLock {
        // `0` when there is no usable meta.
        withContext(ioDispatcher) { readMeta()?.storedAt ?: 0L }
    }

    override fun checkUpdate() {
        // 10 minutes is 600,000 ms.
        config.checkUpdate(10.minutes.inWholeMilliseconds)
    }

    override suspend fun cachedChannel(): String? {
        // getCached runs first so a stale or unverifiable bundle yields null (and is deleted)
        // before the channel is read. The lock is taken again only afterwards because Mutex is not
        // reentrant, so calling getCached while holding it would deadlock.
        getCached() ?: return null
        return lock.withLock {
            withContext(ioDispatcher) {
                readMeta()?.channel
            }
        }
    }

    override suspend fun download(remote: SignedBundleRef): VerifiedBundle {
        val bytes = downloadBytes(remote.url)
        // verify before the bundle is handed out
        if (!authentic(remote.version, bytes, remote.signature)) {
            throw BundleSignatureException(
                "$name bundle v${remote.version} from ${remote.url} fails its signature",
            )
        }
        // drain the buffer into an immutable snapshot; the text is decoded from the snapshot, which keeps the bytes
        val snapshot = bytes.readByteString()
        return VerifiedBundle(remote, snapshot.utf8(), snapshot)
    }

    override suspend fun store(bundle: VerifiedBundle) =
        lock.withLock {
            withContext(ioDispatcher) {
                fileSystem.createDirectories(directory)
                // The bundle is written before the meta. If writing the meta fails, the new bytes
                // sit beside the old meta's version and signature.
                fileSystem.sink(bundleFile).buffer().use { it.write(bundle.bytes) }
                writeMeta(
                    Meta(
                        version = bundle.version,
                        storedAt = now(),
                        signature = bundle.remote.signature,
                        channel = bundle.remote.channelOrDefault,
                    ),
                )
            }
        }

    /**
     * Fetches the config and stamps `storedAt`, also when the config fetch fails. Downloads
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
        // Stamped before the key and version checks, so `storedAt` advances even when nothing is
        // downloaded.
        stampLastFetch()
        if (remote == null) return null
        if (publicKey.isBlank()) return null
        // An equal version is not downloaded again.
        if (remote.version <= currentVersion) return null

        // Verified before `consume` and before any write, so rejected bytes never reach the
        // consumer or the disk.
        val bundle = download(remote)
        // Runs outside the lock: `Mutex` is not reentrant, so a consumer that calls back into this
        // provider would otherwise deadlock.
        val result = consume(bundle.source, remote.version)

        // Only reached when `consume` didn't throw: persist bundle+meta after confirmed success
        store(bundle)
        return result
    }

    /**
     * Rewrites the meta with `storedAt = now()`, keeping its version, signature and channel
     * (`-1`, empty and `musicx8` when there is no meta yet).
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
                        storedAt = now(),
                        signature = prior?.signature.orEmpty(),
                        channel = prior?.channel ?: "musicx8",
                    ),
                )
            }
        }
    }

    /** GET [url] through the shared client with its default redirect options and buffer the whole body. */
    private suspend fun downloadBytes(url: String): Buffer {
        val request = Request.Builder().url(url).build()
        val response = client.execute(request, client.defaultRedirectOptions, null)
        try {
            // A non-200 status throws IllegalStateException. The finally block still closes the
            // response.
            check(response.code == 200) { "bundle download answered HTTP ${response.code}" }
            val buffer = Buffer()
            val source = response.body.asyncSource()
            var chunk = 0L
            val tmp = Buffer()
            // Each read moves at most 64 KiB into tmp, and chunk holds how many bytes arrived. The
            // loop ends when read returns -1.
            while (source.read(tmp, 65_536).also { chunk = it } != -1L) {
                buffer.write(tmp, chunk)
            }
            return buffer
        } finally {
            // A failure while closing is swallowed so it cannot replace the returned buffer or the
            // original exception.
            runCatching { response.close() }
        }
    }
}
