/*
 * Encrypts a byte array block by block with an RSA private key read from PKCS#8 bytes, and
 * decrypts such output with the public key of an X.509 certificate. Both public methods first
 * check their input and build a Cipher. They then walk the input in fixed-size chunks, run doFinal
 * on each chunk and join the results in a ByteArrayOutputStream. Decryption cuts its input every
 * 128 bytes, so it only undoes encryption whose output blocks are each 128 bytes long; with any
 * other block length the chunk boundaries would not line up.
 */
package com.dallanex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Description: RSA加解密工具类
 */
public class RSAUtils {
	
	/**
	 * 密钥算法
	 */
	public static final String KEY_ALGORITHM_RSA = "RSA";
	
	/**
	 * 私钥加密时每段明文的最大长度
	 */
	private static final int MAX_ENCRYPT_LENGTH = 117;
	
	/**
	 * 公钥解密时每段密文的最大长度
	 */
	private static final int MAX_DECRYPT_LENGTH = 128;
	
	/**
	 * <p>为字节数组data使用私钥加密</p>
	 * 
	 * @param data 待加密的字节数组
	 * @param privKeyContent PKCS8编码的私钥文件内容
	 * 
	 * @throws NoSuchAlgorithmException  如果无此算法
	 * @throws InvalidKeySpecException   如果私钥非法
	 * @throws NoSuchPaddingException	  如果无此填充机制
	 * @throws InvalidKeyException	   如果私钥非法
	 * @throws BadPaddingException   	填充出错
	 * @throws IllegalBlockSizeException	数据内容太长
	 * 
	 * @return 返回经RSA私钥加密后的字节数组
	 */
	public static byte[] encryptByPrivateKey(byte[] data, byte[] privKeyContent) 
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchPaddingException, InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, IOException {
		
		// Null data is rejected, but an empty array passes and yields an empty result because the
		// loop below never runs.
		if(data == null){
			throw new IllegalArgumentException("Param data is null!");
		}
		
		if(privKeyContent == null || privKeyContent.length == 0){
			throw new IllegalArgumentException("Param privKeyContent is null or empty!");
		}
		
		// 取得PKCS8EncodedKeySpec对象 
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privKeyContent);
		
		// 指定加密算法 
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM_RSA);
		
		// 取得私钥对象 
		Key privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
		
		// 指定填充算法
		Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
		// One Cipher serves every chunk, because doFinal returns it to its initialized state, so
		// each chunk is encrypted independently with the same key.
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		
		int inputLength = data.length;
		
		ByteArrayOutputStream byteArrayOutputStream = null;
		try{
			byteArrayOutputStream = new ByteArrayOutputStream();
			
			int offSet = 0;
			byte[] cache = null;
			
			// 对数据分段加密
			while(inputLength - offSet > 0){
				// A chunk holds at most 117 bytes, which is the room left in a 128-byte block
				// after the 11 bytes of PKCS#1 v1.5 padding used by the JDK's default RSA cipher.
				// For example, 250 bytes are encrypted as chunks of 117, 117 and 16, giving three
				// output blocks.
				if (inputLength - offSet > MAX_ENCRYPT_LENGTH){
					cache = cipher.doFinal(data, offSet, MAX_ENCRYPT_LENGTH);
				}else{
					cache = cipher.doFinal(data, offSet, inputLength - offSet);
				}
				
				byteArrayOutputStream.write(cache);
				// The offset always advances by a full chunk, so after the short last chunk it
				// passes the input length and the loop ends.
				offSet += MAX_ENCRYPT_LENGTH;
			}
			
			return byteArrayOutputStream.toByteArray();
		}finally{
			// Any error from close is swallowed so that it cannot replace the value being returned
			// or an exception already in flight.
			if(byteArrayOutputStream != null){
				try {
					byteArrayOutputStream.close();
				}catch (IOException e) {
					//Ignore it
				}
				
				byteArrayOutputStream = null;
			}
		}
	}
	
	/**
	 * <p>使用由CER证书提取的公钥解密encryptedData</p>
	 * 
	 * @param encryptedData 待解密数据
	 * @param certContent CER公钥证书内容
	 * 
	 * @throws NoSuchAlgorithmException  如果无此算法
	 * @throws CertificateException	  如果证书格式非法
	 * @throws NoSuchPaddingException	  如果无此填充机制
	 * @throws InvalidKeyException	   如果证书非法
	 * @throws BadPaddingException       填充出错
	 * @throws IllegalBlockSizeException	数据内容太长
	 * 
	 * @return 返回解密后的字节数组
	 */
	public static byte[] decryptByCertificate(byte[] encryptedData, byte[] certContent)
			throws NoSuchAlgorithmException, CertificateException, NoSuchPaddingException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException, IOException {
		
		if(encryptedData == null){
			throw new IllegalArgumentException("Param encryptedData is null!");
		}
		
		if(certContent == null || certContent.length == 0){
			throw new IllegalArgumentException("Param certContent is null or empty!");
		}
		
		// 获取证书
		X509Certificate x509Certificate = getCertificate(certContent);
		
		// 指定填充算法、获取公钥
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHM_RSA);
		// Initializing with the certificate makes the cipher decrypt with the certificate's public
		// key.
		cipher.init(Cipher.DECRYPT_MODE, x509Certificate);
		
		int inputLength = encryptedData.length;
		
		ByteArrayOutputStream byteArrayOutputStream = null;
		try{
			byteArrayOutputStream = new ByteArrayOutputStream();
			
			int offSet = 0;
			byte[] cache = null;
			
			while(inputLength  - offSet > 0){
				
				// Ciphertext is cut every 128 bytes; for example, 384 bytes decrypt as three
				// blocks of 117, 117 and 16 plaintext bytes in the 250-byte case above. A shorter
				// tail is handed to doFinal as it is.
				if(inputLength - offSet > MAX_DECRYPT_LENGTH){
					cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_LENGTH);
				}else{
					cache = cipher.doFinal(encryptedData, offSet, inputLength - offSet);
				}
				
				byteArrayOutputStream.write(cache);
				offSet += MAX_DECRYPT_LENGTH;
			}
			
			return byteArrayOutputStream.toByteArray();
		}finally{
			if(byteArrayOutputStream != null){
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
				}
				byteArrayOutputStream = null;
			}
		}
	}
	
	/**
	 * <p>获取公钥证书对象</p>
	 * 
	 * @param certContent byte[] 公钥证书内容
	 * 
	 * @throws CertificateException 如果证书非法
	 * 
	 * @return X509Certificate 返回证书对象
	 */
	private static X509Certificate getCertificate(byte[] certContent) throws CertificateException {
		
		X509Certificate x509Certificate = null;
		
		// CERTIFICATE_TYPE is declared at the end of the class; as a compile-time constant it can
		// be used here whatever its position.
		CertificateFactory certificateFactory = CertificateFactory.getInstance(CERTIFICATE_TYPE);
		
		ByteArrayInputStream bais = null;
		
		try{
			bais = new ByteArrayInputStream(certContent);
			// generateCertificate parses the first certificate in the bytes, which may be DER or
			// PEM text.
			x509Certificate = (X509Certificate)certificateFactory.generateCertificate(bais);
		}finally{
			if(bais != null){
				try{
					bais.close();
				}catch(Exception e){
					
				}
			}
		}
		
		return x509Certificate;
	}
	
	/**
	 * 密钥证书类型
	 */
	public static final String CERTIFICATE_TYPE = "X.509";

}
