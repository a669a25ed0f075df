package com.quamera.sso.agent.authcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.bindings.HttpForm;
import com.quamera.sso.servletfilter.NETSWebSSOFilter;
import com.quamera.sso.stub.SsoServerStub;
import com.sun.net.httpserver.HttpServer;

/**
 * The application pages the SSO server sends the browser to, in Jetty next to the filter over
 * /secure/*, against the stand-in: the duplicate sign-in page (DupCheck) and the TFA second-step
 * page (TFAReceiver), and TFACheck inside the filter's checkLogon.
 */
class DupCheckAndTFATest {

	/**
	 * Read once from the stub's settings; the stub listens on it and the expected LogonService and
	 * SSOService URLs in the tests are built from it.
	 */
	static final int SSO_PORT = Integer.parseInt(SsoServerStub.setting("port"));

	/**
	 * Shared by all tests: set in start and released in stop.
	 */
	static HttpServer sso;
	static Server jetty;
	/**
	 * Scheme, host and port with no trailing slash; page() and the redirect checks append paths to
	 * it.
	 */
	static String site;

	/** The page behind the filter: "name: value" lines of the SSO-* request headers. */
	public static class Echo extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
			// Names are upper-cased before matching and printing, so lines() finds keys such as
			// SSO-USER-ID whatever case the filter used for the header.
			for (String name : java.util.Collections.list(req.getHeaderNames())) {
				if (name.toUpperCase().startsWith("SSO-")) {
					res.getWriter().println(name.toUpperCase() + ": " + req.getHeader(name));
				}
			}
		}
	}

	/** The duplicate sign-in page (as example/webapp/dupcheck.jsp): ?action=logon or cancel, else what it shows. */
	public static class DupPage extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			try {
				// Built over a fresh AuthCheck of the same request and response, so each action
				// works from the query the stub redirected the browser with.
				DupCheck dup = new DupCheck(new AuthCheck(req, res), req, res);
				if ("logon".equals(req.getParameter("action"))) {
					dup.processLogon();
				} else if ("cancel".equals(req.getParameter("action"))) {
					dup.processCancel();
				} else {
					res.getWriter().print("dupUserID: " + dup.getDupUserID() + "\ndupIP: " + dup.getDupIP() + "\ntimeoutMinutes: " + dup.getTimeoutMinutes());
				}
			} catch (AgentException e) {
				// A failing DupCheck becomes a 500 whose message is the exception code name; the
				// cancel test looks for FailedToCallSSOService in that error body.
				res.sendError(500, e.getExceptionCode().toString());
			}
		}
	}

	/** The TFA second-step page (as example/webapp/tfa.jsp): the TFA parameters as "name: value" lines. */
	public static class TfaPage extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
			try {
				// The constructor validates the request: a changed TFASign makes it throw
				// tfaFailedValidateSignature, which the catch turns into a 500 body carrying that
				// code.
				TFAReceiver tfa = new TFAReceiver(new AuthCheck(req, res));
				res.getWriter().print("UserID: " + tfa.getUserID() + "\nTFAID: " + tfa.getTfaID() + "\nCode: " + tfa.getCode()
						+ "\nReturnURL: " + tfa.getReturnUrl() + "\nMethod: " + tfa.getMethod() + "\nTargetYN: " + tfa.getTargetYN());
			} catch (AgentException e) {
				res.sendError(500, e.getExceptionCode().toString());
			}
		}
	}

	/** A browser: its own cookies, redirects not followed. */
	static class Browser {
		/**
		 * Each Browser owns a CookieManager accepting all cookies, so two instances act as two
		 * separate browsers; HttpClient does not follow redirects by default, which location()
		 * relies on.
		 */
		final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();

		HttpResponse<String> get(String url) throws Exception {
			return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		}

		HttpResponse<String> post(String url, Map<String, String> form) throws Exception {
			StringBuilder body = new StringBuilder();
			// Only values are form-encoded, keys are sent as given; the separator goes before
			// every pair but the first by checking the builder's length. Example:
			// CredType=DUPCHOICE alone gives "CredType=DUPCHOICE", and a value "a b" is sent as
			// "a+b".
			form.forEach((k, v) -> body.append(body.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
			return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** First access to the page, then the stand-in's sign-in as userId: where the stand-in sends the browser. */
		String signIn(String userId) throws Exception {
			// The first unauthenticated access to /secure/page gets a redirect to the stub's
			// SSOService; appending UserID makes the stub sign that user in and redirect on, back
			// to the page or to a /dup or /tfa page.
			String ssoService = location(get(page()));
			return location(get(ssoService + "&UserID=" + userId));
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
		context.addFilter(NETSWebSSOFilter.class, "/secure/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(Echo.class, "/secure/*");
		context.addServlet(DupPage.class, "/dup");
		context.addServlet(TfaPage.class, "/tfa");
		jetty.setHandler(context);
		jetty.start();
		site = "http://localhost:" + connector.getLocalPort();
		// Touches SSOConfig once so its configuration is loaded before the first request.
		SSOConfig.getInstance();
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		// A delay of 0 closes the stub without waiting for exchanges still in progress.
		sso.stop(0);
	}

	static String page() {
		return site + "/secure/page";
	}

	static String location(HttpResponse<String> response) {
		// Uses the body as the failure message, so an error page from the filter or a servlet
		// shows in the test report instead of a bare status.
		assertEquals(302, response.statusCode(), response.body());
		return response.headers().firstValue("Location").get();
	}

	/** "name: value" lines of a page */
	static Map<String, String> lines(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		Map<String, String> lines = new HashMap<>();
		// Splitting on \r?\n accepts the line ends println writes on any platform; only the first
		// ": " splits name from value, and lines without it (index -1) or starting with it (index
		// 0) are skipped. Example: "SSO-USER-ID: gina" maps SSO-USER-ID to gina.
		for (String line : response.body().split("\r?\n")) {
			int colon = line.indexOf(": ");
			if (colon > 0) {
				lines.put(line.substring(0, colon), line.substring(colon + 2));
			}
		}
		return lines;
	}

	@Test
	void dupLogonReportsUsedAndSignsInAtLogonService() throws Exception {
		// Makes the stub send a second sign-in of an already signed-in user to /dup instead of
		// back to the page.
		System.setProperty("stub.agent.dup.page", "/dup");
		try {
			Browser first = new Browser();
			assertEquals(page(), first.signIn("gina"));
			Browser second = new Browser();
			// Same user in a second browser, so the stub answers with the duplicate sign-in page
			// carrying ssoRequest.
			String dupPage = second.signIn("gina");
			assertTrue(dupPage.startsWith(site + "/dup?ssoRequest="), dupPage);
			Map<String, String> shown = lines(second.get(dupPage));
			assertEquals("gina", shown.get("dupUserID"));
			assertEquals("127.0.0.1", shown.get("dupIP"));

			// the form processLogon writes, submitted as its script does
			String form = second.get(dupPage + "&action=logon").body();
			// Takes the first action attribute in the written form.
			Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
			assertTrue(action.find(), form);
			assertEquals("http://localhost:" + SSO_PORT + "/nsso/LogonService", action.group(1));
			Map<String, String> fields = new HashMap<>();
			Matcher hidden = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form);
			while (hidden.find()) {
				// Hidden values arrive HTML-escaped; only &amp; is turned back into &, so any
				// other entity would be posted as written.
				fields.put(hidden.group(1), hidden.group(2).replace("&amp;", "&"));
			}
			assertEquals("DUPCHOICE", fields.get("CredType"));
			// Posting the fields as the page's script would makes the stub sign in the second
			// browser and redirect to the protected page.
			assertEquals(page(), location(second.post(action.group(1), fields)));
			assertEquals("gina", lines(second.get(page())).get("SSO-USER-ID"));
			// The first browser's session was displaced, so the filter still passes it through but
			// with SSO-IS-AUTH set to F.
			assertEquals("F", lines(first.get(page())).get("SSO-IS-AUTH"));
		} finally {
			System.clearProperty("stub.agent.dup.page");
		}
	}

	@Test
	void dupCancelReportsCanceledAndPostsBackToReturnUrl() throws Exception {
		System.setProperty("stub.agent.dup.page", "/dup");
		try {
			Browser first = new Browser();
			first.signIn("hank");
			Browser second = new Browser();
			String dupPage = second.signIn("hank");
			String form = second.get(dupPage + "&action=cancel").body();
			assertTrue(form.contains("<form id=\"form\" action=\"" + page() + "\" method=\"post\">"), form);
			// the server ended the choice: signing in here from it is refused
			HttpResponse<String> logon = second.get(dupPage + "&action=logon");
			assertEquals(500, logon.statusCode());
			assertTrue(logon.body().contains(AgentExceptionCode.FailedToCallSSOService.toString()), logon.body());
			// After a cancel the first browser keeps its session.
			assertEquals("hank", lines(first.get(page())).get("SSO-USER-ID"));
		} finally {
			System.clearProperty("stub.agent.dup.page");
		}
	}

	@Test
	void formTakesHiddenControlBeforeItsActionUrl() throws Exception {
		// There is no assertion: the test passes as long as adding a hidden control before setting
		// the action URL throws nothing.
		HttpForm form = new HttpForm();
		form.addHiddenControl("CredType", "DUPCHOICE");
		form.setActionURL(page());
	}

	@Test
	void tfaCookieFromSecondStepIsNeededToPass() throws Exception {
		System.setProperty("stub.agent.tfa.page", "/tfa");
		// Reloaded after setting the property and again in finally after clearing it, so the
		// configuration matches at the start and end of the test.
		SSOConfig.getInstance().reLoad();
		try {
			Browser browser = new Browser();
			String tfaPage = browser.signIn("ivan");
			assertTrue(tfaPage.startsWith(site + "/tfa?TFARequest="), tfaPage);
			Map<String, String> headers = lines(browser.get(page()));
			// Signed in at the server but without the second step, the filter passes the request
			// unauthenticated with tfaFailedValidate as error code.
			assertEquals("F", headers.get("SSO-IS-AUTH"));
			assertEquals(AgentExceptionCode.tfaFailedValidate.toString(), headers.get("SSO-ERR-CODE"));

			Map<String, String> tfa = lines(browser.get(tfaPage));
			assertEquals("ivan", tfa.get("UserID"));
			assertEquals("true", tfa.get("TargetYN"));
			assertEquals("POST", tfa.get("Method"));
			// The dot matches any one character, so the first character of the signature is
			// replaced by x, e.g. TFASign=ab12 becomes TFASign=xb12, and the page must reject it.
			String forged = browser.get(tfaPage.replaceFirst("TFASign=.", "TFASign=x")).body();
			assertTrue(forged.contains(AgentExceptionCode.tfaFailedValidateSignature.toString()), forged);
			// the page reports the step with the code the user typed
			String back = location(browser.post(tfa.get("ReturnURL"), Map.of("CredType", "TFA", "TFAID", tfa.get("TFAID"), "Code", tfa.get("Code"))));
			// The stub answers the second-step post with a redirect to the page, after which the
			// filter lets the same browser through as ivan.
			assertEquals(page(), back);
			assertEquals("ivan", lines(browser.get(back)).get("SSO-USER-ID"));
		} finally {
			System.clearProperty("stub.agent.tfa.page");
			SSOConfig.getInstance().reLoad();
		}
	}
}
