/*
 * Builds a temporary agentconfig.xml from the classpath copy, adding a urlSwitch and raising the
 * client IP check level to 4, plus a proxyconfig.xml with two proxies. It points the agent at both
 * through system properties and reloads SSOConfig before the tests. Jetty serves one page at
 * /secure/page that runs checkLogon and prints the status and the URL AuthCheck computes, so the
 * tests see how urlSwitch and proxy headers rewrite that URL and the cookie scope. Other tests
 * parse single XML elements into config classes directly. stop clears the properties and reloads
 * before deleting the files.
 */
package com.quamera.sso.agent.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.quamera.sso.agent.authcheck.AuthCheck;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.enums.AuthStatus;
import com.quamera.sso.common.enums.ScriptOption;
import com.quamera.sso.common.enums.SubmitUrlOption;
import com.quamera.sso.stub.AgentService;
import com.quamera.sso.stub.SsoServerStub;
import com.sun.net.httpserver.HttpServer;

/**
 * agentconfig.xml with a urlSwitch and a proxyconfig.xml (temp files named by sso.config.file and
 * sso.config.proxy.file): the URL and cookies AuthCheck takes for a request, direct or through the proxy.
 * Also the reading of agentconfig.xml and policy elements (common options, UserAttribute, TFA) and a
 * failed load of the configuration.
 */
class ProxySettingsTest {

	static final int SSO_PORT = Integer.parseInt(SsoServerStub.setting("port"));

	static HttpServer sso;
	static Server jetty;
	static String page;
	/**
	 * Holds the two config files; Files.delete in stop fails on a non-empty directory, so nothing
	 * else may be written here.
	 */
	static Path dir;

