/*
 * apccrypto: the native side of jp.co.seltazo.applican.module.Crypto, over OpenSSL's libcrypto.
 *
 * Byte stream form: lowercase hex, two digits a byte.
 * encrypt/decryptBytes(text, key, iv, salt, option):
 *   text   byte stream (plain data to encrypt, or cipher data to decrypt); the result is one too
 *   key    pass phrase; the cipher key is PBKDF2-HMAC-SHA256(key, salt, 1000 rounds)
 *   iv     byte stream of the cipher's IV length (ignored by ciphers without an IV)
 *   salt   text, may be null (no salt)
 *   option cipher name as OpenSSL knows it, such as "aes-256-cbc"
 * Any bad input, or a wrong key that breaks the padding, gives null (false for files).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#define KDF_ROUNDS 1000

typedef struct {
    unsigned char *data;
    int len;
} buffer;

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* hex text -> bytes; 0 on bad input */
static int from_hex(const char *text, buffer *out) {
    size_t n = strlen(text);
    if (n % 2) return 0;
    out->data = malloc(n / 2 + 1);
    out->len = (int) (n / 2);
    for (size_t i = 0; i < n / 2; i++) {
        int hi = hex_value(text[2 * i]), lo = hex_value(text[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(out->data);
            return 0;
        }
        out->data[i] = (unsigned char) (hi << 4 | lo);
    }
    return 1;
}

static jstring to_hex(JNIEnv *env, const unsigned char *data, int len) {
    char *text = malloc((size_t) len * 2 + 1);
    for (int i = 0; i < len; i++) sprintf(text + 2 * i, "%02x", data[i]);
    text[len * 2] = 0;
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

/* runs the cipher over in; 0 on any failure */
static int run_cipher(JNIEnv *env, int encrypt, const buffer *in, jstring key, jstring iv, jstring salt, jstring option, buffer *out) {
    if (key == NULL || option == NULL) return 0;
    const char *name = (*env)->GetStringUTFChars(env, option, NULL);
    const EVP_CIPHER *cipher = EVP_get_cipherbyname(name);
    (*env)->ReleaseStringUTFChars(env, option, name);
    if (cipher == NULL) return 0;

    buffer ivb = { NULL, 0 };
    if (EVP_CIPHER_iv_length(cipher) > 0) {
        if (iv == NULL) return 0;
        const char *ivText = (*env)->GetStringUTFChars(env, iv, NULL);
        int ok = from_hex(ivText, &ivb);
        (*env)->ReleaseStringUTFChars(env, iv, ivText);
        if (!ok) return 0;
        if (ivb.len != EVP_CIPHER_iv_length(cipher)) {
            free(ivb.data);
            return 0;
        }
    }

    unsigned char derived[EVP_MAX_KEY_LENGTH];
    const char *pass = (*env)->GetStringUTFChars(env, key, NULL);
    const char *saltText = salt != NULL ? (*env)->GetStringUTFChars(env, salt, NULL) : "";
    int ok = PKCS5_PBKDF2_HMAC(pass, (int) strlen(pass), (const unsigned char *) saltText, (int) strlen(saltText),
                               KDF_ROUNDS, EVP_sha256(), EVP_CIPHER_key_length(cipher), derived);
    (*env)->ReleaseStringUTFChars(env, key, pass);
    if (salt != NULL) (*env)->ReleaseStringUTFChars(env, salt, saltText);

    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int len = 0, tail = 0;
    out->data = malloc((size_t) in->len + EVP_MAX_BLOCK_LENGTH);
    ok = ok && EVP_CipherInit_ex(ctx, cipher, NULL, derived, ivb.data, encrypt)
            && EVP_CipherUpdate(ctx, out->data, &len, in->data, in->len)
            && EVP_CipherFinal_ex(ctx, out->data + len, &tail);
    EVP_CIPHER_CTX_free(ctx);
    free(ivb.data);
    out->len = len + tail;
    if (!ok) free(out->data);
    return ok;
}

static jstring crypt_bytes(JNIEnv *env, int encrypt, jstring text, jstring key, jstring iv, jstring salt, jstring option) {
    if (text == NULL) return NULL;
    buffer in, out;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    int ok = from_hex(chars, &in);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    if (!ok) return NULL;
    ok = run_cipher(env, encrypt, &in, key, iv, salt, option, &out);
    free(in.data);
    if (!ok) return NULL;
    jstring result = to_hex(env, out.data, out.len);
    free(out.data);
    return result;
}

static jboolean crypt_file(JNIEnv *env, int encrypt, jstring inputPath, jstring outputPath,
                           jstring key, jstring iv, jstring salt, jstring option) {
    if (inputPath == NULL || outputPath == NULL) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, inputPath, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, inputPath, path);
    if (file == NULL) return JNI_FALSE;
    buffer in = { NULL, 0 }, out;
    unsigned char chunk[4096];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, file)) > 0) {
        in.data = realloc(in.data, (size_t) in.len + n);
        memcpy(in.data + in.len, chunk, n);
        in.len += (int) n;
    }
    fclose(file);
    int ok = run_cipher(env, encrypt, &in, key, iv, salt, option, &out);
    free(in.data);
    if (!ok) return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, outputPath, NULL);
    file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, outputPath, path);
    ok = file != NULL && fwrite(out.data, 1, (size_t) out.len, file) == (size_t) out.len;
    if (file != NULL) ok = fclose(file) == 0 && ok;
    free(out.data);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The native context holds a global reference to the Java object's weak reference. */
