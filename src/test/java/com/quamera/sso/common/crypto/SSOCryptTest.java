/*
 * Round-trips text through SSOCrypt's symmetric ciphers and through RSA with a freshly generated
 * key pair. It checks the salted SHA-256 digest against a known value and checks that a type
 * without a cipher fails with FailedGetCrypt. TEXT mixes pipe-separated ASCII fields with two
 * non-ASCII characters, so every round trip covers multibyte characters.
 */
package com.quamera.sso.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;

class SSOCryptTest {

	private static final String TEXT = "user01|127.0.0.1|20250101093000|\uD55C\uAE00";

	@ParameterizedTest
	@ValueSource(strings = { "DES", "TDES", "AES128", "AES192", "AES256" })
	void symmetricCipherGivesTheTextBack(String type) throws Exception {
		CryptEncType encType = SSOCrypt.getCryptEncType(type);
		String key = "k3y-0123456789abcdefghijklmnopq";
		// The same key string serves all five types, and the ciphertext must differ from the text.
		String cipher = SSOCrypt.getInstance().encrypt(encType, key, TEXT);
		assertNotEquals(TEXT, cipher);
		assertEquals(TEXT, SSOCrypt.getInstance().decrypt(encType, key, cipher));
		// the same hex with its bytes separated by spaces
		assertEquals(TEXT, SSOCrypt.getInstance().decrypt(encType, key, cipher.replaceAll("(..)(?!$)", "$1 ")));
		// texts ending in a line break, one short of a block and one of a whole block
		for (String text : new String[] { "line one\n", "sixteen bytes.\r\n" }) {
			assertEquals(text, SSOCrypt.getInstance().decrypt(encType, key, SSOCrypt.getInstance().encrypt(encType, key, text)));
		}
	}

	@Test
	void typeWithNoCipherHereFailsAsFailedGetCrypt() {
		AgentException e = assertThrows(AgentException.class, () -> SSOCrypt.getInstance().encrypt(CryptEncType.ARIA256, "k3y", TEXT));
		// encrypt wraps the failure in a second AgentException, and the test checks the code on
		// the inner one.
		assertEquals(AgentExceptionCode.FailedGetCrypt, assertInstanceOf(AgentException.class, e.getCause()).getExceptionCode());
	}

	@Test
	void rsaWithModulusExponentAndPrivateKeyHexGivesTheTextBack() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();

		// The public key goes in as hex strings of BigInteger modulus and exponent; the private
		// key goes in as hex of its encoded PKCS#8 form.
		String cipher = SSOCrypt.encrypRSA(TEXT, pub.getModulus().toString(16), pub.getPublicExponent().toString(16));
		assertEquals(TEXT, SSOCrypt.decryptRSA(cipher, HexFormat.of().formatHex(pair.getPrivate().getEncoded())));
	}

	@Test
	void sha256MatchesTheKnownDigestAndPutsTheSaltFirst() throws Exception {
		// The standard SHA-256 digest of "abc", in lowercase hex.
		String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
		// With an empty salt the result is the plain digest of the data.
		assertEquals(abc, SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, "", "abc"));
		// salt "ab" then data "c" digests "abc"
		assertEquals(abc, SSOCrypt.getInstance().encrypt(CryptEncType.SHA256, "ab", "c"));
	}
}
