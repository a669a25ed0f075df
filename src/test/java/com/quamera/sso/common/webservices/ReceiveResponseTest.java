/*
 * Builds a reply with SendRequest and pairs it with a separate request by filling in responseTo.
 * It encrypts the reply with the provider's AES256 key and hands it to ReceiveResponse. Each
 * refusal test changes one part of the XML and checks the words in the resulting error message.
 */
package com.quamera.sso.common.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.quamera.sso.agent.configuration.SSOProvider;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.crypto.CryptEncType;
import com.quamera.sso.common.crypto.SSOCrypt;

/**
 * An answer envelope written in SendRequest's layout, as the server writes it, read back by
 * ReceiveResponse.
 */
class ReceiveResponseTest {

	private final SSOProvider provider = new SSOProvider();
	private SendRequest request;
	private String answerXml;

	@BeforeEach
	void setUp() throws Exception {
		provider.setCryptoType(CryptEncType.AES256);
		provider.setCryptoKey("webservice-key-0123456789abcdef");
		request = new SendRequest(provider);

		// The answer uses the same provider as request, so the reply is encrypted and signed with
		// the key ReceiveResponse decrypts with.
		SendRequest answer = new SendRequest(provider);
		answer.setMethod("CheckTimeout");
		answer.setVersion("1");
		answer.addData("errorCode", "0");
		answer.addData("message", "a,b=c d");
		// A fresh SendRequest writes an empty responseTo element; the replace puts request's id
		// there. If toXml wrote that element differently, nothing would be replaced and the
		// accepting test would fail.
		answerXml = answer.toXml().replace("<responseTo></responseTo>", "<responseTo>" + request.getId() + "</responseTo>");
	}

	private ReceiveResponse receive(String xml, String requestID) throws AgentException {
		// Encrypts with the same type and key that ReceiveResponse gets through provider.
		String encString = SSOCrypt.getInstance().encrypt(provider.getCryptoType(), provider.getCryptoKey(), xml);
		return new ReceiveResponse(provider, encString, requestID);
	}

	@Test
	void acceptsTheAnswerToItsRequest() throws Exception {
		ReceiveResponse response = receive(answerXml, request.getId());
		assertEquals("0", response.getData("errorCode"));
		// A value containing the field separator, the pair separator and a space comes back
		// unchanged.
		assertEquals("a,b=c d", response.getData("message"));
	}

	@Test
	void refusesAWrongSignature() {
		// Only the data changes after signing, so the signature no longer matches while id,
		// responseTo and end time stay valid.
		String tampered = answerXml.replace("errorCode=0", "errorCode=1");
		AgentException e = assertThrows(AgentException.class, () -> receive(tampered, request.getId()));
		assertTrue(e.getMessage().contains("sign"), e.getMessage());
	}

	@Test
	void refusesAnAnswerToAnotherRequest() {
		// A new SendRequest has its own id, which differs from the responseTo written in setUp.
		String otherID = new SendRequest(provider).getId();
		AgentException e = assertThrows(AgentException.class, () -> receive(answerXml, otherID));
		assertTrue(e.getMessage().contains("responseTo"), e.getMessage());
	}

	@Test
	void refusesAnExpiredAnswer() {
		// Replaces the end time with a date long past, in the same yyyyMMddHHmmss form.
		String expired = answerXml.replaceAll("<endTime>\\d+</endTime>", "<endTime>20000101000000</endTime>");
		AgentException e = assertThrows(AgentException.class, () -> receive(expired, request.getId()));
		assertTrue(e.getMessage().contains("expired"), e.getMessage());
	}
}