JNIEXPORT void JNICALL Java_jp_co_seltazo_applican_module_Crypto_nativeInitialize(JNIEnv *env, jobject self, jobject weakThis) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeContext", "J");
    (*env)->SetLongField(env, self, field, (jlong) (intptr_t) (*env)->NewGlobalRef(env, weakThis));
}

JNIEXPORT void JNICALL Java_jp_co_seltazo_applican_module_Crypto_nativeFinalize(JNIEnv *env, jobject self) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeContext", "J");
    jobject ref = (jobject) (intptr_t) (*env)->GetLongField(env, self, field);
    if (ref != NULL) (*env)->DeleteGlobalRef(env, ref);
    (*env)->SetLongField(env, self, field, 0);
}

JNIEXPORT jstring JNICALL Java_jp_co_seltazo_applican_module_Crypto_nativeEncryptBytes(JNIEnv *env, jclass cls,
        jstring text, jstring key, jstring iv, jstring salt, jstring option) {
    return crypt_bytes(env, 1, text, key, iv, salt, option);
}

JNIEXPORT jstring JNICALL Java_jp_co_seltazo_applican_module_Crypto_nativeDecryptBytes(JNIEnv *env, jclass cls,
        jstring text, jstring key, jstring iv, jstring salt, jstring option) {
    return crypt_bytes(env, 0, text, key, iv, salt, option);
}

JNIEXPORT jboolean JNICALL Java_jp_co_seltazo_applican_module_Crypto_nativeEncryptFile(JNIEnv *env, jclass cls,
        jstring inputPath, jstring outputPath, jstring key, jstring iv, jstring salt, jstring option) {
    return crypt_file(env, 1, inputPath, outputPath, key, iv, salt, option);
}

JNIEXPORT jboolean JNICALL Java_jp_co_seltazo_applican_module_Crypto_nativeDecryptFile(JNIEnv *env, jclass cls,
        jstring inputPath, jstring outputPath, jstring key, jstring iv, jstring salt, jstring option) {
    return crypt_file(env, 0, inputPath, outputPath, key, iv, salt, option);
}

JNIEXPORT jstring JNICALL Java_jp_co_seltazo_applican_module_Crypto_nativeSerializeByteStream(JNIEnv *env, jclass cls, jbyteArray bytes) {
    if (bytes == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    jstring result = to_hex(env, (const unsigned char *) data, len);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_seltazo_applican_module_Crypto_nativeDeserializeByteStream(JNIEnv *env, jclass cls, jstring text) {
    if (text == NULL) return NULL;
    buffer bytes;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    int ok = from_hex(chars, &bytes);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    if (!ok) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, bytes.len);
    (*env)->SetByteArrayRegion(env, result, 0, bytes.len, (const jbyte *) bytes.data);
    free(bytes.data);
    return result;
}
