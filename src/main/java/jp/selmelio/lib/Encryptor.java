/*
 * Derives an AES key from a seed and uses it to encrypt or decrypt byte arrays; getKey always
 * gives the same key for the same seed, so data encrypted under a seed decrypts with a key made
 * from that seed.
 */
package jp.selmelio.lib;

import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for values kept in preferences; the key is the first 128 bits of SHA-256 of the seed.
 */
public class Encryptor {

	public static Key getKey(byte[] seed) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed);
			// Keeps the first 16 of the 32 SHA-256 bytes, which gives a 128-bit AES key.
			return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
		} catch (Exception e) {
			// Every Java platform must provide SHA-256, so this only wraps the checked exception.
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encrypt(byte[] data, Key key) throws Exception {
		// "AES" alone takes the provider's default mode and padding, so decrypt must run where
		// that default is the same.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
