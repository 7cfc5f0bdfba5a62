/*
 * Exercises SignEnc signing and verification in several ways: the default configuration, an
 * explicit charset with the key or certificate given as a path or as bytes, and the static default
 * charset. It also covers the inputs that raise SignEncException.
 */
package com.dallanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class SignEncTest {

	/**
	 * These paths are relative to the working directory, so the tests run from the project root.
	 * RSAUtilsTest reads the same files.
	 */
	static final String KEY_PATH = "keys/mer_prikey.key";
	static final String CERT_PATH = "keys/plat_cert.cer";
	static final String DATA = "商户订单 001 金额 100元";

	@Test
	public void signsAndVerifiesWithSignVerProp() throws Exception {
		String sign = SignEnc.sign(DATA);
		assertTrue(SignEnc.verify(DATA, sign));
		// Appending a single character to the data must make verification fail.
		assertFalse(SignEnc.verify(DATA + "0", sign));
	}

	@Test
	public void signsWithGivenCharsetKeyPathOrContent() throws Exception {
		byte[] key = Files.readAllBytes(Paths.get(KEY_PATH));
		byte[] cert = Files.readAllBytes(Paths.get(CERT_PATH));
		String sign = SignEnc.sign(DATA, "UTF-8", KEY_PATH);
		// Signing with the key's path and signing with its bytes give the same signature.
		assertEquals(sign, SignEnc.sign(DATA, "UTF-8", key));
		assertTrue(SignEnc.verify(DATA, sign, "UTF-8", CERT_PATH));
		assertTrue(SignEnc.verify(DATA, sign, "UTF-8", cert));
		// the same text read in another charset is other data
		assertFalse(SignEnc.verify(DATA, sign, "GBK", cert));
		// A null charset falls back to the static default encoding, which is not UTF-8 here. The
		// UTF-8 signature therefore does not match.
		assertFalse(SignEnc.verify(DATA, sign, null, cert));
	}

	@Test
	public void setCharacterEncodeIsUsedWhenNoCharsetIsGiven() throws Exception {
		try {
			SignEnc.setCharacterEncode("UTF-8");
			String sign = SignEnc.sign(DATA, null, KEY_PATH);
			assertTrue(SignEnc.verify(DATA, sign, "UTF-8", CERT_PATH));
		} finally {
			SignEnc.setCharacterEncode("gb2312");
		}
	}

	@Test
	public void rejectsTheSignatureOfOtherData() throws Exception {
		String other = SignEnc.sign("其他数据");
		assertFalse(SignEnc.verify(DATA, other));
	}

	@Test
	public void failsOnMissingKeyOrBadInput() throws Exception {
		// Each pair is a key path and data. A missing key file and blank data must both throw.
		String[][] calls = { { "missing.key", DATA }, { KEY_PATH, " " } };
		for (String[] call : calls) {
			try {
				SignEnc.sign(call[1], null, call[0]);
				fail("signed with " + call[0]);
			} catch (SignEncException e) {
			}
		}
		try {
			SignEnc.sign(DATA, null, new byte[] { 1, 2, 3 });
			fail("signed with an invalid key");
		} catch (SignEncException e) {
		}
		try {
			// A signature that is not valid Base64 throws an exception instead of returning false.
			SignEnc.verify(DATA, "not base64 !", null, CERT_PATH);
			fail("verified a broken signature");
		} catch (SignEncException e) {
		}
	}
}
