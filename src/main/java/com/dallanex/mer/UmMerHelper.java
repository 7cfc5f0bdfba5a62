package com.dallanex.mer;

import com.dallanex.RSAUtils;
import com.dallanex.SignEncException;
import com.dallanex.UmArrayUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 联动商户接口工具类
 * 
 */
public class UmMerHelper {

	/**
	 * 商户号KEY
	 */
	private static final String KEY_MCODE = "MCODE";
	/**
	 * 签名KEY
	 */
	private static final String KEY_SIGN = "SIGN";

	/**
	 * 内容读取缓冲大小
	 */
	private static final int BUFFER_SIZE = 512;

	/**
	 * URL请求参数编码字符集，利用URLEncoder进行编码
	 */
	private static final String URL_ENCODE_CHARSET = "UTF-8";

	/**
	 * 配置文件路径（包含私钥文件、证书文件）
	 */
	private String propConfigFilePath;

	/**
	 * 证书路径
	 */
	private String certFilePath;

	/**
	 * 私钥文件路径
	 */
	private String privateKeyFilePath;

	/**
	 * 证书内容
	 */
	private byte[] certContent;
	
	/**
	 * 私钥内容
	 */
	private byte[] priKeyContent;

	/**
	 * 初始化<br>
	 * 如果有必要读取属性文件，那么读取属性文件；
	 * 如果没有配置属性文件路径，那么必须设置证书和私钥路径，不然抛出异常
	 */
	public void init() throws IOException {

		// A non-blank propConfigFilePath takes priority. In that case, the cert and key paths
		// loaded from the file replace any paths set directly.
		if (this.propConfigFilePath != null && !"".equals(this.propConfigFilePath.trim())) {
			setupFromPropertiesFile();
		} else {
			if (certFilePath == null || "".equals(certFilePath.trim()) || privateKeyFilePath == null
					|| "".equals(privateKeyFilePath.trim())) {
				throw new IllegalStateException("Please set propConfigFilePath, "
						+ "or set both of certFilePath and privateKeyFilePath");
			}
		}
		// 读取证书内容和私钥内容
		certContent = loadFileContent(this.certFilePath);
		priKeyContent = loadFileContent(this.privateKeyFilePath);
	}

