/*
 * Signs strings with SHA1withRSA using a PKCS#8 private key, and verifies Base64 signatures
 * against the public key in an X.509 certificate. The overloads form a chain: the no-path versions
 * read file paths from the SignVerProp resource bundle, the path versions load file bytes through
 * a cache keyed by path, and the byte versions parse the key or certificate and do the work. Text
 * is encoded with the caller's charset or, when that is blank, with the class-wide
 * CHARACTERENCODE. Signer and verifier must use the same charset for a signature to match.
 * Failures are printed and rethrown as SignEncException.
 */
package com.dallanex;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
* <p> <b>签名和验签方法.</b></p>
* 
* <p> 本类中的静态方法分别用于进行签名和验签</p>
* 
*/

public class SignEnc {
	
	/** 默认字符集[签名和验签时使用]  */
	static String CHARACTERENCODE = "gb2312";
	
	/**文件内容的缓存**/
	static Map<String, byte[]> fileMap = new ConcurrentHashMap<String, byte[]>();
	
	
	/**
	* <p>该方法使用默认的配置文件中提供的商户私钥和默认字符集，对指定字符串进行签名并转换为 base64 串</p> 
	* 
	* @param dataString 需要进行签名的源字符串
	* @return <p>对指定字符串进行签名后的 base64 串 ,为 BASE64 编码</p>
	* 
	* @throws SignEncException 任意参数为空、已设置的私钥无效时，抛出该异常
	* 
	*/
	public static String sign(String dataString) throws SignEncException{

		ResourceBundle rb = null;
		String merPriKeyPath = null;
		// Only null is checked here; blank data is rejected by the three-argument overload.
		if(dataString == null){
			throw new SignEncException("the data string to be signed cannot be null");
		}
		try{
			// The bundle is looked up on every call; a missing properties file becomes
			// SignEncException rather than MissingResourceException.
			rb = ResourceBundle.getBundle("com.dallanex.SignVerProp");
		}
		catch (MissingResourceException mre){
			throw new SignEncException("cannot find the SignVerProp.properties");
		}
		try{
			merPriKeyPath = rb.getString("mer.prikey.path");
		}
		catch (MissingResourceException mre){
			throw new SignEncException("cannot find the value of mer.prikey.path in property file");
		}
		if(merPriKeyPath==null||merPriKeyPath.trim().length()==0){
			throw new SignEncException("cannot find the value of mer.prikey.path in property file");
		}
		// A null charset makes signing fall back to CHARACTERENCODE.
		return sign(dataString,null,merPriKeyPath);
	}
	
	
	/**
	* <p>该方法使用默认的配置文件中提供的平台公钥证书和默认字符集，对指定数据和签名值进行验签</p> 
	* 
	* <p>注意：平台公钥证书的路径在 com.dallanex.SignVerProp.properties 文件 plat.cert.path 配置项中设置</p>
	* 
	* @param  dataString 需要进行验签的源字符串
	* @param  signString 需进行验签的签名值的 base64 串， BASE64 编码
	* 
	* @return <p>如果验签成功，返回 true ，失败返回 false</p>
	* 
	* @throws SignEncException 如果任意参数为空，或验签过程操作失败，抛出该异常
	*/
    public static boolean verify(String dataString,String signString) throws SignEncException{
		ResourceBundle rb = null;
		String platCertPath = null;
		// Only dataString is checked here; a null or blank signString is rejected by the
		// four-argument overload.
		if(dataString == null){
			throw new SignEncException("the data string to be signed cannot be null");
		}
		try{
			rb = ResourceBundle.getBundle("com.dallanex.SignVerProp");
		}catch (MissingResourceException mre){
			throw new SignEncException("cannot find the SignVerProp.properties");
		}
		try{
			platCertPath = rb.getString("plat.cert.path");
		}
		catch (MissingResourceException mre){
			throw new SignEncException("cannot find the value of plat.cert.path in property file");
		}
		if(platCertPath==null||platCertPath.trim().length()==0){
			throw new SignEncException("cannot find the value of plat.cert.path in property file");
		}
		// A null charset makes verification fall back to CHARACTERENCODE.
		return verify(dataString,signString,null,platCertPath);
	}
	
