package com.quamera.sso.servletfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quamera.sso.agent.configuration.SSOConfig;
import com.quamera.sso.stub.AgentService;
import com.quamera.sso.stub.SsoServerStub;
import com.sun.net.httpserver.HttpServer;

/**
 * NETSWebSSOFilter in Jetty over /secure/*, in front of a servlet that echoes the SSO-* headers,
 * against the stand-in's agent service (agentconfig.xml points at its port). The configuration is
 * loaded once a JVM, so each test signs in its own user in its own browser (cookie store).
 */
class NETSWebSSOFilterTest {

	/**
	 * Read from the same settings the SSO server uses, so expected redirect URLs can name its
	 * port.
	 */
	static final int SSO_PORT = Integer.parseInt(SsoServerStub.setting("port"));

	static HttpServer sso;
	static Server jetty;
	/**
	 * Set after Jetty starts, from the connector, which is given no fixed port.
	 */
	static int port;

	/** Writes "name: value" lines of the SSO-* request headers; counts the requests it served. */
	public static class Echo extends HttpServlet {
		/**
		 * Static, so the test can read the count from the servlet instance Jetty creates; it shows
		 * whether a page actually ran.
		 */
		static final AtomicInteger served = new AtomicInteger();

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			served.incrementAndGet();
			for (String name : java.util.Collections.list(req.getHeaderNames())) {
				// Names are matched and written in upper case, so tests look up keys like
				// "SSO-IS-AUTH" however the filter cased them.
				if (name.toUpperCase().startsWith("SSO-")) {
					res.getWriter().println(name.toUpperCase() + ": " + req.getHeader(name));
				}
			}
		}
	}

	/** A browser: its own cookies, redirects not followed. */
	static class Browser {
		/**
		 * CookieManager with a null store keeps cookies in memory, so each Browser has its own
		 * sessions; HttpClient does not follow redirects by default, so every 302 is seen.
		 */
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();

		HttpResponse<String> get(String url) throws Exception {
			return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** First access, sign-in at the stand-in as userId, back at the page: the page's headers. */
		Map<String, String> signIn(String userId) throws Exception {
			// With no cookies yet, the page redirects to SSOService. The user id is appended with
			// "&" because that URL already carries a query. The SSO server sets the cookies and
			// redirects back, and the third request carries them.
			String ssoService = get(page()).headers().firstValue("Location").get();
			String returnUrl = get(ssoService + "&UserID=" + userId).headers().firstValue("Location").get();
			return headers(get(returnUrl));
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// The SSO server must be up before SSOConfig.getInstance, which fetches the key and policy
		// from it.
		sso = SsoServerStub.start(SSO_PORT);
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// The filter sees only direct requests; Echo answers every path, so both excluded and
		// secured requests reach it.
		context.addFilter(NETSWebSSOFilter.class, "/secure/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(Echo.class, "/*");
		jetty.setHandler(context);
		jetty.start();
		port = connector.getLocalPort();
		// key and policy from the stand-in while it is up
		SSOConfig.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		// Stops the SSO server with no delay.
		sso.stop(0);
	}

	static String page() {
		return "http://localhost:" + port + "/secure/page";
	}

	static Map<String, String> headers(HttpResponse<String> response) {
		// The body becomes the failure message, so a redirect or error shows what the filter sent.
		assertEquals(200, response.statusCode(), response.body());
		Map<String, String> headers = new HashMap<>();
		// Splits on an optional carriage return before each newline; lines without ": " are
		// skipped, and the value is everything after the first ": ".
		for (String line : response.body().split("\r?\n")) {
			int colon = line.indexOf(": ");
			if (colon > 0) {
				headers.put(line.substring(0, colon), line.substring(colon + 2));
			}
		}
		return headers;
	}

	@Test
	void firstAccessGoesToSsoServiceWithReturnUrlAndSite() throws Exception {
		HttpResponse<String> response = new Browser().get(page());
		assertEquals(302, response.statusCode());
		// The return URL is form-encoded in UTF-8, so ":" and "/" appear percent-encoded, and
		// SSOSite is the page's host.
		assertEquals("http://localhost:" + SSO_PORT + "/nsso/SSOService?ReturnURL=" + URLEncoder.encode(page(), StandardCharsets.UTF_8)
				+ "&SSOSite=localhost", response.headers().firstValue("Location").get());
	}

	@Test
	void signedInPageSeesUserAttributesAndTokenIsReissued() throws Exception {
		Browser browser = new Browser();
		Map<String, String> headers = browser.signIn("alice");
		assertEquals("T", headers.get("SSO-IS-AUTH"));
		assertEquals("alice", headers.get("SSO-USER-ID"));
		// The browser connects from loopback, and the SSO server records the remote address at
		// sign-in.
		assertEquals("127.0.0.1", headers.get("SSO-ATTR-LOGONIP"));
		HttpResponse<String> again = browser.get(page());
		assertEquals("T", headers(again).get("SSO-IS-AUTH"));
		// The second request both passes the check and receives a fresh token cookie.
		assertTrue(again.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith(AgentService.TOKEN_COOKIE + "=")));
	}

	@Test
	void excludedExtensionPassesUnchecked() throws Exception {
		Map<String, String> headers = headers(new Browser().get("http://localhost:" + port + "/secure/site.css"));
		// The filter marks the stylesheet excluded and sets no SSO-IS-AUTH header at all.
		assertEquals("T", headers.get("SSO-IS-EXCLUDE"));
		assertNull(headers.get("SSO-IS-AUTH"));
	}

	@Test
	void sessionIdleAtServerFails() throws Exception {
		Browser browser = new Browser();
		assertEquals("T", browser.signIn("carol").get("SSO-IS-AUTH"));
		// The test expects the next check to find the session idle; the property is JVM-wide, so
		// finally clears it for later tests.
		System.setProperty("stub.timeout", "0");
		try {
			Map<String, String> headers = headers(browser.get(page()));
			assertEquals("F", headers.get("SSO-IS-AUTH"));
			assertEquals("11030005", headers.get("SSO-ERR-CODE"));
		} finally {
			System.clearProperty("stub.timeout");
		}
	}

	@Test
	void earlierSessionOfUserSignedInAgainFails() throws Exception {
		Browser first = new Browser();
		assertEquals("T", first.signIn("bob").get("SSO-IS-AUTH"));
		// The SSO server answers CheckDuplication by the user's latest sign-in, so this second
		// browser's sign-in makes the first one's session the earlier one.
		assertEquals("T", new Browser().signIn("bob").get("SSO-IS-AUTH"));
		Map<String, String> headers = headers(first.get(page()));
		assertEquals("F", headers.get("SSO-IS-AUTH"));
		assertEquals("11060002", headers.get("SSO-ERR-CODE"));
	}

	@Test
	void userDeniedByAclIsNotSignedIn() throws Exception {
		// Neither header is set: the filter does not mark this user signed in.
		Map<String, String> headers = new Browser().signIn("mallory");
		assertNull(headers.get("SSO-IS-AUTH"));
		assertNull(headers.get("SSO-USER-ID"));
	}

	@Test
	void serverDownAtFirstAccessGoesToLogonService() throws Exception {
		sso.stop(0);
		try {
			// Snapshot of the page count, so the later assertion proves Echo ran for neither
			// request.
			int served = Echo.served.get();
			Browser browser = new Browser();
			HttpResponse<String> response = browser.get(page());
			assertEquals(302, response.statusCode());
			// With the SSO server stopped, the first access goes to LogonService, not SSOService,
			// and carries no query.
			assertEquals("http://localhost:" + SSO_PORT + "/nsso/LogonService", response.headers().firstValue("Location").get());
			// Jetty takes the connection's next request once the first one is done with
			browser.get(page());
			assertEquals(served, Echo.served.get(), "the page ran after the redirect");
		} finally {
			// Restarted on the same port in finally, so tests run after this one still find the
			// server.
			sso = SsoServerStub.start(SSO_PORT);
		}
	}

	@Test
	void hostNotInAgentConfigIsMissingSsoSite() throws Exception {
		Map<String, String> headers = headers(new Browser().get("http://127.0.0.1:" + port + "/secure/page"));
		assertEquals("F", headers.get("SSO-IS-AUTH"));
		assertEquals("13020003", headers.get("SSO-ERR-CODE"));
	}
}
