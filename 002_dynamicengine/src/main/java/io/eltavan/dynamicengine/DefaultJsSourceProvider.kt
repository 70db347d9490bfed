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
 * Builds the standard [JsSourceProvider] from a [JsConfigProvider] and an embedded snapshot, and persists the
 * downloaded bundle under [directory].
 *
 * The on-disk cache is a `bundle.js` file next to a `bundle.meta` file
 * (`<version>\n<storedAt>\n<signature>\n<channel>`). [getCached] verifies the signature before handing the bytes out;
 * a cached bundle that fails it is deleted and its meta is marked invalid.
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
    private val lock = Mutex()
    private var embed: Pair<String, Long>? = null
    /**
     * An unknown name only throws once the flow is collected, not when the provider is built.
     */
    override val published: Flow<SignedBundleRef> =
        config.published.map { cfg ->
            when (name) {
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

    override suspend fun getCached(): Pair<String, Long>? =
        lock.withLock {
            withContext(ioDispatcher) {
                val meta = readMeta() ?: return@withContext null
                // a musicx8 cache older than the embed is never served
                if (meta.version < embedVersion && meta.channel == "musicx8") return@withContext null
                val bytes =
                    try {
                        if (!fileSystem.exists(bundleFile)) return@withContext null
                        fileSystem.source(bundleFile).buffer().use { Buffer().apply { readAll(it) } }
                    } catch (e: IOException) {
                        log?.log(Logger.Level.WARN, "cached bundle unreadable — falling back to embed", e)
                        return@withContext null
                    }
                if (!authentic(meta.version, bytes, meta.signature)) {
                    log?.log(Logger.Level.WARN, "cached $name bundle v${meta.version} fails its signature — deleted")
                    // delete the bundle file: the next read must not retry the same poisoned bytes
                    fileSystem.delete(bundleFile, mustExist = false)
                    // keep storedAt, mark the meta invalid with version -1 and no signature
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
