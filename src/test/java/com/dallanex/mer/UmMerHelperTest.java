/*
 * Tests round trips through UmMerHelper. Each helper sets up a request and parses it back itself,
 * because its certificate matches its own private key. Configuration from a properties file, the
 * init checks, URL encoding, the MCODE requirement and tamper detection are covered.
 */
package com.dallanex.mer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UmMerHelperTest {

	static final List<String> RSA_FIELDS = Arrays.asList("CARDNO");

	static UmMerHelper helper() throws Exception {
		UmMerHelper helper = new UmMerHelper();
		helper.setPrivateKeyFilePath("keys/mer_prikey.key");
		helper.setCertFilePath("keys/plat_cert.cer");
		// init must follow both setters.
		helper.init();
		return helper;
	}

	static Map<String, String> params() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("MCODE", "M0001");
		params.put("AMOUNT", "100.00");
		params.put("CARDNO", "6222020200112233445");
		return params;
	}

	@Test
	public void initsFromAPropertiesFile() throws Exception {
		// A plain file path and a classpath: path must both work.
		for (String path : new String[] { "src/test/resources/mer.properties", "classpath:mer.properties" }) {
			UmMerHelper helper = new UmMerHelper();
			helper.setPropConfigFilePath(path);
			helper.init();
			// This overload takes no list of fields to encrypt, so every field stays readable.
			String request = helper.setupRequestParams(params(), false);
			assertEquals("100.00", helper.parseResponseParams(request).get("AMOUNT"));
		}
	}

	@Test
	public void refusesInitWithoutPropertiesOrBothPaths() throws Exception {
		UmMerHelper helper = new UmMerHelper();
		// Only the certificate path is set, so init must throw.
		helper.setCertFilePath("keys/plat_cert.cer");
		try {
			helper.init();
			fail("initialised without a private key path");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void setsUpAnEncryptedSignedUrlEncodedRequest() throws Exception {
		Map<String, String> params = params();
		String request = helper().setupRequestParams(params, RSA_FIELDS, true);
		String xml = URLDecoder.decode(request, "UTF-8");
		// With true, the request is URL-encoded, so decoding changes it.
		assertFalse(request.equals(xml));
		assertTrue(xml.startsWith("<MESSAGE>") && xml.endsWith("</MESSAGE>"));
		Map<String, String> sent = MerParamsHelper.parseXml2Map(xml);
		// The maps are equal only because setupRequestParams writes the encrypted CARDNO and the
		// SIGN into the map it was given.
		assertEquals(params, sent);
		assertFalse(sent.get("CARDNO").equals("6222020200112233445"));
		// The signature covers the encrypted CARDNO, and the SIGN entry is left out by default.
		assertTrue(MerParamsHelper.verifySign(sent, sent.get("SIGN"), MerParamsHelperTest.read("keys/plat_cert.cer")));
	}

	@Test
	public void refusesARequestWithoutMcode() throws Exception {
		Map<String, String> params = params();
		// Without MCODE, setting up the request throws IllegalStateException.
		params.remove("MCODE");
		try {
			helper().setupRequestParams(params, RSA_FIELDS, false);
			fail("set up a request without MCODE");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void parsesVerifiesAndDecryptsAResponse() throws Exception {
		UmMerHelper helper = helper();
		String response = helper.setupRequestParams(params(), RSA_FIELDS, false);
		Map<String, String> parsed = helper.parseResponseParams(response, RSA_FIELDS);
		// CARDNO comes back decrypted to the original number.
		assertEquals("6222020200112233445", parsed.get("CARDNO"));
		assertEquals("M0001", parsed.get("MCODE"));
		try {
			// Editing the unencoded response breaks the signature, and that failure is reported as
			// IllegalStateException.
			helper.parseResponseParams(response.replace("100.00", "900.00"), RSA_FIELDS);
			fail("accepted a tampered response");
		} catch (IllegalStateException e) {
		}
	}
}
