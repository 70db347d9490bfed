/*
 * Exercises DefaultJsSourceProvider against a real temp directory, a MockWebServer and a fresh
 * Ed25519 key pair, signing test bundles over the same text that verifyBundleSignature checks.
 * Providers built in one test share that directory, so a later provider sees the files an earlier
 * one wrote. The mutable clock feeds storedAt, and the fake config records refresh intervals and
 * scripts what fetchConfig returns or throws. Together the tests cover memoizing the embed,
 * serving and rejecting caches by version, channel and signature, downloads, store, routing of
 * published, and the order fetchIfAny follows: stamp, verify, consume, then store.
 */
package io.eltavan.dynamicengine

import io.eltavan.dynamicengine.internal.ENGINE_JS
import kmphttp.KmpHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

class DefaultJsSourceProviderTest {
    /**
     * JUnit creates a new test instance per test by default, so each test signs with its own key
     * pair.
     */
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val server = MockWebServer().apply { start() }
    private val fs = FileSystem.SYSTEM
    /**
     * Every provider's now lambda reads this, so changing it moves the storedAt that later stamps
     * write.
     */
    private var clock = 1_000L

    @TempDir
    lateinit var tmp: File
    private val dir: Path get() = tmp.toOkioPath()
    private val meta: Path get() = dir.resolve("bundle.meta")

    private val config = object : JsConfigProvider {
        val intervals = mutableListOf<Long>()
        // Scripts what fetchConfig returns or throws; the default is no published bundle.
        var next: () -> SignedBundleRef? = { null }
        // These refs sign the texts p, x and n and are never downloaded; they only show which slot
        // published picks.
        override val published = MutableStateFlow(JsConfig(ref(3, "p"), ref(1, "x"), ref(2, "n")))
        override fun checkUpdate(minIntervalMs: Long) { intervals += minIntervalMs }
        override suspend fun fetchConfig() = next()
    }

    @AfterEach
    fun close() = server.close()

    /**
     * The signature covers name, version and the SHA-256 hex of the UTF-8 text, so the served or
     * cached bytes must equal text exactly to verify.
     */
    private fun sign(text: String, version: Long, name: String = "player"): String {
        val hash = text.encodeUtf8().sha256().hex()
        val signer = Signature.getInstance("Ed25519").apply { initSign(keys.private) }
        signer.update("$name\n$version\n$hash".toByteArray())
        return Base64.getEncoder().encodeToString(signer.sign())
    }

    /**
     * Every ref points at the mock server, which answers queued responses in order regardless of
     * the path.
     */
    private fun ref(version: Long, text: String, channel: String? = null) =
        SignedBundleRef(version, server.url("/b$version").toString(), sign(text, version), channel)

    /**
     * embedVersion is 10, so a musicx8 cache below version 10 is never served.
     */
    private fun provider(key: String = publicKey, name: String = "player", embedSource: suspend () -> String = { "embed" }) =
        DefaultJsSourceProvider(
            KmpHttpClient(), config, name, key, 10L, embedSource, fs, dir, { clock }, null, Dispatchers.IO,
        )

    private fun player() = playerJsSource(KmpHttpClient(), config, publicKey, fs, dir, { clock }, null, Dispatchers.IO)

    /**
     * Writes both files directly rather than through store, so a test can plant a stale, unsigned
     * or tampered cache.
     */
    private fun writeCache(text: String, metaText: String) {
        fs.write(dir.resolve("bundle.js")) { writeUtf8(text) }
        fs.write(meta) { writeUtf8(metaText) }
    }

    private fun serve(text: String, code: Int = 200) = server.enqueue(MockResponse.Builder().code(code).body(text).build())

    @Test
    fun `playerJsSource embeds the engine JS at 155 and loads an embed once`() = runBlocking {
        assertEquals(ENGINE_JS to 155L, player().getEmbed())
        var calls = 0
        // Counts calls to the embed source; two getEmbed calls must run it only once.
        val counted = provider(embedSource = { calls++; "embed" })
        counted.getEmbed()
        assertEquals("embed" to 10L, counted.getEmbed())
        assertEquals(1, calls)
    }

    @Test
    fun `getCached serves authentic bundles by version and channel`() = runBlocking {
        writeCache("v12", "12\n5\n${sign("v12", 12)}\nmusicx8\n")
        assertEquals("v12" to 12L, provider().getCached())
        // A blank key rejects even the authentic v12 cache, which also deletes it and rewrites the
        // meta; the next writeCache puts both files back.
        assertNull(provider(key = "").getCached())
        // With no channel line the channel reads as musicx8, and 5 is below the embed's 10, so
        // nothing is served.
        writeCache("v5", "5\n5\n${sign("v5", 5)}\n")
        assertNull(provider().getCached())
        // The beta channel skips the version floor, so v5 is served.
        writeCache("v5", "5\n5\n${sign("v5", 5)}\nbeta\n")
        assertEquals("v5" to 5L, provider().getCached())
        assertEquals("beta", provider().cachedChannel())
    }

