/* libshield-native: the asset keys for NativeBridge. android-build.sh encrypts the web assets
 * with AES_KEY_HEX read from this file, so the key stands here only. */
#include <jni.h>
#include <stdio.h>

#define AES_KEY_HEX "77c77efc79a4084624672809e489c4951148de37b03cf078ca2f5b8a443f0f4d"
#define HMAC_KEY_HEX "0023d003a5a925cf00cd9ac836901194bd72a3fa548174015c602eb88ad89373"

static jbyteArray key_bytes(JNIEnv *env, const char *hex) {
    jbyte key[32];
    for (int i = 0; i < 32; i++) {
        unsigned int b;
        sscanf(hex + 2 * i, "%2x", &b);
        key[i] = (jbyte) b;
    }
    jbyteArray out = (*env)->NewByteArray(env, 32);
    (*env)->SetByteArrayRegion(env, out, 0, 32, key);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_calveria_webshell_native_1_NativeBridge_getAesKey(JNIEnv *env, jobject self) {
    return key_bytes(env, AES_KEY_HEX);
}

JNIEXPORT jbyteArray JNICALL
Java_com_calveria_webshell_native_1_NativeBridge_getHmacKey(JNIEnv *env, jobject self) {
    return key_bytes(env, HMAC_KEY_HEX);
}
