/*
 * Resolves the SSO provider and site for each request through AuthCheck, puts their URLs and
 * parameter names into added headers on a request wrapper, and then branches on the logon status.
 * Downstream code learns the outcome only from those headers, such as SSO-IS-AUTH and
 * SSO-ERR-CODE, so each path that continues the chain passes the wrapper. On success the user ID
 * and user attributes are added and the chain continues. On first access, trySSO takes over and
 * the chain is not called. On failure or unavailability the browser may instead be submitted to a
 * logon or logoff URL. Errors in the setup step are logged, and the request still goes down the
 * chain.
 */
package com.quamera.sso.servletfilter;

import com.quamera.sso.agent.authcheck.AuthCheck;
import com.quamera.sso.agent.configuration.SSOConfig;
import com.quamera.sso.common.AgentException;
import com.quamera.sso.common.AgentExceptionCode;
import com.quamera.sso.common.Utility;
import com.quamera.sso.common.enums.AuthStatus;
import com.quamera.sso.servletfilter.util.MutableHttpServletRequest;
import com.quamera.sso.servletfilter.util.SSOHeaderNames;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NETSWebSSOFilter implements Filter {

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest request = (HttpServletRequest) req;
		// HttpServletRequest has no way to add headers, so the wrapper carries them; later filters
		// and servlets see them only through this object.
		MutableHttpServletRequest mutableRequest = new MutableHttpServletRequest(request);
		HttpServletResponse response = (HttpServletResponse) res;
		AuthCheck auth;
		
		try {
			auth = new AuthCheck(mutableRequest, response);
			// A missing provider or site becomes an AgentException, so the catch below marks the
			// request unauthenticated with that code; both cases report MissingSSOSite.
			if (auth.getSsoProvider() == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-PROVIDER. Check FQDN '"
								+ request.getServerName()+ "'.");
			}
			if (auth.getSsoSite() == null) {
				throw new AgentException(AgentExceptionCode.MissingSSOSite, "Can't find configuration of SSO-SITE. Check FQDN '"
								+ request.getServerName()+ "'.");
			}
			// URLs and the provider's parameter names are exposed so pages can build logon forms
			// and links without reading SSO configuration; SSO-TAG-USERID, for example, holds
			// whatever name the provider gives its user-ID parameter.
			mutableRequest.putHeader(SSOHeaderNames.SSO_URL_THIS, auth.getThisUrl());
			mutableRequest.putHeader(SSOHeaderNames.SSO_URL_DEFAULT, auth.getSsoSite().getDefaultReturnUrl());
			mutableRequest.putHeader(SSOHeaderNames.SSO_TAG_USERID, auth.getSsoProvider().getParamName("UserID"));
			mutableRequest.putHeader(SSOHeaderNames.SSO_TAG_USERPW, auth.getSsoProvider().getParamName("UserPW"));
			mutableRequest.putHeader(SSOHeaderNames.SSO_TAG_CREDTYPE, auth.getSsoProvider().getParamName("CredType"));
			mutableRequest.putHeader(SSOHeaderNames.SSO_TAG_RETURNURL, auth.getSsoProvider().getParamName("ReturnURL"));
			mutableRequest.putHeader(SSOHeaderNames.SSO_TAG_SSOSITE, auth.getSsoProvider().getParamName("SSOSite"));
			mutableRequest.putHeader(SSOHeaderNames.SSO_SITE_ID, auth.getSsoSite().getId());
			
		} catch (AgentException e) {
			// Setup failures do not block the request: it continues with SSO-IS-AUTH "F" and the
			// exception's code, and the application decides how to respond.
			e.printStackTrace();
			mutableRequest.putHeader(SSOHeaderNames.SSO_IS_AUTH, "F");
			mutableRequest.putHeader(SSOHeaderNames.SSO_ERROR_CODE, e.getExceptionCode().toString());
			chain.doFilter(mutableRequest, res);
			return;
		} catch (Exception e) {
			// Other setup errors also pass the request on, but without SSO-IS-AUTH, so downstream
			// sees no auth header at all.
			e.printStackTrace();
			chain.doFilter(mutableRequest, res);
			return;
		}
		// Excluded requests skip checkLogon entirely, yet still carry the site and URL headers set
		// above.
		if (auth.getSsoSite().getServletFilter().isExclude(mutableRequest)) {
			mutableRequest.putHeader(SSOHeaderNames.SSO_IS_EXCLUDE, "T");
			chain.doFilter(mutableRequest, res);
			return;
		}
		try {
			// Each listed status returns, so only another status or an exception from a branch
			// reaches the final chain call.
			AuthStatus status = auth.checkLogon();
			if (status == AuthStatus.SSOSuccess) {
				doSsoSuccess(mutableRequest, auth);
				chain.doFilter(mutableRequest, response);
				return;
			} else if (status == AuthStatus.SSOFirstAccess) {
				// The chain is not called here; trySSO gets the return URL and AuthCheck was built
				// with the response.
				doSsoFirstAccess(mutableRequest, response, auth);
				return;
			} else if (status == AuthStatus.SSOFail) {
				// False means the browser was already submitted elsewhere, and running the
				// application too would write a second response.
				boolean continueFilter = doSsoFail(mutableRequest, response, auth);
				if (continueFilter) {
					chain.doFilter(mutableRequest, response);
				}
				return;
			} else if (status == AuthStatus.SSOUnAvailable) {
				// The browser goes straight to the site's logon URL with the agent-wide submit and
				// script options, and the application is not invoked.
				Utility.submitNextUrl(request, response, auth.getSsoSite().getLogonUrl(request),
						SSOConfig.getInstance().getAgentCnf().getSubmitOption(),
						SSOConfig.getInstance().getAgentCnf().getScriptOption());
				return;
			}
		} catch (AgentException e) {
			// Exceptions from a branch are logged and the request falls through to the chain call
			// below, keeping any headers already put on the wrapper.
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		chain.doFilter(mutableRequest, response);
	}
	
	/**
	 * Marks the request authenticated and adds the user ID, the logoff URL, the optional
	 * duplication details and one header for each user-info entry.
	 */
	private void doSsoSuccess(MutableHttpServletRequest request, AuthCheck auth) throws AgentException {
		request.putHeader(SSOHeaderNames.SSO_IS_AUTH, "T");
		request.putHeader(SSOHeaderNames.SSO_USER_ID, auth.getUserID());
		String logoffPage = auth.getSsoSite().getLogoffUrl(request);
		request.putHeader(SSOHeaderNames.SSO_URL_LOGOFF, logoffPage);
		// Duplication headers appear only when AuthCheck holds non-empty values, so their absence
		// means none were reported.
		if (Utility.isNotEmpty(auth.getDuplicationIP())) {
			request.putHeader(SSOHeaderNames.SSO_DUP_IP, auth.getDuplicationIP());
		}
		if (Utility.isNotEmpty(auth.getDuplicationTime())) {
			request.putHeader(SSOHeaderNames.SSO_DUP_TIME, auth.getDuplicationTime());
		}
		
		if (auth.getUserInfoCollection() != null) {
			Enumeration<String> e = auth.getUserInfoCollection().keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				// Keys are upper-cased and prefixed, so key "email" becomes header SSO-ATTR-EMAIL;
				// values are URL-encoded as UTF-8.
				request.putHeader("SSO-ATTR-" + key.toUpperCase(), 
						Utility.encodeUrl(auth.getUserInfoCollection().get(key), "UTF-8"));
			}
		}
	}
	
	private void doSsoFirstAccess(MutableHttpServletRequest request, HttpServletResponse response, AuthCheck auth) throws AgentException {
		request.putHeader(SSOHeaderNames.SSO_IS_AUTH, "F");
		request.putHeader(SSOHeaderNames.SSO_ERROR_CODE, String.valueOf(auth.getErrCode()));
		// The logon URL carries the site ID under the provider's parameter name; logon URL
		// "/login", name "site" and ID 7 give "/login?site=7".
		request.putHeader(SSOHeaderNames.SSO_URL_LOGON, 
				auth.getSsoSite().getLogonUrl(request) + "?" 
				+ auth.getSsoProvider().getParamName("SSOSite") + "=" 
				+ auth.getSsoSite().getId());
		
		// 取得returnUrl，沒有則使用目前的URL
		String returnUrl = request.getParameter(auth.getSsoProvider().getParamName("ReturnURL"));
		if (Utility.isNullOrEmpty(returnUrl)) {
			returnUrl = auth.getThisUrl();
		}
		
		auth.trySSO(returnUrl);
	}
	
	/**
	 * Returns true when the application should still run with the failure headers, and false once
	 * the browser has been submitted to a logon or logoff URL.
	 */
	private boolean doSsoFail(MutableHttpServletRequest request, HttpServletResponse response, AuthCheck auth) throws AgentException, URISyntaxException {
		request.putHeader(SSOHeaderNames.SSO_IS_AUTH, "F");
		request.putHeader(SSOHeaderNames.SSO_ERROR_CODE, String.valueOf(auth.getErrCode()));
		request.putHeader(SSOHeaderNames.SSO_URL_LOGON, auth.getSsoSite().getLogonUrl(request) + "?" 
				+ auth.getSsoProvider().getParamName("SSOSite") + "=" 
				+ auth.getSsoSite().getId());
		
		// 找到原本的returnUrl
		String returnUrl = request.getParameter(auth.getSsoProvider().getParamName("ReturnURL"));
		if (Utility.isNullOrEmpty(returnUrl)) {
			returnUrl = auth.getThisUrl();
		}
		
		// check this url will direct to default logon?
		String url = request.getRequestURI().toString().trim();
		// Without a "?" the path is the whole URI from its first "/", such as "/app/logon".
		String path = url.substring(url.indexOf("/"), !url.contains("?") ? url.length() :  url.indexOf("?") - 1);
		// On the default logon page itself, the error details that the forced-logoff branch puts
		// in its query are copied to headers and the page runs, instead of being submitted again.
		if (path.equalsIgnoreCase(auth.getSsoSite().getDefaultLogonUrl())) {
			request.putHeader("SSO-ERR-CODE", request.getParameter("errorCode"));
			request.putHeader("SSO-DUP-IP", request.getParameter("dupIp"));
			request.putHeader("SSO-DUP-TIME", request.getParameter("dupTime"));
			return true;
		}

		// Stays empty if building the logoff URL throws, and the forced-logoff submit then uses
		// only the return-logon part.
		String logoffPage = "";
		try {
			// For example "/logoff?site=7&ret="; the encoded logon URL is appended later as the
			// value of the return parameter.
			logoffPage = auth.getSsoSite().getLogoffUrl(request) + "?"
					+ auth.getSsoProvider().getParamName("SSOSite") + "="
					+ auth.getSsoSite().getId() + "&"
					+ auth.getSsoProvider().getParamName("ReturnURL") + "=";
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// With no error code the user is simply not logged on and goes to the default logon page
		// with the encoded return URL; "/app/x" is sent as "%2Fapp%2Fx".
		if (auth.getErrCode() == AgentExceptionCode.NoException.getValue()) {
			String logonPage = auth.getSsoSite().getDefaultLogonUrl() + "?" 
					+ auth.getSsoProvider().getParamName("ReturnURL") + "=";
			Utility.submitNextUrl(request, response, logonPage + Utility.encodeUrl(returnUrl, "UTF-8"), 
					SSOConfig.getInstance().getAgentCnf().getSubmitOption(), 
					SSOConfig.getInstance().getAgentCnf().getScriptOption());
			return false;
		} else {
			// 要劫走系統錯誤procedure
			if (auth.getSsoSite().getServletFilter().getForceLogoffWhenError()) {
				String returnLogon = "";
				if (auth.getErrCode() == AgentExceptionCode.SessionDuplicationCheckedLastPriority.getValue()) {
					returnLogon = auth.getSsoSite().getDefaultLogonUrl() + "?errorCode=" + auth.getErrCode() 
									+ "&dupIp=" + auth.getDuplicationIP() + "&dupTime=" + auth.getDuplicationTime();
					returnLogon = Utility.encodeUrl(returnLogon, "UTF-8");
				} else if (auth.getErrCode() != AgentExceptionCode.NoException.getValue()) {
					returnLogon = auth.getSsoSite().getDefaultLogonUrl() + "?errorCode=" + auth.getErrCode();
					returnLogon = Utility.encodeUrl(returnLogon, "UTF-8");
				}
				// submit logoff page
				Utility.submitNextUrl(request, response, logoffPage + returnLogon,
						SSOConfig.getInstance().getAgentCnf().getSubmitOption(),
						SSOConfig.getInstance().getAgentCnf().getScriptOption());
				
				return false;
			} else {
				// 不要劫走系統錯誤processedure
				if (Utility.isNotEmpty(request.getParameter("errorCode"))) {
					request.putHeader("SSO-ERR-CODE", request.getParameter("errorCode"));
				}
				if (Utility.isNotEmpty(request.getParameter("dupIp"))) {
					request.putHeader("SSO-DUP-IP", request.getParameter("dupIp"));
				}
				if (Utility.isNotEmpty(request.getParameter("dupTime"))) {
					request.putHeader("SSO-DUP-TIME", request.getParameter("dupTime"));
				}
			}
		}
		
		return true;
	}

	@Override
	public void destroy() {
	}

}
