package io.eltavan.dynamicengine.yt

/**
 * A single normalised feed item.
 */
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
    val watchedPercent: Int? = null,
    val album: Boolean = false,
    val ownerBadge: String? = null,
    val accent: String? = null,
    val removeToken: String? = null,
) {
    /**
     * Declared empty so extensions can be called on the type itself, as YtFeedItem.name(), without
     * changing this data class.
     */
    companion object
}