    /**
   	* <p>该方法用于修改签名和验签过程中所使用的默认字符集设置</p> 
   	* 
   	* @param CharacterEncode String 字符编码
   	*/
	public static void setCharacterEncode(String CharacterEncode){
		// The value is not checked here and applies to every later call in any thread. An unknown
		// or null name only surfaces when getBytes fails, and the failure is reported as a sign or
		// verify SignEncException.
		CHARACTERENCODE = CharacterEncode;
	}
	
	/**
	* <p>该方法使用传入的字符集，对指定字符串和指定商户私钥路径的私钥进行签名</p> 
	* 
	* @param dataString 需要进行签名的源字符串
	* @param charset 字符集,如果为空则使用默认设置进行
	* @param keyPath 商户私钥的文件路径
	* 
	* @return <p>对指定字符串进行签名后的 base64 串</p>
	* 
	* @throws SignEncException 如果任意参数为空、已设置的私钥无效、读文件错误时抛出该异常
	* 
	*/
    public static String sign(String dataString, String charset, String keyPath)
			throws SignEncException {
		// Data made only of whitespace is rejected too, so such a string can never be signed.
		if (dataString == null || "".equals(dataString.trim())) {
			throw new SignEncException(
					"the data string to be signed cannot be null");
		}
		if (keyPath == null || "".equals(keyPath.trim())) {
			throw new SignEncException("the keyPath cannot be null");
		}
		// The key bytes come from the path cache, so a key file replaced after its first read is
		// not seen.
		byte[] merPrikeyByte = getFileContent(keyPath);
		return sign(dataString, charset, merPrikeyByte);
	}
    
    /**
	* <p>该方法使用传入的字符集，对指定字符串和私钥的二进制数据进行签名</p> 
	* 
	* @param dataString 需要进行签名的源字符串
	* @param charset 字符集,如果为空则使用默认设置进行
	* @param keyContent 商户私钥的二进制内容
	* 
	* @return <p>对指定字符串进行签名后的 base64 串</p>
	* 
	* @throws SignEncException 如果任意参数为空、已设置的私钥无效、签名失败时抛出该异常
	* 
	*/
	public static String sign(String dataString, String charset,  byte[] keyContent) 
	throws SignEncException{
		
		if(dataString == null || "".equals(dataString.trim())  ){
			throw new SignEncException("the data string to be signed cannot be null");
		}
		if(keyContent == null ||keyContent.length == 0  ){
			throw new SignEncException("the keyContent cannot be null");
		}

		// The steps are to parse the PKCS#8 key, sign the encoded text, and then Base64-encode the
		// signature bytes.
		PrivateKey pk = getPrivateKey(keyContent);
		byte[] signbyte = makeSignByte(dataString,pk ,charset );
		return formatSignByteToString(signbyte);
	}
	
	/**
	* <p>该方法使用传入的报文签名字符串、验签证书路径和字符集，对指定字符串进行验签</p> 
	* 
	* @param dataString 需要进行签名的源字符串
	* @param signString 需进行验签的签名值的 Base64 串
	* @param charset 字符集,如果为空则使用默认设置进行
	* @param certPath 验签证书的路径
	* 
	* @return <p>如果验签成功，返回 true ，失败返回 false</p>
	* 
	* @throws SignEncException 如果任意参数为空、验签证书读取失败、无效、验签失败时抛出该异常
	* 
	*/
    public static boolean verify(String dataString,String signString, String charset,String certPath)
			throws SignEncException {
		if (dataString == null || "".equals(dataString.trim())) {
			throw new SignEncException(
					"the data string to be signed cannot be null");
		}
		if (signString == null || "".equals(signString.trim())) {
			throw new SignEncException("the signString cannot be null");
		}
		if (certPath == null || "".equals(certPath.trim())) {
			throw new SignEncException("the certPath cannot be null");
		}
		// The certificate bytes are cached by path just like the key file.
		byte[] certByte = getFileContent(certPath);
		return verify(dataString, signString, charset, certByte);
	}
    
