/*
 * Both public methods lead into encrypt, which feeds each key array into one SHA-256 digest in the
 * given order, cuts the digest to 16 bytes for the AES key, and encrypts the text in ECB mode with
 * PKCS5 padding. The result is Base64 without line breaks, and any GeneralSecurityException is
 * logged and turned into null.
 */
package net.drarefen.tools;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts texts with AES-128 under a key made from the SHA-256 of the given keys; the result is
 * Base64, null on failure.
 */
public final class CryptUtil {
	private CryptUtil() {
	}

	public static String encryptWithKeys(byte[] text, byte[] key1, byte[] key2, byte[] key) {
		return encrypt(text, key1, key2, key);
	}

	public static String encryptWithKey(byte[] text, byte[] key1, byte[] key) {
		return encrypt(text, key1, key);
	}

	private static String encrypt(byte[] text, byte[]... keys) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Updating the digest key by key equals hashing the keys' concatenation, so two key
			// lists give the same AES key whenever their joined bytes match.
			for (byte[] key : keys)
				digest.update(key);
			final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// Only the first 16 of the 32 digest bytes are kept, which makes the key AES-128.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES"));
			return Base64.encodeToString(cipher.doFinal(text), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			Journal.add("Crypt", "encryption failed: %1$s", e.toString());
			return null;
		}
	}
}
