package com.dallanex.mer;

import com.dallanex.SignEnc;
import com.dallanex.SignEncException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 接口工具
 */
public class MerParamsHelper {

	/**
	 * 默认字符集
	 */
	public static final String DEFAULT_CHARSET = "GBK";

	/**
	 * 报文的根节点名
	 */
	private static final String PARENT_NODE_NAME = "MESSAGE";

	/**
	 * 报文的根节点开始标签字符串
	 */
	private static final String PARENT_NODE_BEGIN = "<" + PARENT_NODE_NAME + ">";

	/**
	 * 报文的根节点结束标签字符串
	 */
	private static final String PARENT_NODE_END = "</" + PARENT_NODE_NAME + ">";

	/**
	 * 默认生成签名时忽略的参数名列表
	 */
	private static final List<String> DEFAULT_IGNORE_FIELDS;

	static {
		// SIGN and SIGNEXT are left out of the signed string by default. They are matched exactly
		// and case-sensitively against the trimmed key, because the check uses List.indexOf.
		DEFAULT_IGNORE_FIELDS = new ArrayList<String>();
		DEFAULT_IGNORE_FIELDS.add("SIGN");
		DEFAULT_IGNORE_FIELDS.add("SIGNEXT");
	}

	/**
	 * 节点值的正则表达式，%s格式串代表节点名
	 */
	private static final String NODE_VALUE_PATTERN = "(?<=<%s>)[\\s\\S]*(?=</%s>)";

	/**
	 * 节点名称的正则表达式
	 */
	private static final String NODE_NAME_PATTERN = "(?<=<)[^/].*?(?=>)";

	/**
	 * 生成签名摘要信息
	 * 
	 * @param paramMap
	 *            签名参数
	 * @param keyContent
	 *            密钥内容
	 * @return 签名信息
	 */
	public static String generateSign(Map<String, String> paramMap, byte[] keyContent) throws SignEncException {
		// Signs with GBK and the default ignore list.
		return generateSign(paramMap, DEFAULT_CHARSET, keyContent, DEFAULT_IGNORE_FIELDS);
	}

	/**
	 * 生成签名摘要信息
	 * 
	 * @param paramMap
	 *            签名参数
	 * @param keyContent
	 *            商户私钥内容
	 * @param charset
	 *            签名时的字符集
	 * @return
	 */
	public static String generateSign(Map<String, String> paramMap, String charset, byte[] keyContent)
			throws SignEncException {
		return generateSign(paramMap, charset, keyContent, DEFAULT_IGNORE_FIELDS);
	}

	/**
	 * 生成签名摘要信息
	 * 
	 * @param paramMap
	 *            签名参数
	 * @param charset
	 *            签名时的字符集
	 * @param keyContent
	 *            商户私钥内容
	 * @param ignoreFields
	 *            签名时忽略的字段
	 * @return
	 */
	public static String generateSign(Map<String, String> paramMap, String charset, byte[] keyContent,
			List<String> ignoreFields) throws SignEncException {
		// An empty map, an empty key or a blank charset fails fast with IllegalArgumentException
		// before any signing work.
		if (paramMap == null || paramMap.isEmpty()) {
			throw new IllegalArgumentException("paramMap is null or empty!");
		}
		if (keyContent == null || keyContent.length == 0) {
			throw new IllegalArgumentException("keyContent is null or empty!");
		}
		if (charset == null || "".equals(charset.trim())) {
			throw new IllegalArgumentException("charset is null or blank!");
		}
		// If ignoreFields is null or empty, the default ignore list is used, as in verifySign, so
		// both sides build the same string.
		if (ignoreFields == null || ignoreFields.isEmpty()) {
			ignoreFields = DEFAULT_IGNORE_FIELDS;
		}
		String toSignStr = makeToSignString(paramMap, ignoreFields);
		return SignEnc.sign(toSignStr, charset, keyContent);
	}

	/**
	 * 验证签名
	 * 
	 * @param paramMap
	 *            参与验签的参数键值对
	 * @param oriSign
	 *            原始签名信息
	 * @param certContent
	 *            请求数据验签证书信息
	 * @return 是否验签通过
	 */
	public static boolean verifySign(Map<String, String> paramMap, String oriSign, byte[] certContent)
			throws SignEncException {
		return verifySign(paramMap, oriSign, DEFAULT_CHARSET, certContent, DEFAULT_IGNORE_FIELDS);
	}

	/**
	 * 验证签名
	 * 
	 * @param paramMap
	 *            参与验签的参数键值对
	 * @param oriSign
	 *            原始签名信息
	 * @param charset
	 *            验签时的字符编码字符集
	 * @param certContent
	 *            请求数据验签证书信息
	 * @return 是否验签通过
	 */
	public static boolean verifySign(Map<String, String> paramMap, String oriSign, String charset, byte[] certContent)
			throws SignEncException {
		return verifySign(paramMap, oriSign, charset, certContent, DEFAULT_IGNORE_FIELDS);
	}

