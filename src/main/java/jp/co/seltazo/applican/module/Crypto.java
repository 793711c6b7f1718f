package jp.co.seltazo.applican.module;

import java.lang.ref.WeakReference;

public class Crypto {
    static {
        // The native library has to be loaded before any native method below runs. Loading it in
        // the static initializer means this happens on first use of the class.
        System.loadLibrary("apccrypto");
    }

    // Constructor
    public Crypto() {
        // The native side gets only a weak reference to this object, so holding it there does not
        // keep the object alive.
        nativeInitialize(new WeakReference<Crypto>(this));
    }

    /**
     * Encrypt text.
     *
     * @param text   String to be encrypted.
     * @param key    Key.
     * @param iv     Initial Vector.
     * @param salt   Salt.
     * @param option Options for an encryption algorithm.
     * @return Encrypted data.
     */
    public static String encryptBytes(String text, String key, String iv, String salt, String option) {
        // The static wrappers call straight into native code and need no Crypto instance.
        return nativeEncryptBytes(text, key, iv, salt, option);
    }

    /**
     * Decrypt text.
     *
     * @param text   String to be decrypted.
     * @param key    Key.
     * @param iv     Initial Vector.
     * @param salt   Salt.
     * @param option Options for an decryption algorithm.
     * @return Decrypted data.
     */
    public static String decryptBytes(String text, String key, String iv, String salt, String option) {
        return nativeDecryptBytes(text, key, iv, salt, option);
    }

    /**
     * Encrypt file.
     *
     * @param inputPath  File path to be encrypted.
     * @param outputPath Encoded file path.
     * @param key        Key.
     * @param iv         Initial Vector.
     * @param salt       Salt.
     * @param option     Options for an encryption algorithm.
     * @return Based on whether encrypting file is succeeded.
     */
    public static boolean encryptFile(String inputPath, String outputPath, String key, String iv, String salt, String option) {
        // The result is a boolean, so the caller gets success or failure only and no reason.
        return nativeEncryptFile(inputPath, outputPath, key, iv, salt, option);
    }

    /**
     * Decrypt file.
     *
     * @param inputPath  File path to be decrypted.
     * @param outputPath Decoded file path.
     * @param key        Key.
     * @param iv         Initial Vector.
     * @param salt       Salt.
     * @param option     Options for an decryption algorithm.
     * @return Based on whether decrypting file is succeeded.
     */
    public static boolean decryptFile(String inputPath, String outputPath, String key, String iv, String salt, String option) {
        return nativeDecryptFile(inputPath, outputPath, key, iv, salt, option);
    }

    /**
     * Serialize binary data as byte stream.
     *
     * @param byteArray Binary data to be serialized.
     * @return Serialized binary data.
     */
    public static String serializeByteStream(byte[] byteArray) {
        return nativeSerializeByteStream(byteArray);
    }

    /**
     * Deserialize binary data as byte stream.
     *
     * @param text String to be deserialized.
     * @return Deserialized binary data.
     */
    public static byte[] deserializeByteStream(String text) {
        return nativeDeserializeByteStream(text);
    }

    // Native methods
    native private void nativeInitialize(Object crypto_this);

    native private static String nativeEncryptBytes(String text, String key, String iv, String salt, String option);

    native private static String nativeDecryptBytes(String text, String key, String iv, String salt, String option);

    native private static boolean nativeEncryptFile(String inputPath, String outputPath, String key, String iv, String salt, String option);

    native private static boolean nativeDecryptFile(String inputPath, String outputPath, String key, String iv, String salt, String option);

    native private static String nativeSerializeByteStream(byte[] byte_array);

    native private static byte[] nativeDeserializeByteStream(String text);

    @Override
    public void finalize() {
        nativeFinalize();
    }

    native private void nativeFinalize();

    /**
     * Java code never assigns this field, so any value in it comes from native code. It is
     * volatile so that a write from one thread is seen by reads on other threads.
     */
    private volatile long nativeContext;
}
