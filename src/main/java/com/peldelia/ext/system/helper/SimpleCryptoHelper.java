/*
 * Encrypts and decrypts strings through CryptoUtil and puts a fixed marker in front of every
 * ciphertext. The marker lets decrypt tell encrypted values from plain ones, and plain values pass
 * through untouched. The keyed variants catch any exception and return null, while the unkeyed
 * ones have no catch.
 */
package com.peldelia.ext.system.helper;

import com.allavan.system.utility.CryptoUtil;

/**
 * 简单的加解密辅助类
 * 
 */
public class SimpleCryptoHelper {

	public static String encrypt(String str){
		if (str == null) return null;
		
		// The result is the marker followed by CryptoUtil's output; decrypt strips exactly this
		// marker before decrypting.
		String prefix = getCipherPrefix();
		return prefix + CryptoUtil.encrypt(str);
	}
	
	public static String decrypt(String str){
		if(str == null) return null;
		
		String prefix = getCipherPrefix();
		// Only input that starts with the marker is decrypted; anything else, such as "haha", is
		// returned unchanged.
		if (str.startsWith(prefix)){
			return CryptoUtil.decrypt(str.substring(prefix.length()));
		} else { //not encrypted, don't do decrypted operation.
			return str;
		}
	}
	
	public static String encrypt(String str, String key){
		if (str == null) return null;
		
		String prefix = getCipherPrefix();
		try {
			return prefix + CryptoUtil.encrypt(str, key);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String decrypt(String str, String key){
		if(str == null) return null;
		
		String prefix = getCipherPrefix();
		if (str.startsWith(prefix)){
			try {
				return CryptoUtil.decrypt(str.substring(prefix.length()), key);
			} catch (Exception e) {
				return null;
			}
		} else { //not encrypted, don't do decrypted operation.
			return str;
		}
	}

	/**
	 * This is the only place the marker is defined. If it changes, values stored with the old
	 * marker no longer match, and decrypt returns them as they are.
	 */
	public static String getCipherPrefix(){
		return "{3DES}";
	}
	
	public static void main(String[] args) throws Exception {
		
		String srcstr = "It's a secrete.";
		String key = "123456abcde";
		String cipher = SimpleCryptoHelper.encrypt(srcstr);
		
		System.out.println(SimpleCryptoHelper.decrypt(cipher));
		System.out.println(SimpleCryptoHelper.decrypt("haha"));
		
		cipher = SimpleCryptoHelper.encrypt(srcstr, key);
		System.out.println(SimpleCryptoHelper.decrypt(cipher, key));
	}
}
