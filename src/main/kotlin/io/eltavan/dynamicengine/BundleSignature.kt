package io.eltavan.dynamicengine

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** A downloaded bundle failed its signature. */
public class BundleSignatureException(message: String) : Exception(message)

/**
 * Checks the Ed25519 [signature] (Base64) over the UTF-8 text `name\nversion\nsha256Hex` against [publicKey]
 * (Base64 of its X.509 SubjectPublicKeyInfo). A malformed key or signature answers false.
 */
internal fun verifyBundleSignature(
    publicKey: String,
    name: String,
    version: Long,
    sha256Hex: String,
    signature: String,
): Boolean =
    try {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update("$name\n$version\n$sha256Hex".toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    } catch (e: GeneralSecurityException) {
        false
    } catch (e: IllegalArgumentException) {
        false
    }
