/*
 * Text with umlauts must survive encrypt and then decrypt unchanged, and the ciphertext must
 * differ from it. Input that is not ciphertext must raise IllegalArgumentException.
 */
package com.allavan.system.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Encrypting and decrypting with the built-in key and with a given key. */
public class CryptoUtilTest {

	@Test
	public void roundTripsWithBuiltInAndGivenKey() throws Exception {
		String plain = "It's a secret, äöü";
		String cipher = CryptoUtil.encrypt(plain);
		assertNotEquals(plain, cipher);
		assertEquals(plain, CryptoUtil.decrypt(cipher));
		assertEquals(plain, CryptoUtil.decrypt(CryptoUtil.encrypt(plain, "123456abcde"), "123456abcde"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesTextThatIsNoCipherText() {
		CryptoUtil.decrypt("plain password");
	}
}