    /**
	* <p>该方法使用传入的报文签名字符串、验签证书二进制数据和字符集，对指定字符串进行验签</p> 
	* 
	* @param dataString 需要进行签名的源字符串
	* @param signString 需进行验签的签名值的 Base64 串
	* @param charset 字符集,如果为空则使用默认设置进行
	* @param certContent 验签证书二进制数据
	* 
	* @return <p>如果验签成功，返回 true ，失败返回 false</p>
	* 
	* @throws SignEncException 如果任意参数为空、验签证书读取失败、无效、验签失败时抛出该异常
	* 
	*/
    public static boolean verify(String dataString,String signString, String charset,byte[] certContent)
	               throws SignEncException{
		if(dataString == null || "".equals(dataString.trim())  ){
			throw new SignEncException("the data string to be signed cannot be null");
		}
		if(signString == null || "".equals(signString.trim())  ){
			throw new SignEncException("the signString cannot be null");
		}
		if(certContent == null || certContent.length == 0  ){
			throw new SignEncException("the certContent cannot be null");
		}

		// A certificate that cannot be parsed fails here with "load the cert failed", before any
		// signature work is done.
		X509Certificate cert = getCertificateObject(certContent);
        return getVerifyValue(dataString, signString, cert, charset);
	}
	

	private static boolean getVerifyValue(String dataString, String signString,
			X509Certificate cert, String charset) throws SignEncException {
		boolean verifyValue = false;
		try{
			// The MIME decoder ignores line breaks and other characters outside the Base64
			// alphabet, so a signature wrapped over several lines still decodes.
			byte[] signed = Base64.getMimeDecoder().decode(signString);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(cert);
			// The charset must match the one used when signing, or the digest differs and verify
			// returns false.
			if(charset == null||"".equals(charset.trim())){
				sig.update(dataString.getBytes(CHARACTERENCODE));
			}else{
				sig.update(dataString.getBytes(charset.trim()));
			}
			// A well-formed signature that does not match returns false. A signature that cannot
			// be parsed makes verify throw, and that surfaces as SignEncException("verify failed")
			// instead of false.
			verifyValue= sig.verify(signed);

		}catch(Exception e){
			e.printStackTrace();
			throw new SignEncException("verify failed");
		}
		return verifyValue;
	}
    
