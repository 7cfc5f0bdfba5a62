/*
 * Runs the library once from end to end. It signs a string and verifies that signature using the
 * default configuration. It then builds a merchant request in which one field is encrypted, and
 * reads that request back with the same helper.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.dallanex.SignEnc;
import com.dallanex.mer.MerParamsHelper;
import com.dallanex.mer.UmMerHelper;

/**
 * <p>示例：一个商户程序如何调用本库，在项目根目录下运行</p>
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// 使用 SignVerProp.properties 中的默认私钥和证书签名、验签
		String data = "商户订单 20261212001 金额 100.00元";
		// The one-argument sign and verify read their key, certificate and charset from
		// configuration, so this call takes no key material.
		String sign = SignEnc.sign(data);
		System.out.println("sign:     " + sign);
		System.out.println("verified: " + SignEnc.verify(data, sign));

		// 商户一方：组装请求，加密 CARDNO 字段，不做 URL 编码
		UmMerHelper merchant = new UmMerHelper();
		merchant.setPrivateKeyFilePath("keys/mer_prikey.key");
		merchant.setCertFilePath("keys/plat_cert.cer");
		// Both paths must be set before init; if the private key path is missing, init throws
		// IllegalStateException.
		merchant.init();

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("MCODE", "M0001");
		params.put("ORDERID", "20261212001");
		params.put("AMOUNT", "100.00");
		params.put("CARDNO", "6222020200112233445");
		List<String> rsaFields = new ArrayList<String>();
		rsaFields.add("CARDNO");
		// The false argument leaves the message XML without URL encoding. With true, the result
		// must be URL-decoded before it can be parsed.
		String request = merchant.setupRequestParams(params, MerParamsHelper.DEFAULT_CHARSET, rsaFields, false);
		System.out.println("request:  " + request);

		// 平台一方：示例证书属于示例私钥，故可读回该报文，验签并解密 CARDNO
		Map<String, String> parsed = merchant.parseResponseParams(request, rsaFields);
		System.out.println("parsed:   " + parsed);
	}
}
