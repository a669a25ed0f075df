package com.quamera.sso.common.crypto;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA on the JDK's own provider ("RSA/ECB/PKCS1Padding"). Text is UTF-8; the cipher text is a
 * hex string. A public key is given as its modulus and exponent in hex, or as a PublicKey; a
 * private key as the hex of its PKCS#8 encoding (PrivateKey.getEncoded()), or as a PrivateKey.
 */
class RSA {
	/**
	 * With PKCS#1 v1.5 padding, one call takes at most the key size in bytes minus 11 (245 bytes
	 * of UTF-8 for a 2048-bit key). Longer text fails and comes back as an AgentException.
	 */
	private static final String CIPHER_TRANS = "RSA/ECB/PKCS1Padding";
	private static final String CHAR_SET = "UTF-8";

	protected String encrypt(String text, String modulus, String exponent) throws AgentException {
		try {
			// Both numbers are read as hex; for example, exponent "10001" is 65537. A non-hex
			// string throws NumberFormatException, which is reported as FailedToEncrypt.
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(modulus, 16), new BigInteger(exponent, 16));
			return encrypt(text, KeyFactory.getInstance("RSA").generatePublic(spec));
		} catch (AgentException e) {
			throw e;
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
		}
	}

	protected String encrypt(String text, PublicKey publicKey) throws AgentException {
		try {
			return CryptUtil.getHexStringFromBytes(doFinal(Cipher.ENCRYPT_MODE, publicKey, text.getBytes(CHAR_SET)));
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToEncrypt, e);
		}
	}

	protected String decrypt(String text, String privateKeyHexString) throws AgentException {
		try {
			// Expects the hex of a PKCS#8 encoding, the form PrivateKey.getEncoded() gives for RSA
			// keys.
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(CryptUtil.getBytesFromHexString(privateKeyHexString));
			return decrypt(text, KeyFactory.getInstance("RSA").generatePrivate(spec));
		} catch (AgentException e) {
			throw e;
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
		}
	}

	protected String decrypt(String text, PrivateKey privateKey) throws AgentException {
		try {
			// The text must be the hex string that encrypt produced; the decrypted bytes are read
			// as UTF-8.
			return new String(doFinal(Cipher.DECRYPT_MODE, privateKey, CryptUtil.getBytesFromHexString(text)), CHAR_SET);
		} catch (Exception e) {
			throw new AgentException(AgentExceptionCode.FailedToDecrypt, e);
		}
	}

	private byte[] doFinal(int mode, Key key, byte[] input) throws Exception {
		// A fresh Cipher on every call, so no state is shared between calls or threads.
		Cipher cipher = Cipher.getInstance(CIPHER_TRANS);
		cipher.init(mode, key);
		return cipher.doFinal(input);
	}
}
