package io.eltavan.dynamicengine

import kotlinx.coroutines.flow.Flow

/** The `js/config` source; the library's caller hands it in. */
public interface JsConfigProvider {
    /** Observes the published config. */
    public val published: Flow<JsConfig>

    /** Asks for a config refresh unless the last one is under [minIntervalMs] old. */
    public fun checkUpdate(minIntervalMs: Long)

    /** Fetches the config now: the bundle it publishes, or null. */
    public suspend fun fetchConfig(): SignedBundleRef?
}

/** The published bundles, one per engine name. */
public data class JsConfig(
    public val player: SignedBundleRef,
    public val extract: SignedBundleRef,
    public val normalize: SignedBundleRef,
)
