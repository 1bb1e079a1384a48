package com.eldano.app.oximeter.crypto

import com.eldano.app.oximeter.ringFrame
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The ring link's encryption. The key request (command 0xFF) goes in plain text and carries the
 * access token; the ring answers with a 16-byte session key encrypted under the secret key. From then
 * on every other command's content is AES-128 (ECB, PKCS5 padding) both ways, with the frame's
 * length and CRC rebuilt over the ciphertext. Without credentials or without an answer the link
 * stays plain text.
 */
class OxySecureSession {
    @Volatile private var secretKey = ""
    @Volatile private var accessToken = ""
    @Volatile private var sessionKey: SecretKeySpec? = null

    fun setCredentials(secretKey: String, accessToken: String) {
        this.secretKey = secretKey
        this.accessToken = accessToken
    }

    fun hasCredentials() = secretKey.isNotEmpty() && accessToken.isNotEmpty()

    fun reset() = setKey(null)

    fun markPlaintext() = setKey(null)

    fun isEncrypted() = sessionKey != null

    fun buildKeyRequestPayload(): ByteArray = accessToken.toByteArray(Charsets.UTF_8)

    /** Takes the session key from the ring's answer; an answer that does not decrypt leaves plain text. */
    fun consumeKeyResponse(content: ByteArray) {
        setKey(try {
            val key = cipher(Cipher.DECRYPT_MODE, wrappingKey(secretKey), "AES/ECB/NoPadding").doFinal(content)
            if (content.size == KEY_SIZE) SecretKeySpec(key, "AES") else null
        } catch (e: Exception) {
            null
        })
    }

    /** The frame to send for [cmd]: its content encrypted once the session has a key. */
    fun seal(cmd: Int, frame: ByteArray): ByteArray {
        val key = sessionKey ?: return frame
        if (cmd == KEY_EXCHANGE || frame.size < FRAME_OVERHEAD) return frame
        return ringFrame(frame, cipher(Cipher.ENCRYPT_MODE, key).doFinal(frame, HEADER, frame.size - FRAME_OVERHEAD))
    }

    /** The plain content of a reply to [cmd]. */
    fun open(cmd: Int, content: ByteArray): ByteArray {
        val key = sessionKey ?: return content
        if (cmd == KEY_EXCHANGE || content.isEmpty()) return content
        return try { cipher(Cipher.DECRYPT_MODE, key).doFinal(content) } catch (e: Exception) { content }
    }

    private fun setKey(key: SecretKeySpec?) {
        sessionKey = key
        currentKey = key?.encoded
    }

    companion object {
        private const val KEY_EXCHANGE = 0xFF
        private const val KEY_SIZE = 16
        private const val HEADER = 7
        private const val FRAME_OVERHEAD = 8

        /** The key of the ring connected now, or null while it has given none. */
        @Volatile var currentKey: ByteArray? = null
            private set

        /** The key that the session key travels under: the first 16 bytes of SHA-256(secret key). */
        fun wrappingKey(secretKey: String) =
            SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secretKey.toByteArray(Charsets.UTF_8)).copyOf(KEY_SIZE), "AES")

        fun cipher(mode: Int, key: SecretKeySpec, transformation: String = "AES/ECB/PKCS5Padding"): Cipher =
            Cipher.getInstance(transformation).apply { init(mode, key) }
    }
}
