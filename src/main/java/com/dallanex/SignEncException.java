/*
 * Checked exception carrying a message for signing and verification failures.
 */
package com.dallanex;

/**
 * <p>自定义签名验签异常类</p>
 * 
 */
public class SignEncException extends Exception {
   
	private static final long serialVersionUID = 1L;

	public SignEncException(){
	   super();
	}
	
	public SignEncException(String s) {
	   super(s);
	}
	
}