	/** The application page: checkLogon(), then "status|thisUrl". */
	public static class Page extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			try {
				AuthCheck auth = new AuthCheck(req, res);
				res.getWriter().print(auth.checkLogon() + "|" + auth.getThisUrl());
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		}
	}

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("proxy-settings");
		String agentConfig;
		// getResourceAsStream returns null when the resource is absent, and readAllBytes then
		// fails with NullPointerException.
		try (InputStream in = ProxySettingsTest.class.getResourceAsStream("/agentconfig.xml")) {
			agentConfig = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Plain text replacements: the urlSwitch goes right after </servletFilter>, and only the
		// exact self-closed level 0 element is raised to 4; if the resource spells either
		// differently nothing changes and the tests below fail.
		Files.writeString(dir.resolve("agentconfig.xml"), agentConfig.replace("</servletFilter>",
				"</servletFilter><urlSwitch using=\"true\" scheme=\"https\" port=\"8443\" pathSource=\"^/secure/\" pathTarget=\"/app/\"/>")
				.replace("<clientIPCheckLevel value=\"0\"/>", "<clientIPCheckLevel value=\"4\"/>"));
		Files.writeString(dir.resolve("proxyconfig.xml"), "<proxyConfig><ssoSite value=\"localhost\"><proxy>"
				+ "<dns dns=\"www.proxy.test\" port=\"443\" https=\"true\" path=\"/app\"/>"
				+ "<header ip=\"X-Proxy-IP\" dns=\"X-Proxy-Host\" url=\"X-Proxy-URL\"/>"
				+ "<provider dns=\"sso.proxy.test\" port=\"443\" path=\"/nsso\" https=\"true\"/>"
				+ "</proxy><proxy><dns dns=\"www.other.test\" port=\"443\" https=\"true\" path=\"/other\"/>"
				+ "<header ip=\"X-Other-IP\" dns=\"X-Other-Host\" url=\"X-Other-URL\"/>"
				+ "<provider dns=\"sso.other.test\" port=\"443\" path=\"/nsso\" https=\"true\"/>"
				+ "</proxy></ssoSite></proxyConfig>");
		// Both paths must be set before the reload below, which reads them.
		System.setProperty("sso.config.file", dir.resolve("agentconfig.xml").toString());
		System.setProperty("sso.config.proxy.file", dir.resolve("proxyconfig.xml").toString());

		sso = SsoServerStub.start(SSO_PORT);
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Page.class, "/secure/page");
		jetty.setHandler(context);
		jetty.start();
		page = "http://localhost:" + connector.getLocalPort() + "/secure/page";
		System.setProperty("stub.agent.ip.check", "true");
		// Reloads only after every property is set, so the first request already sees the temp
		// files.
		SSOConfig.getInstance().reLoad();
	}

	@AfterAll
	static void stop() throws Exception {
		System.clearProperty("sso.config.file");
		System.clearProperty("sso.config.proxy.file");
		System.clearProperty("stub.agent.ip.check");
		// The reload sits in try so the servers stop and the files are deleted even if loading the
		// restored configuration fails.
		try {
			SSOConfig.getInstance().reLoad();
		} finally {
			jetty.stop();
			sso.stop(0);
			Files.delete(dir.resolve("agentconfig.xml"));
			Files.delete(dir.resolve("proxyconfig.xml"));
			Files.delete(dir);
		}
	}

	@Test
	void urlSwitchRewritesSchemePortAndPath() throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page + "?a=1")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(AuthStatus.SSOFirstAccess + "|https://localhost:8443/app/page?a=1", response.body());
	}

	@Test
	void proxyHeadersGiveUrlAndCookiePathAndDomain() throws Exception {
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
		// Signs gina in at the stub directly; cookies are not scoped by port, so the ones the stub
		// sets for localhost are sent to the Jetty page too.
		browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + SSO_PORT + "/nsso/SSOService?UserID=gina")).build(),
				HttpResponse.BodyHandlers.discarding());
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(page + "?a=1")).header("X-Proxy-Host", "www.proxy.test")
				.header("X-Proxy-URL", "/app/page").header("X-Proxy-IP", "127.0.0.1").build(), HttpResponse.BodyHandlers.ofString());
		// X-Proxy-Host matches the first proxy, so the URL is its https host joined with
		// X-Proxy-URL and the query.
		assertEquals(AuthStatus.SSOSuccess + "|https://www.proxy.test/app/page?a=1", response.body());
		assertEquals(AuthStatus.SSOFail + "|https://www.proxy.test/app/page?a=1", browser.send(HttpRequest.newBuilder(URI.create(page + "?a=1"))
				.header("X-Proxy-Host", "www.proxy.test").header("X-Proxy-URL", "/app/page").header("X-Proxy-IP", "10.9.8.7").build(),
				HttpResponse.BodyHandlers.ofString()).body());
		// Both the token cookie and ACSLOG set on the success response must be scoped to the
		// proxy's host and path, not to localhost.
		for (String name : new String[] {AgentService.TOKEN_COOKIE, "ACSLOG"}) {
			HttpCookie cookie = response.headers().allValues("Set-Cookie").stream().map(c -> HttpCookie.parse(c).get(0))
					.filter(c -> c.getName().equals(name)).findFirst().get();
			assertEquals("www.proxy.test|/app", cookie.getDomain() + "|" + cookie.getPath(), name);
		}
	}

	@Test
	void secondProxyIsFoundByItsOwnHeader() throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(page + "?a=1"))
				.header("X-Other-Host", "www.other.test").header("X-Other-URL", "/other/page").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(AuthStatus.SSOFirstAccess + "|https://www.other.test/other/page?a=1", response.body());
	}

	static Node element(String xml) throws Exception {
		// Parses the string as a whole document and returns its root element, the node the config
		// classes take.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	@Test
	void commonOptionsAfterAnEmptyClientIpCheckListAreRead() throws Exception {
		// Both the self-closed element and one holding an empty skipDeviceUserAgentList must leave
		// the options after it readable.
		for (String ipCheck : new String[] {"<clientIPCheckLevel value=\"0\"/>",
				"<clientIPCheckLevel value=\"0\"><skipDeviceUserAgentList/></clientIPCheckLevel>"}) {
			AgentCommonConfig common = new AgentCommonConfig();
			common.load(element("<common>" + ipCheck + "<submitUrlOption value=\"html\"/><scriptOption value=\"self\"/></common>"));
			assertSame(SubmitUrlOption.ToHtml, common.getSubmitOption(), ipCheck);
			assertSame(ScriptOption.Self, common.getScriptOption(), ipCheck);
		}
	}

	@Test
	void indentedUserAttributeGivesItsAttributeNames() throws Exception {
		// The newlines and tabs between Attribute elements make text nodes; only the two Attribute
		// names come back, in document order.
		AttributeConfig attributes = new AttributeConfig(element("<UserAttribute Name=\"NSSOATTR\" EncType=\"AES128\" EncKey=\"key\">\n"
				+ "\t<Attribute Name=\"LogonIP\"/>\n\t<Attribute Name=\"LogonTime\"/>\n</UserAttribute>"));
		assertArrayEquals(new String[] {"LogonIP", "LogonTime"}, attributes.getAttributeNames());
	}

	@Test
	void tfaParamMissingFromTheParamListIsLeftOut() throws Exception {
		// Misc is in the ParamList but not in the given map, so getMapParam holds only UserID.
		TFA tfa = new TFA(element("<TFA Enable=\"true\"><Cookie Name=\"NSSOTFA\"/><Process OneStep=\"false\" TwoStep=\"true\">"
				+ "<TwoStep TimeoutMinutes=\"5\"><ParamList Name=\"TFARequest\" Signature=\"TFASign\"><Param Key=\"UserID\"/><Param Key=\"Misc\"/>"
				+ "</ParamList></TwoStep></Process></TFA>"), new ConcurrentHashMap<String, String>(Map.of("UserID", "UserID")));
		assertEquals(Map.of("UserID", "UserID"), tfa.getMapParam());
	}

	@Test
	void failedLoadIsNotKeptAndTheNextCallLoads() throws Exception {
		// A missing file makes reLoad throw AgentException; after the path is restored,
		// getInstance must load again instead of keeping the failed state.
		System.setProperty("sso.config.file", dir.resolve("missing.xml").toString());
		try {
			assertThrows(AgentException.class, () -> SSOConfig.getInstance().reLoad());
		} finally {
			System.setProperty("sso.config.file", dir.resolve("agentconfig.xml").toString());
		}
		assertNotNull(SSOConfig.getInstance().getAgentCnf());
	}
}
