package com.quamera.sso.agent.configuration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IPCheckRuleTest {

	@Test
	void ipv6AddressesAreComparedAtLevelTwo() {
		IPCheckRule rule = new IPCheckRule();
		// At level 2, IPv4 matches on the first two octets. IPv6 must match exactly and never
		// matches IPv4.
		rule.setCheckLevel(2);
		assertTrue(rule.check("10.1.2.3", "10.1.9.9", "Mozilla/5.0"));
		assertTrue(rule.check("2001:db8::1", "2001:db8::1", "Mozilla/5.0"));
		assertFalse(rule.check("2001:db8::1", "2001:db8::2", "Mozilla/5.0"));
		assertFalse(rule.check("2001:db8::1", "10.1.2.3", "Mozilla/5.0"));
	}
}
