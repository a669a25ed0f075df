package com.quamera.sso.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quamera.sso.stub.FlatSsoService;
import com.quamera.sso.stub.SsoServerStub;
import com.sun.net.httpserver.HttpServer;

/**
 * The flat API in Jetty against the stand-in SSO server (sso.properties points at its port),
 * through a page that does what example/webapp/flat.jsp does.
 */
class FlatAuthCheckTest {

	static final int STUB_PORT = Integer.parseInt(SsoServerStub.setting("port"));
	static final String TOKEN = SsoServerStub.setting("token.name");
	static final HttpClient CLIENT = HttpClient.newHttpClient();

	static HttpServer stub;
	static Server jetty;
	static String page;

	/**
	 * The application page: checkLogon(level), trySSO() on first access, else "status|userID|errorNumber",
	 * on success followed by "|isExpiredPwd|LogonIP".
	 */
	public static class Page extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			try {
				AuthCheck auth = new AuthCheck(req, res);
				AuthStatus status = auth.checkLogon("High".equals(req.getParameter("level")) ? AuthCheckLevel.High : AuthCheckLevel.Medium);
				if (status == AuthStatus.SSOFirstAccess) {
					auth.trySSO();
					return;
				}
				res.getWriter().print(status + "|" + auth.userID() + "|" + auth.errorNumber()
						+ (status == AuthStatus.SSOSuccess ? "|" + auth.isExpiredPwd() + "|" + auth.getSSODomainCookieValue("LogonIP") : ""));
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		stub = SsoServerStub.start(STUB_PORT);
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Page.class, "/page");
		jetty.setHandler(context);
		jetty.start();
		page = "http://localhost:" + connector.getLocalPort() + "/page";
		SSOConfig.updateSSOConfig();
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		stub.stop(0);
	}

	static HttpResponse<String> get(String url, String cookies) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (!cookies.isEmpty()) {
			request.header("Cookie", cookies);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** "name=value" of the cookie the response sets, or null */
	static String setCookie(HttpResponse<String> response, String name) {
		for (String header : response.headers().allValues("Set-Cookie")) {
			if (header.startsWith(name + "=")) {
				return header.split(";")[0];
			}
		}
		return null;
	}

	/** Signs the user in at the stand-in's check page; the cookies it sets, as a Cookie header. */
	static String signIn(String userId) throws Exception {
		String checkPage = get(page, "").headers().firstValue("Location").get();
		HttpResponse<String> signIn = get(checkPage + "&" + FlatSsoService.ID_TAG + "=" + userId, "");
		assertEquals(page, signIn.headers().firstValue("Location").get());
		return setCookie(signIn, TOKEN) + "; " + setCookie(signIn, FlatSsoService.DOMAIN_COOKIE) + "; " + setCookie(signIn, FlatSsoService.PWD_COOKIE);
	}

	/** A request for http://localhost/ outside a server. */
	static HttpServletRequest offlineRequest() {
		return (HttpServletRequest) Proxy.newProxyInstance(FlatAuthCheckTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getScheme") ? "http"
						: method.getName().equals("getServerName") ? "localhost"
						: method.getReturnType() == int.class ? 80 : null);
	}

	/** An AuthCheck outside a request, for encrypt/decrypt. */
	static AuthCheck offlineAuthCheck() {
		return new AuthCheck(offlineRequest(), null);
	}

	/** A token in the stand-in's key and cipher that the stand-in never issued. */
	static String token(int authMinutesAgo, String ip) {
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String authTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - authMinutesAgo * 60000L));
		return TOKEN + "=" + offlineAuthCheck().encrypt(SsoServerStub.setting("token.key"), FlatSsoService.encType(),
				authTime + "|bob|" + ip + "|" + now + "|" + now + "||ABCDEFGH") + "abcdefghijklmnopqrstuvwx";
	}

	@Test
	void firstAccessRedirectsToTheCheckPageWithTheReturnUrl() throws Exception {
		HttpResponse<String> response = get(page, "");

		assertEquals(302, response.statusCode());
		assertEquals("http://localhost:" + STUB_PORT + FlatSsoService.AUTH_CHECK_PATH + "?" + FlatSsoService.RETURN_URL_TAG + "="
				+ URLEncoder.encode(page, StandardCharsets.UTF_8) + "&ssosite=localhost&unreg=",
				response.headers().firstValue("Location").get());
	}

	@Test
	void signedInAtTheStandInIsSuccessAtMediumAndHighUntilSignedOut() throws Exception {
		String cookies = signIn("alice");

		HttpResponse<String> medium = get(page, cookies);
		assertEquals(AuthStatus.SSOSuccess + "|alice|0|false|127.0.0.1", medium.body());
		assertEquals("ACLChk=A", setCookie(medium, "ACLChk"));
		String reissued = setCookie(medium, TOKEN);
		assertNotNull(reissued, "token re-issued");
		assertTrue(medium.headers().allValues("Set-Cookie").toString().contains("Domain=.localhost"));
		assertTrue(medium.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith(TOKEN + "=") && c.contains("HttpOnly")),
				"re-issued token is HttpOnly");

		// High asks the server, which knows the session behind the re-issued token
		assertTrue(get(page + "?level=High", reissued).body().startsWith(AuthStatus.SSOSuccess + "|alice|0|"));

		HttpResponse<String> signOut = get(SSOConfig.logoffPage() + "?" + SSOConfig.returnURLTagName() + "=" + page, reissued);
		assertEquals(page, signOut.headers().firstValue("Location").get());
		assertEquals(AuthStatus.SSOFail + "||" + ErrorCode.ERR_NOT_AUTHENTICATION, get(page + "?level=High", reissued).body());
	}

	@Test
	void passwordExpiredAndAclDeniedUsers() throws Exception {
		assertEquals(AuthStatus.SSOSuccess + "|old|0|true|127.0.0.1", get(page, signIn("old")).body());

		HttpResponse<String> denied = get(page, signIn("mallory"));
		assertEquals(AuthStatus.SSOAccessDenied + "|mallory|-36", denied.body());
		assertEquals("ACLChk=D", setCookie(denied, "ACLChk"));
		// the ACLChk cookie answers without the server, which never issued this token
		assertEquals(AuthStatus.SSOAccessDenied + "|bob|-36", get(page, token(0, "127.0.0.1") + "; ACLChk=D").body());
	}

	@Test
	void highLevelTakesTheServersAnswer() throws Exception {
		String notIssued = token(0, "127.0.0.1");

		// ACLChk=A: the site's ACL allowed this browser before, so Medium asks the server nothing
		assertTrue(get(page, notIssued + "; ACLChk=A").body().startsWith(AuthStatus.SSOSuccess + "|bob|0|"));
		assertEquals(AuthStatus.SSOFail + "||" + ErrorCode.ERR_NOT_AUTHENTICATION, get(page + "?level=High", notIssued).body());
	}

	@Test
	void idleTokenAndTokenFromAnotherIpFail() throws Exception {
		assertEquals(AuthStatus.SSOFail + "||" + ErrorCode.ERR_LOGIN_TIMEOUT, get(page, token(120, "127.0.0.1")).body());
		assertEquals(AuthStatus.SSOFail + "||" + ErrorCode.ERR_IP_NOT_MATCH, get(page, token(0, "10.1.2.3")).body());
	}

	@Test
	void authChkFailCookieGivesItsErrorCode() throws Exception {
		assertEquals(AuthStatus.SSOFail + "||-3", get(page, "AUTHCHK=F; AUTHERR=-3").body());
	}

	@Test
	void standInDownIsUnavailable() throws Exception {
		stub.stop(0);
		try {
			assertEquals(AuthStatus.SSOUnAvaliable + "||0", get(page, "").body());
		} finally {
			stub = SsoServerStub.start(STUB_PORT);
		}
	}

	@Test
	void encryptThenDecryptGivesTheTextBack() {
		AuthCheck auth = offlineAuthCheck();
		String text = "20240101120000|사용자01|127.0.0.1";
		// the second key has fewer characters than a TDES or AES-256 key has bytes, but more bytes
		for (String key : new String[] { "round-trip-key", "가나다라마바사아자차카타파하거너더" }) {
			for (CryptEncType type : new CryptEncType[] { CryptEncType.DES, CryptEncType.TripleDES,
					CryptEncType.AES128, CryptEncType.AES192, CryptEncType.AES256, CryptEncType.SEED128 }) {
				String encrypted = auth.encrypt(key, type, text);
				assertTrue(encrypted.matches("([0-9a-f]{16})+"), type + ": " + encrypted);
				assertEquals(text, auth.decrypt(key, type, encrypted), type.toString());
				// texts ending in a line break, one short of a block and one of a whole block
				for (String lineEnd : new String[] { "line one\n", "sixteen bytes.\r\n" }) {
					assertEquals(lineEnd, auth.decrypt(key, type, auth.encrypt(key, type, lineEnd)), type.toString());
				}
			}
		}
	}

	@Test
	void seed128IsTheSeedCipher() {
		// RFC 4269 B.1: key 00..00, plain 00 01 .. 0f (a zero key text also gives a zero IV); as the
		// text ends in 0x0f, a block of zeros follows it
		assertEquals("5ebac6e0054e166819aff1cc6d346cdb448607cbc8551861e06d808cec8ffe95", offlineAuthCheck().encrypt("\0".repeat(16), CryptEncType.SEED128,
				"\0\u0001\u0002\u0003\u0004\u0005\u0006\u0007\u0008\u0009\n\u000b\u000c\r\u000e\u000f"));
	}

	@Test
	void newRevisionFromTheServerReloadsTheConfiguration() throws Exception {
		String revision = SSOConfig.getUpdateRevision();
		System.setProperty("stub.revision", revision + "1");
		System.setProperty("stub.timeout", "45");
		try {
			get(page, "BUILDNO=" + revision + "1");

			assertEquals(revision + "1", SSOConfig.getUpdateRevision());
			assertEquals(45, SSOConfig.timeOut());
		} finally {
			System.clearProperty("stub.revision");
			System.clearProperty("stub.timeout");
			get(page, "BUILDNO=" + revision);
		}
	}

	@Test
	void reloadingTheConfigurationKeepsTheSiteForRequestsMeanwhile() throws Exception {
		HttpServletRequest request = offlineRequest();
		Thread reload = new Thread(() -> {
			for (int i = 0; i < 20; i++) {
				// what a BUILDNO cookie of a new revision does
				SSOConfig.initialized = false;
				try {
					SSOConfig.updateSSOConfig();
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			}
		});
		reload.start();
		try {
			while (reload.isAlive()) {
				assertEquals("localhost", SSOConfig.siteDomain(request));
			}
		} finally {
			reload.join();
		}
	}

	@Test
	void soapReplyOnSeveralLinesIsRead() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] reply = ("<?xml version='1.0' encoding='utf-8'?>\n"
					+ "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>\n"
					+ "  <soap:Body>\n"
					+ "    <CheckAvailableResponse xmlns='http://ws.sso.vendor.example/'>\n"
					+ "      <CheckAvailableResult>true</CheckAvailableResult>\n"
					+ "    </CheckAvailableResponse>\n"
					+ "  </soap:Body>\n"
					+ "</soap:Envelope>\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			assertEquals("true", Util.callSoapWS("<CheckAvailable xmlns='http://ws.sso.vendor.example/'/>", "CheckAvailableResult",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void soapCallToAServerThatNeverAnswersEndsAtTheSiteServerTimeout() throws Exception {
		// the connection is accepted (backlog) but nothing is ever read or written
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(IOException.class,
					() -> Util.callSoapWS("<CheckAvailable xmlns='http://ws.sso.vendor.example/'/>", "CheckAvailableResult",
							"http://127.0.0.1:" + silent.getLocalPort() + "/")));
		}
	}

	@Test
	void ipv6AddressesAreComparedWhole() {
		assertTrue(Util.isMatchIP("0:0:0:0:0:0:0:1", "0:0:0:0:0:0:0:1"));
		assertFalse(Util.isMatchIP("0:0:0:0:0:0:0:1", "2001:db8:0:0:0:0:0:1"));
		assertFalse(Util.isMatchIP("0:0:0:0:0:0:0:1", "127.0.0.1"));
	}

	@Test
	void dateWithDashesHasHoursOnTheTwentyFourHourClockMinutesAndSeconds() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String before = format.format(new Date());
		String date = Util.dateToString(Util.DATE_STRING_YYYY_MM_DD_HH_MM_SS, new Date());
		String after = format.format(new Date());
		assertTrue(date.equals(before) || date.equals(after), date + " is not " + before);
	}
}