    /**
	* <p>通过证书二进制数据生成证书对象</p>  
	* 
	* @param certByte 证书二进制数据
	* 
	* @return
	* 	X509Certificate类型的证书对象
	* @throws SignEncException 如果证书二进制数据读取不成功时抛出该异常
	* 
	*/
	private static X509Certificate getCertificateObject(byte[] certByte)
			throws SignEncException {

		CertificateFactory cf = null;
		X509Certificate cert = null;
		ByteArrayInputStream bais = null;
		try {
			cf = CertificateFactory.getInstance("X.509");
			bais = new ByteArrayInputStream(certByte);
			// The bytes may hold DER or PEM text, and only the first certificate is read.
			cert = (X509Certificate) cf.generateCertificate(bais);
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignEncException("load the cert failed");
		} finally {
			if (bais != null) {

				try {
					bais.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bais = null;

			}
		}
		return cert;

	}

   /**
   * <p>将签名字节数组内容转换为 base64 串</p>   
   * 
   * @param signbyte 签名字节数组
   * 
   * @return 经过 BASE64 编码后的 base64 串
   * @throws SignEncException 如果 base64 编码或 base64 串生成失败时抛出该异常
   * 
   */
	private static String formatSignByteToString(byte[] signbyte)
			throws SignEncException {
		String b64Str = null;
		try {
			// The basic encoder gives one unwrapped line of standard Base64.
			b64Str = Base64.getEncoder().encodeToString(signbyte);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignEncException("base64 generation failed");
		}
		try{
			// readLine drops line terminators, so the lines are joined into one; for example
			// "AB\nCD" becomes "ABCD".
			BufferedReader br = new BufferedReader(new StringReader(b64Str));
			String tmpStr = "";
			String tmpStr1 = "";
			while ((tmpStr = br.readLine()) != null){
				tmpStr1 = tmpStr1 + tmpStr;
			}
			b64Str = tmpStr1;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SignEncException("BufferedReader failed");
		}
		return b64Str;
	}

   /**
   * <p>使用指定私钥对特定字符串进行签名，并转化为相应的字节数组。</p>   
   * 
   * @param dataString 源字符串
   * @param pk 私钥
   * @param charset 字符集,如果为空则使用默认设置进行
   * 
   * @return 通过私钥签名后的字节数组
   * @throws SignEncException 当签名过程中出现错误时抛出该异常
   * 
   */
	private static byte[] makeSignByte(String dataString, PrivateKey pk ,String charset) 
	throws SignEncException{
		Signature sig = null;
		byte[] sb = null;
		try{
			// This must stay the same algorithm that getVerifyValue uses, or no signature made
			// here would verify.
			sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(pk);
			if(charset == null||"".equals(charset.trim())){
				sig.update(dataString.getBytes(CHARACTERENCODE));
			}else{
				sig.update(dataString.getBytes(charset.trim()));
			}
			sb = sig.sign();
		}catch(Exception e){
			e.printStackTrace();
			throw new SignEncException("sign procedure failed");
		}
		return sb;
	}

   /**
   *  <p>根据指定的字节数组生成相应私钥</p>   
   * 
   * @param kb 私钥文件对应字节数组
   * 
   * @return 私钥
   * @throws SignEncException 如果通过字节数组生成密钥失败时抛出该异常
   * 
   */
	private static PrivateKey getPrivateKey(byte[] kb) 
	throws SignEncException{
		KeyFactory kf = null;
		PrivateKey pk = null;
		try{
			// The bytes must be DER PKCS#8; a PEM text key or a PKCS#1 key fails here with
			// SignEncException.
			PKCS8EncodedKeySpec peks = new PKCS8EncodedKeySpec(kb);
			kf = KeyFactory.getInstance("RSA");
			pk = kf.generatePrivate(peks);
		}catch(Exception e){
			e.printStackTrace();
			throw new SignEncException("invalid primary key format");
		}
		return pk;
	}

   /**
   * <p>根据指定文件路径读取文件内容的字节数组</p>   
   *   
   * @param filePath 文件路径
   * @return 文件的内容的二进制数据
   * @throws SignEncException 当试图读取文件过程中出现错误时抛出该异常
   * 
   */
	private static byte[] getFileContent(String filePath) 
	throws SignEncException{
		byte[] data = null;
		FileInputStream fis = null;
		File f = null;
		try{
			// This check-then-put is not atomic. Two threads may both read the same file, and the
			// map then simply keeps one of the two arrays.
			if(!fileMap.containsKey(filePath)){
				f = new File(filePath);
				if(!f.exists()){
					// SignEncException is not an IOException, so a missing file leaves the cache
					// untouched.
					throw new SignEncException(filePath+"isnot exists");
				}
				// The buffer is sized from the file length at this moment, cast to int.
				data = new byte[(int)f.length()];
				
				fis = new FileInputStream(f);
				// A single read call fills the buffer, and the result is cached under the path as
				// it was passed in, without resolving it.
				fis.read(data);
				fis.close();
				fileMap.put(filePath,data);
			}else{
				data = fileMap.get(filePath); 	
			}
		}catch(IOException e){
			e.printStackTrace();
			// Any read failure empties the whole cache, so every file is read again on its next
			// use.
			fileMap.clear();
			throw new SignEncException("read file to  byteArray failed");
		}finally{
			if(fis != null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fis = null;
			
			}
		}
		return data;
	}

}
