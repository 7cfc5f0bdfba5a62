/*
 * Tests the static helpers of MerParamsHelper. Map signing and verification are checked against
 * the certificate, both with the default and with a given ignore list, along with the argument
 * checks. The test also covers the MESSAGE XML writer and parser, Base64 in several charsets, and
 * how classpath paths are resolved.
 */
package com.dallanex.mer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MerParamsHelperTest {

	/**
	 * JUnit creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	@Test
	public void signsMapWithUpperCasedKeysLeavingOutSignAndBlanks() throws Exception {
		Map<String, String> sent = new HashMap<String, String>();
		sent.put("mcode", "M0001");
		sent.put("amount", "100.00");
		sent.put("MEMO", " ");
		// The signed map has lower-case keys and a blank MEMO. The received map verifies with
		// upper-case keys and no MEMO, so keys are upper-cased and blank values are left out
		// before signing.
		String sign = MerParamsHelper.generateSign(sent, read("keys/mer_prikey.key"));

		Map<String, String> received = new HashMap<String, String>();
		received.put("AMOUNT", "100.00");
		received.put("MCODE", "M0001");
		received.put("SIGN", sign);
		// SIGN and SIGNEXT are in the map yet verification still passes, so the default signing
		// leaves both out.
		received.put("SIGNEXT", "any");
		byte[] cert = read("keys/plat_cert.cer");
		assertTrue(MerParamsHelper.verifySign(received, sign, cert));
		// Changing a single signed value breaks the match.
		received.put("AMOUNT", "100.01");
		assertFalse(MerParamsHelper.verifySign(received, sign, cert));
	}

	@Test
	public void signsWithAGivenIgnoreList() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("MCODE", "M0001");
		params.put("AMOUNT", "100.00");
		String sign = MerParamsHelper.generateSign(params, "UTF-8", read("keys/mer_prikey.key"), Arrays.asList("AMOUNT"));
		params.put("AMOUNT", "999");
		byte[] cert = read("keys/plat_cert.cer");
		// AMOUNT is ignored on both sides, so changing it after signing still verifies.
		assertTrue(MerParamsHelper.verifySign(params, sign, "UTF-8", cert, Arrays.asList("AMOUNT")));
		// Without the list, AMOUNT counts again and the changed value fails.
		assertFalse(MerParamsHelper.verifySign(params, sign, "UTF-8", cert));
		// with no ignore list given, both sides leave out SIGN
		params.put("SIGN", sign);
		sign = MerParamsHelper.generateSign(params, "UTF-8", read("keys/mer_prikey.key"), null);
		assertTrue(MerParamsHelper.verifySign(params, sign, "UTF-8", cert, null));
	}

	@Test
	public void refusesAnEmptyMapOrKey() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		try {
			MerParamsHelper.generateSign(params, read("keys/mer_prikey.key"));
			fail("signed an empty map");
		} catch (IllegalArgumentException e) {
		}
		params.put("MCODE", "M0001");
		try {
			MerParamsHelper.generateSign(params, new byte[0]);
			fail("signed with an empty key");
		} catch (IllegalArgumentException e) {
		}
		try {
			// A blank signature is refused by an argument check and does not merely give false.
			MerParamsHelper.verifySign(params, " ", read("keys/plat_cert.cer"));
			fail("verified a blank sign");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void writesAndParsesMessageXml() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("MCODE", "M0001");
		params.put("NAME", "张三");
		String xml = MerParamsHelper.setupXmlStr(params);
		// The output has no XML declaration and no whitespace, and the fields follow the map's
		// insertion order.
		assertEquals("<MESSAGE><MCODE>M0001</MCODE><NAME>张三</NAME></MESSAGE>", xml);
		assertEquals(params, MerParamsHelper.parseXml2Map("<?xml version=\"1.0\"?>" + xml));
		// A root element other than MESSAGE gives an empty map.
		assertTrue(MerParamsHelper.parseXml2Map("<OTHER><A>1</A></OTHER>").isEmpty());
	}

	@Test
	public void encodesAndDecodesBase64() throws Exception {
		String encoded = MerParamsHelper.base64Encode("中文内容");
		assertEquals("中文内容", MerParamsHelper.base64Decode(encoded));
		// Decoding with GBK gives back the same text, so the one-argument encoder writes these
		// characters as GBK does.
		assertEquals("中文内容", MerParamsHelper.base64Decode(encoded.getBytes("US-ASCII"), "GBK"));
		assertEquals("中文内容", MerParamsHelper.base64Decode(MerParamsHelper.base64Encode("中文内容", "UTF-8"), "UTF-8"));
		byte[] bytes = new byte[100];
		String lines = MerParamsHelper.base64Encode(bytes);
		// 100 bytes make 34 groups of 4, which is 136 characters on a single line.
		assertFalse(lines.contains("\n"));
		// line-broken input, as other encoders write it, is accepted
		lines = lines.substring(0, 76) + "\r\n" + lines.substring(76);
		assertArrayEquals(bytes, MerParamsHelper.base64DecodeToBytes(lines));
	}

	@Test
	public void resolvesClasspathPaths() throws Exception {
		// The prefix is matched regardless of case, and surrounding spaces are trimmed.
		String path = MerParamsHelper.fixFilePath(" CLASSPATH:mer.properties ");
		assertTrue(path, new File(path).isFile());
		assertEquals(path, MerParamsHelper.fixFilePath("classpath:mer.properties"));
		// A path without the prefix is returned unchanged.
		assertEquals("keys/plat_cert.cer", MerParamsHelper.fixFilePath("keys/plat_cert.cer"));
		// a classpath folder whose name has a space
		File folder = temp.newFolder("class path");
		new File(folder, "mer.properties").createNewFile();
		URL classes = MerParamsHelper.class.getProtectionDomain().getCodeSource().getLocation();
		// The null parent makes this loader load MerParamsHelper afresh, with the spaced folder
		// searched first.
		URLClassLoader loader = new URLClassLoader(new URL[] { folder.toURI().toURL(), classes }, null);
		// Reflection is needed because a class from another loader cannot be cast to the test's
		// MerParamsHelper.
		path = (String) loader.loadClass(MerParamsHelper.class.getName())
				.getMethod("fixFilePath", String.class).invoke(null, "classpath:mer.properties");
		loader.close();
		// A URL for that folder holds %20 for the space, so the path names an existing file only
		// if that escape is undone.
		assertTrue(path, new File(path).isFile());
	}
}