	/**
	 * 验证签名
	 * 
	 * @param paramMap
	 *            参与验签的参数键值对
	 * @param oriSign
	 *            原始签名信息
	 * @param charset
	 *            验签时的字符编码字符集
	 * @param certContent
	 *            请求数据验签证书信息
	 * @param ignoreFields
	 *            验签时忽略的字段列表
	 * @return 是否验签通过
	 */
	public static boolean verifySign(Map<String, String> paramMap, String oriSign, String charset, byte[] certContent,
			List<String> ignoreFields) throws SignEncException {

		if (paramMap == null || paramMap.isEmpty()) {
			throw new IllegalArgumentException("paramMap is null or empty!");
		}
		if (oriSign == null || "".equals(oriSign.trim())) {
			throw new IllegalArgumentException("oriSign is null or blank!");
		}
		if (certContent == null || certContent.length == 0) {
			throw new IllegalArgumentException("certContent is null or empty!");
		}
		if (charset == null || "".equals(charset.trim())) {
			throw new IllegalArgumentException("charset is null or blank!");
		}
		String toSignStr = null;
		// Verification falls back to the default ignore list when none is given, so the SIGN value
		// being checked never enters the string it is checked against.
		if (ignoreFields == null || ignoreFields.isEmpty()) {
			toSignStr = makeToSignString(paramMap, DEFAULT_IGNORE_FIELDS);
		} else {
			toSignStr = makeToSignString(paramMap, ignoreFields);
		}
		// The string given to verification is built exactly as in generateSign, so both sides must
		// use the same charset and ignore list.
		return SignEnc.verify(toSignStr, oriSign, charset, certContent);
	}

