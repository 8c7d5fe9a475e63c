/*
 * Holds crypto helpers. On construction it loads a secret key from the Android Keystore. It also
 * turns a username and password into a Basic header whose payload is the SHA-256 hex digest of
 * their Base64 form.
 */
package com.eltator.sase.utils

import java.math.BigInteger
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.SecretKey
import okio.ByteString.Companion.encode

class CryptoManager {
    private val tag: String = "CryptoManager"
    private val transformation: String = "AES/GCM/NoPadding"
    private var secretKey: SecretKey

    init {
        // load(null) is required before reading entries from the Android Keystore provider; the
        // cast below throws if the alias is missing or holds no secret key.
        val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val getKey: KeyStore.SecretKeyEntry =
            keyStore.getEntry("_androidx_security_master_key_", null) as KeyStore.SecretKeyEntry
        secretKey = getKey.secretKey
    }

    fun encodeCredentials(username: String, password: String, charset: Charset): String {
        val credentialString = "$username:$password"
        return credentialString.encode(charset = charset).base64()
    }

    // "Basic " followed by the SHA-256 hex digest of the Base64-encoded credentials.
    fun buildBasicAuthHeader(username: String?, password: String?): String? {
        // A null username or password throws here rather than returning null.
        val authHeader: String = encodeCredentials(
            username = username!!,
            password = password!!,
            charset = StandardCharsets.ISO_8859_1
        )

        val retValue: String? = sha256Hex(authHeader)
        return if (retValue != null) "Basic $retValue" else null
    }

    fun sha256Hex(text: String): String? {
        var returnValue: String? = null
        try {
            val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
            val hashByteArray = digest.digest(text.toByteArray(StandardCharsets.UTF_8))
            // Signum 1 keeps the value non-negative, and zero-padding to 64 digits restores
            // leading zero bytes that BigInteger drops.
            returnValue = String.format("%064x", BigInteger(1, hashByteArray))
        } catch (e: NoSuchAlgorithmException) {
            AppLogger.error(tag, "Error: $e")
        }
        return returnValue
    }
}
