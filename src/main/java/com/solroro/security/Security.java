/*
 * Static helpers with no shared state. sha1 and bytesToHex turn input into lowercase hex.
 * decryptWithKey authenticates one base64 blob and then decrypts it, and it reports every
 * encoding, length, integrity or cipher failure as an IOException.
 */
package com.solroro.security;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and decryption of the encrypted assets.
 */
public final class Security
{
	private static final int IV_LENGTH = 16;
	/**
	 * Bytes of an HMAC-SHA256 output; together with the 16-byte IV, any decoded input under 48
	 * bytes is rejected before a MAC is computed.
	 */
	private static final int TAG_LENGTH = 32;

	public static String sha1(String text)
	{
		try {
			return bytesToHex(MessageDigest.getInstance("SHA1").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String bytesToHex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// %02x keeps the leading zero and prints a negative byte unsigned, so 10 gives "0a"
			// and -1 gives "ff"; the result is always twice as long as the input.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Decodes data into iv || ciphertext || tag, checks the HMAC-SHA256 tag over iv || ciphertext
	 * and decrypts with AES/CBC, the key being the first keySize bits of SHA-256(key + pepper).
	 */
	public static String decryptWithKey(String data, String key, String pepper, String hmacKey, String encoding,
		int keySize) throws IOException
	{
		if (!"base64".equals(encoding)) {
			throw new IOException("Unsupported encoding: " + encoding);
		}
		try {
			byte[] raw = Base64.decode(data, Base64.DEFAULT);
			if (raw.length < IV_LENGTH + TAG_LENGTH) {
				throw new IOException("Encrypted data too short");
			}
			int tagStart = raw.length - TAG_LENGTH;
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(hmacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			mac.update(raw, 0, tagStart);
			// The tag is checked before any decryption, so a changed byte anywhere fails here and
			// not in the padding check. isEqual's timing does not depend on where the bytes first
			// differ.
			if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(raw, tagStart, raw.length))) {
				throw new IOException("Encrypted data failed its integrity check");
			}
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((key + pepper).getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The first keySize / 8 bytes of the 32-byte hash form the AES key: 128 gives AES-128
			// and 256 uses the whole hash. A length the hash or AES cannot supply fails, and the
			// catch below reports it.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hash, 0, keySize / 8, "AES"),
				new IvParameterSpec(raw, 0, IV_LENGTH));
			// The ciphertext runs from byte 16 up to tagStart; for example, 64 decoded bytes leave
			// ciphertext at bytes 16 to 31 and the tag at 32 to 63.
			return new String(cipher.doFinal(raw, IV_LENGTH, tagStart - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IOException("Unable to decrypt: " + e, e);
		}
	}
}