	/**
	 * 组装XML数据
	 * 
	 * @param paramMap
	 * 
	 * @return
	 */
	public static String setupXmlStr(Map<String, String> paramMap) {

		if (paramMap == null || paramMap.isEmpty()) {
			throw new IllegalArgumentException("paramMap is null or empty!");
		}
		// Keys and values are written verbatim inside MESSAGE, in the map's iteration order. The
		// output can be read back with parseXml2Map.
		StringBuilder b = new StringBuilder(PARENT_NODE_BEGIN);
		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			b.append("<").append(entry.getKey()).append(">");
			b.append(entry.getValue());
			b.append("</").append(entry.getKey()).append(">");
		}
		b.append(PARENT_NODE_END);
		return b.toString();
	}

	/**
	 * 组装待签名的字符串
	 * 
	 * @param paramMap
	 * @param ignoreFields
	 *            需要忽略的字段列表
	 * @return 按字母顺序生成的待签名字符串
	 */
	private static String makeToSignString(Map<String, String> paramMap, List<String> ignoreFields) {

		// Entries with a null key, a null value or a blank value are dropped. Values are kept
		// untrimmed; only keys are trimmed.
		List<String> paramList = new ArrayList<String>();
		String fieldValue = null;
		if (ignoreFields != null && !ignoreFields.isEmpty()) {
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				fieldValue = entry.getValue();
				if (entry.getKey() != null && fieldValue != null && !"".equals(fieldValue.trim())
						&& ignoreFields.indexOf(entry.getKey().trim()) <= -1) {

					// Keys are upper-cased here, so "amount" and "AMOUNT" both become
					// "AMOUNT=...".
					paramList.add(entry.getKey().trim().toUpperCase() + "=" + fieldValue);
				}
			}
		} else {
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				fieldValue = entry.getValue();
				if (entry.getKey() != null && fieldValue != null && !"".equals(fieldValue.trim())) {

					paramList.add(entry.getKey().trim() + "=" + fieldValue);
				}
			}
		}

		// The sort ignores case over the whole "KEY=value" text. For example, "b=1", "A=2" and
		// "c=3" sort to "A=2&b=1&c=3".
		Collections.sort(paramList, new Comparator<String>() {

			@Override
			public int compare(String o1, String o2) {
				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 == null && o2 != null) {
					return -1;
				} else if (o1 != null && o2 == null) {
					return 1;
				}
				return o1.compareToIgnoreCase(o2);
			}
		});

		// Entries are joined with "&". If every entry was dropped, the result is an empty string.
		StringBuilder builder = new StringBuilder();
		boolean isFirst = true;
		for (String element : paramList) {
			if (isFirst) {
				isFirst = false;
			} else {
				builder.append("&");
			}
			builder.append(element);
		}

		return builder.toString();
	}

	/**
	 * xml字符串解析成键值对
	 * 
	 * @param xmlStr
	 * @return
	 */
	public static Map<String, String> parseXml2Map(String xmlStr) {
		// A null or blank input throws. Input that has no MESSAGE element yields an empty map.
		if (xmlStr == null || "".equals(xmlStr.trim())) {
			throw new IllegalArgumentException("xmlStr is null or blank!");
		}

		Map<String, String> paramMap = new HashMap<String, String>();
		// 先截取出根节点的字符串
		Pattern p = Pattern.compile(String.format(NODE_VALUE_PATTERN, PARENT_NODE_NAME, PARENT_NODE_NAME));
		Matcher m = p.matcher(xmlStr);
		String messageStr = null;
		if (m.find()) {
			messageStr = m.group();
			if (!"".equals(messageStr.trim())) {
				// 获取所有子节点名称
				p = Pattern.compile(NODE_NAME_PATTERN);
				m = p.matcher(messageStr);
				List<String> nodeNameList = new ArrayList<String>();
				while (m.find()) {
					nodeNameList.add(m.group());
				}
				// 根据每个名称截取相应的值
				for (String nodeName : nodeNameList) {
					// Node names are quoted into the pattern as literal text. The greedy body ends
					// at the last closing tag of that name. A repeated name maps to one key, and a
					// later put overwrites an earlier one.
					p = Pattern.compile(String.format(NODE_VALUE_PATTERN, Pattern.quote(nodeName),
							Pattern.quote(nodeName)));
					m = p.matcher(messageStr);
					if (m.find()) {
						paramMap.put(nodeName, m.group());
					}
				}
			}
		}
		return paramMap;
	}

	/**
	 * 修复路径，以classpath:开头的文件在classpath下，其他文件则按照绝对路径寻找
	 * 
	 * @param filePath
	 * @return
	 */
	public static String fixFilePath(String filePath) {
		if (filePath == null || "".equals(filePath.trim())) {
			throw new IllegalArgumentException("filePath is null or blank!");
		}
		filePath = filePath.trim();
		// The "classpath:" prefix is matched in any case. The rest of the path is appended to the
		// classpath root taken from getResource("/"), turned from a URL into a decoded file path.
		if (filePath.matches("(?i)classpath:.*")) {
			String absolutePathPrefix = new File(URI.create(MerParamsHelper.class.getResource("/").toString())).getPath()
					+ File.separator;
			String pathSuffix = filePath.substring("classpath:".length());
			filePath = absolutePathPrefix + pathSuffix;
		}

		return filePath;
	}

	/**
	 * 对传入的字符串进行Base64编码(默认GBK字符编码)
	 * 
	 * @param content
	 *            待编码的字符串
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String base64Encode(String content) throws UnsupportedEncodingException {
		// Uses GBK to turn the string into bytes.
		return base64Encode(content, DEFAULT_CHARSET);
	}

	/**
	 * 对字符串进行Base64解码(默认GBK字符编码)
	 * 
	 * @param content
	 *            含Base64内容的字符串
	 * @return
	 * @throws IOException
	 */
	public static String base64Decode(String content) throws IOException {
		return base64Decode(content, DEFAULT_CHARSET);
	}

	/**
	 * 对传入的字符串进行Base64编码
	 * 
	 * @param content
	 *            待编码的字符串
	 * @param charset
	 *            字符集
	 * @return 编码后的字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String base64Encode(String content, String charset) throws UnsupportedEncodingException {
		// If the charset name is unknown, this throws UnsupportedEncodingException.
		return base64Encode(content.getBytes(charset));
	}

	/**
	 * 对字节数组进行Base64编码
	 * 
	 * @param content
	 * @return
	 */
	public static String base64Encode(byte[] content) {
		String result = Base64.getEncoder().encodeToString(content);
		// 去掉换行和回车
		result = result.replace("\n", "");
		result = result.replace("\r", "");
		return result;
	}

	/**
	 * 对字符串进行Base64解码
	 * 
	 * @param content
	 *            含Base64内容的字符串
	 * @param charset
	 *            解码后存储内容的字符串
	 * @return
	 * @throws IOException
	 */
	public static String base64Decode(String content, String charset) throws IOException {
		// The decoded bytes are turned into text with the given charset, which must match the
		// charset used before encoding.
		byte[] resultBytes = Base64.getMimeDecoder().decode(content);
		return new String(resultBytes, charset);
	}

	/**
	 * 将Base64修饰的字符串转换为字节数组
	 * 
	 * @param content
	 *            含有Base64修饰的字符串
	 * @return
	 * @throws IOException
	 */
	public static byte[] base64DecodeToBytes(String content) throws IOException {
		return Base64.getMimeDecoder().decode(content);
	}

	/**
	 * 根据字节数组创建相应的字符串(解码)
	 * 
	 * @param content
	 *            含有Base64修饰的字符串的字节数组
	 * @param charset
	 *            相应解析的编码字符集
	 * @return
	 * @throws IOException
	 */
	public static String base64Decode(byte[] content, String charset) throws IOException {
		// The bytes are decoded as Base64 and turned into text with the given charset.
		byte[] resultBytes = Base64.getMimeDecoder().decode(content);
		return new String(resultBytes, charset);
	}
}
