package io.eltavan.dynamicengine

import kotlinx.coroutines.flow.Flow

/**
 * Per-resource provider of signed JS bundles, such as the one returned by
 * [playerJsSource].
 */
public interface JsSourceProvider {

    /** Observes remote-published bundle references for the resource this provider serves. */
    public val published: Flow<SignedBundleRef>

    /** Returns the cached value for this resource and its version, or null. */
    public suspend fun getCached(): Pair<String, Long>?

    /** Returns the embedded value for this resource and its version, or null. */
    public suspend fun getEmbed(): Pair<String, Long>?

    /**
     * The channel previously persisted by this provider for its resource.
     * Returns `null` unless overridden.
     */
    public suspend fun cachedChannel(): String? = null

    /** Persists a downloaded and verified bundle. */
    public suspend fun store(bundle: VerifiedBundle)

    /** Triggers a check for updates. */
    public fun checkUpdate()

    /** Fetches and verifies a remote-published bundle for the resource. */
    public suspend fun download(remote: SignedBundleRef): VerifiedBundle

    /** When the config was last fetched, or `0` if never. */
    public suspend fun lastFetch(): Long

    /** Fetches the config and, when it publishes a newer bundle, downloads it and hands it to [consume]. */
    public suspend fun <T> fetchIfAny(
        currentVersion: Long,
        consume: suspend (bundle: String, version: Long) -> T,
    ): T?
}
