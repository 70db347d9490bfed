/*
 * Holds one feed entry as an immutable data class. Only kind, id and title are required; every
 * other field defaults to null, false or an empty thumbnail list. The private podcast flag still
 * counts in equals, hashCode, toString and copy, but cannot be read from outside the class.
 */
package io.eltavan.dynamicengine.yt

/** A feed item. */
data class YtFeedItem(
    val kind: String,
    val id: String,
    val title: String,
    val subtitleLine1: String? = null,
    val subtitleLine2: String? = null,
    val ctaText: String? = null,
    val channelId: String? = null,
    val channelTitle: String? = null,
    val channelUrl: String? = null,
    val url: String? = null,
    val thumbs: List<YtThumb> = emptyList(),
    val duration: String? = null,
    val durationMs: Long? = null,
    val itemCount: String? = null,
    val live: Boolean = false,
    val musicVideo: Boolean = false,
    /** Watched percentage, or null. */
    val watchedPercent: Int? = null,
    val album: Boolean = false,
    val ownerBadge: String? = null,
    val accent: String? = null,
    val removeToken: String? = null,
    private val podcast: Boolean = false,
) {
    /**
     * Empty, but declaring it lets extension functions and properties be attached to
     * YtFeedItem.Companion.
     */
    companion object
}
