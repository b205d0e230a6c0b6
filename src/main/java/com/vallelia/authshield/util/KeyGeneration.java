/*
 * Handles RSA keys passed around as Base64 strings without line breaks. Keygen creates a 2048-bit
 * pair. RSAEncrypt encrypts text with the public half, and RSADecrypt reverses it with the private
 * half, both using PKCS#1 v1.5 padding. Text is converted with the platform default charset in
 * both directions, so the sender and the receiver must use the same charset for non-ASCII input.
 */
package com.vallelia.authshield.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class KeyGeneration {
	private static String TAG = "KeyGeneration";

	/**
	 * Returns {public, private}, where the public key is X.509-encoded and the private key
	 * PKCS#8-encoded, as getEncoded produces for RSA. If RSA is unavailable, index 0 holds "ERROR
	 * GENERATING" and index 1 stays null.
	 */
	public String[] Keygen() {
		KeyPairGenerator kpg;
		String key[] = new String[2];
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair keyPair = kpg.genKeyPair();
			byte[] pubkey = keyPair.getPublic().getEncoded();
			byte[] privkey = keyPair.getPrivate().getEncoded();

			String b64_priv = Base64.encodeToString(privkey, Base64.NO_WRAP);
			String b64_pub = Base64.encodeToString(pubkey, Base64.NO_WRAP);

			key[0] = b64_pub;
			key[1] = b64_priv;

		} catch (NoSuchAlgorithmException e) {
			key[0] = "ERROR GENERATING";

			if (MyConstant.isPrintException)
				e.printStackTrace();
		}
		return key;

	}

	/**
	 * publicKey must be the Base64 of an X.509 key, such as index 0 from Keygen. With PKCS#1
	 * padding, a 2048-bit key accepts at most 256 − 11 = 245 input bytes, so the 16-character key
	 * from updateIp fits.
	 */
	public byte[] RSAEncrypt(final String plain, String publicKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException
	{
		byte[] pub = Base64.decode(publicKey, Base64.NO_WRAP);
		KeyFactory keyFact = KeyFactory.getInstance("RSA");
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pub);
		PublicKey k_public = keyFact.generatePublic(pubKeySpec);


		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, k_public);
		return cipher.doFinal(plain.getBytes());
	}

	/**
	 * privateKey must be Base64 PKCS#8. The padding is PKCS#1 v1.5, as RSAEncrypt and the server
	 * use.
	 */
	public String RSADecrypt(byte[] ciphertext, String privateKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeySpecException {
		Cipher pkCipher = null;
		pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		byte[] priv = Base64.decode(privateKey, Base64.NO_WRAP);
		KeyFactory keyFact = KeyFactory.getInstance("RSA");
		PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(priv);
		PrivateKey k_private = keyFact.generatePrivate(privKeySpec);
		pkCipher.init(Cipher.DECRYPT_MODE, k_private);
		byte[] decipheredText = pkCipher.doFinal(ciphertext);
		// The bytes are decoded with the platform default charset, matching the getBytes call in
		// RSAEncrypt.
		return new String(decipheredText);
	}
}