	/**
	 * 从属性文件中初始化证书路径和私钥路径
	 * 
	 * @throws IOException
	 */
	private void setupFromPropertiesFile() throws IOException {
		// The path is trimmed here and stored back on the field.
		propConfigFilePath = propConfigFilePath.trim();
		String path = MerParamsHelper.fixFilePath(propConfigFilePath);
		Properties prop = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			prop.load(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// These property names must appear in the configuration file exactly as written.
		this.privateKeyFilePath = prop.getProperty("privateKeyFilePath");
		this.certFilePath = prop.getProperty("certFilePath");
	}

	/**
	 * 将文件内容以字节数组的形式读取出来
	 * 
	 * @param filePath
	 *            文件路径
	 * @return
	 * @throws IOException
	 */
	private static byte[] loadFileContent(String filePath) throws IOException {
		filePath = MerParamsHelper.fixFilePath(filePath);

		byte[] fileContent = new byte[0];
		byte[] bContent = new byte[BUFFER_SIZE];
		int readCount = 0;
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(filePath));
			// read returns -1 at the end of the stream, which stops the loop. Each chunk is
			// appended to the bytes already gathered. For example, a 1300-byte file is read as
			// chunks of 512, 512 and 276 bytes.
			while ((readCount = bis.read(bContent)) > 0) {
				if (readCount == BUFFER_SIZE) {
					fileContent = UmArrayUtils.addAll(fileContent, bContent, 0, bContent.length);
				} else {
					fileContent = UmArrayUtils.addAll(fileContent, bContent, 0, readCount);
				}
			}
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
			}
		}
		return fileContent;
	}

	/**
	 * 将请求参数组装为合适的格式
	 * 
	 * 自动进行商户签名 <br>
	 * 默认进行GBK字符集进行签名; <br>
	 * 默认对URL的参数进行一次URL编码(UTF-8方式编码); <br>
	 * 所有的参数均对paramMap中的值产生影响,参数不能含有对应的key值
	 * 
	 * @param params
	 *            待组装的参数
	 * @return 合适的带签名的参数
	 * @throws SignEncException
	 */
	public String setupRequestParams(Map<String, String> params) throws SignEncException {
		return setupRequestParams(params, true);
	}

	/**
	 * 将请求参数组装为合适的格式<br>
	 * 自动进行商户签名       <br>
	 * 默认进行GBK字符集进行签名;   <br>
	 * urlEncode参数会影响返回的参数组装方式.
	 * 
	 * @param params
	 *            待组装的参数
	 * @param urlEncode
	 *            是否需要URL编码成UTF-8
	 * @return 合适的带签名的参数
	 * @throws SignEncException
	 */
	@SuppressWarnings("unchecked")
	public String setupRequestParams(Map<String, String> params, boolean urlEncode) throws SignEncException {
		// Empty lists mean no field is encrypted and the signature uses the default ignore list.
		String result = setupRequestParams(params, MerParamsHelper.DEFAULT_CHARSET, Collections.EMPTY_LIST,
				Collections.EMPTY_LIST);
		if (urlEncode) {
			try {
				// The whole signed XML string is URL-encoded in UTF-8, which is separate from the
				// signing charset. If encoding fails, the unencoded XML is returned.
				result = URLEncoder.encode(result, URL_ENCODE_CHARSET);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}

	/**
	 * 将请求参数组装为合适的格式
	 * 
	 * 自动进行商户签名      <br>
	 * 自动进行指定的参数的RSA加密操作             <br>
	 * 
	 * @param params
	 *            待组装的参数
	 * @param charset
	 *            字符集
	 * @param rsaFields
	 *            待进行加密的字段列表
	 * @param signIgnoredFields
	 *            签名是忽略的字段列表
	 * @return 合适的带签名的参数
	 * @throws SignEncException
	 */
	public String setupRequestParams(Map<String, String> params, String charset, List<String> rsaFields,
			List<String> signIgnoredFields) throws SignEncException {
		if (params == null || params.isEmpty()) {
			throw new IllegalArgumentException("Params is null or empty!");
		}

		// MCODE must be present and non-blank before anything is encrypted or signed.
		String mcode = params.get(KEY_MCODE);
		if (mcode == null || "".equals(mcode.trim())) {
			throw new IllegalStateException("[" + KEY_MCODE + "] is not included in params!");
		}

		// 如果有需要加密的，对对应的字段进行加密
		if (rsaFields != null && !rsaFields.isEmpty()) {
			try {
				// Encryption runs before signing, so the signature covers the ciphertext. The
				// caller's map is changed in place. Any encryption error is wrapped in
				// IllegalStateException.
				encryptFields(params, rsaFields, charset);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		// 签名
		String sign = null;
		if (signIgnoredFields != null && !signIgnoredFields.isEmpty()) {
			// A non-empty custom ignore list replaces the defaults entirely. It should list SIGN
			// if a map that already holds SIGN is reused.
			sign = MerParamsHelper.generateSign(params, charset, priKeyContent, signIgnoredFields);
		} else {
			sign = MerParamsHelper.generateSign(params, charset, priKeyContent);
		}

		// SIGN is added to the caller's map after signing. With the defaults, a later signing of
		// the same map skips SIGN.
		params.put(KEY_SIGN, sign);

		// 设置请求的XML串
		return MerParamsHelper.setupXmlStr(params);
	}

	/**
	 * 对传入的字段用私钥加密
	 * 
	 * @param params
	 *            参数键值对
	 * @param rsaFields
	 *            需要加密的字段列表
	 * @param charset
	 *            字符集
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeySpecException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws IOException
	 * 
	 */
	private void encryptFields(Map<String, String> params, List<String> rsaFields, String charset) throws IOException,
			NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException,
			InvalidKeyException, InvalidKeySpecException {
		String toEncryptValue = null;
		String encryptedValue = null;
		for (String field : rsaFields) {
			// Each listed field must be present and non-blank, otherwise the method throws. Fields
			// listed before a failure stay encrypted in the map.
			toEncryptValue = params.get(field);
			if (toEncryptValue == null || "".equals(toEncryptValue.trim())) {
				throw new IllegalStateException("[" + field + "] is not included in params or is blank!");
			}
			// The value is encoded with the given charset, encrypted with the private key, then
			// Base64-encoded on a single line.
			encryptedValue = MerParamsHelper.base64Encode(RSAUtils.encryptByPrivateKey(toEncryptValue.getBytes(charset),
					priKeyContent));

			params.put(field, encryptedValue);

			toEncryptValue = null;
			encryptedValue = null;
		}
	}

	/**
	 * 将请求参数组装为合适的格式<br>
	 * 自动进行商户签名       <br>  
	 * 自动进行指定的参数的RSA加密操作 <br>
	 * 默认进行GBK编码;<br>
	 * urlEncode默认值为true;
	 * 
	 * @param params
	 *            待组装的参数
	 * @param rsaFields
	 *            待进行加密的字段列表
	 * @return 合适的带签名的参数
	 * @throws SignEncException
	 */
	public String setupRequestParams(Map<String, String> params, List<String> rsaFields) throws SignEncException {
		// URL encoding is on and the default ignore list is used.
		return setupRequestParams(params, MerParamsHelper.DEFAULT_CHARSET, rsaFields, true);
	}

	/**
	 * 将请求参数组装为合适的格式<br>
	 * 自动进行商户签名    <br>  
	 * 自动进行指定的参数的RSA加密操作 <br>
	 * urlEncode参数会影响返回的参数组装方式;
	 * 
	 * @param params
	 *            待组装的参数
	 * @param charset
	 *            字符集
	 * @param rsaFields
	 *            待进行加密的字段列表
	 * @param urlEncode
	 *            是否进行URL Encode
	 * @return 合适的带签名的参数
	 * @throws SignEncException
	 */
	@SuppressWarnings("unchecked")
	public String setupRequestParams(Map<String, String> params, String charset, List<String> rsaFields, boolean urlEncode)
			throws SignEncException {
		String result = setupRequestParams(params, charset, rsaFields, Collections.EMPTY_LIST);
		if (urlEncode) {
			try {
				result = URLEncoder.encode(result, URL_ENCODE_CHARSET);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}

	/**
	 * 将请求参数组装为合适的格式<br>
	 * 自动进行商户签名            <br>
	 * 自动进行指定的参数的RSA加密操作   <br>
	 * urlEncode参数会影响返回的参数组装方式.
	 * 
	 * @param params
	 *            待组装的参数
	 * @param rsaFields
	 *            待进行加密的字段列表
	 * @param urlEncode
	 *            是否进行URL Encode
	 * @return 合适的带签名的参数
	 * @throws SignEncException
	 */
	@SuppressWarnings("unchecked")
	public String setupRequestParams(Map<String, String> params, List<String> rsaFields, boolean urlEncode)
			throws SignEncException {
		String result = setupRequestParams(params, MerParamsHelper.DEFAULT_CHARSET, rsaFields, Collections.EMPTY_LIST);
		if (urlEncode) {
			try {
				result = URLEncoder.encode(result, URL_ENCODE_CHARSET);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return result;
	}

	/**
	 * 将请求参数组装为合适的格式<br>
	 *  使用指定的字符集进行请求参数商户签名<br>
	 * 自动进行指定的参数的RSA加密操作   <br>
	 * 默认URL进行Encode
	 * 
	 * @param params
	 *            待组装的参数
	 * @param rsaFields
	 *            待进行加密的字段列表
	 * @return 合适的带签名的参数
	 * @throws SignEncException
	 */
	public String setupRequestParams(Map<String, String> params, String charset, List<String> rsaFields)
			throws SignEncException {
		return setupRequestParams(params, charset, rsaFields, true);
	}

	/**
	 * 将返回内容转换为键值对，并且验签，若过程出错则抛出异常
	 * 
	 * 进行联动商户签名的校验，使用默认字符集(GBK)
	 * 
	 * 对指定的字段进行RSA解密
	 * 
	 * @param responseContent
	 *            响应的内容
	 * @param decryptFields
	 *            待进行解密的字段
	 * 
	 * @throws SignEncException
	 */
	public Map<String, String> parseResponseParams(String responseContent, List<String> decryptFields)
			throws SignEncException {
		// decryptFields comes from the caller. Verification uses the default ignore list.
		return parseResponseParams(responseContent, MerParamsHelper.DEFAULT_CHARSET, decryptFields, Collections.EMPTY_LIST);
	}

	/**
	 * 将返回内容转换为键值对，并且验签，若过程出错则抛出异常 <br>
	 * 进行联动商户签名的校验，使用指定的字符集
	 * 
	 * @param responseContent
	 *            响应的内容
	 * @param charset
	 *            签名时使用的字符集
	 * @param decryptFields
	 *            待进行解密的字段
	 * @param ignoreVerifyFields
	 *            验签时忽略的字段
	 * @return 解析好的键值对
	 * @throws SignEncException
	 */
	public Map<String, String> parseResponseParams(String responseContent, String charset, List<String> decryptFields,
			List<String> ignoreVerifyFields) throws SignEncException {

		if (responseContent == null || "".equals(responseContent.trim())) {
			throw new IllegalStateException("ResponseContent is null or blank!");
		}
		if (charset == null || "".equals(charset.trim())) {
			throw new IllegalStateException("charset is null or blank!");
		}

		// A response that yields no elements inside MESSAGE is rejected.
		Map<String, String> params = MerParamsHelper.parseXml2Map(responseContent);
		if (params.isEmpty()) {
			throw new IllegalStateException("Can not parse responseContent:" + responseContent);
		}

		// 验签
		String sign = params.get(KEY_SIGN);
		// An empty ignoreVerifyFields makes verifySign use SIGN and SIGNEXT as the ignore list.
		boolean valid = MerParamsHelper.verifySign(params, sign, charset, this.certContent, ignoreVerifyFields);
		if (!valid) {
			throw new IllegalStateException("Sign of responseContent is invalid." + "response content:"
					+ responseContent);
		}

		// 对需要解密的字段进行解密
		if (decryptFields != null && !decryptFields.isEmpty()) {
			// Decryption happens only after the signature is verified, because the signature was
			// computed over the encrypted values.
			try {
				decryptFields(params, decryptFields, charset);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		return params;
	}

	/**
	 * 对传入的字段用证书解密
	 * 
	 * 
	 * @param params
	 *            参数集
	 * @param rsaFields
	 *            待解密字段名集
	 * @param charset
	 *            字符集
	 * @throws BadPaddingException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws CertificateException
	 */
	private void decryptFields(Map<String, String> params, List<String> rsaFields, String charset) throws IOException,
			CertificateException, NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException,
			IllegalBlockSizeException, InvalidKeyException {
		// 对指定的字段进行解密
		String toDecryptValue = null;
		String decryptedValue = null;
		for (String field : rsaFields) {
			// Each listed field must be present and non-blank. Decrypted values replace the
			// ciphertext in the returned map.
			toDecryptValue = params.get(field);
			if (toDecryptValue == null || "".equals(toDecryptValue.trim())) {
				throw new IllegalStateException("[" + field + "] is not included in params or is blank!");
			}
			// The value is Base64-decoded, decrypted with the certificate, and turned back into
			// text with the signing charset.
			decryptedValue = new String(RSAUtils.decryptByCertificate(MerParamsHelper.base64DecodeToBytes(toDecryptValue),
					this.certContent), charset);

			params.put(field, decryptedValue);

			toDecryptValue = null;
			decryptedValue = null;
		}
	}

	/**
	 * 将返回内容转换为键值对，并且验签，若过程出错则抛出异常。<br>
	 * 进行联动商户签名的校验，使用默认字符集(GBK)
	 * 
	 * @param responseContent
	 *            响应的内容
	 * 
	 * @throws SignEncException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> parseResponseParams(String responseContent) throws SignEncException {
		return parseResponseParams(responseContent, MerParamsHelper.DEFAULT_CHARSET, Collections.EMPTY_LIST,
				Collections.EMPTY_LIST);
	}

	/**
	 * 将返回内容转换为键值对，并且验签，若过程出错则抛出异常。<br>
	 * 进行联动商户签名的校验，使用指定的字符集
	 * 
	 * @param responseContent
	 *            响应的内容
	 * @param charset
	 *            签名时使用的字符集
	 * @param decryptFields
	 *            待进行解密的字段
	 * @return 解析好的键值对
	 * @throws SignEncException
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> parseResponseParams(String responseContent, String charset, List<String> decryptFields)
			throws SignEncException {
		return parseResponseParams(responseContent, charset, decryptFields, Collections.EMPTY_LIST);
	}

	/**
	 * @return the propConfigFilePath属性文件路径
	 */
	public String getPropConfigFilePath() {
		return propConfigFilePath;
	}

	/**
	 * @param propConfigFilePath
	 *            the propConfigFilePath to set
	 */
	public void setPropConfigFilePath(String propConfigFilePath) {
		this.propConfigFilePath = propConfigFilePath;
	}

	/**
	 * @return the certFilePath
	 */
	public String getCertFilePath() {
		return certFilePath;
	}

	/**
	 * @param certFilePath
	 *            the certFilePath to set
	 */
	public void setCertFilePath(String certFilePath) {
		this.certFilePath = certFilePath;
	}

	/**
	 * @return the privateKeyFilePath
	 */
	public String getPrivateKeyFilePath() {
		return privateKeyFilePath;
	}

	/**
	 * @param privateKeyFilePath
	 *            the privateKeyFilePath to set
	 */
	public void setPrivateKeyFilePath(String privateKeyFilePath) {
		this.privateKeyFilePath = privateKeyFilePath;
	}

}
