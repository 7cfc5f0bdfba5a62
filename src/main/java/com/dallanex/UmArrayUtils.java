/*
 * Appends the slice [startIndex, endIndex) of one byte array to a copy of another, after checking
 * both arrays and the bounds.
 */
package com.dallanex;

/**
 * <p>Description: 与Java的数组操作：System.arraycopy, java.util.Arrays 相关的功能类</p>
 * 
 */
public class UmArrayUtils {

	/**
	 * <p>将target中从下标startIndex到endIndex(不包括)的子数组追加到source后面</p>
	 * 
	 * @param source
	 * @param target
	 * @param startIndex
	 * @param endIndex
	 * 
	 * @throws IllegalArgumentException 如果任意参数为null，或 startIndex、endIndex下标非法
	 * 
	 * @return 返回追加至source后面后的数组
	 */
	public static byte[] addAll(byte[] source, byte[] target, int startIndex, int endIndex){
		
		if(source == null){
			throw new IllegalArgumentException("Param source is null!");
		}
		
		if(target == null){
			throw new IllegalArgumentException("Param target is null!");
		}
		
		// startIndex must be a real index into target, so an empty target is always rejected, even
		// with both indexes at 0.
		if(startIndex < 0 || startIndex > (target.length - 1)){
			throw new IllegalArgumentException("Param startIndex["+startIndex+"] is invalid.");
		}
		
		if(endIndex < 0 || endIndex > target.length || endIndex < startIndex){
			throw new IllegalArgumentException("Param endIndex["+endIndex+"] is invalid.");
		}
		
		// An empty range returns source itself, not a copy, so the caller then shares that array.
		if(startIndex == endIndex){
			return source;
		}
		
		// For example, a 3-byte source with range 2 to 5 gives 6 bytes: source at 0..2, then
		// target[2..4] at 3..5.
		int length = source.length + endIndex - startIndex;
		
		byte[] dest = new byte[length];
		
		System.arraycopy(source, 0, dest, 0, source.length);
		
		System.arraycopy(target, startIndex, dest, source.length, endIndex - startIndex);
		
		return dest;
	}
}
