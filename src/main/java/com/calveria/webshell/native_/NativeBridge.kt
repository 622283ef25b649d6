package com.calveria.webshell.native_

/**
 * JNI bridge that supplies the asset decryption keys.
 */
object NativeBridge {

    /**
     * Get the AES key from native code (expected to be 32 bytes).
     */
    external fun getAesKey(): ByteArray

    /**
     * Get the HMAC key from native code (expected to be 32 bytes).
     */
    external fun getHmacKey(): ByteArray
}
