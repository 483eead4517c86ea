/*
 * Uses DES with ECB mode, PKCS5 padding and a fixed eight-byte key held in the class. The hex is
 * turned into bytes by DelPublic.HEX2bytes and the plaintext is read as UTF-8. Bad hex, a wrong
 * block length or bad padding all end in the null return.
 */
package com.WellaTra.upgrade;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 升级锁文件的DES解密
 */
public class DelEncrypt {

	private static final byte[] KEY = { 'W', 'e', 'l', 'l', 'a', 'T', 'r', 'a' };

	/**
	 * 解密16进制的密文，不能解密时返回null
	 */
	public String decryptWithDES(String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DES"));
			return new String(cipher.doFinal(DelPublic.HEX2bytes(text)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
