/*
 * Wraps the standard JCA for RSA. It generates 2048-bit key pairs, encrypts a string with either
 * key, decrypts bytes with either key, and reads an X.509 certificate from a stream. Each call
 * creates a new Cipher from the bare RSA transformation, so mode and padding are the provider
 * defaults. Strings use the platform default charset in both directions.
 */
package com.peldelia.system.impl.helper;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

public class RSAHelper {
	private static final String ALGORITHM = "RSA";
	private static final String CERT_TYPE = "X.509";

	/**
	 * 生成钥匙对
	 * 
	 * @return
	 * @throws Exception
	 */
	public static KeyPair generateKeyPair() throws Exception {
		KeyPairGenerator kpg;

		kpg = KeyPairGenerator.getInstance(ALGORITHM);

		// 2048-bit keys. With the usual PKCS#1 v1.5 padding, one doFinal takes at most 256 - 11 =
		// 245 bytes of plaintext.
		kpg.initialize(2048, new SecureRandom());

		KeyPair keypair = kpg.generateKeyPair();

		return keypair;
	}

	/**
	 * 加密
	 * 
	 * @param plainText
	 * @param privateKey
	 * @return
	 * @throws Exception
	 */
	public static byte[] encrypt(String plainText, PrivateKey privateKey) throws Exception {

		byte[] encrypted = null;

		// Encrypting with the private key pairs with decrypt(byte[], PublicKey), so anyone holding
		// the public key can read the result.
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		// If the input exceeds the one-block limit noted in generateKeyPair, doFinal throws;
		// nothing is split into chunks.
		encrypted = cipher.doFinal(plainText.getBytes());

		return encrypted;
	}

	public static byte[] encrypt(String plainText, PublicKey publicKey) throws Exception {

		byte[] encrypted = null;

		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		encrypted = cipher.doFinal(plainText.getBytes());

		return encrypted;
	}

	/**
	 * 解密
	 * 
	 * @param cipherBytes
	 * @param publicKey
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(byte[] cipherBytes, PublicKey publicKey) throws Exception {
		byte[] decrypted = null;

		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		decrypted = cipher.doFinal(cipherBytes);

		// Uses the default charset, mirroring encrypt, so non-ASCII text only round-trips when
		// both sides share that default.
		return new String(decrypted);
	}

	public static String decrypt(byte[] cipherBytes, PrivateKey privateKey) throws Exception {
		byte[] decrypted = null;

		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		decrypted = cipher.doFinal(cipherBytes);

		return new String(decrypted);
	}

	/**
	 * Reads one certificate; the caller keeps ownership of the stream and closes it.
	 */
	public static Certificate readX509Certificate(InputStream in) throws CertificateException {
		CertificateFactory certFactory = CertificateFactory.getInstance(CERT_TYPE);
		return certFactory.generateCertificate(in);
	}

}
