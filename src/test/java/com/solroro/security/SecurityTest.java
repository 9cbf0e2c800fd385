/*
 * Checks decryptWithKey against a fixed vector made outside this code, checks that a one-character
 * change inside the tag is refused, and checks sha1's hex form against the known digest of "abc".
 */
package com.solroro.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest
{
	// Made with openssl enc -aes-128-cbc (key: first 16 bytes of SHA-256 of "filekeypepper",
	// iv 000102..0f) and openssl dgst -sha256 -mac HMAC -macopt key:hmac over iv || ciphertext.
	private static final String VECTOR =
		"AAECAwQFBgcICQoLDA0OD2MXJRPrpAkcfFsHM9S6r7hC46SsbSeNrn2RoSbK5a87HNHysrxDyOh0sKdTa0n0Yw==";

	@Test
	public void decryptsAVectorMadeWithOpenssl() throws IOException
	{
		assertEquals("Hello, vector.", Security.decryptWithKey(VECTOR, "filekey", "pepper", "hmac", "base64", 128));
	}

	@Test
	public void aChangedTagThrowsIOException()
	{
		// Every four base64 characters carry three bytes, so character 80 sets the top bits of
		// decoded byte 60, inside the trailing 32-byte tag of the 64-byte input; only the tag
		// changes, and the MAC check must fail.
		String tampered = VECTOR.substring(0, 80) + (VECTOR.charAt(80) == 'A' ? 'B' : 'A') + VECTOR.substring(81);
		assertThrows(IOException.class,
			() -> Security.decryptWithKey(tampered, "filekey", "pepper", "hmac", "base64", 128));
	}

	@Test
	public void sha1IsLowercaseHex()
	{
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Security.sha1("abc"));
	}
}
