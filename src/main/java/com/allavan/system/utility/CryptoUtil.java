package com.allavan.system.utility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES encryption of short values (e.g. passwords in config files). The result is Base64
 * text of a random IV followed by the cipher text. The key text may have any length: the cipher key
 * is derived from its SHA-256 digest.
 */
public class CryptoUtil {

	private static final String ALGORITHM = "DESede";

	private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 8;

	/** Key used by the one-argument forms. */
	private static final String DEFAULT_KEY = "com.allavan.system.utility.CryptoUtil";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Encrypts with the built-in key.
	 */
	public static String encrypt(String text) {
		try {
			return encrypt(text, DEFAULT_KEY);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/**
	 * Decrypts text made by {@link #encrypt(String)}.
	 * 
	 * @throws IllegalArgumentException when the text is no cipher text of the built-in key
	 */
	public static String decrypt(String text) {
		try {
			return decrypt(text, DEFAULT_KEY);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Decryption failed", e);
		}
	}

	public static String encrypt(String text, String key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public static String decrypt(String text, String key) throws GeneralSecurityException {
		byte[] in;
		try {
			in = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not a cipher text", e);
		}
		if (in.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Not a cipher text");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, toKey(key), new IvParameterSpec(in, 0, IV_LENGTH));
		byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static SecretKeySpec toKey(String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 24), ALGORITHM);
	}
}
