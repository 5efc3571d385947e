/*
 * Encrypts and decrypts text with AES. The key is derived from this class's name, so every call in
 * every run uses the same key and can decrypt what any other produced. The ciphertext is carried
 * as Base64 text.
 */
package com.raldavel.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short setting values (AES, Base64 text).
 */
public class Encryption {

	/**
	 * Builds a new Cipher for each call. The key is the first 16 bytes of the SHA-256 digest,
	 * which makes it AES-128.
	 */
	private static Cipher cipher(int mode) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(Encryption.class.getName().getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}

	public static String encrypt(String text) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Text that is not Base64 throws IllegalArgumentException from the decoder. A decoded length
	 * that is not a multiple of 16 bytes fails in doFinal.
	 */
	public static String decrypt(String text) throws GeneralSecurityException {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}
}
