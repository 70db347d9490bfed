package io.eltavan.dynamicengine

import okio.ByteString

/** A downloaded bundle whose signature checked out: its [source] text and raw [bytes]. */
public class VerifiedBundle(
    public val remote: SignedBundleRef,
    public val source: String,
    public val bytes: ByteString,
) {
    public val version: Long get() = remote.version
}
