/*
 * Checks ServletFilter's exclude decision against a servletFilter section parsed from an inline
 * XML string. setUp loads a fresh filter before every test. Requests are dynamic proxies that
 * answer only the accessors the rules read and record every accessor name in the shared calls
 * list. The second test reads that list to see which rules ran before the first match.
 */
package com.quamera.sso.agent.configuration.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The servletFilter section of an ssoSite in agentconfig.xml, one exclude rule of each kind,
 * written in the reverse of their priority order.
 */
class ServletFilterTest {

	/**
	 * The rules are listed in the reverse of their priorities. Lower numbers run first, as the
	 * second test shows: remoteIP (1) is read before httpMethod (2).
	 */
	private static final String SECTION = "<servletFilter forceLogoffWhenError=\"false\"><ssoExclude>"
			+ "<rule name=\"file\" priority=\"6\"><item value=\"logon.jsp\"/></rule>"
			+ "<rule name=\"path\" priority=\"5\"><item value=\"/app/public\"/></rule>"
			+ "<rule name=\"extension\" priority=\"4\"><item value=\".css\"/></rule>"
			+ "<rule name=\"userAgent\" priority=\"3\"><item value=\"healthcheck\"/></rule>"
			+ "<rule name=\"httpMethod\" priority=\"2\"><item value=\"OPTIONS\"/></rule>"
			+ "<rule name=\"remoteIP\" priority=\"1\"><item value=\"10.0.0.9\"/></rule>"
			+ "</ssoExclude></servletFilter>";

	private final ServletFilter filter = new ServletFilter();
	/**
	 * JUnit Jupiter makes a new test instance for each test method by default, so this list starts
	 * empty in every test.
	 */
	private final List<String> calls = new ArrayList<String>();

	@BeforeEach
	void setUp() throws Exception {
		// Parses SECTION with a default DocumentBuilderFactory and hands its root servletFilter
		// element to the filter.
		filter.loadAgentConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(SECTION))).getDocumentElement());
	}

	/** A request that logs which of its accessors the rules read. */
	private HttpServletRequest request(String method, String userAgent, String path, String ip) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> {
					// The call is logged before it is answered, so accessors outside the switch
					// are counted too; they get null.
					calls.add(m.getName());
					switch (m.getName()) {
					case "getMethod": return method;
					// Only the User-Agent header is answered, with its name compared ignoring
					// case; any other header is null.
					case "getHeader": return "User-Agent".equalsIgnoreCase((String) args[0]) ? userAgent : null;
					case "getContextPath": return "";
					case "getServletPath": return path;
					case "getRemoteAddr": return ip;
					default: return null;
					}
				});
	}

	@Test
	void excludesARequestMatchingAnyRuleAndNoOther() {
		assertTrue(filter.isExclude(request("GET", "Mozilla/5.0", "/app/index.jsp", "10.0.0.9")));
		assertTrue(filter.isExclude(request("OPTIONS", "Mozilla/5.0", "/app/index.jsp", "192.168.0.5")));
		// "HealthCheck/1.0" is excluded by the item "healthcheck" while no other rule matches, so
		// the userAgent rule ignores case and matches within the header value.
		assertTrue(filter.isExclude(request("GET", "HealthCheck/1.0", "/app/index.jsp", "192.168.0.5")));
		assertTrue(filter.isExclude(request("GET", "Mozilla/5.0", "/app/site.css", "192.168.0.5")));
		// A page below the excluded folder /app/public matches the path rule.
		assertTrue(filter.isExclude(request("GET", "Mozilla/5.0", "/app/public/page.html", "192.168.0.5")));
		assertTrue(filter.isExclude(request("GET", "Mozilla/5.0", "/app/logon.jsp", "192.168.0.5")));
		// GET from another address, a browser agent and a .jsp page outside /app/public: no rule
		// matches.
		assertFalse(filter.isExclude(request("GET", "Mozilla/5.0", "/app/index.jsp", "192.168.0.5")));
		// a folder or file whose name only begins or ends like an excluded one
		assertFalse(filter.isExclude(request("GET", "Mozilla/5.0", "/app/publicity/page.html", "192.168.0.5")));
		// The file rule compares whole file names, so relogon.jsp does not match logon.jsp even
		// though it ends with it.
		assertFalse(filter.isExclude(request("GET", "Mozilla/5.0", "/app/relogon.jsp", "192.168.0.5")));
	}

	@Test
	void rulesRunInPriorityOrderAndTheFirstMatchDecides() {
		// matches httpMethod (2), userAgent (3) and extension (4): only remoteIP (1) and httpMethod are read
		assertTrue(filter.isExclude(request("OPTIONS", "HealthCheck/1.0", "/app/site.css", "192.168.0.5")));
		// getHeader and the path accessors never appear, so the userAgent and extension rules,
		// which also match, never ran.
		assertEquals(Arrays.asList("getRemoteAddr", "getMethod"), calls);
	}
}
