package io.eltavan.dynamicengine

/** A signed-bundle manifest entry. */
public data class SignedBundleRef(
    public val version: Long,
    public val url: String,
    public val signature: String,
    private val channel: String?,
) {
    /** Defaults to `musicx8` when the manifest omitted `channel`. */
    public val channelOrDefault: String
        get() = channel ?: "musicx8"

    /**
     * Prints the raw channel, so a manifest that omitted it shows null here rather than the
     * musicx8 default.
     */
    override fun toString(): String =
        "SignedBundleRef(version=$version, url=$url, signature=$signature, channel=$channel)"
}