    @Test
    fun `getCached deletes a bundle that fails its signature`() = runBlocking {
        // The signature covers v12 but the bytes are different, so the hash does not match.
        writeCache("tampered", "12\n77\n${sign("v12", 12)}\nbeta\n")
        assertNull(provider().getCached())
        assertFalse(fs.exists(dir.resolve("bundle.js")))
        // Version -1, storedAt 77 kept, an empty signature and the default channel.
        assertEquals("-1\n77\n\nmusicx8\n", fs.read(meta) { readUtf8() })
        // -1 is below 10 on musicx8, so getCached stops at the version check and cachedChannel
        // answers null.
        assertNull(provider().cachedChannel())
    }

    @Test
    fun `download verifies against any listed key`() = runBlocking {
        serve("v20")
        // The malformed first key answers false and the next key verifies.
        val bundle = provider(key = "not-a-key, $publicKey").download(ref(20, "v20"))
        assertEquals("v20", bundle.source)
        assertEquals(20L, bundle.version)
        serve("evil")
        // The served bytes do not match the v21 signature.
        assertThrows<BundleSignatureException> { runBlocking { provider().download(ref(21, "v21")) } }
        serve("v22", code = 404)
        // The 404 fails the status check in downloadBytes.
        assertThrows<IllegalStateException> { runBlocking { provider().download(ref(22, "v22")) } }
        Unit
    }

    @Test
    fun `store persists bundle and channel`() = runBlocking {
        val p = provider()
        p.store(VerifiedBundle(ref(30, "v30", "beta"), "v30", "v30".encodeUtf8()))
        assertEquals("v30" to 30L, p.getCached())
        assertEquals("beta", p.cachedChannel())
        // store stamps storedAt with now(), here 1000.
        assertEquals(clock, p.lastFetch())
    }

    @Test
    fun `published follows the provider's name and checkUpdate asks for 10 minutes`() = runBlocking {
        assertEquals(config.published.value.extract, provider(name = "extract").published.first())
        assertEquals(config.published.value.normalize, provider(name = "normalize").published.first())
        assertEquals(config.published.value.player, player().published.first())
        // An unknown name only throws once the flow is collected.
        assertThrows<IllegalStateException> { runBlocking { provider(name = "other").published.first() } }
        provider().checkUpdate()
        assertEquals(listOf(600_000L), config.intervals)
    }

    @Test
    fun `fetchIfAny consumes a newer authentic bundle before storing it`() = runBlocking {
        val p = provider()
        // There is no meta yet, so lastFetch is 0.
        assertEquals(0L, p.lastFetch())
        serve("v40")
        config.next = { ref(40, "v40", "beta") }
        // The consumer runs before store, so inside it getCached still sees the -1 meta stamped at
        // the start and answers null.
        val result = p.fetchIfAny(12L) { text, version ->
            assertNull(p.getCached())
            "$text@$version"
        }
        assertEquals("v40@40", result)
        assertEquals("v40" to 40L, p.getCached())
        assertEquals(clock, p.lastFetch())
        clock = 2_000L
        // This stamps 2000, but 40 is not newer than 40, so nothing is downloaded.
        assertNull(p.fetchIfAny(40L) { _, _ -> "again" })
        // A blank key stops before any download even though 40 is newer than 0, yet it still
        // stamps 2000 into the shared meta.
        assertNull(provider(key = "").fetchIfAny(0L) { _, _ -> "no key" })
        // Only the first fetchIfAny reached the server.
        assertEquals(1, server.requestCount)
        assertEquals(2_000L, p.lastFetch())
        // The stamps kept version 40, its signature and the beta channel, so the stored bundle
        // still verifies.
        assertEquals("beta", p.cachedChannel())
    }

    @Test
    fun `fetchIfAny writes nothing on a bad signature or a failed consumer`() = runBlocking {
        val p = provider()
        serve("evil")
        config.next = { ref(50, "v50") }
        // The bundle is rejected before the consumer runs.
        assertThrows<BundleSignatureException> { runBlocking { p.fetchIfAny(0L) { _, _ -> error("consumed") } } }
        serve("v50")
        // The consumer's exception propagates and store is skipped.
        assertThrows<ArithmeticException> { runBlocking { p.fetchIfAny(0L) { _, _ -> throw ArithmeticException() } } }
        assertNull(p.getCached())
        // Only the stamps reached disk: version -1, storedAt 1000 and no signature.
        assertEquals("-1\n1000\n\nmusicx8\n", fs.read(meta) { readUtf8() })
    }

    @Test
    fun `fetchIfAny stamps the fetch time when the config throws`() = runBlocking {
        config.next = { throw IllegalArgumentException("config down") }
        // The config error propagates, while stampLastFetch still writes the meta.
        val e = assertThrows<IllegalArgumentException> { runBlocking { provider().fetchIfAny(0L) { _, _ -> 1 } } }
        assertEquals("config down", e.message)
        assertEquals(clock, provider().lastFetch())
        assertTrue(fs.exists(meta))
    }
}
