package com.quamera.sso.agent.authcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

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

import com.quamera.sso.agent.AuthUtil;
import com.quamera.sso.agent.configuration.SSOConfig;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.enums.AuthStatus;
import com.quamera.sso.common.webservices.ReceiveResponse;
import com.quamera.sso.stub.AgentService;
import com.quamera.sso.stub.SsoServerStub;
import com.sun.net.httpserver.HttpServer;

/**
 * The calls an application page makes on agent.authcheck.AuthCheck (agentconfig.xml, Medium) in
 * Jetty against the stand-in: trySSO and its URL and script, the SPA JSON of AuthUtil,
 * requestArtifact and the device token header.
 */
class AuthCheckCallsTest {

	static final int SSO_PORT = Integer.parseInt(SsoServerStub.setting("port"));

	static HttpServer sso;
	static Server jetty;
	static String page;

	/**
	 * The application page: checkLogon(); on first access the trySSO target as headers Try-Url and
	 * Try-Script, then trySSO(); signed in: ?call=artifact "errorCode|artifactID", else the logon JSON;
	 * otherwise the error JSON.
	 */
	public static class Page extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			try {
				AuthCheck auth = new AuthCheck(req, res);
				AuthStatus status = auth.checkLogon();
				if (status == AuthStatus.SSOFirstAccess) {
					res.setHeader("Try-Url", auth.getTrySSOUrl());
					res.setHeader("Try-Script", auth.getTrySSOScript());
					auth.trySSO();
				} else if (status != AuthStatus.SSOSuccess) {
					res.getWriter().print(AuthUtil.setSpaJsonError(String.valueOf(auth.getErrCode()), "check failed", status));
				} else if ("artifact".equals(req.getParameter("call"))) {
					ReceiveResponse artifact = auth.requestArtifact("target.localhost", "page=1");
					res.getWriter().print(artifact.getData("errorCode") + "|" + artifact.getData("artifactID"));
				} else {
					res.getWriter().print(AuthUtil.setSpaJsonLogon(auth, status, true));
				}
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		sso = SsoServerStub.start(SSO_PORT);
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Page.class, "/page");
		jetty.setHandler(context);
		jetty.start();
		page = "http://localhost:" + connector.getLocalPort() + "/page";
		SSOConfig.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		sso.stop(0);
	}

	/** A browser (own cookies, redirects not followed) signed in as userId through the page. */
	static HttpClient signedIn(String userId) throws Exception {
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
		String ssoService = get(browser, page, "", "").headers().firstValue("Location").get();
		get(browser, ssoService + "&UserID=" + userId, "", "");
		return browser;
	}

	static HttpResponse<String> get(HttpClient client, String url, String header, String value) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (!header.isEmpty()) {
			request.header(header, value);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void trySsoUrlAndScriptGiveWhereTrySsoSends() throws Exception {
		HttpResponse<String> response = get(HttpClient.newHttpClient(), page, "", "");
		assertEquals(302, response.statusCode());
		String location = response.headers().firstValue("Location").get();
		assertEquals("http://localhost:" + SSO_PORT + "/nsso/SSOService?ReturnURL=" + URLEncoder.encode(page, StandardCharsets.UTF_8)
				+ "&SSOSite=localhost", location);
		assertEquals(location, response.headers().firstValue("Try-Url").get());
		assertEquals("<script type=\"text/javascript\">document.location.href=\"" + location + "\";</script>",
				response.headers().firstValue("Try-Script").get());
	}

	@Test
	void spaJsonOfSignedInUserAndOfFailedCheck() throws Exception {
		String json = get(signedIn("dave"), page, "", "").body();
		assertTrue(json.matches("\\{\"result\": true,\"authStatus\": \"SSOSuccess\",\"errorCode\": 0,\"sessionValue\": \"\\p{XDigit}{32}\","
				+ "\"userId\": \"dave\",\"userAttribute\": \\[.*\\{\"key\":\"LogonIP\", \"value\":\"127.0.0.1\"}.*]}"), json);
		String domainUser = get(signedIn(URLEncoder.encode("CORP\\dave", StandardCharsets.UTF_8)), page, "", "").body();
		assertTrue(domainUser.contains("\"userId\": \"CORP\\u005cdave\""), domainUser);

		String error = get(HttpClient.newHttpClient(), page, "Cookie", AgentService.TOKEN_COOKIE + "=00ff81").body();
		assertEquals("{\"result\": false,\"authStatus\": \"SSOFail\",\"errorCode\": " + AgentExceptionCode.InvalidTokenFormat.getValue()
				+ ",\"errorMessage\": \"check failed\"}", error);
	}

	@Test
	void requestArtifactOfSignedInUser() throws Exception {
		String[] artifact = get(signedIn("erin"), page + "?call=artifact", "", "").body().split("\\|", -1);
		assertEquals(AgentExceptionCode.NoException.toString(), artifact[0]);
		assertTrue(artifact[1].matches("\\p{XDigit}{32}"), artifact[1]);
	}

	@Test
	void deviceTokenHeaderSignsInAndGetsCookies() throws Exception {
		HttpCookie token = ((CookieManager) signedIn("frank").cookieHandler().get()).getCookieStore().getCookies().stream()
				.filter(c -> c.getName().equals(AgentService.TOKEN_COOKIE)).findFirst().get();
		HttpResponse<String> response = get(HttpClient.newHttpClient(), page, "NSSO-TOKEN", token.getValue());
		assertTrue(response.body().contains("\"userId\": \"frank\""), response.body());
		assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith(AgentService.TOKEN_COOKIE + "=")));
		assertTrue(response.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith(AgentService.ATTRIBUTE_COOKIE + "=")));
	}
}
