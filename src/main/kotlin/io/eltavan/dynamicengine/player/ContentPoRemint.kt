package io.eltavan.dynamicengine.player

/** Result of a content PoToken re-mint attempt. */
public sealed interface ContentPoRemint {
    /** A fresh token was minted. */
    public class Minted(val token: String) : ContentPoRemint

    /** No token could be minted. */
    public data object Unavailable : ContentPoRemint

    /** The player accepted the original token; no remint needed. */
    public data object PlayerAccepted : ContentPoRemint
}
