/*
 * Checks three things about RSAUtils: data longer than one block is encrypted with the merchant
 * private key, it decrypts with the platform certificate, and an empty key is refused.
 */
package com.dallanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class RSAUtilsTest {

	@Test
	public void rsaEncryptsBlocksWithKeyAndDecryptsWithCertificate() throws Exception {
		byte[] key = Files.readAllBytes(Paths.get(SignEncTest.KEY_PATH));
		byte[] cert = Files.readAllBytes(Paths.get(SignEncTest.CERT_PATH));
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps after 127, so the data also holds negative bytes.
			data[i] = (byte) i;
		}
		byte[] encrypted = RSAUtils.encryptByPrivateKey(data, key);
		// The 300 bytes are split into blocks and come out as three 128-byte blocks, 384 bytes in
		// all.
		assertEquals(3 * 128, encrypted.length);
		assertArrayEquals(data, RSAUtils.decryptByCertificate(encrypted, cert));
		try {
			RSAUtils.encryptByPrivateKey(data, new byte[0]);
			fail("encrypted with an empty key");
		} catch (IllegalArgumentException e) {
		}
	}
}
