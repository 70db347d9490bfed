package io.eltavan.dynamicengine.yt

/** A thumbnail of a feed item. */
data class YtThumb(
    val url: String,
    val width: Int,
    val height: Int,
)
